package app.stitch;

/**
 * Hands out texture names: each call gives fresh ids, never 0 (GL's "no texture").
 */
final class GlIdAllocator {
  private static int nextId = 1;

  private GlIdAllocator() {
  }

  /**
   * ids must hold at least n entries. synchronized, so two threads never get the same id.
   */
  static synchronized void genTextures(int n, int[] ids) {
    for (int i = 0; i < n; i++) {
      ids[i] = nextId++;
    }
  }
}
