// Stand-in for Minecraft's Mth (not served here): only what this mod calls.
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = PI / 2f;
    public static final float TWO_PI = PI * 2f;
    public static final float DEG_TO_RAD = PI / 180f;
    public static final float RAD_TO_DEG = 180f / PI;
    public static final float SQRT_OF_TWO = (float) Math.sqrt(2.0);

    private Mth() {
    }

    /**
     * Computes the exact sine, while the game reads it from a precomputed table, so results can
     * differ slightly from the game's.
     */
    public static float sin(float v) {
        return (float) Math.sin(v);
    }

    /**
     * Exact cosine here too, unlike the game's table lookup.
     */
    public static float cos(float v) {
        return (float) Math.cos(v);
    }

    public static float sqrt(float v) {
        return (float) Math.sqrt(v);
    }

    public static float invSqrt(float v) {
        return (float) (1.0 / Math.sqrt(v));
    }

    public static double atan2(double y, double x) {
        return Math.atan2(y, x);
    }

    public static int floor(float v) {
        return (int) Math.floor(v);
    }

    public static int floor(double v) {
        return (int) Math.floor(v);
    }

    public static int ceil(float v) {
        return (int) Math.ceil(v);
    }

    public static int ceil(double v) {
        return (int) Math.ceil(v);
    }

    public static int clamp(int v, int min, int max) {
        return Math.min(Math.max(v, min), max);
    }

    public static long clamp(long v, long min, long max) {
        return Math.min(Math.max(v, min), max);
    }

    public static float clamp(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    public static double clamp(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }

    public static float lerp(float t, float a, float b) {
        return a + t * (b - a);
    }

    public static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    public static float rotLerp(float t, float a, float b) {
        return a + t * wrapDegrees(b - a);
    }

    public static int wrapDegrees(int deg) {
        int d = deg % 360;
        if (d >= 180) d -= 360;
        if (d < -180) d += 360;
        return d;
    }

    public static float wrapDegrees(float deg) {
        float d = deg % 360f;
        if (d >= 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }

    public static double wrapDegrees(double deg) {
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    public static float approachDegrees(float from, float to, float step) {
        float diff = wrapDegrees(to - from);
        return from + clamp(diff, -step, step);
    }

    public static int square(int v) {
        return v * v;
    }

    public static float square(float v) {
        return v * v;
    }

    public static double square(double v) {
        return v * v;
    }
}
