/*
 * Declares a single operation that maps a string key to another string.
 */
package app.stitch;

interface KeyTransformer
{
  public String transform(String key);
}
