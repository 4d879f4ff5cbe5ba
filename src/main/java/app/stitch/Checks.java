/*
 * Throws an AssertionError when the given condition is false.
 */
package app.stitch;

final class Checks {
  private Checks() {
  }

  static void assertTrue(boolean condition) {
    if (!condition) {
      throw new AssertionError();
    }
  }
}
