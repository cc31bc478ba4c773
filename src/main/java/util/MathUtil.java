/*
 * Maps a 0 to 100 slider progress onto a value range and back; progress 50 over 0 to 10 gives 5.
 */
package util;

public class MathUtil {

    public static float progressToValue(int p, float from, float to) {
        return from + p * (to - from) / 100.0f;
    }

    public static int progressToValue(int p, int from, int to) {
        // Multiplying before dividing keeps precision: p 33 over 0 to 10 gives 330 / 100 = 3.
        return from + (to - from) * p / 100;
    }

    public static int valueToProgress(float v, float from, float to) {
        return (int)(100.0f * (v - from) / (to - from));
    }
}
