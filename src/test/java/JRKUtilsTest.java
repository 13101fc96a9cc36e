/*
 * Checks that JRKUtils.DoubleToString prints exactly the given count of decimal places, and that
 * it drops the minus sign when every printed digit is zero.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JRKUtilsTest {
    @Test
    public void doubleToStringRoundsToItsPlaces() {
        assertEquals("1.235", JRKUtils.DoubleToString(1.2346, 3));
        // 0.9996 to three places carries into the units digit, giving 1.000.
        assertEquals("1.000", JRKUtils.DoubleToString(0.9996, 3));
        assertEquals("-2.50", JRKUtils.DoubleToString(-2.4951, 2));
        assertEquals("12", JRKUtils.DoubleToString(12.7, 0));
    }

    @Test
    public void theMinusSignIsDroppedWhenEveryDigitIsZero() {
        assertEquals("0.000", JRKUtils.DoubleToString(-0.0004, 3));
        // -0.0006 rounds to a nonzero last digit, so the sign stays.
        assertEquals("-0.001", JRKUtils.DoubleToString(-0.0006, 3));
    }
}
