/*
 * Empty class whose package-private constructor stops code outside the package from creating
 * instances.
 */
package app.stitch;

public final class StitchHelper {
  StitchHelper() {
  }
}
