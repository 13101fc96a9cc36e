/*
 * Drives each user job through the applet's own listeners and checks two things: the model it
 * changes (Bug, its arms and controllers, the BugApplet statics) and what the user sees (labels,
 * checkbox states and pixel counts of painted or captured frames). All tests share the single
 * applet that Host builds, so state a test leaves behind carries over unless the reset or the test
 * itself puts it back. Host.steps advances the simulation by pressing Step. Tests that run the
 * animation poll Bug.globalTime with a 5 s limit, and every listener call goes through the event
 * thread, so a window that stops answering fails the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Label;
import java.awt.image.BufferedImage;
import java.util.function.DoubleSupplier;

import org.junit.Before;
import org.junit.Test;

/**
 * One test for each job in ../shared/JOBS.md, through the applet's own buttons, checkboxes and
 * scrollbars. Each starts from Reset bug on the Animation display.
 */
public class BugAppletJobsTest {
    BugApplet applet;
    Bug bug;

    @Before
    public void resetBug() throws Exception {
        // Host builds and starts the applet only on the first call, so scrollbar positions, the
        // open card and the statics come from earlier tests.
        applet = Host.applet();
        Host.press(applet.initGeomButton);
        Host.click(applet.displaySelectorBoxes[BugApplet.ANIMATION_DISPLAY], true);
        bug = applet.theBug;
    }

    /**
     * The message area is static, so this reads the same text whichever test wrote it.
     */
    static String messages() {
        return BugApplet.messageArea.getText();
    }

    @Test
    public void startShowsTheBugOnTheGridTheVersionAndTheParametersCard() throws Exception {
        // Host recorded these start-up values right after start(), before any test pressed
        // anything.
        assertTrue(Host.messagesAtStart.startsWith("BugApplet version 0.98"));
        assertTrue(Host.parametersCardAtStart);
        for (int i = 0; i < Bug.numArms; i++)
            assertTrue(bug.arms[i].groundContact);
        // Each colour count is a lower bound in pixels. It shows that grid, axis, body and legs
        // are drawn without fixing where they are.
        BufferedImage frame = Host.painted(applet.bugCanvas);
        assertTrue("ground grid", Host.count(frame, Color.yellow) > 1000);
        assertTrue("green half-axis", Host.count(frame, new Color(0, 127, 0)) > 50);
        assertTrue("body", Host.count(frame, Color.blue) > 50);
        assertTrue("legs", Host.count(frame, Color.black) > 100);
    }

    @Test
    public void runAdvancesUntilStopAndTheWindowStaysResponsive() throws Exception {
        // Ten run/stop cycles check that every Stop ends the animation thread and that time moved
        // on, not just the first time.
        for (int i = 0; i < 10; i++) {
            double before = Bug.globalTime;
            Host.press(applet.runButton);
            assertEquals("Stop", applet.runButton.getLabel());
            Host.waitForTimePast(before + 0.1);
            // every frame on the screen is whole: body and legs
            assertTrue(Host.onScreen(Color.blue) > 50 && Host.onScreen(Color.black) > 100);
            Host.press(applet.runButton);
            assertEquals("Run", applet.runButton.getLabel());
            assertFalse(Host.animationThreadAlive());
            assertTrue(Bug.globalTime > before);
        }
        // After the last Stop, time must not change during a 100 ms sleep, which shows no thread
        // is still stepping the bug.
        double stopped = Bug.globalTime;
        Thread.sleep(100);
        assertEquals(stopped, Bug.globalTime, 0);
        // The labels must show the stopped time with precision 3 and the total error with
        // precision 2.
        assertEquals("Time " + JRKUtils.DoubleToString(stopped, 3), BugApplet.timeLabel.getText());
        assertEquals("Tot. err. " + JRKUtils.DoubleToString(BugApplet.totalError, 2),
            BugApplet.errorLabel.getText());
        // Switching cards goes through the event thread, which must still answer after all the
        // runs.
        Host.card(BugApplet.TOP_INDEX);
        assertTrue(applet.cardsPanels[BugApplet.TOP_INDEX].isVisible());
    }

