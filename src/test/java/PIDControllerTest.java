/*
 * Drives a PIDController through time, perception and update steps, and checks its output against
 * hand-worked values for each term. Further tests cover the ±1000 clamp, disabling, and samples
 * whose time is not newer. JUnit makes a new instance for each test, so each test starts from a
 * fresh controller.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PIDControllerTest {
    PIDController c = new PIDController();

    /**
     * Feeds one sample in the order the controller uses it: time, then perception, then update
     * computes the output.
     */
    void step(double time, double perception) {
        c.acceptTime(time);
        c.acceptPerception(perception);
        c.update();
    }

    @Test
    public void proportionalTermOpposesTheError() {
        c.initPIDController(3, 0, 0, 0);
        c.acceptReference(2);
        step(0.1, 5);
        // Error is perception minus reference, 5 - 2 = 3, and gain 3 gives -9 because the output
        // opposes the error; the next step has error -1 and gives +3.
        assertEquals(-9, c.output, 1e-12);
        step(0.2, 1);
        assertEquals(3, c.output, 1e-12);
    }

    @Test
    public void derivativeUsesTheChangeSinceTheLastUpdate() {
        c.initPIDController(0, 2, 0, 0);
        step(0.1, 1);
        // On the first step the previous error counts as zero and the interval runs from time
        // zero, so the slope is (1 - 0) / 0.1, times gain 2.
        assertEquals(-2 * 1 / 0.1, c.output, 1e-9);
        step(0.3, 2);
        assertEquals(-2 * (2 - 1) / 0.2, c.output, 1e-9);
    }

    @Test
    public void integralLeaksOldError() {
        c.initPIDController(0, 0, 1, 0.5);
        step(0.1, 2);
        assertEquals(-0.2, c.output, 1e-12);
        step(0.3, 1);
        // The old integral, error 2 over 0.1 s = 0.2, decays by exp(-0.5 * 0.2) across the 0.2 s
        // gap, and this step adds error 1 times 0.2.
        assertEquals(-(0.2 * Math.exp(-0.5 * 0.2) + 1 * 0.2), c.output, 1e-12);
    }

    @Test
    public void outputIsClampedToPlusOrMinusAThousand() {
        c.initPIDController(1000, 0, 0, 0);
        step(0.1, 5);
        assertEquals(-1000, c.output, 0);
        step(0.2, -5);
        assertEquals(1000, c.output, 0);
    }

    @Test
    public void disabledGivesNoOutputAndForgetsItsHistory() {
        c.initPIDController(1, 1, 1, 0);
        step(0.1, 4);
        c.enable(false);
        step(0.2, 4);
        assertEquals(0, c.output, 0);
        assertEquals(0, c.error(), 0);
        c.enable(true);
        // The proportional gain is set to zero, so only the fresh derivative and integral of the
        // next step show in the output.
        c.initPIDController(0, 1, 1, 0);
        step(0.3, 4);
        // no stale derivative or integral: only this step's error counts
        assertEquals(-(4 / 0.1) - 4 * 0.1, c.output, 1e-9);
    }

    @Test
    public void anOlderOrEqualTimeIsIgnored() {
        c.initPIDController(1, 0, 0, 0);
        step(0.5, 2);
        // Same time as the last accepted sample: perception 7 is ignored and the output still
        // reflects perception 2.
        step(0.5, 7);
        assertEquals(-2, c.output, 0);
        step(0.4, 7);
        assertEquals(-2, c.output, 0);
        // The stored time stays at the newest accepted sample, not the rejected 0.4.
        assertEquals(0.5, c.time, 0);
    }
}
