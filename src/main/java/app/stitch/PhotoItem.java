package app.stitch;

/**
 * One photo cell of SelectPhotosFragment: the MediaStore image it shows and whether the user has
 * picked it for the stitch.
 */
final class PhotoItem {
   int mediaId;
   boolean selected;

   private final SelectPhotosFragment fragment;

   /**
    * Each item holds the fragment whose grid it belongs to.
    */
   PhotoItem(final SelectPhotosFragment fragment) {
      this.fragment = fragment;
   }
}