    @Test
    public void stepMovesOnePeriodAndRefreshesTheOpenCard() throws Exception {
        // Step pressed while the bug is running must first stop the animation thread, as the
        // assertion after it checks.
        Host.press(applet.runButton);
        Host.waitForTimePast(0.1);
        Host.press(applet.stepButton);
        assertFalse(Host.animationThreadAlive());
        Host.card(BugApplet.TOP_INDEX);
        double before = Bug.globalTime;
        // Making the label stale shows that the next Step rewrites the open card's rows from the
        // controllers.
        BugApplet.perception2Label[0].setText("stale");
        Host.press(applet.stepButton);
        // One step advances global time by exactly delta_t.
        assertEquals(before + BugApplet.delta_t, Bug.globalTime, 1e-12);
        assertEquals("Time " + JRKUtils.DoubleToString(Bug.globalTime, 3),
            BugApplet.timeLabel.getText());
        assertEquals(JRKUtils.DoubleToString(bug.bodyController[0].perception, 2),
            BugApplet.perception2Label[0].getText());
    }

    @Test
    public void pokeFollowsItsShapeForPokeTimeThenStops() throws Exception {
        Host.card(BugApplet.PAR_INDEX);
        Host.scroll(applet.parameterScroll[BugApplet.POKE_FORCE_PARAM], 25);   // -5
        Host.scroll(applet.parameterScroll[BugApplet.POKE_TORQUE_PARAM], 75);  // 50
        Host.scroll(applet.parameterScroll[BugApplet.POKE_POINT_PARAM], 0);
        Host.scroll(applet.parameterScroll[BugApplet.POKE_PERIOD_PARAM], 2);   // 2 s
        Host.scroll(applet.parameterScroll[BugApplet.POKE_INT_PARAM], 1);      // 1 s
        // Each poke button names its axis in the message, in button order: the first three are
        // forces shown with the force value -5, the last three are torques shown with 50.
        String[] told = {"force(1)", "force(0)", "force(2)", "torque(1)", "torque(2)", "torque(0)"};
        for (int b = 0; b < BugApplet.NUM_POKE_BUTTONS; b++) {
            Host.press(applet.pokeButtons[b]);
            assertTrue(messages(), messages().endsWith("Poke " + told[b] + " = "
                + (b < 3 ? "-5.000" : "50.000") + ", pointiness = 0.000\n"));
        }
        // The poke is then applied while the bug is stepped.
        Host.press(applet.pokeButtons[BugApplet.HT_BUTTON]);
        Host.steps(10);
        // After 10 steps of delta_t = 0.02 the poke has run 0.2 s. With a 2 s period and
        // pointiness 0 its size is sin(2π·0.2/2) = sin(0.2π), scaled by the force -5 and applied
        // along y only.
        assertEquals(-5 * Math.sin(Math.PI * 0.2), Bug.constDisturbingForce.xyz[1], 1e-9);
        assertEquals(0, Bug.constDisturbingForce.xyz[0], 0);
        // With 45 more steps the poke has run 1.1 s, past the 1 s poke time, so the force is back
        // to zero and the message says so.
        Host.steps(45);
        assertTrue(messages().endsWith("Poke force and torque = 0\n"));
        assertEquals(0, Bug.constDisturbingForce.length(), 0);
    }

