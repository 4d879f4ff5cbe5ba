package app.stitch;

/**
 * Holds the stitching options; the constructor sets their defaults.
 */
public final class PanoramaSettings {
    public int resolution;
    public boolean autoExposure;
    public boolean preview;
    public BlendMode blendMode;

    public PanoramaSettings() {
        resolution = 2;
        autoExposure = true;
        preview = false;
        blendMode = BlendMode.BLEND_STANDARD;
    }
}
