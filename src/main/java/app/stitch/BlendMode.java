package app.stitch;

/**
 * How overlapping images are blended. Panorama stores getValue() and reads it back as an index
 * into values(), so the value is the constant's position.
 */
public enum BlendMode {
  BLEND_NONE,
  BLEND_STANDARD,
  BLEND_MULTIBAND;

  /**
   * Reordering or inserting constants changes what stored values mean.
   */
  public int getValue() {
    return ordinal();
  }
}