    @Test
    public void correlationReportsAfterItsInterval() throws Exception {
        Host.card(BugApplet.PAR_INDEX);
        // The 2 s interval is 100 steps of delta_t; the 10 s poke covers the whole interval.
        Host.scroll(applet.parameterScroll[BugApplet.CORR_PARAM], 1);          // 2 s
        Host.scroll(applet.parameterScroll[BugApplet.POKE_INT_PARAM], 10);     // 10 s
        Host.scroll(applet.parameterScroll[BugApplet.POKE_FORCE_PARAM], 25);   // -5
        Host.press(applet.pokeButtons[BugApplet.HT_BUTTON]);
        Host.press(applet.corrButton);
        assertTrue(messages().endsWith("over 2.0 seconds.\n"));
        // There is no report after 99 steps. The hundredth step closes the interval and prints the
        // statistics with N = 100.
        Host.steps(99);
        assertFalse(messages().contains("Correlations:"));
        Host.steps(1);
        String m = messages();
        // Because the poke drives the perception, the disturbance-to-perception correlation is
        // expected to start with 0.9.
        assertTrue(m.contains("Correlations:\nDisturbance vs. perception =\n  0.9"));
        assertTrue(m.contains("Rejection ratio =\n  "));
        assertTrue(m.endsWith(" dB\nN = 100\n"));
    }

    @Test
    public void resetBugWhileRunningRestoresTheStartPose() throws Exception {
        // Reset during a run must stop the animation thread and relabel the button as well as
        // restoring the pose.
        Host.press(applet.runButton);
        Host.waitForTimePast(1.0);
        Host.press(applet.initGeomButton);
        assertFalse(Host.animationThreadAlive());
        assertEquals("Run", applet.runButton.getLabel());
        assertEquals(0, Bug.globalTime, 0);
        assertEquals("Time 0.000", BugApplet.timeLabel.getText());
        assertEquals(0, bug.translation.xyz[0], 0);
        // The start pose puts the body at minus the vertical reach of arm 0, unrotated, with time
        // zero and every oscilloscope trace cleared.
        assertEquals(-bug.arms[0].vertReach(), bug.translation.xyz[1], 1e-12);
        assertEquals(0, bug.orientation.RotAngle(), 0);
        for (int i = 0; i < OscilloscopeCanvas.MAXCHANNELS; i++)
            assertEquals(null, applet.oscilloscopeCanvas.dataY[i]);
    }

    @Test
    public void viewScrollbarsTurnAndZoomAndResetViewPutsThemBack() throws Exception {
        Projection p = applet.projection;
        // The canvas must hold the very same Projection object, or the scrollbar changes would
        // never reach the drawing.
        assertSame(p, applet.bugCanvas.projection);
        Host.scroll(applet.headingScroll, 0);
        // Heading 0, pitch -60 and zoom 50 place the eye 780 away, with y = 780·sin(π/3) and z =
        // 0. The drawing scale is then 600/780.
        Host.scroll(applet.pitchScroll, -60);
        Host.scroll(applet.zoomScroll, 50);
        assertEquals(780, p.v.length(), 1e-9);
        assertEquals(780 * Math.sin(Math.PI / 3), p.v.xyz[1], 1e-9);
        assertEquals(0, p.v.xyz[2], 1e-9);
        assertEquals(600.0 / 780, p.scale, 1e-12);
        Host.press(applet.initViewButton);
        assertEquals(BugApplet.INITHEADING, applet.headingScroll.getValue());
        assertEquals(BugApplet.INITPITCH, applet.pitchScroll.getValue());
        assertEquals(BugApplet.INITZOOM, applet.zoomScroll.getValue());
        // Reset view puts the scrollbars back at their initial values and the eye at distance
        // 290.4.
        assertEquals(290.4, p.v.length(), 1e-9);
    }

    @Test
    public void clearMessagesEmptiesTheMessageArea() throws Exception {
        // After clearing, the next message is at the very start of the area.
        SendMessage.Tell("something to clear\n");
        Host.press(applet.clearMessagesButton);
        assertEquals("", messages());
        Host.press(applet.pokeButtons[BugApplet.FWD_BUTTON]);
        assertTrue(messages().startsWith("Poke force(0)"));
    }

