import static org.junit.Assert.*;

import org.junit.Test;

/** The 10-bit fixed point that timers, scrolling and the score popup rest on. */
public class EasingTest
{
    @Test
    public void fixedPointArithmetic()
    {
        assertEquals(1024, Easing.toFixed(1000));
        assertEquals(3, Easing.toInt(Easing.toFixed(3500)));
        // The title strip: 20 px a second to the left, so -40 px after two seconds.
        assertEquals(-40, Easing.toInt(Easing.multiply(Easing.toFixed(2000), -20 << 10)));
        // Football's score falls 2 points a second since the last catch.
        assertEquals(-10, Easing.toInt(Easing.multiply(Easing.toFixed(5000), -2 << 10)));
        assertEquals(1536, Easing.divide(3 << 10, 2 << 10));
    }

    @Test
    public void easeRisesSmoothlyToOneAndHolds()
    {
        assertEquals(0, Easing.ease(0));
        assertEquals(512, Easing.ease(500));
        assertTrue(Easing.ease(250) < 256);
        assertEquals(1024, Easing.ease(1000));
        assertEquals(1024, Easing.ease(3000));
    }
}
