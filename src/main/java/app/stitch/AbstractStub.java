/*
 * Empty abstract base class with no fields or methods.
 */
package app.stitch;

public abstract class AbstractStub {}
