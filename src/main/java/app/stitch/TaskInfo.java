package app.stitch;

/**
 * What a BackgroundTask is about.
 */
public class TaskInfo {
}
