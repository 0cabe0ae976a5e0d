package app.kiosk;

import java.util.Random;

/**
 * Offset is fixed per process, so every read in one run sees the same value.
 */
public class RandomDelay {
    // Random value between 0 and 1199, picked once when the class is loaded
    public static final int randomOffset = new Random().nextInt(1200);
}
