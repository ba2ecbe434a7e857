package com.zalnetix.SharedAlbumViewer.Utils;

/**
 * This interface provides methods for easing an animation
 */
public interface Easing {

    /**
     * Interpolates a value for the end of the animation
     *
     * @param time     Time elapsed since the start of the animation
     * @param start    Starting value
     * @param change   Amount the value will change
     * @param duration Duration of the animation
     */
    double easeOut(double time, double start, double change, double duration);

    /**
     * Interpolates a value for the beginning of the animation
     *
     * @param time     Time elapsed since the start of the animation
     * @param start    Starting value
     * @param change   Amount the value will change
     * @param duration Duration of the animation
     */
    double easeIn(double time, double start, double change, double duration);

    /**
     * Interpolates a value for the entire animation.
     *
     * @param time     Time elapsed since the start of the animation
     * @param start    Starting value
     * @param change   Amount the value will change
     * @param duration Duration of the animation
     */
    double easeInOut(double time, double start, double change, double duration);
}
