/*
 * Picks a random int in [0, maxRandom) from one shared Random, returning 0 when maxRandom is zero
 * or less, a bound that nextInt rejects with an exception.
 */
package com.draveno.util;

import java.util.Random;

public class MathUtils {
    public static final Random randomGenerator = new Random();
    
    public static int getRandom(int maxRandom) {
        return maxRandom <= 0 ? 0 : randomGenerator.nextInt(maxRandom);
    }
}