    @Test
    public void displayChoicesShowAnimationOscilloscopeOrNothing() throws Exception {
        // The No display box has to be on screen to be chosen.
        assertTrue(applet.displaySelectorBoxes[BugApplet.NO_DISPLAY].isShowing());
        Host.click(applet.displaySelectorBoxes[BugApplet.NO_DISPLAY], true);
        assertEquals(BugApplet.NO_DISPLAY, BugApplet.DisplayMode);
        assertFalse(applet.bugCanvas.isVisible());
        assertFalse(applet.oscilloscopeCanvas.isVisible());
        // With no display the simulation still runs, so the time label moves off zero.
        Host.press(applet.runButton);
        Host.waitForTimePast(0.1);
        Host.press(applet.runButton);
        assertNotEquals("Time 0.000", BugApplet.timeLabel.getText());

        Host.click(applet.displaySelectorBoxes[BugApplet.OSCILLOSCOPE_DISPLAY], true);
        assertTrue(applet.oscilloscopeCanvas.isVisible());
        Host.steps(1);
        OscilloscopeCanvas osc = applet.oscilloscopeCanvas;
        // After one step, channel 0 holds body perception 0 divided by 80 at the oscilloscope's
        // current write position.
        assertEquals(bug.bodyController[0].perception / 80, osc.dataY[0][osc.channelPos], 1e-12);
        // The axes are dark grey; more than half the canvas height in such pixels shows they are
        // drawn.
        assertTrue("axes", Host.count(Host.painted(osc), Color.darkGray) > osc.getHeight() / 2);

        Host.click(applet.displaySelectorBoxes[BugApplet.ANIMATION_DISPLAY], true);
        assertTrue(applet.bugCanvas.isVisible());
    }

    @Test
    public void showForcesDrawsTheVectorsOrNot() throws Exception {
        Host.card(BugApplet.PAR_INDEX);
        Host.click(applet.forceCheckbox, false);
        assertFalse(BugApplet.showForces);
        // The sleeps give the repaint time to reach the screen before it is captured.
        Thread.sleep(500);
        assertEquals(0, Host.onScreen(Color.magenta));
        Host.click(applet.forceCheckbox, true);
        Thread.sleep(500);
        assertTrue(Host.onScreen(Color.magenta) > 0);
    }

    @Test
    public void levelAndControllerEnablesSwitchControllersAndBracketLabels() throws Exception {
        Host.card(BugApplet.TOP_INDEX);
        // Clearing the upper-level box disables all six body controllers and clears their boxes. A
        // disabled controller's perception is shown in parentheses.
        Host.click(BugApplet.enableUpperCheckbox, false);
        for (int i = 0; i < 6; i++) {
            assertFalse(bug.bodyController[i].enabled);
            assertFalse(BugApplet.enabled2Checkbox[i].getState());
        }
        assertTrue(BugApplet.perception2Label[0].getText().startsWith("("));
        Host.click(BugApplet.enableUpperCheckbox, true);
        assertTrue(bug.bodyController[5].enabled);
        assertFalse(BugApplet.perception2Label[0].getText().startsWith("("));
        // After the level is enabled again, a single controller can still be switched off on its
        // own.
        Host.click(BugApplet.enabled2Checkbox[Bug.HEADING_DF], false);
        assertFalse(bug.bodyController[Bug.HEADING_DF].enabled);

        // The lower-level box switches all three joint velocity controllers of every arm.
        Host.click(BugApplet.enableLowerCheckbox, false);
        for (int i = 0; i < Bug.numArms; i++)
            for (int j = 0; j < 3; j++)
                assertFalse(bug.armJointVelController[i][j].enabled);
        Host.click(BugApplet.enableLowerCheckbox, true);
        Host.card(BugApplet.SHP_INDEX);
        // On the shoulder card, one joint controller can be switched off alone, and its label gets
        // the same parentheses.
        Host.click(BugApplet.enabled1Checkbox[4][0], false);
        assertFalse(bug.armJointVelController[4][0].enabled);
        assertTrue(BugApplet.perception1Label[4][0].getText().startsWith("("));
    }

