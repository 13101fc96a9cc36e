/*
 * Checks how an Arm mounted like the bug's front left arm places its foot. The cases are a
 * reachable target, a target far below the shoulder, a target at the shoulder itself, and an arm
 * built with a folded elbow. JUnit makes a fresh Arm for each test, and placeArm gives it its
 * mount. The tests are skipped without a display, because the arm's ground box is an AWT Checkbox.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Checkbox;
import java.awt.GraphicsEnvironment;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

public class ArmTest {
    Arm arm = new Arm();

    @Before
    public void placeArm() {
        // placed as Bug places its front left arm
        arm.translation = new Coord3(32, 0, -10);
        arm.orientation = new Rotation(new VRMLRotation(0, 1, 0, 0.3 * Math.PI));
        // AWT components cannot be built headless, so the assumption comes before the Checkbox is
        // made; a headless run then skips the test instead of failing.
        Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
        arm.groundBox = new Checkbox("", true);
    }

    @Test
    public void setFootPosReachesTheTarget() {
        // The target is the current foot moved by (3, -2, 4), a small step, so the arm must keep
        // contact and land the foot on it to within 1e-9.
        Coord3 target = arm.GetFootPos().addCoord3(new Coord3(3, -2, 4));
        arm.SetFootPos(target, 0.02);
        assertTrue(arm.groundContact);
        for (int i = 0; i < 3; i++)
            assertEquals(target.xyz[i], arm.GetFootPos().xyz[i], 1e-9);
        // After the move, the reach the arm reports must equal the target's distance from the
        // shoulder, measured in the arm's own frame.
        assertEquals(arm.reach(),
            arm.ParentToArmTransform(target).length(), 1e-9);
    }

    @Test
    public void aFootOutOfReachLosesContactAndStaysPut() {
        double[] angles = arm.jointAngles.clone();
        // A foot 50 straight below the shoulder is out of reach, so contact is dropped, the ground
        // box is cleared and the elbow keeps its old angle.
        arm.SetFootPos(arm.translation.addCoord3(new Coord3(0, -50, 0)), 0.02);
        assertFalse(arm.groundContact);
        assertFalse(arm.groundBox.getState());
        assertEquals(angles[Arm.ELB], arm.jointAngles[Arm.ELB], 0);
        // Once contact is lost, even a reachable target leaves the elbow alone, and the arm
        // reports zero force.
        arm.SetFootPos(arm.translation.addCoord3(new Coord3(10, -10, 0)), 0.02);
        assertEquals(angles[Arm.ELB], arm.jointAngles[Arm.ELB], 0);
        assertEquals(0, arm.GetForce().length(), 0);
    }

    @Test
    public void aFootAtTheShoulderLosesContact() {
        arm.SetFootPos(arm.translation, 0.02);
        assertFalse(arm.groundContact);
    }

    @Test
    public void anArmBuiltWithAFoldedElbowStartsWithoutContact() {
        // the elbow is clamped to 0, so the constructor's force pass drops contact before any
        // checkbox is handed to the arm
        Arm folded = new Arm(25, 25, 1.0, -1, 0, 0, 0, 0);
        assertEquals(0, folded.jointAngles[Arm.ELB], 0);
        assertFalse(folded.groundContact);
    }
}
