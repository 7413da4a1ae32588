/*
 * Immutable value holding one timed subtitle image: its time window, position, pixel size and
 * image source, all set once by the constructor.
 */
package com.vallatia.whitebeam.cordova.subtitles;

/**
 * A timed subtitle image with its position and size.
 */
public class Subtitle {


    /**
     * SubtitlesLoader.getSubtitleAt treats startTime as inclusive and endTime as exclusive.
     */
    public final double startTime;
    public final double endTime;
    public final int posX;
    public final int posY;
    public final int height;
    public final int width;
    public final String source;

    public Subtitle(double startTime, double endTime, int posX, int posY, int height, int width, String source) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.posX = posX;
        this.posY = posY;
        this.height = height;
        this.width = width;
        this.source = source;

    }

}
