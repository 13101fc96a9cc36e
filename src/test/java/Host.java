import java.awt.Button;
import java.awt.Canvas;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;

/**
 * Does the host's part once for every test: a Frame holding one BugApplet, init(), start() and
 * show. The applet's statics (labels, message area) allow only one. Events go to the applet's own
 * listeners on the event thread, as AWT hands them on.
 */
class Host {
    static BugApplet applet;
    static String messagesAtStart;
    static boolean parametersCardAtStart;

    static synchronized BugApplet applet() throws Exception {
        // Without a display (plain mvn package) these tests are skipped; xvfb-run gives one.
        Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
        // Only one applet is ever made in a test run; synchronized so that two callers cannot both
        // build one.
        if (applet == null) {
            BugApplet a = new BugApplet();
            Frame frame = new Frame("BugApplet");
            frame.add(a);
            frame.setSize(1000, 800);
            // init, start and then show, in the order a host uses.
            a.init();
            a.start();
            frame.setVisible(true);
            applet = a;
            // Read on the event thread once the window is shown, before any test changes them.
            onEventThread(() -> {
                messagesAtStart = BugApplet.messageArea.getText();
                parametersCardAtStart = a.cardsPanels[BugApplet.PAR_INDEX].isVisible();
            });
        }
        return applet;
    }

    /** Runs r on the event thread; a window that does not answer in 10 seconds fails the test. */
    static void onEventThread(Runnable r) throws Exception {
        FutureTask<Object> task = new FutureTask<Object>(r, null);
        EventQueue.invokeLater(task);
        // A timeout throws TimeoutException; an error thrown by r comes back wrapped in
        // ExecutionException, so either one fails the test.
        task.get(10, TimeUnit.SECONDS);
    }

    static void press(Button b) throws Exception {
        // The listener is called directly, with the label as the command.
        onEventThread(() -> applet.actionPerformed(
            new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel())));
    }

    static void steps(int n) throws Exception {
        for (int i = 0; i < n; i++)
            press(applet.stepButton);
    }

    static void click(Checkbox c, boolean state) throws Exception {
        onEventThread(() -> {
            // setState fires no ItemEvent, so the listener is called by hand.
            c.setState(state);
            applet.itemStateChanged(new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, c,
                state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
        });
    }

    static void card(int index) throws Exception {
        click(applet.cardSelectorBoxes[index], true);
    }

    static void scroll(Scrollbar s, int value) throws Exception {
        onEventThread(() -> {
            // setValue fires no AdjustmentEvent, so the listener is called by hand.
            s.setValue(value);
            applet.adjustmentValueChanged(new AdjustmentEvent(s,
                AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, value));
        });
    }

    /** Waits up to 5 seconds for the simulated time to pass t. */
    static void waitForTimePast(double t) throws Exception {
        // 500 waits of 10 ms make 5 s. This returns quietly on timeout, leaving the test's own
        // assertion to fail.
        for (int i = 0; i < 500 && Bug.globalTime <= t; i++)
            Thread.sleep(10);
    }

    static boolean animationThreadAlive() {
        // Any live AnimationThread counts, whichever applet started it.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof AnimationThread && t.isAlive())
                return true;
        return false;
    }

    /** What a display paints, as an image. */
    static BufferedImage painted(Canvas display) throws Exception {
        BufferedImage image = new BufferedImage(
            display.getWidth(), display.getHeight(), BufferedImage.TYPE_INT_RGB);
        // paint goes to an off-screen image, so nothing on the screen is read.
        onEventThread(() -> display.paint(image.getGraphics()));
        return image;
    }

    /** Pixels of colour c in the animation display as it is on the screen. */
    static int onScreen(Color c) throws Exception {
        // Robot reads the real screen, so this sees exactly the frames that were shown.
        return count(new Robot().createScreenCapture(new Rectangle(
            applet.bugCanvas.getLocationOnScreen(), applet.bugCanvas.getSize())), c);
    }

    static int count(BufferedImage image, Color c) {
        int n = 0;
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                if ((image.getRGB(x, y) & 0xffffff) == (c.getRGB() & 0xffffff))
                    n++;
        return n;
    }
}
