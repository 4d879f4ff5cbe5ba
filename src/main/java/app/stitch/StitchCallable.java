package app.stitch;

final class StitchCallable extends BackgroundStitcher.CancellableCallable {

    private BackgroundStitcher stitcher;

    StitchCallable(BackgroundStitcher stitcher) {
        this.stitcher = stitcher;
    }

    @Override
    public Object call() {
        {
            this.stitcher.started.set(true);
            // Priority 10 is Android's background level, so stitching yields to the UI thread.
            android.os.Process.setThreadPriority(10);
            return this.stitcher.stitchTile(this.stitcher.loadTile(this.id));
        }
    }
}
