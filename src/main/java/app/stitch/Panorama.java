/*
 * Holds one panorama's metadata and owns the files that belong to it. These are the stitched JPEG
 * in the public Pictures/AutoStitch folder, plus a thumbnail, an XML plist and a results directory
 * under the app's external files directory. A new panorama is made from a Location, which picks
 * the next number and derives every path from it. A saved one is rebuilt from its plist by the
 * String constructor, which moves stored paths onto the current storage folders. writeFileInfo and
 * readFileInfo must handle the plist keys in the same order, and the thumbnail and delete paths
 * ask PanoramaIndexFinder for a reload.
 */
package app.stitch;

import android.content.ComponentCallbacks;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import com.qualefen.autostitch.AutoStitch;
import com.qualefen.autostitch.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Represents a pano, which has unique metadata and all associated data.
 * This includes the raw images, settings, output file names, etc.
 */
public final class Panorama {
  /**
   * Number used in every generated file name; -1 until readFileInfo supplies it when loading.
   */
  public int panoNum;

  public Date date;

  public String displayName;
  public String panoFileName;
  public String thumbFileName;
  public String fileInfoFileName;
  public boolean wasCropped;
  public PanoramaSettings options;

  /**
   * Crop area in pano pixels, stored as origin plus width and height; createThumbnail builds its
   * slice from it.
   */
  public Rect cropRect;
  public Rect optimalRect;
  public Location location;

  /**
   * Matched by position to the three originalsInfo lists in the plist; each entry carries enabled,
   * changed and index values.
   */
  public ArrayList<SourceImage> originals;
  public ArrayList<String> originalsFileNames; // array of paths only

  /**
   * Per-panorama output folder: derived from panoNum for new panoramas, taken unchanged from the
   * plist when loading, and removed by deleteFiles.
   */
  private String resultsDirectory;

  public Panorama() {
  }

  /**
   * Appends the component's simple class name, an opening brace and its identity hash in hex, or
   * the text null. Anonymous classes have an empty simple name, so the full name is cut after its
   * last dot instead; for example app.stitch.Foo$1 becomes Foo$1. Only the opening brace is
   * written.
   */
  public static void appendComponentName(final ComponentCallbacks component, final StringBuilder builder) {
    if (component == null) {
      builder.append("null");
    } else {
      String name = component.getClass().getSimpleName();
      if ((name == null) || (name.length() <= 0)) {
        name = component.getClass().getName();
        final int end = name.lastIndexOf('.');
        if (end > 0) {
          name = name.substring(end + 1);
        }
      }

      builder.append(name);
      builder.append('{');
      builder.append(Integer.toHexString(System.identityHashCode(component)));
    }
  }

  /**
   * Constructs a new pano metadata object from the given file path for the purpose of loading.
   * 
   * @param checkFilePath Path to the xml metadata file.
   */
  public Panorama(final String checkFilePath) {
    // Defaults for whatever readFileInfo does not reach: if the file is missing or parsing stops
    // early, these stay, with both rects at zero size and date and names null.
    panoNum = -1;
    cropRect = new Rect(0, 0, 0, 0);
    optimalRect = new Rect(0, 0, 0, 0);
    options = new PanoramaSettings();
    location = null;
    originalsFileNames = new ArrayList<String>();
    originals = new ArrayList<SourceImage>();

    readFileInfo(checkFilePath);
  }