    @Test
    public void eachCardShowsItsRowsFromTheModel() throws Exception {
        // row[i] is a component that must sit on card i. text[i] is its expected text after the
        // reset, or null where the component is not a Label.
        Component[] row = {
            BugApplet.perception2Label[0], BugApplet.perception1Label[0][0],
            BugApplet.perception1Label[0][1], BugApplet.perception1Label[0][2],
            BugApplet.linkageLabel[0][0], BugApplet.perception2Label[1],
            BugApplet.reference2Label[0], BugApplet.error2Label[0], BugApplet.output2Label[0],
            applet.controlParamLabel[0][0], applet.parameterLabel[BugApplet.MASS_PARAM],
            BugApplet.armAliveCheckbox[0], BugApplet.footPerceptionLabel[0][0],
            applet.footControlParamLabel[0][3], applet.walkButton[0][0],
        };
        String[] text = {
            JRKUtils.DoubleToString(bug.bodyController[0].perception, 2), "0.00", "0.00", "0.00",
            "-+o", "0.00", JRKUtils.DoubleToString(bug.bodyController[0].reference, 2), "0.00",
            "0.00", "2.00", "0.040", null, "0.00", "0.10", null,
        };
        for (int i = 0; i < BugApplet.NUM_CARDS; i++) {
            Host.card(i);
            assertTrue(applet.cardsPanels[i].isVisible());
            assertTrue(BugApplet.panelNames[i], applet.cardsPanels[i].isAncestorOf(row[i]));
            if (text[i] != null)
                assertEquals(BugApplet.panelNames[i], text[i], ((Label) row[i]).getText());
        }
    }

    @Test
    public void referenceScrollbarsGiveTheControllersNewReferences() throws Exception {
        Host.card(BugApplet.TOP_INDEX);
        double start = bug.translation.xyz[1];
        // Scrollbar value 75 gives a height reference of 15. After 100 steps (2 s) the body must
        // have risen by more than 2.
        Host.scroll(BugApplet.reference2Scroll[Bug.HEIGHT_DF], 75);
        assertEquals(15.0, bug.bodyController[Bug.HEIGHT_DF].reference, 1e-12);
        assertEquals("15.00", BugApplet.reference2Label[Bug.HEIGHT_DF].getText());
        Host.steps(100);
        assertTrue(bug.translation.xyz[1] > start + 2);

        Host.card(BugApplet.REF_INDEX);
        // Other reference scrollbars map the same way: 60 gives a forwards reference of 2, and 75
        // on an elbow scrollbar shows 0.79.
        Host.scroll(BugApplet.reference2Scroll[Bug.FORWARDS_DF], 60);
        assertEquals(2.0, bug.bodyController[Bug.FORWARDS_DF].reference, 1e-12);
        Host.card(BugApplet.ELB_INDEX);
        Host.scroll(BugApplet.reference1Scroll[3][1], 75);
        assertEquals("0.79", BugApplet.reference1Label[3][1].getText());
    }

