package app.stitch;

/**
 * What a BackgroundTask runs in.
 */
public class TaskContext {
}