  /**
   * Only passed a location right now, since none of the other parameters are known at this time.
   * Also generates a file name for the new stored metadata.
   * 
   * @param loc Location to pass to the Panorama
   */
  public Panorama(final Location loc) {
    // figure pano name / number
    panoNum = (PanoramaIndexFinder.getPanoCount() > 0) ? (PanoramaIndexFinder.getPano(0).panoNum + 1) : 1;

    // assign location, timestamp, name, and file paths
    location = loc;
    // panoNum above is one more than the panoNum of the index finder's first entry, or 1 when it
    // lists none; for example, a first entry numbered 7 gives 8.
    date = new Date();
    displayName = "Pano #" + panoNum;

    // For panoNum 8 the pano is Pictures/AutoStitch/SavedPanorama_8.jpg, with SavedThumb_8.jpg and
    // SavedFileInfo_8.xml in the external files directory. mkdirs ensures the public folder exists
    // before anything is saved there.
    final File pathPanoramas =
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AutoStitch");
    pathPanoramas.mkdirs();

    String tmpFilePath = "SavedPanorama" + "_" + panoNum + ".jpg";
    panoFileName = new File(pathPanoramas.getPath(), tmpFilePath).getPath();
    tmpFilePath = "SavedThumb" + "_" + panoNum + ".jpg";
    thumbFileName = new File(AutoStitch.getInstance().getExternalFilesDir(null), tmpFilePath).getPath();
    tmpFilePath = "SavedFileInfo" + "_" + panoNum + ".xml";
    fileInfoFileName = new File(AutoStitch.getInstance().getExternalFilesDir(null), tmpFilePath).getPath();

    // other defaults
    wasCropped = false;
    cropRect = new Rect(0, 0, 0, 0);
    optimalRect = new Rect(0, 0, 0, 0);
    options = new PanoramaSettings();

    originalsFileNames = new ArrayList<String>();
    originals = new ArrayList<SourceImage>();

    // Same example: results/SavedPanorama_8 under the external files directory.
    resultsDirectory = AutoStitch.getInstance().getExternalFilesDir(null).getPath() + "/results/SavedPanorama" + "_"
        + panoNum;

    // clear out whatever is already at the results path, directory or file
    final File resultDirObj = new File(resultsDirectory);
    // Anything already at the results path, a directory tree or a single file, is removed so this
    // panorama starts with an empty results location.
    if (resultDirObj.exists() == true) {
      if (resultDirObj.isDirectory()) {
        deleteRecursively(resultDirObj);
      } else {
        resultDirObj.delete();
      }
    }
  }

  /**
   * Decodes only the given rectangle of the saved pano at full resolution, without decoding the
   * whole image. Returns null if the file cannot be opened, and releases the decoder before
   * returning.
   */
  public final Bitmap decodeRegion(final Rect region) {
    Bitmap retVal = null;

    try {
      final BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(panoFileName, false);
      final BitmapFactory.Options options = new BitmapFactory.Options();
      retVal = decoder.decodeRegion(region, options);
      decoder.recycle();
    } catch (final IOException e) {
      e.printStackTrace();
    }

    return retVal;
  }

  /**
   * Deletes any files data associated with this pano, and requests a reload of the pano list.
   */
  public final void deleteFiles() {
    // update the number of panoramas...
    PanoramaIndexFinder.requestReload();

    // delete the pano
    ImageUtils.store.delete(panoFileName);

    // delete the pano info xml file
    final File fileInfoFile = new File(fileInfoFileName);
    // Each delete failure is only logged; the method goes on with the remaining files.
    if (!fileInfoFile.delete()) {
      Log.e("Panorama", "Failed to delete: %s" + fileInfoFileName);
    }

    // delete the source images
    for (int k = 0; k < originalsFileNames.size(); k++) {
      final File srcImgFile = new File(originalsFileNames.get(k));
      if (!srcImgFile.delete()) {
        Log.e("Panorama", "Failed to delete: %s" + srcImgFile.getPath());
      }
    }

    // delete the thumbnail
    final File thumbnailFile = new File(thumbFileName);
    if (!thumbnailFile.delete()) {
      Log.e("Panorama", "Failed to delete: %s" + thumbnailFile.getPath());
    }

    // delete the stitch results dir
    if ((resultsDirectory != null) && (resultsDirectory.length() > 0)) {
      final File resultsDirectoryFile = new File(resultsDirectory);
      // A results path that is not a directory is logged and left in place.
      if (resultsDirectoryFile.isDirectory()) {
        deleteRecursively(resultsDirectoryFile);
      } else {
        Log.e("Panorama", "Failed to delete: %s" + resultsDirectory);
      }
    }
  }

  /**
   * Deletes children before their parent, because File.delete removes a directory only when it is
   * empty; failures are ignored.
   */
  private void deleteRecursively(final File fileOrDirectory) {
    if (fileOrDirectory.isDirectory()) {
      for (final File child : fileOrDirectory.listFiles()) {
        deleteRecursively(child);
      }
    }

    fileOrDirectory.delete();
  }

