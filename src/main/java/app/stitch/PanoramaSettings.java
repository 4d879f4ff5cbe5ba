/*
 * Plain holder of stitch options; a new instance starts at resolution 2, auto exposure on, dither
 * off and standard blending.
 */
package app.stitch;

public final class PanoramaSettings {
    public int resolution;
    public boolean autoExposure;
    /** Whether the stitch is a quick preview. */
    public boolean dither;
    public BlendMode blendMode;

    public PanoramaSettings() {
        resolution = 2;
        autoExposure = true;
        dither = false;
        blendMode = BlendMode.BLEND_STANDARD;
    }
}
