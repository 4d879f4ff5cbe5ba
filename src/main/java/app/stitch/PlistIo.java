package app.stitch;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Writes and reads the key/value pairs of a plist dict, one pair per call. Booleans are written as
 * integers 0/1 (Panorama reads them back as Integer), booleans inside lists as true/false
 * elements, dates as yyyy-MM-dd'T'HH:mm:ss'Z' in the default zone and read back as that String.
 */
public final class PlistIo {
  /**
   * The 'Z' is literal text, not a zone: times are formatted in the default zone.
   */
  static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

  private PlistIo() {
  }

  /** A null value is written as an empty string. */
  public static void write(final XmlSerializer out, final String key, final String value) throws IOException {
    element(out, "key", key);
    // A null comes back from read as "", not null.
    element(out, "string", (value == null) ? "" : value);
  }

  public static void write(final XmlSerializer out, final String key, final int value) throws IOException {
    element(out, "key", key);
    element(out, "integer", Integer.toString(value));
  }

  public static void write(final XmlSerializer out, final String key, final double value) throws IOException {
    element(out, "key", key);
    element(out, "real", Double.toString(value));
  }

  public static void write(final XmlSerializer out, final String key, final boolean value) throws IOException {
    // Stored as the integer 0 or 1, so read returns an Integer, not a Boolean.
    write(out, key, value ? 1 : 0);
  }

  public static void write(final XmlSerializer out, final String key, final Date value) throws IOException {
    element(out, "key", key);
    // SimpleDateFormat instances must not be shared between threads, so each call makes its own.
    // value must not be null.
    element(out, "date", new SimpleDateFormat(DATE_FORMAT).format(value));
  }

  /** Items may be String, Integer or Boolean. */
  public static void write(final XmlSerializer out, final String key, final List<?> values) throws IOException {
    element(out, "key", key);
    out.startTag(null, "array");
    for (final Object item : values) {
      if (item instanceof Boolean) {
        // Written as an empty element named true or false.
        out.startTag(null, item.toString());
        out.endTag(null, item.toString());
      } else if (item instanceof Integer) {
        element(out, "integer", item.toString());
      } else {
        // Any other item is written as a string via toString; null items are written as "".
        element(out, "string", (item == null) ? "" : item.toString());
      }
    }
    out.endTag(null, "array");
  }

  private static void element(final XmlSerializer out, final String tag, final String text) throws IOException {
    out.startTag(null, tag);
    out.text(text);
    out.endTag(null, tag);
  }

  /**
   * Reads the next key, which must be the given one, and its value: Integer, Double, String (also
   * for dates), Boolean or an ArrayList of these. The parser is left on the value's end tag.
   */
  public static Object read(final XmlPullParser in, final String key) throws XmlPullParserException, IOException {
    // At the end of the dict the require fails, so keys must be read in the order they were
    // written.
    in.nextTag();
    in.require(XmlPullParser.START_TAG, null, "key");
    final String found = in.nextText();
    if (!key.equals(found)) {
      throw new XmlPullParserException("expected key " + key + " but found " + found, in, null);
    }
    in.nextTag();
    return readValue(in);
  }

  private static Object readValue(final XmlPullParser in) throws XmlPullParserException, IOException {
    in.require(XmlPullParser.START_TAG, null, null);
    final String tag = in.getName();
    if ("array".equals(tag)) {
      final ArrayList<Object> list = new ArrayList<Object>();
      // Each value leaves the parser on its own end tag, so nextTag returns END_TAG only at the
      // end of the array.
      while (in.nextTag() == XmlPullParser.START_TAG) {
        list.add(readValue(in));
      }
      return list;
    }
    if ("true".equals(tag) || "false".equals(tag)) {
      // Moves onto the end tag of the empty element, as nextText does for the other types.
      in.nextTag();
      return Boolean.valueOf(tag);
    }
    final String text = in.nextText();
    if ("integer".equals(tag)) {
      // Surrounding whitespace is allowed; other non-numeric text throws NumberFormatException.
      return Integer.valueOf(text.trim());
    }
    if ("real".equals(tag)) {
      return Double.valueOf(text.trim());
    }
    if ("string".equals(tag) || "date".equals(tag)) {
      // Dates are returned as the written string, not as a Date.
      return text;
    }
    throw new XmlPullParserException("unknown value type " + tag, in, null);
  }
}