  /**
   * Creates a thumbnail using the crop data.
   */
  public final void createThumbnail() {
    // thumbnail dimensions
    final float originalThumbnailWidth =
        AutoStitch.getInstance().getResources().getDimensionPixelSize(R.dimen.pano_thumbnail_raw_width);
    final float originalThumbnailHeight =
        AutoStitch.getInstance().getResources().getDimensionPixelSize(R.dimen.pano_thumbnail_raw_height);
    // Target aspect ratio from the thumbnail dimension resources; for example, 200 by 100 gives 2.
    final float originalThumbnailRatio = originalThumbnailWidth / originalThumbnailHeight;

    // work out what we need to crop from the pano
    final float cropWidth = this.cropRect.width();
    final float cropHeight = this.cropRect.height();
    // Comparing the crop's ratio with the target decides which side of the crop is kept whole.
    final float cropRatio = cropWidth / cropHeight;

    // what size are we as a ratio of the pano before we scale it
    final Rect relativeRect = new Rect();
    // Scale is capped at 1, so the pano is only ever shrunk, never enlarged.
    final float scale;

    // Crop wider than the target: keep its full height and center a slice of width height times
    // ratio. Example: crop 1000x200 at (0,0) with ratio 2 gives width 400, rect (300,0)-(700,200),
    // and scale min(100/200, 1) = 0.5.
    if (cropRatio >= originalThumbnailRatio) {
      // use full height
      final float relWidth = cropHeight * originalThumbnailRatio;
      relativeRect.top = this.cropRect.top;
      relativeRect.left = Math.round(((cropWidth - relWidth) / 2) + this.cropRect.left);
      relativeRect.bottom = Math.round(relativeRect.top + cropHeight);
      relativeRect.right = Math.round(relativeRect.left + relWidth);
      scale = Math.min(originalThumbnailHeight / relativeRect.height(), 1);
    } else {
      // Crop taller than the target: keep its full width, center a slice of height width divided
      // by ratio, and fit that width to the thumbnail width.
      final float relHeight = cropWidth / originalThumbnailRatio;
      relativeRect.top = Math.round(((cropHeight - relHeight) / 2) + this.cropRect.top);
      relativeRect.left = this.cropRect.left;
      relativeRect.bottom = Math.round(relativeRect.top + relHeight);
      relativeRect.right = Math.round(relativeRect.left + cropWidth);
      scale = Math.min(originalThumbnailWidth / relativeRect.width(), 1);
    }

    // take our ratios and work out our pixel values
    relativeRect.left *= scale;
    // Rect fields are ints, so each compound multiply truncates. In the example the rect becomes
    // (150,0)-(350,100), the slice's place in the pano scaled by 0.5.
    relativeRect.top *= scale;
    relativeRect.right *= scale;
    relativeRect.bottom *= scale;

    // decode the pano, crop it and save it as the thumbnail
    final BitmapFactory.Options options = new BitmapFactory.Options();
    // First pass reads only the pano's size into outWidth and outHeight, without allocating
    // pixels.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(panoFileName, options);
    final float widthscale = options.outWidth;
    final float heightscale = options.outHeight;

    // Calculate inSampleSize
    options.inSampleSize =
        BitmapUtils.calcInSampleSize(options, (int) (widthscale * scale), (int) (heightscale * scale));

    // Decode bitmap with inSampleSize set
    options.inJustDecodeBounds = false;
    // Second pass decodes a smaller bitmap using inSampleSize. createScaledBitmap then sizes it to
    // exactly the pano size times scale, so relativeRect coordinates match its pixels.
    final Bitmap scaledBmp = BitmapFactory.decodeFile(panoFileName, options);
    final Bitmap fullBmp =
        Bitmap.createScaledBitmap(scaledBmp, (int) (widthscale * scale), (int) (heightscale * scale), true);

    // Offsets are clamped at 0, and width and height at what remains of the bitmap, so
    // createBitmap stays in bounds when rounding pushes the slice past an edge.
    final int xoffset = Math.max(0, relativeRect.left);
    final int yoffset = Math.max(0, relativeRect.top);
    final int width = Math.min(relativeRect.width(), fullBmp.getWidth() - xoffset);
    final int height = Math.min(relativeRect.height(), fullBmp.getHeight() - yoffset);
    final Bitmap thumbnailBmp = Bitmap.createBitmap(fullBmp, xoffset, yoffset, width, height);

    // write the thumbnail back to disk
    ImageUtils.store.save(thumbFileName, thumbnailBmp);

    // update the number of panoramas...
    PanoramaIndexFinder.requestReload();
  }

