/*
 * Mutable record of an input image's index and its enabled and changed flags.
 */
package app.stitch;

public final class SourceImage {
  public int index;
  public boolean enabled;
  public boolean changed;
}
