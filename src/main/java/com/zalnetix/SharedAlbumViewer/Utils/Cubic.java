package com.zalnetix.SharedAlbumViewer.Utils;

/**
 * Cubic easing where "end" is the change added to start. easeIn at half duration gives start + end
 * * 0.125, and easeOut at full duration gives start + end.
 */
public class Cubic implements Easing {

    @Override
    public double easeOut(double time, double start, double end, double duration) {
        double t = (time / duration) - 1.0;
        return end * ((t) * (t) * (t) + 1) + start;
    }

    @Override
    public double easeIn(double time, double start, double end, double duration) {
        double t = (time / duration);
        return end * (t) * (t) * (t) + start;
    }

    @Override
    public double easeInOut(double time, double start, double end, double duration) {
        if ((time /= duration / 2) < 1)
            return end / 2 * time * time * time + start;
        double t = time - 2.0;
        return end / 2 * ((t) * (t) * (t) + 2) + start;
    }

}
