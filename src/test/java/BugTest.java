/*
 * Checks Bug's rules directly on the applet's own bug after Reset bug: health as arms die, lose
 * contact or are lifted; which walk actions a leg accepts; when a foot can reach the ground; where
 * an arm's origin lies in world coordinates; and how heading is perceived. One test builds an
 * eight-armed Bug, which changes the shared output coefficients, and builds a default Bug again
 * afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Bug's rules under the walk and switch jobs, on the applet's own bug after Reset bug. */
public class BugTest {
    Bug bug;

    @Before
    public void resetBug() throws Exception {
        BugApplet applet = Host.applet();
        Host.press(applet.initGeomButton);
        bug = applet.theBug;
    }

    @Test
    public void healthyWhileALivingArmStandsOnTheGroundOrIsLifted() {
        // With only arm 0 alive, health follows it. Grounded and standing is healthy; standing
        // without contact is not; lifted is healthy again; with no arm alive the bug is not
        // healthy.
        for (int i = 1; i < Bug.numArms; i++)
            bug.arms[i].alive = false;
        assertTrue(bug.healthy());
        bug.arms[0].LoseContact();
        assertFalse(bug.healthy());
        bug.arms[0].standing = false;
        assertTrue(bug.healthy());
        bug.arms[0].alive = false;
        assertFalse(bug.healthy());
    }

    @Test
    public void aLegIsSwungOnlyWhileLiftedAndLoweredOnlyOnce() {
        Arm arm = bug.arms[1];
        double yaw = arm.jointAngles[2];
        // Forwards and Back are ignored while the leg stands. Once raised, Back sets the yaw to
        // FORWARDS_YAW, and a second Lower leaves joint 0 unchanged.
        bug.WalkLeg(1, Bug.FORWARDS_LEG);
        bug.WalkLeg(1, Bug.BACK_LEG);
        assertEquals(yaw, arm.jointAngles[2], 0);
        bug.WalkLeg(1, Bug.RAISE_LEG);
        bug.WalkLeg(1, Bug.BACK_LEG);
        assertEquals(Bug.FORWARDS_YAW, arm.jointAngles[2], 0);
        bug.WalkLeg(1, Bug.LOWER_LEG);
        assertTrue(arm.groundContact);
        double pitch = arm.jointAngles[0];
        bug.WalkLeg(1, Bug.LOWER_LEG);
        assertEquals(pitch, arm.jointAngles[0], 0);
    }

    @Test
    public void aDeadArmIgnoresWalking() {
        bug.arms[4].alive = false;
        bug.WalkLeg(4, Bug.RAISE_LEG);
        assertTrue(bug.arms[4].standing);
        assertTrue(bug.arms[4].groundContact);
    }

    @Test
    public void aFootTooFarBelowItsShoulderCannotMakeContact() {
        bug.arms[0].LoseContact();
        // At height 60 the shoulder is 60 from the ground, beyond the two 25-long segments, so
        // contact fails with this message.
        bug.translation.xyz[1] = 60;
        bug.MakeFootContact(0);
        assertFalse(bug.arms[0].groundContact);
        assertTrue(BugApplet.messageArea.getText().endsWith(
            "Arm 0 cannot reach ground. sh = 60.000 > 25.000 + 25.000\n"));
    }

    @Test
    public void armToGlobalPutsAShoulderWhereTheBodyCarriesIt() {
        Arm arm = bug.arms[0];
        // A shoulder sits at the body position plus the arm's mount offset, rotated by the body's
        // orientation.
        Coord3 shoulder = bug.translation.addCoord3(bug.orientation.applyRotation(arm.translation));
        Coord3 got = bug.ArmToGlobal(arm, new Coord3());
        for (int i = 0; i < 3; i++)
            assertEquals(shoulder.xyz[i], got.xyz[i], 1e-9);
    }

    @Test
    public void aBugWithEightArmsGetsOutputCoefficientsForEachArm() {
        // Building Bug(8) rewrites the static output coefficients. The finally block builds a
        // six-armed Bug so that other tests get theirs back.
        try {
            new Bug(8);
            // arm 7 (Right 0) is on the +1 side, where the roll output drives shoulder pitch by +1
            assertEquals(1, Bug.outputCoefficients[7][Arm.S_V][Bug.ROLL_DF], 0);
        } finally {
            new Bug();
        }
    }

    @Test
    public void headingPerceptionIsTheMeanYawOfTheStandingFeet() {
        // Heading is the mean yaw of the standing feet, with the other arms at 0: (0.6 + 0.3)/6.
        // With arm 1 raised it becomes 0.6/5.
        bug.arms[0].jointAngles[2] = 0.6;
        bug.arms[1].jointAngles[2] = 0.3;
        assertEquals(0.9 / 6, bug.HeadingPerception(), 1e-12);
        bug.WalkLeg(1, Bug.RAISE_LEG);
        assertEquals(0.6 / 5, bug.HeadingPerception(), 1e-12);
    }
}