    @Test
    public void parameterScrollbarsChangeTheModel() throws Exception {
        // model[i] reads the value that parameter scrollbar i sets, in the scrollbars' index
        // order.
        DoubleSupplier[] model = {
            () -> ((PIDController) bug.armJointVelController[5][2]).controlParams[0],
            () -> ((PIDController) bug.armJointVelController[0][1]).controlParams[1],
            () -> ((PIDController) bug.armJointVelController[2][0]).controlParams[2],
            () -> ((PIDController) bug.armJointVelController[3][2]).controlParams[3],
            () -> bug.mass,
            () -> Bug.disturbForceScale,
            () -> Bug.disturbTorqueScale,
            () -> Bug.disturbLeakage,
            () -> BugApplet.AnimationInterval,
            () -> BugApplet.correlationInterval,
            () -> Bug.fakeOutputs[0], () -> Bug.fakeOutputs[1], () -> Bug.fakeOutputs[2],
            () -> Bug.fakeOutputs[3], () -> Bug.fakeOutputs[4], () -> Bug.fakeOutputs[5],
            () -> BugApplet.pokeForce,
            () -> BugApplet.pokeTorque,
            () -> BugApplet.pokePeriod,
            () -> BugApplet.pokeInterval,
            () -> BugApplet.pokePointiness,
            () -> BugApplet.stepInterval,
        };
        Host.card(BugApplet.PAR_INDEX);
        for (int i = 0; i < BugApplet.NUM_PARAMETERS; i++) {
            int before = applet.parameterScroll[i].getValue();
            // 40, or 41 when the scrollbar is already at 40, makes sure the value really changes.
            int value = before == 40 ? 41 : 40;
            Host.scroll(applet.parameterScroll[i], value);
            // The animation interval takes the raw scrollbar value. Every other parameter maps
            // through ScaleIntToDouble with that scrollbar's integer maximum and real range.
            double expected = i == BugApplet.ANIMATION_PARAM ? value : JRKUtils.ScaleIntToDouble(
                value, applet.parameterimax[i], applet.parameterdmin[i], applet.parameterdmax[i]);
            assertEquals(applet.parameterStrings[i], expected, model[i].getAsDouble(), 1e-12);
            // Each scrollbar is put back, so later tests meet the values it had before.
            Host.scroll(applet.parameterScroll[i], before);
        }

        Host.card(BugApplet.TOPPAR_INDEX);
        // Value 10 on the pitch controller's proportional scrollbar gives a factor of 10.
        Host.scroll(applet.controlParamScroll[Bug.PITCH_DF][PIDController.PROP_FACTOR], 10);
        assertEquals(10.0, ((PIDController) bug.bodyController[Bug.PITCH_DF]).controlParams[0], 1e-12);
        Host.card(BugApplet.FEET_PARAM_INDEX);
        // A single foot scrollbar sets the integral factor of every arm's longitudinal foot
        // controller at once; value 50 gives 10.
        Host.scroll(applet.footControlParamScroll[Bug.LONGIT_FOOT][PIDController.INTEG_FACTOR], 50);
        for (int i = 0; i < Bug.numArms; i++)
            assertEquals(10.0, ((PIDController) bug.footController[i][Bug.LONGIT_FOOT])
                .controlParams[PIDController.INTEG_FACTOR], 1e-12);
    }

    @Test
    public void armSwitchesKillGroundAndDisableFeet() throws Exception {
        Host.card(BugApplet.SWITCH_INDEX);
        // A live bug has no white pixels; a dead arm is drawn white.
        assertEquals(0, Host.count(Host.painted(applet.bugCanvas), Color.white));
        Host.click(BugApplet.armAliveCheckbox[0], false);
        assertFalse(bug.arms[0].alive);
        assertTrue("dead arm drawn white", Host.count(Host.painted(applet.bugCanvas), Color.white) > 20);
        Host.click(BugApplet.armGroundedCheckbox[1], false);
        assertFalse(bug.arms[1].groundContact);
        Host.click(BugApplet.armGroundedCheckbox[1], true);
        assertTrue(bug.arms[1].groundContact);
        Host.card(BugApplet.FEET_INDEX);
        Host.click(BugApplet.footEnabledCheckbox[2][1], false);
        assertFalse(bug.footController[2][1].enabled);
        Host.click(BugApplet.footEnabledCheckbox[2][1], true);
        assertTrue(bug.footController[2][1].enabled);

        // a lifted front pair lands by itself when the body sinks: the open card follows
        Host.press(applet.initGeomButton);
        // Raising a pair and dropping the height reference to 0 makes the body sink over 400 steps
        // (8 s). Only arms 0 and 5 end on the ground, and the grounded boxes on the open card must
        // match the model.
        Host.press(applet.walkButton[0][Bug.RAISE_LEG]);
        Host.scroll(BugApplet.reference2Scroll[Bug.HEIGHT_DF], 0);
        Host.card(BugApplet.SWITCH_INDEX);
        Host.steps(400);
        StringBuffer model = new StringBuffer(), boxes = new StringBuffer();
        for (int i = 0; i < Bug.numArms; i++) {
            model.append(bug.arms[i].groundContact ? 'G' : '-');
            boxes.append(BugApplet.armGroundedCheckbox[i].getState() ? 'G' : '-');
        }
        assertEquals("G----G", model.toString());
        assertEquals(model.toString(), boxes.toString());
    }

