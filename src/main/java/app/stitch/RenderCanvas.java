package app.stitch;

/**
 * What textures and render targets draw on; GlCanvas is the OpenGL ES one.
 */
public abstract class RenderCanvas {
}
