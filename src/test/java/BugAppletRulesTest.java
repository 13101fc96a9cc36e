/*
 * Checks the running statistics behind the correlation job and the poke shape behind the poke job,
 * calling the applet's methods directly on the shared applet. The worked numbers pin down the
 * means and moments, and the sine's phase, sign and sharpening. Because pokePeriod and
 * pokePointiness are statics, the test that changes them sets them again at its end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The correlation statistics and the poke shape that the correlation and poke jobs rest on. */
public class BugAppletRulesTest {
    BugApplet applet;

    @Before
    public void start() throws Exception {
        applet = Host.applet();
        Host.press(applet.initGeomButton);
    }

    @Test
    public void incrCorrelationsGivesMeansVariancesAndCovariances() {
        // Means are 3, 6, 3. The x deviations are -2, 0, -1, 3, so x_sq = 14/4 = 3.5. The y
        // deviations are -4, 0, -2, 6, giving y_sq = 56/4 = 14 and xy = 28/4 = 7. The z deviations
        // are 2, 0, 1, -3, giving xz = -14/4 = -3.5. Every moment divides by N, not N - 1.
        applet.StartCorrelations();
        double[] x = {1, 3, 2, 6}, y = {2, 6, 4, 12}, z = {5, 3, 4, 0};
        for (int i = 0; i < x.length; i++)
            applet.IncrCorrelations(x[i], y[i], z[i]);
        assertEquals(4, applet.numCorrValues);
        assertEquals(3, applet.x_mean, 1e-12);
        assertEquals(6, applet.y_mean, 1e-12);
        assertEquals(3, applet.z_mean, 1e-12);
        assertEquals(3.5, applet.x_sq, 1e-12);
        assertEquals(14, applet.y_sq, 1e-12);
        assertEquals(7, applet.xy_moment, 1e-12);
        assertEquals(-3.5, applet.xz_moment, 1e-12);
    }

    @Test
    public void disturbanceSizeIsASineSharpenedByPointiness() {
        BugApplet.pokePeriod = 4;
        BugApplet.pokePointiness = 0;
        // With period 4 the size is sin(2πt/4): t = 1 gives 1, and t = 1/3 gives sin(π/6). t = 6 +
        // 1/3 lies half a period later, so the sign flips.
        assertEquals(1, applet.DisturbanceSize(1), 1e-12);
        assertEquals(Math.sin(Math.PI / 6), applet.DisturbanceSize(1.0 / 3), 1e-12);
        assertEquals(-Math.sin(Math.PI / 6), applet.DisturbanceSize(4 + 2 + 1.0 / 3), 1e-12);
        BugApplet.pokePointiness = 0.5;
        // Pointiness 0.5 turns sin(π/6) = 0.5 into √0.5. At 1 only the sign is left, which is 0 at
        // t = 0. A period of 0 gives 0.
        assertEquals(Math.sqrt(0.5), applet.DisturbanceSize(1.0 / 3), 1e-12);
        BugApplet.pokePointiness = 1;
        assertEquals(1, applet.DisturbanceSize(0.1), 0);
        assertEquals(-1, applet.DisturbanceSize(2.1), 0);
        assertEquals(0, applet.DisturbanceSize(0), 0);
        BugApplet.pokePeriod = 0;
        assertEquals(0, applet.DisturbanceSize(1), 0);
        // The statics are set afterwards because other tests share them.
        BugApplet.pokePeriod = 15;
        BugApplet.pokePointiness = 0;
    }

    @Test
    public void correlationOfNoSamplesIsNotDefined() throws Exception {
        // Stopping with no samples must report N = 0 instead of dividing by it, and it leaves
        // correlationStop at 0.
        Host.press(applet.clearMessagesButton);
        applet.StartCorrelations();
        applet.StopCorrelations();
        assertTrue(BugApplet.messageArea.getText().endsWith("Correlation not defined, N = 0.\n"));
        assertEquals(0, BugApplet.correlationStop, 0);
    }
}
