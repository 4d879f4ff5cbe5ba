package com.qualefen.autostitch;

import android.app.Application;

import app.stitch.Panorama;

import java.util.ArrayList;

/**
 * The application. Holds the list of saved panoramas, which every screen reads and changes.
 */
public class AutoStitch extends Application {

    /** The saved panoramas, newest first (filled by PanoramaIndexFinder.loadFromDisk). */
    public static ArrayList<Panorama> panoramaItems = new ArrayList<Panorama>();

    /**
     * Null until onCreate runs; getTotalMemory in the stitching code reaches the system service
     * through it.
     */
    private static AutoStitch instance;

    /** The running application, set when it is created. */
    public static AutoStitch getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