  /**
   * Updates the android MediaStore.
   */
  public final void updateMediaStore() {
    boolean mExternalStorageAvailable = false;
    boolean mExternalStorageWriteable = false;

    final String state = Environment.getExternalStorageState();

    // Only a mounted, writable storage state sends the media-scanner broadcast for the pano file;
    // read-only or any other state skips it.
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      // We can read and write the media
      mExternalStorageAvailable = mExternalStorageWriteable = true;
    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
      // We can only read the media
      mExternalStorageAvailable = true;
      mExternalStorageWriteable = false;
    } else {
      // Something else is wrong. It may be one of many other states, but all we need to know is we can neither
      // read nor write
      mExternalStorageAvailable = mExternalStorageWriteable = false;
    }

    if (mExternalStorageAvailable && mExternalStorageWriteable) {
      // Update Gallery
      try {
        final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        final File f = new File(panoFileName);
        final Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        AutoStitch.getInstance().sendBroadcast(mediaScanIntent);
      } catch (final Exception e) {
        e.printStackTrace();
      }
    }

    // set the geotag on the panorama
    if (location != null) {
      // The geotag is written whenever a location is set, whatever the storage state above.
      ImageUtils.store.setLocation(panoFileName, location);
    }

  }

  /**
   * Writes the metadata for this Panorama out as an xml file to {@code fileInfoFileName}.
   * 
   * @return true if no errors occurred, false otherwise.
   */
  public final boolean writeFileInfo() {
    // create the xml file
    final File checkFile = new File(fileInfoFileName);
    // Failures creating or opening the file are only logged; serialization is still attempted.
    if (!checkFile.exists()) {
      try {
        checkFile.createNewFile();
      } catch (final IOException e) {
        Log.e("IOException", "exception in createNewFile() method");
      }
    }

    FileOutputStream fileos = null;
    try {
      fileos = new FileOutputStream(checkFile);
    } catch (final FileNotFoundException e) {
      Log.e("FileNotFoundException", "can't create FileOutputStream");
    }

    final XmlSerializer serializer = Xml.newSerializer();
    try {
      serializer.setOutput(fileos, "UTF-8");
      serializer.startDocument(null, true);
      serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
      serializer.startTag(null, "plist");
      serializer.attribute(null, "version", "1.0");
      serializer.startTag(null, "dict");

      // Keys go out in a fixed sequence, alphabetical through width and then isPreview and
      // resultsDirectory. readFileInfo reads them back in exactly this sequence, so adding,
      // removing or reordering a key needs the same change in both methods.
      PlistIo.write(serializer, "appVersion", "AutoStitch-Android 1.0");
      PlistIo.write(serializer, "blend", options.blendMode.getValue());
      PlistIo.write(serializer, "date", date);
      PlistIo.write(serializer, "displayName", displayName);
      // The exposureLock key holds options.autoExposure, and readFileInfo maps it back the same way.
      PlistIo.write(serializer, "exposureLock", options.autoExposure);
      PlistIo.write(serializer, "fileInfoFileName", fileInfoFileName);
      // The crop is stored as origin plus width and height, not as corners.
      PlistIo.write(serializer, "height", cropRect.height());
      // Fixed values (empty string here, 1 for output, 100 for resolution); readFileInfo reads
      // them and discards them.
      PlistIo.write(serializer, "highlightedThumbFileName", "");
      if (location != null) {
        PlistIo.write(serializer, "latitude", location.getLatitude());
        PlistIo.write(serializer, "longitude", location.getLongitude());
      } else {
        // A 0.0 pair marks a missing location; readFileInfo makes a Location only when both values
        // are nonzero.
        PlistIo.write(serializer, "latitude", 0.0);
        PlistIo.write(serializer, "longitude", 0.0);
      }

      // The maxSize key holds options.resolution.
      PlistIo.write(serializer, "maxSize", options.resolution);
      PlistIo.write(serializer, "optimal_height", optimalRect.height());
      PlistIo.write(serializer, "optimal_origin_x", optimalRect.left);
      PlistIo.write(serializer, "optimal_origin_y", optimalRect.top);
      PlistIo.write(serializer, "optimal_width", optimalRect.width());
      PlistIo.write(serializer, "origin_x", cropRect.left);
      PlistIo.write(serializer, "origin_y", cropRect.top);
      PlistIo.write(serializer, "originalsFileNames", originalsFileNames);

      // Each original's values are split into three parallel lists of equal length, in originals
      // order; the changed flag is stored under originalsInfoSelected.
      final ArrayList<Boolean> ables = new ArrayList<Boolean>();
      final ArrayList<Boolean> changeds = new ArrayList<Boolean>();
      final ArrayList<Integer> ids = new ArrayList<Integer>();
      for (int i = 0; i < originals.size(); i++) {
        final SourceImage originalsImage = originals.get(i);
        ables.add(originalsImage.enabled);
        changeds.add(originalsImage.changed);
        ids.add(originalsImage.index);
      }
      PlistIo.write(serializer, "originalsInfoAble", ables);
      PlistIo.write(serializer, "originalsInfoID", ids);
      PlistIo.write(serializer, "originalsInfoSelected", changeds);

      PlistIo.write(serializer, "output", 1);
      PlistIo.write(serializer, "panoFileName", panoFileName);
      PlistIo.write(serializer, "panoNum", panoNum);
      PlistIo.write(serializer, "resolution", 100);

      PlistIo.write(serializer, "thumbFileName", thumbFileName);
      PlistIo.write(serializer, "wasCropped", wasCropped);
      PlistIo.write(serializer, "width", cropRect.width());

      // options.dither is stored under the isPreview key.
      PlistIo.write(serializer, "isPreview", options.dither);
      PlistIo.write(serializer, "resultsDirectory", resultsDirectory);

      // close up the document
      serializer.endTag(null, "dict");
      serializer.endTag(null, "plist");
      serializer.endDocument();
      serializer.flush();
      fileos.close();
    } catch (final Exception e) {
      // Any serializer or close failure returns false, after trying to close the stream.
      Log.e("Exception", "error occurred while creating Pano Data xml file");
      if (fileos != null) {
        try {
          fileos.close();
        } catch (final IOException closeError) {
          Log.e("IOException", "can't close FileOutputStream");
        }
      }
      return false;
    }

    return true;
  }

  /**
   * Loads a Panorama's metadata from disk.
   * 
   * @param filePath The path to the Panorama's xml metadata file.
   * @return false if the file does not exist, true otherwise.
   */
  private boolean readFileInfo(final String filePath) {
    // open the xml file
    final File baseFile = new File(filePath);
    // A missing file is the only case that returns false; once the file exists, the result is true
    // even if parsing ends early.
    if (!baseFile.exists()) {
      return false;
    }

    FileInputStream fileis = null;
    try {
      fileis = new FileInputStream(baseFile);

    } catch (final FileNotFoundException e) {
      Log.e("FileNotFoundException", "loadPanoDataFromXML can't create FileOutputStream " + e.getLocalizedMessage());
    }

    try {
      final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      final XmlPullParser xpp = factory.newPullParser();
      xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
      xpp.setInput(fileis, null);

      // get the folder locations
      final File externalFilesDir = AutoStitch.getInstance().getExternalFilesDir(null);
      final File pathPanoramas = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AutoStitch");
      externalFilesDir.mkdirs();

      // read the document
      xpp.nextTag();
      // Together with the call above, steps past the opening plist and dict tags so the first
      // PlistIo.read starts at appVersion.
      xpp.nextTag();
      PlistIo.read(xpp, "appVersion");
      // blend is read back as an index into BlendMode.values().
      options.blendMode = BlendMode.values()[(Integer) PlistIo.read(xpp, "blend")];

      final String dateString = (String) PlistIo.read(xpp, "date");
      final SimpleDateFormat sdf = new SimpleDateFormat(PlistIo.DATE_FORMAT);
      try {
        // On a parse failure date keeps its prior value, which is null for a panorama loaded
        // through the String constructor.
        date = sdf.parse(dateString);
      } catch (final ParseException e) {
        e.printStackTrace();
      }

      displayName = (String) PlistIo.read(xpp, "displayName");

      // booleans are stored as integers
      final int exposureLockInt = (Integer) PlistIo.read(xpp, "exposureLock");
      options.autoExposure = (exposureLockInt != 0);

      String tmpFilePath = (String) PlistIo.read(xpp, "fileInfoFileName");
      final File fileInfoFile = new File(tmpFilePath);
      tmpFilePath = fileInfoFile.getName();
      // Example: a stored /old/dir/SavedFileInfo_3.xml becomes SavedFileInfo_3.xml in the current
      // external files directory.
      fileInfoFileName = new File(externalFilesDir.getPath(), tmpFilePath).getPath();

      final int height = (Integer) PlistIo.read(xpp, "height");
      PlistIo.read(xpp, "highlightedThumbFileName");
      final double latitude = (Double) PlistIo.read(xpp, "latitude");
      final double longitude = (Double) PlistIo.read(xpp, "longitude");
      // Both coordinates must be nonzero, so the zeros written for a missing location leave
      // location null.
      if ((latitude != 0) && (longitude != 0)) {
        location = new Location("exif");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
      }

      options.resolution = (Integer) PlistIo.read(xpp, "maxSize");
      final int optimal_height = (Integer) PlistIo.read(xpp, "optimal_height");
      final int optimal_origin_x = (Integer) PlistIo.read(xpp, "optimal_origin_x");
      final int optimal_origin_y = (Integer) PlistIo.read(xpp, "optimal_origin_y");
      final int optimal_width = (Integer) PlistIo.read(xpp, "optimal_width");
      final int origin_x = (Integer) PlistIo.read(xpp, "origin_x");
      final int origin_y = (Integer) PlistIo.read(xpp, "origin_y");

      // A missing list becomes an empty one, so the loop below and deleteFiles can iterate it.
      originalsFileNames = (ArrayList<String>) PlistIo.read(xpp, "originalsFileNames");
      if (originalsFileNames == null) {
        originalsFileNames = new ArrayList<String>();
      }
      for (int i = 0; i < originalsFileNames.size(); i++) {
        tmpFilePath = new File(originalsFileNames.get(i)).getName();
        tmpFilePath = new File(externalFilesDir.getPath(), tmpFilePath).getPath();
        originalsFileNames.set(i, tmpFilePath);
      }

      final ArrayList<Boolean> ables = (ArrayList<Boolean>) PlistIo.read(xpp, "originalsInfoAble");
      final ArrayList<Integer> ids = (ArrayList<Integer>) PlistIo.read(xpp, "originalsInfoID");
      final ArrayList<Boolean> changeds = (ArrayList<Boolean>) PlistIo.read(xpp, "originalsInfoSelected");
      // The loop runs over ables and uses the same position in ids and changeds, so all three
      // lists must be the same length. If any list is missing, originals is emptied.
      if ((ables != null) && (ids != null) && (changeds != null)) {
        for (int i = 0; i < ables.size(); i++) {
          final SourceImage newImage = new SourceImage();
          newImage.enabled = ables.get(i);
          newImage.index = ids.get(i);
          newImage.changed = changeds.get(i);
          originals.add(newImage);
        }
      } else {
        originals = new ArrayList<SourceImage>();
      }

      PlistIo.read(xpp, "output");

      tmpFilePath = (String) PlistIo.read(xpp, "panoFileName");
      tmpFilePath = new File(tmpFilePath).getName();
      // The pano moves onto Pictures/AutoStitch rather than the external files directory.
      panoFileName = new File(pathPanoramas.getPath(), tmpFilePath).getPath();
      panoNum = (Integer) PlistIo.read(xpp, "panoNum");
      PlistIo.read(xpp, "resolution");

      tmpFilePath = (String) PlistIo.read(xpp, "thumbFileName");
      tmpFilePath = new File(tmpFilePath).getName();
      thumbFileName = new File(externalFilesDir.getPath(), tmpFilePath).getPath();

      // booleans are stored as integers
      final int wasCroppedInt = (Integer) PlistIo.read(xpp, "wasCropped");
      wasCropped = (wasCroppedInt != 0);

      final int width = (Integer) PlistIo.read(xpp, "width");

      // isPreview
      final int isPreviewInt = (Integer) PlistIo.read(xpp, "isPreview");
      // isPreview maps back to options.dither; resultsDirectory, read next, is kept as stored
      // without being moved onto the current folders.
      options.dither = (isPreviewInt != 0);

      // resultsDirectory
      resultsDirectory = (String) PlistIo.read(xpp, "resultsDirectory");

      // close the document
      xpp.nextTag();
      // With the call above, steps past the closing dict and plist tags. The rects are set only
      // after every key has been read, so an exception anywhere earlier leaves both at zero size.
      xpp.nextTag();

      // set the crop rect
      cropRect.set(origin_x, origin_y, origin_x + width, origin_y + height);
      optimalRect.set(optimal_origin_x, optimal_origin_y, optimal_origin_x + optimal_width, optimal_origin_y
          + optimal_height);
    } catch (final Exception e) {
      // Parse and cast errors are logged and swallowed; fields read before the failure keep their
      // new values.
      if (e.getLocalizedMessage() != null) {
        Log.e("Panorama", e.getLocalizedMessage());
      }
    }

    try {
      // fileis is null when opening failed, so it is closed only if it exists.
      if (fileis != null) {
        fileis.close();
      }
    } catch (final IOException e) {
      Log.e("Panorama", e.getLocalizedMessage());
    }

    return true;
  }
}