    @Test
    public void walkButtonsMoveALegPair() throws Exception {
        Host.card(BugApplet.WALK_INDEX);
        Arm left = bug.arms[2], right = bug.arms[3];
        // Raise lifts both arms of pair 2, here arms 2 and 3, and clears arm 3's grounded box.
        Host.press(applet.walkButton[2][Bug.RAISE_LEG]);
        assertFalse(left.standing || left.groundContact || right.standing || right.groundContact);
        assertFalse(BugApplet.armGroundedCheckbox[3].getState());
        // yaw of the left and right arm after each action, Raise aside
        double[][] yaw = {
            null, {-0.5, 0.5}, {0, 0}, {0.5, -0.5}, {0.5, -0.5}, {-0.5, 0.5}, {0.5, -0.5},
            {-0.5, -0.5}, {0.5, 0.5},
        };
        // These presses set up the leg pair before the checked sequence, which starts from a
        // raised pair.
        Host.press(applet.walkButton[2][Bug.FORWARDS_LEG]);
        Host.press(applet.walkButton[2][Bug.CENTRE_LEG]);
        Host.press(applet.walkButton[2][Bug.RAISE_LEG]);
        for (int action = Bug.BACK_LEG; action < Bug.NUM_WALK_ACTIONS; action++) {
            Host.press(applet.walkButton[2][action]);
            assertEquals(applet.walkActionNames[action], yaw[action][0], left.jointAngles[2], 1e-9);
            assertEquals(applet.walkActionNames[action], yaw[action][1], right.jointAngles[2], 1e-9);
            // From LOWER_LEG on, both arms must be grounded and the left one standing; before
            // that, none of this may hold.
            boolean lowered = action >= Bug.LOWER_LEG;
            assertTrue(lowered == (left.groundContact && right.groundContact && left.standing));
        }
        assertTrue(BugApplet.armGroundedCheckbox[3].getState());
    }

    @Test
    public void walkProgramsWalkTurnStopAndResetTheArms() throws Exception {
        Host.card(BugApplet.WALK_INDEX);
        Host.press(applet.walkProgramButton[BugApplet.WALK_FORWARDS]);
        // Walking forwards for 100 steps moves the body more than 30 along x. After Stop it stays
        // within 1 of where it was.
        Host.steps(100);
        assertTrue(bug.translation.xyz[0] > 30);
        Host.press(applet.walkProgramButton[BugApplet.STOP_WALKING]);
        double x = bug.translation.xyz[0];
        Host.steps(50);
        assertEquals(x, bug.translation.xyz[0], 1);

        Host.press(applet.initGeomButton);
        Host.press(applet.walkProgramButton[BugApplet.WALK_BACKWARDS]);
        Host.steps(100);
        assertTrue(bug.translation.xyz[0] < -30);

        Host.press(applet.initGeomButton);
        Host.press(applet.walkProgramButton[BugApplet.TURN_RIGHT]);
        Host.steps(100);
        // The heading grows past 0.2 turning right and falls below -0.2 turning left.
        assertTrue(bug.orientation.toHPRRotation().heading > 0.2);
        Host.press(applet.initGeomButton);
        Host.press(applet.walkProgramButton[BugApplet.TURN_LEFT]);
        Host.steps(100);
        assertTrue(bug.orientation.toHPRRotation().heading < -0.2);

        // Reset arms also sets the program to Stop walking and returns every yaw to about 0 with
        // the foot grounded.
        Host.press(applet.walkProgramButton[BugApplet.RESET_ARMS]);
        assertEquals(BugApplet.STOP_WALKING, applet.walkProgram);
        for (int i = 0; i < Bug.numArms; i++) {
            assertEquals(0, bug.arms[i].jointAngles[2], 0.01);
            assertTrue(bug.arms[i].groundContact);
        }
    }
}
