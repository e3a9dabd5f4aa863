/*
 * Fixed-point arithmetic with 10 fractional bits (1024 is one), used for seconds, speeds and
 * scores that change smoothly over time.
 */
public final class Easing
{
    /** Milliseconds to seconds in fixed point: 1000 ms gives 1024. */
    public static long toFixed(final long ms)
    {
        return ms * 1024 / 1000;
    }

    /** The whole part. */
    public static int toInt(final long f)
    {
        return (int) (f >> 10);
    }

    /** The fixed-point product, e.g. 2 s times -20 px a second gives -40 px. */
    public static long multiply(final long a, final long b)
    {
        return a * b >> 10;
    }

    /** The fixed-point quotient. */
    public static long divide(final long a, final long b)
    {
        return (a << 10) / b;
    }

    /**
     * A smooth step from 0 at 0 ms to 1024 at EASE_TIME ms, holding 1024 after: 3t^2 - 2t^3 with
     * t the share of EASE_TIME that has passed.
     */
    public static long ease(final long ms)
    {
        if (ms <= 0) return 0;
        if (ms >= EASE_TIME) return 1024;

        final long t = ms * 1024 / EASE_TIME;
        return multiply(multiply(t, t), 3 * 1024 - 2 * t);
    }

    private static final long EASE_TIME = 1000;
}
