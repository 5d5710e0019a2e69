package com.dalrara.utils;

import java.util.Random;

public class AppUtil {

    private static final Random random = new Random();

    /**
     * A whole number from min to max, both included.
     */
    public static int getRandomNumber(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    /**
     * Blocks the calling thread for the given number of seconds.
     */
    public static void delay(long seconds) {
        try {
            Thread.sleep(seconds * 1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
