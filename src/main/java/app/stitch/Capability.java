package app.stitch;

/**
 * Subclasses override isSupported to report support. Otherwise the answer is false.
 */
public abstract class Capability {

  /**
   * Returns whether this is supported.
   * 
   * @return by default, false
   */
  public boolean isSupported() {
    return false;
  }
}
