package com.zalnetix.SharedAlbumViewer.Utils;

/**
 * Cubic easing. easeIn at half duration gives start + change * 0.125, and easeOut at full duration
 * gives start + change.
 */
public class Cubic implements Easing {

    @Override
    public double easeOut(double time, double start, double change, double duration) {
        double t = (time / duration) - 1.0;
        return change * (t * t * t + 1) + start;
    }

    @Override
    public double easeIn(double time, double start, double change, double duration) {
        double t = (time / duration);
        return change * t * t * t + start;
    }

    @Override
    public double easeInOut(double time, double start, double change, double duration) {
        if ((time /= duration / 2) < 1)
            return change / 2 * time * time * time + start;
        double t = time - 2.0;
        return change / 2 * (t * t * t + 2) + start;
    }

}
