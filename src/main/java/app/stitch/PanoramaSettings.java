package app.stitch;

/**
 * Holds the stitching options; the constructor sets their defaults.
 */
public final class PanoramaSettings {
    public int inSampleSize;
    public boolean antiAlias;
    public boolean dither;
    public BlendMode blendMode;

    public PanoramaSettings() {
        inSampleSize = 2;
        antiAlias = true;
        dither = false;
        blendMode = BlendMode.BLEND_STANDARD;
    }
}
