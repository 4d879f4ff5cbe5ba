/*
 * Exposes a single int size.
 */
package app.stitch;

public interface Sizeable {
   public int size();
}
