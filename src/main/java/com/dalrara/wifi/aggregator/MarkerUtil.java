package com.dalrara.wifi.aggregator;

public class MarkerUtil {

    /**
     * The marker hue, in [0, 360), of the index-th of count markers: spread evenly over the circle.
     */
    public static float getbitmap(int count, int index) {
        return (360f * index / count) % 360f;
    }
}
