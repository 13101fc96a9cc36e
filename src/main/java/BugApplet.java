/*
 * Runs an interactive simulation of a jointed-arm body driven by layered controllers, and builds
 * the AWT controls to drive and inspect it. init builds every control, lays out the panels, then
 * binds the model. Each user event suspends the animation thread and offers the event to a chain
 * of DO… handlers. Each handler checks the event source against its own components and returns
 * true when it has dealt with it; the animation is then resumed. IterateBug advances the model by
 * one time step (pokes, tether, walking, correlation statistics) and refreshes the visible card.
 * Cards are built lazily and tracked in a validity bitmask, because several cards share the same
 * label and scrollbar objects.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * One applet instance registers as the action, item and adjustment listener for every control it
 * creates, so the three callbacks must work out which control fired by comparing the event source
 * with the stored fields.
 */
public class BugApplet extends Applet implements ActionListener,
            ItemListener, AdjustmentListener {
    /**
     * A single static text area holds all messages shown at the right of the top half; the Clear
     * messages button empties it in place rather than replacing it.
     */
    static final TextArea messageArea = new TextArea(
            "BugApplet version 0.98, 98Oct02 12:00 BST.\n" +
            "Written by Alex Sample, alex@mail.example.\n\n", 15, 40);

    /**
     * Each card index is used in three ways: as the bit position in validPanels and
     * PANEL_CONNECTIONS, as the position in panelIndexString that names the card in the
     * CardLayout, and as the slot in cardSelectorBoxes.
     */
    static final int TOP_INDEX = 0;
    static final int SHP_INDEX = 1;
    static final int ELB_INDEX = 2;
    static final int SHY_INDEX = 3;
    static final int LIN_INDEX = 4;
    static final int PER_INDEX = 5;
    static final int REF_INDEX = 6;
    static final int ERR_INDEX = 7;
    static final int OUT_INDEX = 8;
    static final int TOPPAR_INDEX = 9;
    static final int PAR_INDEX = 10;
    static final int SWITCH_INDEX = 11;
    static final int FEET_INDEX = 12;
    static final int FEET_PARAM_INDEX = 13;
    static final int WALK_INDEX = 14;
    /**
     * The blank card has no selector checkbox, because NUM_CARDS stops at 15. SelectControlCard
     * shows it while another card is being rebuilt or refreshed.
     */
    static final int BLANK_INDEX = 15;
    /**
     * Counts the blank card as well, so cardsPanels and panelIndexString have one more entry than
     * cardSelectorBoxes.
     */
    static final int NUM_PANELS = 16;
    /**
     * Stays -1 until SelectControlCard first runs. RestoreControlValues(-1, …) matches no case, so
     * early refreshes do nothing.
     */
    int currentCard = -1;
    // For each card, the set of other cards that share its controls;
    // building a card invalidates these.
    static final int[] PANEL_CONNECTIONS = {
        (1 << PER_INDEX) | (1 << REF_INDEX) | (1 << ERR_INDEX) | (1 << OUT_INDEX),
        (1 << PER_INDEX) | (1 << REF_INDEX) | (1 << ERR_INDEX) | (1 << OUT_INDEX),
        (1 << PER_INDEX) | (1 << REF_INDEX) | (1 << ERR_INDEX) | (1 << OUT_INDEX),
        (1 << PER_INDEX) | (1 << REF_INDEX) | (1 << ERR_INDEX) | (1 << OUT_INDEX),
        0,
        (1 << TOP_INDEX) | (1 << SHP_INDEX) | (1 << ELB_INDEX) | (1 << SHY_INDEX),
        (1 << TOP_INDEX) | (1 << SHP_INDEX) | (1 << ELB_INDEX) | (1 << SHY_INDEX),
        (1 << TOP_INDEX) | (1 << SHP_INDEX) | (1 << ELB_INDEX) | (1 << SHY_INDEX),
        (1 << TOP_INDEX) | (1 << SHP_INDEX) | (1 << ELB_INDEX) | (1 << SHY_INDEX),
        0,
        0,
        0,
        0,
        0,
        0,
        0,
    };
    /**
     * Bit i is set while card i has been built and still owns its shared components; ValidPanel
     * reads it and ReconstructCard sets and clears it.
     */
    int validPanels = 0;
    /**
     * Set in createLayout to the larger of the body degree-of-freedom count and the arm count, so
     * the Perceptions, References, Errors and Outputs grids are wide enough for either row kind.
     */
    static int MAX_BODYDF_ARMS;
    /**
     * Signed difference between body degrees of freedom and arms, used to pad the shorter rows of
     * those four cards; a negative value means there are more arms.
     */
    static int DELTA_BODYDF_ARMS;

    /**
     * Header text placed in the top-left cell of each built card; it has no blank-card entry, so
     * it is indexed only by selectable cards.
     */
    static final String[] panelNames = {
        "TOP LEVEL",
        "SH. PITCH",
        "ELBOW",
        "SH. YAW",
        "LINKAGE",
        "PERCEPTIONS",
        "REFERENCES",
        "ERRORS",
        "OUTPUTS",
        "TOP-LEVEL PARAMS.",
        "PARAMETERS",
        "SWITCHES",
        "FEET",
        "FEET PARAMS",
        "WALK",
    };

    /**
     * The Top level and joint cards have this many value columns, plus one leading column for row
     * names.
     */
    static final int NUM_COLUMNS = 5;
    static final String[] cardColumnNames = {
        "Perception",
        "Reference",
        "Error",
        "Output",
        "Enabled",
    };
    static final String[] upperNames = {
            "Height",
            "Forwards",
            "Right",
            "Heading",
            "Pitch",
            "Roll"
    };
    static final String[] jointNames = {
            "Sh. pitch",
            "Elbow",
            "Sh. yaw"
    };
    static final String[] dfNames = {
            "Transverse",
            "Longitudinal",
    };

    /**
     * Keys under which each card panel is added to cardsPanel and later shown through
     * CardLayout.show; the order must follow the card index constants.
     */
    static final String[] panelIndexString = {
        "TOP",
        "SHP",
        "ELB",
        "SHY",
        "LIN",
        "PER",
        "REF",
        "ERR",
        "OUT",
        "TPAR",
        "PAR",
        "ARM",
        "FOO",
        "FOP",
        "WLK",
        "BLA",
    };


/**
 * Static labels updated by IterateBug and initialiseBug with the simulated time and the model's
 * total error.
 */
static Label timeLabel = new Label("Time = 0.0");
static Label errorLabel = new Label("Tot. err. = 0.0");

// Top half
Panel displayPanel = new Panel(); CardLayout displayPanelLayout =
        new CardLayout();
CheckboxGroup displaySelectorGroup = new CheckboxGroup();
/**
 * The three display cards (animation canvas, oscilloscope, empty panel) are selected by these
 * indices, which also index displayIndexString.
 */
static final int NUM_DISPLAYS = 3;
Checkbox[] displaySelectorBoxes = new Checkbox[NUM_DISPLAYS];
static final int ANIMATION_DISPLAY = 0;
static final int OSCILLOSCOPE_DISPLAY = 1;
static final int NO_DISPLAY = 2;
/**
 * Read by IterateBug and RepaintDisplay to decide which canvas, if any, gets redrawn;
 * SelectDisplayCard is the only writer shown.
 */
static int DisplayMode = ANIMATION_DISPLAY;
static final String[] displayIndexString = {
    "ANIM",
    "OSC",
    "NONE",
};
/**
 * Zero redraws the animation canvas after every step; a positive n redraws only when
 * TicksSinceDrawn is a multiple of n.
 */
static int AnimationInterval = 0;
/**
 * Counts steps since StartAnimation reset it; only its remainder against AnimationInterval is
 * used.
 */
static int TicksSinceDrawn = 0;
static double totalError = 0.0;

// Top-level control panel
static Checkbox enableUpperCheckbox, enableLowerCheckbox;

/**
 * Upper-level widgets, one per body degree of freedom; the arrays are allocated here, and
 * createControls fills them.
 */
static Label[] perception2Label = new Label[Bug.NUM_BODY_DF];
static Label[] reference2Label = new Label[Bug.NUM_BODY_DF];
static Scrollbar[] reference2Scroll = new Scrollbar[Bug.NUM_BODY_DF];
static Panel[] reference2Panel = new Panel[Bug.NUM_BODY_DF];
static Label[] error2Label = new Label[Bug.NUM_BODY_DF];
static Label[] output2Label = new Label[Bug.NUM_BODY_DF];
static Checkbox[] enabled2Checkbox = new Checkbox[Bug.NUM_BODY_DF];
/**
 * Lower-level and foot widget arrays depend on Bug.numArms, so they are allocated inside
 * createControls and indexed [arm][joint] or [arm][foot degree of freedom].
 */
static Label[][] perception1Label;
static Label[][] reference1Label;
static Scrollbar[][] reference1Scroll;
static Panel[][] reference1Panel;
static Label[][] error1Label;
static Label[][] output1Label;
static Checkbox[][] enabled1Checkbox;
static Label[][] footPerceptionLabel;
static Label[][] footOutputLabel;
static Checkbox[][] footEnabledCheckbox;
/**
 * Reference scrollbar ranges for the six body degrees of freedom: height 0 to 20, forwards and
 * right −10 to 10, heading, pitch and roll ±π/2. Each scrollbar integer runs from 0 to the
 * matching imax.
 */
static final int[] reference2imax =
    {100, 100, 100, 100, 100, 100};
static final double[] reference2dmin =
    {0, -10, -10, -Math.PI/2, -Math.PI/2, -Math.PI/2};
static final double[] reference2dmax =
    {20,  10,  10,  Math.PI/2,  Math.PI/2,  Math.PI/2};
/**
 * All three joint reference scrollbars share a ±π/2 range over integers 0 to 100.
 */
static final int[] reference1imax =
    {100, 100, 100};
static final double[] reference1dmin =
    {-Math.PI/2, -Math.PI/2, -Math.PI/2};
static final double[] reference1dmax =
    { Math.PI/2,  Math.PI/2,  Math.PI/2};

static Label[][]linkageLabel;
static Checkbox[] armAliveCheckbox;
static Checkbox[] armGroundedCheckbox;

// Parameter card
static final int NUM_PARAMETERS = 22;
/**
 * Slot positions on the Parameters card. PROP_PARAM to LEAK_PARAM (0 to 3) are also used directly
 * as controlParams indices when the joint gains are set in DOcontrolScroll.
 */
static final int PROP_PARAM = 0;
static final int DIFF_PARAM = 1;
static final int INT_PARAM = 2;
static final int LEAK_PARAM = 3;
static final int MASS_PARAM = 4;
static final int DIST_PARAM = 5;
static final int ANGDIST_PARAM = 6;
static final int DISTLEAK_PARAM = 7;
static final int ANIMATION_PARAM = 8;
static final int CORR_PARAM = 9;
static final int HEIGHT_PARAM = 10;
static final int FORWARDS_PARAM = 11;
static final int RIGHT_PARAM = 12;
static final int HEADING_PARAM = 13;
static final int PITCH_PARAM = 14;
static final int ROLL_PARAM = 15;
static final int POKE_FORCE_PARAM = 16;
static final int POKE_TORQUE_PARAM = 17;
static final int POKE_PERIOD_PARAM = 18;
static final int POKE_INT_PARAM = 19;
static final int POKE_POINT_PARAM = 20;
static final int STEP_TIME_PARAM = 21;
/**
 * Lower ends of the parameter ranges, in the same order as the *_PARAM constants; HEIGHT to ROLL
 * allow −1 to 1.
 */
double parameterdmin[] = {
    0.0,
    0.0,
    0.0,
    0.0,
    0.01,
    0.0,
    0.0,
    0.0,
    0.0,
    0.0,
    -1.0,
    -1.0,
    -1.0,
    -1.0,
    -1.0,
    -1.0,
    -10.0,
    -100.0,
    0.0,
    0.0,
    0.0,
    0.0,
};
double parameterdmax[] = {
    200.0,
    50.0,
    100.0,
    5.0,
    1.0,
    100.0,
    100.0,
    0.05,
    4.0,
    200.0,
    1.0,
    1.0,
    1.0,
    1.0,
    1.0,
    1.0,
    10.0,
    100.0,
    100.0,
    100.0,
    1.0,
    1.0,
};
/**
 * Top integer for each parameter scrollbar. ANIMATION_PARAM is used as the raw integer, not as a
 * scaled value.
 */
int parameterimax[] = {
    100,
    100,
    100,
    100,
    99,
    100,
    100,
    100,
    100,
    100,
    100,
    100,
    100,
    100,
    100,
    100,
    100,
    100,
    100,
    100,
    100,
    100,
};
/**
 * Row captions for the Parameters card, in *_PARAM order.
 */
String parameterStrings[] = {
    "Prop.",
    "Diff.",
    "Integral",
    "Int. leakage",
    "Mass",
    "Dist. force",
    "Dist. torque",
    "Dist. leakage",
    "Anim. interval",
    "Corr. interval",
    "Height output",
    "Fwd. output",
    "Right output",
    "Heading output",
    "Pitch output",
    "Roll output",
    "Poke force",
    "Poke torque",
    "Poke period",
    "Poke time",
    "Poke pointiness",
    "Step time",
};
/**
 * Each parameter row uses three cells (name, value label, scrollbar); the Parameters card's
 * nine-column grid therefore fits three parameters per row.
 */
Label parameterName[] = new Label[NUM_PARAMETERS];
Label parameterLabel[] = new Label[NUM_PARAMETERS];
Scrollbar parameterScroll[] = new Scrollbar[NUM_PARAMETERS];
Checkbox forceCheckbox;

// Body DF controllers
Panel upperParamPanel[][] = new Panel[Bug.NUM_BODY_DF][PIDController.NUM_CONTROL_PARAMS];
/**
 * Column headers for the two PID parameter cards, one per controlParams slot.
 */
String[] controlParamNames = {
    "Proportional",
    "Differential",
    "Integral",
    "Int. leakage",
};
Label controlParamLabel[][] = new Label[Bug.NUM_BODY_DF][PIDController.NUM_CONTROL_PARAMS];
Scrollbar controlParamScroll[][] = new Scrollbar[Bug.NUM_BODY_DF][PIDController.NUM_CONTROL_PARAMS];
/**
 * A new double array is all zeros, so every body PID gain scrollbar starts its range at 0.
 */
double controlParamdmin[] = new double[PIDController.NUM_CONTROL_PARAMS];
/**
 * Upper limits for proportional, differential, integral and leakage gains on the Top params card.
 */
double controlParamdmax[] = { 100.0, 50.0, 1.0, 0.5 };
int controlParamimax[] = {100, 100, 100, 100};

// Foot controllers
Panel footParamPanel[][] = new Panel[Bug.NUM_FEET_DF][PIDController.NUM_CONTROL_PARAMS];

Label footControlParamLabel[][] = new Label[Bug.NUM_FEET_DF][PIDController.NUM_CONTROL_PARAMS];
Scrollbar footControlParamScroll[][] = new Scrollbar[Bug.NUM_FEET_DF][PIDController.NUM_CONTROL_PARAMS];
/**
 * Also all zeros; the foot gains share the body layout but use the larger maxima below.
 */
double footControlParamdmin[] = new double[PIDController.NUM_CONTROL_PARAMS];
double footControlParamdmax[] = {200.0, 50.0, 20.0, 0.5};
int footControlParamimax[] = {100, 100, 100, 100};

// Walk buttons
String[] walkActionNames = {
    "Raise",
    "Forwards",
    "Centre",
    "Back",
    "Down",
    "Step fwd.",
    "Step back",
    "Turn right",
    "Turn left",
};

/**
 * One button per leg pair and walk action, allocated in createControls once Bug.numArms/2 is
 * known; the labels are blank and the Walk card's column headers name the actions.
 */
Button walkButton[][];

/**
 * Button captions in the order of RESET_ARMS to TURN_LEFT, so a button's index is the program
 * number stored in walkProgram.
 */
String[] walkProgramNames = {
    "Reset arms",
    "Stop walking",
    "Walk fwds.",
    "Walk back",
    "Turn right",
    "Turn left",
};
Button walkProgramButton[] = new Button[NUM_WALK_PROGRAMS];

/**
 * The simulated model; every handler and IterateBug read and change it through this single
 * reference.
 */
Bug theBug = new Bug();
static final double initViewDistance = 300.0;
static final double minViewDistance = 60.0;
static final double maxViewDistance = 1500.0;
static double viewDistance = initViewDistance;
static final double INITPROJECTIONSCALE = 2.0;
/**
 * The starting eye point has all three coordinates equal to viewDistance/1.732, putting it about
 * viewDistance from the origin along the (1,1,1) diagonal. ChangeView later replaces this view
 * entirely.
 */
Projection projection = new Projection(new Coord3(
    viewDistance/1.732,
    viewDistance/1.732,
    viewDistance/1.732
),
    INITPROJECTIONSCALE);

BugCanvas bugCanvas;
/**
 * Built during field initialisation with the static step delta_t, before createLayout adds it to
 * displayPanel.
 */
OscilloscopeCanvas oscilloscopeCanvas =
    new OscilloscopeCanvas(theBug,delta_t);

// Buttons
static final int NUM_POKE_BUTTONS = 6;
/**
 * Poke button indices; DOpokeButtons maps each one to a force or torque component.
 */
static final int HT_BUTTON  = 0;
static final int FWD_BUTTON = 1;
static final int RT_BUTTON  = 2;
static final int HDG_BUTTON = 3;
static final int PCH_BUTTON = 4;
static final int RL_BUTTON  = 5;
String[] pokeButtonNames = {
    "Ht.",
    "Fwd.",
    "Rt.",
    "Hdg.",
    "Pch.",
    "Rl.",
};
Button[] pokeButtons = new Button[NUM_POKE_BUTTONS];
/**
 * Created in createControls; runButton's caption toggles between Run and Stop in StartAnimation
 * and StopAnimation.
 */
Button runButton, stepButton, corrButton, initGeomButton, initViewButton,
    clearMessagesButton;

// Display control panel
Scrollbar headingScroll, pitchScroll, zoomScroll;

// Card selection panel
Panel cardsPanel = new Panel(); CardLayout cardsPanelLayout =
    new CardLayout();
CheckboxGroup cardSelectorGroup = new CheckboxGroup();
/**
 * Selectable cards, which excludes the blank card.
 */
static final int NUM_CARDS = 15;
Checkbox cardSelectorBoxes[] = new Checkbox[NUM_CARDS];
Panel cardsPanels[] = new Panel[NUM_PANELS];

// General information

static final double TETHERLENGTH = 100.0;
/**
 * IterateBug caps the height coordinate at this value and zeroes vertical velocity there.
 */
static final double MAXHEIGHT = 100.0;
static final double MAXNETFORCE = 10.0;
static final double MAXTORQUE = 10.0;
static final int SCROLLMAXTORQUE = 1000;

static final int INITHEADING = 45;
/**
 * Works out to −(int)35.26…, so −35. ChangeView negates the pitch scroll value, so the initial
 * view looks down at 35 degrees.
 */
static final int INITPITCH = -(int)(180*Math.atan2(1,Math.sqrt(2))/Math.PI);
/**
 * With the zoom formula in ChangeView, 16 gives a view distance of 60 + 1440·16/100 = 290.4.
 */
static final int INITZOOM = 16;
static final String setAString = "Show angles";
static final String setARefString = "Show angle ref. values";
static boolean allowDebugMessages = false, allowAnimation = false;
/**
 * Simulated seconds advanced by each IterateBug call; also passed to the oscilloscope.
 */
static double delta_t = 0.02;
long lastTime = 0L;
int NUMTIMES = 10;
int lastTimeIndex = 0;
/**
 * Ring buffer of the last NUMTIMES wall-clock timestamps in milliseconds, used by UpdateFrameRate.
 */
double lastTimes[] = new double[NUMTIMES];

static boolean showForces = true;
/**
 * Null when no animation thread exists. StopAnimation always sets it back to null after the thread
 * ends.
 */
static AnimationThread animation;

/**
 * Poke state is shared by DOpokeButtons, IterateBug and DOcontrolScroll. doPokeForce chooses force
 * or torque, and pokeComponent chooses the axis index 0, 1 or 2.
 */
static boolean
    doPokeForce = true;
    static int
    pokeComponent = 0;
/**
 * pokeStopTime greater than zero means a poke is running. pokePeriod starts equal to pokeInterval,
 * so a default poke lasts one full cycle. correlationStop greater than zero means correlation
 * sampling is active.
 */
static double
    pokeTime = 0.0,
    pokeStopTime = 0.0,
    pokeInterval = 15.0,
    pokePeriod = pokeInterval,
    pokeForce = -5.0,
    pokeTorque = 100.0,
    pokePointiness = 0.0,
    correlationInterval = 6.0,
    correlationStart = 0.0,
    correlationStop = 0.0;

/**
 * Running means, deltas, population variances (the _sq fields) and covariances for three series:
 * disturbance force (x), height perception (y) and height output (z).
 */
double
    x_mean=0.0, y_mean=0.0, z_mean=0.0,
    x_delta=0.0, y_delta=0.0, z_delta=0.0,
    x_sq=0.0, y_sq=0.0, z_sq=0.0,
    xy_moment=0.0, xz_moment=0.0;
int
    numCorrValues = 0;

// Walk control
static final int NUM_WALK_PROGRAMS = 6;
static final int RESET_ARMS     = 0;
static final int STOP_WALKING   = 1;
static final int WALK_FORWARDS  = 2;
static final int WALK_BACKWARDS = 3;
static final int TURN_RIGHT     = 4;
static final int TURN_LEFT      = 5;
/**
 * Current walk program; STOP_WALKING disables stepping in IterateBug.
 */
int walkProgram = STOP_WALKING;
static double stepInterval = 0.3;
int lastWalkedLeg = 0;
double nextStepTime = 0.0;

/**
 * createLayout must come first because initialiseBug writes to the arm checkboxes that
 * createControls creates.
 */
public void init() {
    createLayout();
    InitFrameRate();
    initialiseBug();
}

/**
 * Called by the applet container when the page is left; it stops and joins the animation thread.
 */
public void stop() {
    StopAnimation();
}

/**
 * Resets the walk, poke and correlation state and binds each arm to its Alive and Grounded
 * checkboxes. It then sets every reference to the current perception so controllers start with
 * zero error, recomputes control, and pushes model values into the visible card, including its
 * scrollbars.
 */
public void initialiseBug() {
    timeLabel.setText("Time " + JRKUtils.DoubleToString(Bug.globalTime,3));
    AnimationInterval = 0;
    walkProgram = STOP_WALKING;
    stepInterval = 0.3;
    lastWalkedLeg = 0;
    nextStepTime = 0.0;
    pokeStopTime = 0.0;
    // A running correlation is closed and reported, not silently dropped.
    if (correlationStop > 0.0) StopCorrelations();
    for (int i=0; i<Bug.numArms; i++) {
        Arm arm = theBug.arms[i];
        arm.aliveBox = armAliveCheckbox[i];
        arm.groundBox = armGroundedCheckbox[i];
        arm.aliveBox.setState(arm.alive);
        arm.groundBox.setState(arm.groundContact);
    }
    SetReferencesFromCurrentPerceptions();
    theBug.UpdateControl();
    RestoreControlValues(true);
    RestoreCheckboxes();
}

/**
 * Arms in the first half are numbered from the front on the left; the second half count down on
 * the right. For example, with six arms, 0–2 give Left 0–2 and 3–5 give Right 2, 1, 0.
 */
String ArmName(int i) {
    return (i < Bug.numArms/2) ?
        "Left " + i :
        "Right "+ (Bug.numArms-1-i);
}

/**
 * The || only calls DOcontrolScroll when the event did not come from a view scrollbar. Scrollbar
 * events never stop the animation, so it is always resumed here.
 */
public void adjustmentValueChanged(AdjustmentEvent e) {
    boolean wasAnimating = SuspendAnimation();
    Scrollbar scroll = (Scrollbar) e.getSource();
    boolean result;
    result = DOheadingPitchScroll(scroll);
    result = result || DOcontrolScroll(scroll);
    if (wasAnimating) ResumeAnimation(wasAnimating);
}

/**
 * The Run and Step handlers return without resuming because they stop or start the thread
 * themselves. Every other path resumes the thread if it was running before the event.
 */
public void actionPerformed(ActionEvent e) {
    boolean wasAnimating = SuspendAnimation();
    Button button = (Button) e.getSource();
    if (DOpokeButtons(button)) {
        ResumeAnimation(wasAnimating); return;
    }
    if (DOrunButton(button)) return;
    if (DOstepButton(button)) return;
    if (DOcorrButton(button)) {
        ResumeAnimation(wasAnimating); return;
    }
    if (DOinitGeomButton(button)) {
        ResumeAnimation(wasAnimating); return;
    }
    if (DOinitViewButton(button)) {
        ResumeAnimation(wasAnimating); return;
    }
    if (DOclearMessagesButton(button)) {
        ResumeAnimation(wasAnimating); return;
    }
    if (DOwalkButton(button)) {
        ResumeAnimation(wasAnimating); return;
    }
    if (DOwalkProgramButton(button)) {
        ResumeAnimation(wasAnimating); return;
    }
    ResumeAnimation(wasAnimating);
}

/**
 * Handlers are tried in a fixed order and the first that recognises the checkbox wins; an unknown
 * source falls through and only resumes the animation.
 */
public void itemStateChanged(ItemEvent e) {
    boolean wasAnimating = SuspendAnimation();
    Checkbox cbox = (Checkbox) e.getSource();
    if (DOdisplaySelectorGroup(cbox)) {
        ResumeAnimation(wasAnimating); return;
    }
    if (DOcardSelectorGroup(cbox)) {
        ResumeAnimation(wasAnimating); return;
    }
    if (DOenableUpperCheckbox(cbox)) {
        ResumeAnimation(wasAnimating); return;
    }
    if (DOenableLowerCheckbox(cbox)) {
        ResumeAnimation(wasAnimating); return;
    }
    if (DOcontrolEnable(cbox)) {
        ResumeAnimation(wasAnimating); return;
    }
    if (DOforceCheckbox(cbox)) {
        ResumeAnimation(wasAnimating); return;
    }
    ResumeAnimation(wasAnimating);
}

/**
 * Mirrors controller and arm state into the checkboxes. The Upper and Lower level boxes are ticked
 * only when every controller at that level is enabled; with no controllers at all they would be
 * ticked. AWT setState fires no item event, so this does not loop back into the handlers.
 */
void RestoreCheckboxes() {
    {
        Controller[] cs = theBug.bodyController;
        boolean allEnabled = true;
        boolean enabled;
        for (int i=0; i<Bug.NUM_BODY_DF; i++) {
            enabled = cs[i].enabled;
            enabled2Checkbox[i].setState(enabled);
            allEnabled &= enabled;
        }
        enableUpperCheckbox.setState(allEnabled);
        allEnabled = true;
        for (int i=0; i<Bug.numArms; i++) {
            cs = theBug.armJointVelController[i];
            for (int j=0; j<Arm.NUMJOINTS; j++) {
                enabled = cs[j].enabled;
                enabled1Checkbox[i][j].setState(enabled);
                allEnabled &= enabled;
            }
        }
        enableLowerCheckbox.setState(allEnabled);
    }
    for (int i=0; i<Bug.numArms; i++)
        armAliveCheckbox[i].setState(theBug.arms[i].alive);
    for (int i=0; i<Bug.numArms; i++)
        armGroundedCheckbox[i].setState(theBug.arms[i].groundContact);
}

/**
 * Pushes every body reference scrollbar value into its controller. The joint references are pushed
 * as well only if at least one body controller is enabled.
 */
void UpdateReferencesFromUser() {
    boolean haveControl = false;
    {
        double v;
        for (int i=0; i<Bug.NUM_BODY_DF; i++) {
            v = JRKUtils.ScaleIntToDouble(
                reference2Scroll[i].getValue(),
                reference2imax[i], reference2dmin[i], reference2dmax[i]);
            Controller c = theBug.bodyController[i];
            c.acceptReference(v);
            haveControl |= c.enabled;
        }
    }
    if (haveControl) {
        double v;
        for (int arm=0; arm<Bug.numArms; arm++) {
            Controller[] cs = theBug.armJointVelController[arm];
            for (int j=0; j<Arm.NUMJOINTS; j++) {
                v = JRKUtils.ScaleIntToDouble(
                    reference1Scroll[arm][j].getValue(),
                    reference1imax[j], reference1dmin[j],
                    reference1dmax[j]);
                cs[j].acceptReference(v);
            }
        }
    }
}

/**
 * Perception coordinates map as index 1 to height, index 0 to forwards and index 2 to right; the
 * same axis choice appears in the tether and height limits in IterateBug.
 */
public void SetReferencesFromCurrentPerceptions() {
    Coord3 positionPerception = new Coord3();
    HPRRotation orientationPerception = new HPRRotation();
    theBug.PositionPerception(positionPerception, orientationPerception);
    {
        Controller[] cs = theBug.bodyController;
        cs[Bug.HEIGHT_DF].acceptReference(positionPerception.xyz[1]);
        cs[Bug.FORWARDS_DF].acceptReference(positionPerception.xyz[0]);
        cs[Bug.RIGHT_DF].acceptReference(positionPerception.xyz[2]);
        cs[Bug.HEADING_DF].acceptReference(orientationPerception.heading);
        cs[Bug.PITCH_DF].acceptReference(orientationPerception.pitch);
        cs[Bug.ROLL_DF].acceptReference(orientationPerception.roll);
    }
    {
        Arm[] arms = theBug.arms;
        for (int i=0; i<Bug.numArms; i++) {
            Controller[] cs = theBug.armJointVelController[i];
            for (int j=0; j<Arm.NUMJOINTS; j++) {
                cs[j].acceptReference(arms[i].jointAngles[j]);
            }
        }
    }
}

/**
 * Creates every control once and registers this applet as its listener. The components are reused
 * across card rebuilds, so none may be created again later.
 */
void createControls() {
    runButton = new Button("Run");
    runButton.addActionListener(this);
    stepButton = new Button("Step");
    stepButton.addActionListener(this);
    corrButton = new Button("Corr.");
    corrButton.addActionListener(this);
    initGeomButton = new Button("Reset bug");
    initGeomButton.addActionListener(this);
    initViewButton = new Button("Reset view");
    initViewButton.addActionListener(this);
    clearMessagesButton = new Button("Clear messages");
    clearMessagesButton.addActionListener(this);
    {
        for (int i=0; i<NUM_POKE_BUTTONS; i++) {
            Button b = new Button(pokeButtonNames[i]);
            pokeButtons[i] = b;
            b.addActionListener(this);
        }
    }

    // One row per leg pair, taking the first half of the arm count, so an odd count drops the last
    // arm from the walk buttons.
    walkButton = new Button[Bug.numArms/2][Bug.NUM_WALK_ACTIONS];
    for (int i=0; i<Bug.numArms/2; i++) {
        for (int j=0; j<Bug.NUM_WALK_ACTIONS; j++) {
            Button b;
            b = new Button(" ");
            walkButton[i][j] = b;
            b.addActionListener(this);
        }
    }

    for (int i=0; i<NUM_WALK_PROGRAMS; i++) {
        Button b = new Button(walkProgramNames[i]);
        walkProgramButton[i] = b;
        b.addActionListener(this);
    }

    enableUpperCheckbox = new Checkbox("Upper level");
    enableUpperCheckbox.addItemListener(this);
    enableLowerCheckbox = new Checkbox("Lower level");
    enableLowerCheckbox.addItemListener(this);
    forceCheckbox = new Checkbox("Show forces", true);
    forceCheckbox.addItemListener(this);
    displaySelectorBoxes[ANIMATION_DISPLAY] = new Checkbox(
        "Animation",
        displaySelectorGroup, true);
    displaySelectorBoxes[OSCILLOSCOPE_DISPLAY] = new Checkbox(
        "Oscilloscope",
        displaySelectorGroup, false);
    displaySelectorBoxes[NO_DISPLAY] = new Checkbox(
        "No display",
        displaySelectorGroup, false);
    {
        for (int i=0; i<NUM_DISPLAYS; i++) {
            displaySelectorBoxes[i].addItemListener(this);
        }
    }
    cardSelectorBoxes[TOP_INDEX] = new Checkbox(
        "Top level",
        cardSelectorGroup, false);
    cardSelectorBoxes[SHP_INDEX] = new Checkbox(
        "Sh. pitch",
        cardSelectorGroup, false);
    cardSelectorBoxes[ELB_INDEX] = new Checkbox(
        "Elbow",
        cardSelectorGroup, false);
    cardSelectorBoxes[SHY_INDEX] = new Checkbox(
        "Sh. yaw",
        cardSelectorGroup, false);
    cardSelectorBoxes[LIN_INDEX] = new Checkbox(
        "Linkage",
        cardSelectorGroup, false);
    cardSelectorBoxes[PER_INDEX] = new Checkbox(
        "Perceptions",
        cardSelectorGroup, false);
    cardSelectorBoxes[REF_INDEX] = new Checkbox(
        "References",
        cardSelectorGroup, false);
    cardSelectorBoxes[ERR_INDEX] = new Checkbox(
        "Errors",
        cardSelectorGroup, false);
    cardSelectorBoxes[OUT_INDEX] = new Checkbox(
        "Outputs",
        cardSelectorGroup, false);
    cardSelectorBoxes[TOPPAR_INDEX] = new Checkbox(
        "Top params.",
        cardSelectorGroup, false);
    // The Parameters selector starts checked, matching createLayout, which opens on PAR_INDEX.
    cardSelectorBoxes[PAR_INDEX] = new Checkbox(
        "Parameters",
        cardSelectorGroup, true);
    cardSelectorBoxes[SWITCH_INDEX] = new Checkbox(
        "Switches",
        cardSelectorGroup, false);
    cardSelectorBoxes[FEET_INDEX] = new Checkbox(
        "Feet",
        cardSelectorGroup, false);
    cardSelectorBoxes[FEET_PARAM_INDEX] = new Checkbox(
        "Feet params.",
        cardSelectorGroup, false);
    cardSelectorBoxes[WALK_INDEX] = new Checkbox(
        "Walk",
        cardSelectorGroup, false);
    {
        for (int i=0; i<NUM_CARDS; i++) {
            cardSelectorBoxes[i].addItemListener(this);
        }
    }
    // AWT Scrollbar arguments are value, visible amount, minimum and maximum. With a visible
    // amount of 1, heading reaches −225 to 134.
    headingScroll = new Scrollbar(
        Scrollbar.HORIZONTAL, INITHEADING, 1, -225, 135);
    headingScroll.addAdjustmentListener(this);
    headingScroll.setUnitIncrement(1);
    headingScroll.setBlockIncrement(10);
    pitchScroll =   new Scrollbar(
        Scrollbar.HORIZONTAL, INITPITCH, 1, -90, 90);
    pitchScroll.addAdjustmentListener(this);
    pitchScroll.setUnitIncrement(1);
    pitchScroll.setBlockIncrement(10);
    zoomScroll =   new Scrollbar(
        Scrollbar.HORIZONTAL, INITZOOM, 1, 0, 100);
    zoomScroll.addAdjustmentListener(this);
    zoomScroll.setUnitIncrement(1);
    zoomScroll.setBlockIncrement(10);
    {
        for (int i=0; i<Bug.NUM_BODY_DF; i++) {
            perception2Label[i] = new Label("000.0", Label.CENTER);
            reference2Label[i] = new Label("000.0", Label.RIGHT);
            // Starting positions are computed as the integer matching a reference of 0;
            // initialiseBug then overwrites them from the model.
            reference2Scroll[i] = new Scrollbar(
                Scrollbar.HORIZONTAL,
                JRKUtils.ScaleDoubleToInt(
                    0, reference2dmin[i], reference2dmax[i],
                    reference2imax[i]),
                10, 0, reference2imax[i]);
            reference2Scroll[i].addAdjustmentListener(this);
            error2Label[i] = new Label("000.0", Label.CENTER);
            output2Label[i] = new Label("000.0", Label.CENTER);
            enabled2Checkbox[i] = new Checkbox("");
            enabled2Checkbox[i].addItemListener(this);

            // The labels are created wide with "000.0" and then set to "0.0"; the wider initial
            // text can affect the preferred size the layout first measures.
            perception2Label[i].setText("0.0");
            reference2Label[i].setText("0.0");
            error2Label[i].setText("0.0");
            output2Label[i].setText("0.0");
        }
    }
    {
        perception1Label = new Label[Bug.numArms][Arm.NUMJOINTS];
        reference1Label = new Label[Bug.numArms][Arm.NUMJOINTS];
        reference1Scroll = new Scrollbar[Bug.numArms][Arm.NUMJOINTS];
        reference1Panel = new Panel[Bug.numArms][Arm.NUMJOINTS];
        error1Label = new Label[Bug.numArms][Arm.NUMJOINTS];
        output1Label = new Label[Bug.numArms][Arm.NUMJOINTS];
        enabled1Checkbox = new Checkbox[Bug.numArms][Arm.NUMJOINTS];
        for (int i=0; i<Bug.numArms; i++) {
            for (int j=0; j<Arm.NUMJOINTS; j++) {
                perception1Label[i][j] = new Label("000.0", Label.CENTER);
                reference1Label[i][j] = new Label("000.0", Label.CENTER);
                reference1Scroll[i][j] = new Scrollbar(
                    Scrollbar.HORIZONTAL,
                    JRKUtils.ScaleDoubleToInt(0, reference1dmin[j],
                        reference1dmax[j], reference1imax[j]),
                    10, 0, reference1imax[j]);
                reference1Scroll[i][j].addAdjustmentListener(this);
                error1Label[i][j] = new Label("000.0", Label.CENTER);
                output1Label[i][j] = new Label("000.0", Label.CENTER);
                enabled1Checkbox[i][j] = new Checkbox("");
                enabled1Checkbox[i][j].addItemListener(this);

                perception1Label[i][j].setText("0.0");
                reference1Label[i][j].setText("0.0");
                error1Label[i][j].setText("0.0");
                output1Label[i][j].setText("0.0");
            }
        }
    }

    linkageLabel = new Label[Bug.numArms][Bug.NUM_BODY_DF];
    {
        for (int i=0; i<Bug.numArms; i++) {
            for (int j=0; j<Bug.NUM_BODY_DF; j++) {
                linkageLabel[i][j] = new Label("(...)", Label.CENTER);
            }
        }
    }
    {
        for (int i=0; i<NUM_PARAMETERS; i++) {
            parameterName[i] = new Label(parameterStrings[i],Label.LEFT);
            parameterLabel[i] = new Label("0.000",Label.RIGHT);
            parameterScroll[i] = new Scrollbar(
                Scrollbar.HORIZONTAL,
                JRKUtils.ScaleDoubleToInt(0, parameterdmin[i],
                    parameterdmax[i], parameterimax[i]),
                10, 0, parameterimax[i]);
            parameterScroll[i].addAdjustmentListener(this);
        }

    }

    {
        armAliveCheckbox = new Checkbox[Bug.numArms];
        for (int i=0; i<Bug.numArms; i++) {
            armAliveCheckbox[i] = new Checkbox("");
            armAliveCheckbox[i].addItemListener(this);
        }
        armGroundedCheckbox = new Checkbox[Bug.numArms];
        for (int i=0; i<Bug.numArms; i++) {
            armGroundedCheckbox[i] = new Checkbox("");
            armGroundedCheckbox[i].addItemListener(this);
        }
    }

    {
        footPerceptionLabel = new Label[Bug.numArms][Bug.NUM_FEET_DF];
        footOutputLabel = new Label[Bug.numArms][Bug.NUM_FEET_DF];
        footEnabledCheckbox = new Checkbox[Bug.numArms][Bug.NUM_FEET_DF];
        for (int i=0; i<Bug.numArms; i++) {
            for (int j=0; j<Bug.NUM_FEET_DF; j++) {
                // Foot enable boxes start ticked, unlike the other enable boxes, which
                // RestoreCheckboxes sets from the controllers.
                footPerceptionLabel[i][j] = new Label("000.0", Label.CENTER);
                footOutputLabel[i][j] = new Label("000.0", Label.CENTER);
                Checkbox cb = new Checkbox("");
                cb.setState(true);
                cb.addItemListener(this);
                footEnabledCheckbox[i][j]  = cb;
            }
        }
    }

    {
        for (int i=0; i<Bug.NUM_BODY_DF; i++) {
            for (int j=0; j<PIDController.NUM_CONTROL_PARAMS; j++) {
                Label q = new Label("000.00");
                controlParamLabel[i][j] = q;
                Scrollbar r = new Scrollbar(
                    Scrollbar.HORIZONTAL,
                    JRKUtils.ScaleDoubleToInt(0, controlParamdmin[j],
                        controlParamdmax[j], controlParamimax[j]),
                    10, 0, controlParamimax[j]);
                r.addAdjustmentListener(this);
                controlParamScroll[i][j] = r;
            }
        }
    }
    {
        for (int i=0; i<Bug.NUM_FEET_DF; i++) {
            for (int j=0; j<PIDController.NUM_CONTROL_PARAMS; j++) {
                Label q;
                Scrollbar r;
                q = new Label("000.00");
                r = new Scrollbar(
                    Scrollbar.HORIZONTAL,
                    JRKUtils.ScaleDoubleToInt(0, footControlParamdmin[j],
                        footControlParamdmax[j], footControlParamimax[j]),
                    10, 0, footControlParamimax[j]);
                r.addAdjustmentListener(this);
                footControlParamLabel[i][j] = q; footControlParamScroll[i][j] = r;
            }
        }
    }
}

/**
 * Builds the fixed frame: a top row with the display and a right column of poke buttons plus
 * messages, and a bottom area with buttons, view scrollbars, card selectors and the card stack. It
 * then opens the animation display and the Parameters card.
 */
void createLayout() {
    createControls();
    // These two values size and pad the Perceptions, References, Errors and Outputs grids, so they
    // must be set before any card is built.
    MAX_BODYDF_ARMS = Bug.numArms < Bug.NUM_BODY_DF ?
        Bug.NUM_BODY_DF : Bug.numArms;
    DELTA_BODYDF_ARMS = Bug.NUM_BODY_DF - Bug.numArms;
    setLayout(new GridLayout(0,1));
    Panel topPanel = new Panel();
    Panel rightPanel = new Panel();
    Panel bottomPanel = new Panel();
    add(topPanel);
    add(bottomPanel);
    topPanel.setLayout(new GridLayout(1,0));
    topPanel.add(displayPanel);
    topPanel.add(rightPanel);
    GridBagLayout g = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.BOTH;
    rightPanel.setLayout(g);
    Panel pokePanel = new Panel();
    // AddToGrid takes the grid column, row, width, height and the x and y weights. Only the
    // message area gets horizontal weight, so it takes the spare width.
    AddToGrid(rightPanel, pokePanel, g, c, 1, 1, 1, 1, 0, 1);
    AddToGrid(rightPanel, messageArea, g, c, 2, 1, 1, 1, 1, 1);
    rightPanel.add(pokePanel);
    rightPanel.add(messageArea);
    pokePanel.setLayout(new GridLayout(0,1));
    for (int i=0; i<NUM_POKE_BUTTONS; i++) {
        pokePanel.add(pokeButtons[i]);
    }
    g = new GridBagLayout();
    c = new GridBagConstraints();
    c.fill = GridBagConstraints.BOTH;
    bottomPanel.setLayout(g);
    Panel buttonsPanel = new Panel();
    Panel bugViewPanel = new Panel();
    Panel selectorsPanel = new Panel();
    AddToGrid(bottomPanel, buttonsPanel, g, c, 1, 1, 1, 1, 0, 1);
    AddToGrid(bottomPanel, bugViewPanel, g, c, 2, 1, 1, 1, 0, 1);
    AddToGrid(bottomPanel, selectorsPanel, g, c, 1, 2, 2, 1, 0, 1);
    // cardsPanel is the only cell in this grid with horizontal weight, so the card area gets the
    // spare width.
    AddToGrid(bottomPanel, cardsPanel, g, c, 1, 3, 2, 1, 1, 1);
    g = new GridBagLayout();
    c = new GridBagConstraints();
    c.fill = GridBagConstraints.BOTH;
    buttonsPanel.setLayout(g);
    Panel stopGoPanel = new Panel();
    Panel enablersPanel = new Panel();
    AddToGrid(buttonsPanel, stopGoPanel, g, c, 1, 1, 1, 1, 0, 1);
    AddToGrid(buttonsPanel, enablersPanel, g, c, 1, 2, 1, 1, 0, 1);
    stopGoPanel.setLayout(new GridLayout(0,3,2,2));
    stopGoPanel.add(runButton);
    stopGoPanel.add(stepButton);
    stopGoPanel.add(corrButton);
    stopGoPanel.add(initGeomButton);
    stopGoPanel.add(initViewButton);
    stopGoPanel.add(clearMessagesButton);
    displayPanel.setLayout(displayPanelLayout);
    bugCanvas = new BugCanvas(theBug, projection);
    Panel emptyCanvas = new Panel();
    // Display cards are keyed by displayIndexString, so SelectDisplayCard can show them by index.
    displayPanel.add(displayIndexString[ANIMATION_DISPLAY], bugCanvas);
    displayPanel.add(displayIndexString[OSCILLOSCOPE_DISPLAY], oscilloscopeCanvas);
    displayPanel.add(displayIndexString[NO_DISPLAY], emptyCanvas);
    enablersPanel.setLayout(new GridLayout(0,3));
    enablersPanel.add(timeLabel);
    enablersPanel.add(enableUpperCheckbox);
    enablersPanel.add(enableLowerCheckbox);
    enablersPanel.add(errorLabel);
    enablersPanel.add(displaySelectorBoxes[ANIMATION_DISPLAY]);
    enablersPanel.add(displaySelectorBoxes[OSCILLOSCOPE_DISPLAY]);
    enablersPanel.add(displaySelectorBoxes[NO_DISPLAY]);
    g = new GridBagLayout();
    c = new GridBagConstraints();
    c.fill = GridBagConstraints.HORIZONTAL;
    bugViewPanel.setLayout(g);
    AddToGrid(bugViewPanel, new Label("Heading", Label.CENTER), g, c, 1, 1, 1, 1, 0, 0);
    AddToGrid(bugViewPanel, headingScroll, g, c, 2, 1, 1, 1, 1, 0);
    AddToGrid(bugViewPanel, new Label("Pitch", Label.CENTER), g, c, 1, 2, 1, 1, 0, 0);
    AddToGrid(bugViewPanel, pitchScroll, g, c, 2, 2, 1, 1, 1, 0);
    AddToGrid(bugViewPanel, new Label("Zoom", Label.CENTER), g, c, 1, 3, 1, 1, 0, 0);
    AddToGrid(bugViewPanel, zoomScroll, g, c, 2, 3, 1, 1, 1, 0);
    selectorsPanel.setLayout(new GridLayout(0,5));
    for (int i=0; i<NUM_CARDS; i++) {
        selectorsPanel.add(cardSelectorBoxes[i]);
    }
    cardsPanel.setLayout(cardsPanelLayout);
    {
        Panel p;
        // All sixteen card panels, the blank one included, are added empty; only the layouts set
        // below apply when ReconstructCard fills them.
        for (int i=0; i<NUM_PANELS; i++) {
            p = new Panel();
            cardsPanels[i] = p;
            cardsPanel.add(panelIndexString[i], p);
        }
        cardsPanels[TOP_INDEX].setLayout(new GridLayout(0, 1 + NUM_COLUMNS));
        cardsPanels[SHP_INDEX].setLayout(new GridLayout(0, 1 + NUM_COLUMNS));
        cardsPanels[ELB_INDEX].setLayout(new GridLayout(0, 1 + NUM_COLUMNS));
        cardsPanels[SHY_INDEX].setLayout(new GridLayout(0, 1 + NUM_COLUMNS));
        cardsPanels[LIN_INDEX].setLayout(new GridLayout(0, 1 + Bug.NUM_BODY_DF));
        cardsPanels[PER_INDEX].setLayout(new GridLayout(0, 1 + MAX_BODYDF_ARMS));
        cardsPanels[REF_INDEX].setLayout(new GridLayout(0, 1 + MAX_BODYDF_ARMS));
        cardsPanels[ERR_INDEX].setLayout(new GridLayout(0, 1 + MAX_BODYDF_ARMS));
        cardsPanels[OUT_INDEX].setLayout(new GridLayout(0, 1 + MAX_BODYDF_ARMS));
        cardsPanels[TOPPAR_INDEX].setLayout(new GridLayout(0, 1 + PIDController.NUM_CONTROL_PARAMS));
        // Nine columns hold three parameter triples per row; forceCheckbox is placed in the first
        // cell after the last triple.
        cardsPanels[PAR_INDEX].setLayout(new GridLayout(0, 9, 2,0));
        cardsPanels[SWITCH_INDEX].setLayout(new GridLayout(0, 1 + 2));
        cardsPanels[FEET_INDEX].setLayout(new GridLayout(0, 1 + Bug.NUM_FEET_DF*3));
        cardsPanels[FEET_PARAM_INDEX].setLayout(new GridLayout(0, 1 + PIDController.NUM_CONTROL_PARAMS));
        cardsPanels[WALK_INDEX].setLayout(new GridLayout(0, 1 + Bug.NUM_WALK_ACTIONS));
    }
    // Each reference label and scrollbar pair is wrapped in one panel so it fills a single grid
    // cell; the Top level and References cards both add these same panels.
    for (int i=0; i<Bug.NUM_BODY_DF; i++) {
        reference2Panel[i] = new Panel();
        reference2Panel[i].setLayout(new GridLayout(1,0));
        reference2Panel[i].add(reference2Label[i]);
        reference2Panel[i].add(reference2Scroll[i]);
    }
    for (int i=0; i<Bug.numArms; i++) {
        for (int k=0; k<Arm.NUMJOINTS; k++) {
            reference1Panel[i][k] = new Panel();
            reference1Panel[i][k].setLayout(new GridLayout(1,0));
            reference1Panel[i][k].add(reference1Label[i][k]);
            reference1Panel[i][k].add(reference1Scroll[i][k]);
        }
    }

    // Opens on the animation display and the Parameters card; the second call builds that card and
    // fills it from the model.
    SelectDisplayCard(ANIMATION_DISPLAY);
    SelectControlCard(PAR_INDEX);
    DebugMessage(
        "Bug size " + theBug.size.xyz[0] + " long, " + theBug.size.xyz[2] +
        " wide, " + theBug.size.xyz[1] + " tall.\n" +
        "Moment of inertia = " + theBug.moments.makeString() + "\n\n");
}

/**
 * A plain Panel uses FlowLayout, so the wrapped component keeps its preferred size instead of
 * being stretched.
 */
Panel Panellise(Component c) {
    Panel p = new Panel(); p.add(c); return p;
}

/**
 * GridBagLayout.setConstraints stores a copy, so callers can reuse one GridBagConstraints object
 * across several components.
 */
void AddToGrid(Container c, Component cpt, GridBagLayout g,
    GridBagConstraints gbc, int x, int y, int xw, int yw, int xwt, int ywt)
{
    gbc.gridwidth = xw; gbc.gridheight = yw;
    gbc.gridx = x; gbc.gridy = y;
    gbc.weightx = xwt; gbc.weighty = ywt;
    g.setConstraints(cpt, gbc);
    c.add(cpt);
}

/**
 * Toggles the thread: a running animation is stopped and joined, otherwise a new unbounded one is
 * started.
 */
public boolean DOrunButton(Button button) {
    if (button.equals(runButton)) {
        if (HaveAnimation()) {
            StopAnimation();
        } else {
            StartAnimation(0);
        }
        return true;
    }
    return false;
}

/**
 * Stops any animation first, so the single step is not interleaved with the thread's own steps.
 */
public boolean DOstepButton(Button button) {
    if (button.equals(stepButton)) {
        StopAnimation();
        IterateBug();
        return true;
    }
    return false;
}

public boolean DOcorrButton(Button button) {
    if (button.equals(corrButton)) {
        StartCorrelations();
        return true;
    }
    return false;
}

/**
 * Zeroes all accumulators and sets a stop time correlationInterval seconds ahead. From then on
 * IterateBug feeds samples until StopCorrelations runs.
 */
public void StartCorrelations() {
    SendMessage.Tell(
        "Calculating correlation of vertical force disturbance " +
        "with vertical position and output of height controller " +
        "over " + correlationInterval + " seconds.\n");
    correlationStart = Bug.globalTime;
    correlationStop = correlationStart + correlationInterval;
    x_mean=0.0; y_mean=0.0; z_mean=0.0;
    x_delta=0.0; y_delta=0.0; z_delta=0.0;
    x_sq=0.0; y_sq=0.0; z_sq=0.0;
    xy_moment=0.0; xz_moment=0.0;
    numCorrValues = 0;
}

/**
 * Single-pass update of means, population variances and covariances. For example, after x1 the
 * mean is x1 and the variance 0. A second value x2 gives delta (x2−x1)/2, so x_sq becomes 1·(0/2 +
 * ((x2−x1)/2)²), which is the variance of the two values.
 */
public void IncrCorrelations(double x, double y, double z) {
    int num1 = numCorrValues+1;
    x_delta = (x-x_mean)/(num1);
    y_delta = (y-y_mean)/(num1);
    z_delta = (z-z_mean)/(num1);
    // The old mean is still in use here, because the means are only advanced after all products
    // are formed; moving those lines earlier would change the results.
    x_sq = numCorrValues*(x_sq/(num1) + x_delta*x_delta);
    y_sq = numCorrValues*(y_sq/(num1) + y_delta*y_delta);
    z_sq = numCorrValues*(z_sq/(num1) + z_delta*z_delta);
    xy_moment = numCorrValues*(xy_moment/(num1) + x_delta*y_delta);
    xz_moment = numCorrValues*(xz_moment/(num1) + x_delta*z_delta);
    x_mean=x_mean+x_delta;
    y_mean=y_mean+y_delta;
    z_mean=z_mean+z_delta;
    numCorrValues = num1;
}

/**
 * Each correlation is the covariance divided by the square root of the product of the two
 * variances. The rejection ratio is 10·log10(x_rms/y_rms). With double arithmetic a zero variance
 * gives NaN or infinity rather than an exception.
 */
public void StopCorrelations() {
    double x_rms, y_rms, xy_rms, xz_rms, correlationXY, correlationXZ,
        rejectionRatio;
    if (numCorrValues == 0) {
        SendMessage.Tell("Correlation not defined, N = 0.\n");
    } else {
        x_rms = Math.sqrt(x_sq*x_sq);
        y_rms = Math.sqrt(y_sq*y_sq);
        xy_rms = Math.sqrt(x_sq*y_sq);
        xz_rms = Math.sqrt(x_sq*z_sq);
        correlationXY = xy_moment / xy_rms;
        correlationXZ = xz_moment / xz_rms;
        rejectionRatio = 10.0*Math.log(x_rms/y_rms)/Math.log(10.0);
        SendMessage.Tell(
            "Correlations:\nDisturbance vs. perception =\n  " +
            JRKUtils.DoubleToString(correlationXY,3) + " = " +
            JRKUtils.DoubleToString(xy_moment,3) + "/sqrt(" +
            JRKUtils.DoubleToString(x_sq*y_sq,3) + ").\n");
        SendMessage.Tell(
            "Disturbance. vs. output =\n  " +
            JRKUtils.DoubleToString(correlationXZ,3) + " = " +
            JRKUtils.DoubleToString(xz_moment,3) + "/sqrt(" +
            JRKUtils.DoubleToString(x_sq*z_sq,3) + ").\n");
        SendMessage.Tell(
            "Rejection ratio =\n  " +
            JRKUtils.DoubleToString(rejectionRatio,3) + " dB\n");
        SendMessage.Tell(
            "N = " + numCorrValues + "\n");
    }
    // Clearing the stop time ends sampling, whether the call came from IterateBug, initialiseBug
    // or a zero-sample report.
    correlationStop = 0.0;
}

/**
 * The order matters: stop the thread, reinitialise the model, rebind the checkboxes and references
 * to the new arms, then clear the scope and redraw.
 */
public boolean DOinitGeomButton(Button button) {
    if (button.equals(initGeomButton)) {
        StopAnimation();
        theBug.initBug(Bug.numArms);
        initialiseBug();
        oscilloscopeCanvas.clear();
        RepaintDisplay();
        return true;
    }
    return false;
}

public boolean DOinitViewButton(Button button) {
    if (button.equals(initViewButton)) {
        // Programmatic Scrollbar.setValue fires no adjustment event, so ChangeView is called
        // explicitly afterwards.
        headingScroll.setValue(INITHEADING);
        pitchScroll.setValue(INITPITCH);
        zoomScroll.setValue(INITZOOM);
        ChangeView();
        return true;
    }
    return false;
}

public boolean DOclearMessagesButton(Button button) {
    if (button.equals(clearMessagesButton)) {
        // Removes the whole text range in place, so the static text area stays in its layout.
        messageArea.replaceRange("", 0, messageArea.getText().length());
        return true;
    }
    return false;
}

/**
 * Searches every leg pair and action button, then applies that action to the pair at once.
 */
public boolean DOwalkButton(Button button) {
    for (int i=0; i<Bug.numArms/2; i++) {
        for (int j=0; j<Bug.NUM_WALK_ACTIONS; j++) {
            if (button.equals(walkButton[i][j])) {
                theBug.WalkLegPair(i, j);
                Tickle();
                return true;
            }
        }
    }
    return false;
}

/**
 * Stores the chosen program index. Reset arms centres every leg pair and falls back to Stop
 * walking. A walking program sets the next step to now, so IterateBug steps on its next call.
 */
public boolean DOwalkProgramButton(Button button) {
    for (int i=0; i<NUM_WALK_PROGRAMS; i++) {
        if (button.equals(walkProgramButton[i])) {
            walkProgram = i;
            switch (walkProgram) {
            case STOP_WALKING:
            case RESET_ARMS:
                if (walkProgram == RESET_ARMS) {
                    for (int j=0; j<Bug.numArms/2; j++)
                        theBug.WalkLegPair(j, Bug.CENTRE_LEG);
                    walkProgram = STOP_WALKING;
                }
                break;
            default:
                nextStepTime = Bug.globalTime;
            }
            return true;
        }
    }
    return false;
}

/**
 * Any of the three view scrollbars triggers a full view recompute.
 */
public boolean DOheadingPitchScroll(Scrollbar scroll) {
    if (scroll.equals(headingScroll) ||
            scroll.equals(pitchScroll)  ||
            scroll.equals(zoomScroll)) {
        ChangeView();
        return true;
    }
    return false;
}

/**
 * Sets every body controller and its checkbox from the master box; the refresh is needed because
 * enabled state changes the brackets on the labels.
 */
public boolean DOenableUpperCheckbox(Checkbox cbox) {
    boolean enable;
    if (cbox.equals(enableUpperCheckbox)) {
        enable = enableUpperCheckbox.getState();
        for (int i=0; i<Bug.NUM_BODY_DF; i++) {
            theBug.bodyController[i].enable(enable);
            enabled2Checkbox[i].setState(enable);
        }
        theBug.UpdateControl();
        RestoreControlValues(false);
        RepaintDisplay(ANIMATION_DISPLAY);
        return true;
    }
    return false;
}

/**
 * Same as the upper switch, but covers every joint controller on every arm.
 */
public boolean DOenableLowerCheckbox(Checkbox cbox) {
    boolean enable;
    if (cbox.equals(enableLowerCheckbox)) {
        enable = enableLowerCheckbox.getState();
        for (int i=0; i<Bug.numArms; i++) {
            Controller[] cs = theBug.armJointVelController[i];
            for (int j=0; j<Arm.NUMJOINTS; j++) {
                cs[j].enable(enable);
                enabled1Checkbox[i][j].setState(enable);
            }
        }
        theBug.UpdateControl();
        RestoreControlValues(false);
        RepaintDisplay(ANIMATION_DISPLAY);
        return true;
    }
    return false;
}

/**
 * A thread that has finished its loop counts as no animation, even though the reference may still
 * be set.
 */
public static boolean HaveAnimation() {
    return (animation != null) && animation.isAlive();
}

/**
 * Pairs with ResumeAnimation: the returned flag records whether this call paused a live thread.
 */
public boolean SuspendAnimation() {
    boolean wasAnimating = HaveAnimation();
    if (wasAnimating) {
        animation.checkAccess(); animation.suspend();
    }
    return wasAnimating;
}

/**
 * Checks again that the thread is alive, since the handler in between may have stopped or replaced
 * it.
 */
public void ResumeAnimation(boolean wasAnimating) {
    if (wasAnimating && HaveAnimation()) {
        animation.checkAccess(); animation.resume();
    }
}

/**
 * numIters is passed to AnimationThread, and the Run button passes 0. allowAnimation must be true
 * before start so the thread's loop runs.
 */
public void StartAnimation(int numIters) {
    TicksSinceDrawn = 0;
    allowAnimation = true;
    runButton.setLabel("Stop");
    animation = new AnimationThread(this,numIters);
    animation.setPriority(3);
    animation.start();
}

/**
 * Clears allowAnimation, resumes the thread (actionPerformed may have suspended it) so that it
 * sees the flag and leaves its loop, and waits for it to end before the reference is dropped.
 * Returns whether animation was allowed before the call.
 */
public boolean StopAnimation() {
    boolean wasAnimating = allowAnimation;
    allowAnimation = false;
    if (animation != null) {
        if (animation.isAlive()) {
            animation.checkAccess();
            animation.resume();
            try { animation.join(); } catch (InterruptedException e) { }
            // Redraws once after the thread ends so the final state is shown.
            RepaintDisplay();
        }
    }
    animation = null;
    runButton.setLabel("Run");
    // Refreshes labels but keeps the user's scrollbar positions.
    RestoreControlValues(false);
    return wasAnimating;
}

/**
 * Filling every slot with the current time makes the first rates measure from this moment.
 */
public void InitFrameRate() {
    double curTime;
    lastTimeIndex = 0;
    curTime = System.currentTimeMillis();
    for (int i=0; i<NUMTIMES; i++) {
        lastTimes[i] = curTime;
    }
}

/**
 * Compares the new time with the timestamp NUMTIMES frames ago and overwrites it. For example, ten
 * frames in 500 ms give 10·1000/500 = 20 frames per second. If the clock has not advanced, the
 * buffer is left unchanged.
 */
public void UpdateFrameRate() {
    long newTime = System.currentTimeMillis();
    double lastTime = lastTimes[lastTimeIndex];
    double frameRate;
    if (newTime > lastTime) {
        frameRate =  NUMTIMES * 1000.0 / (newTime - lastTime);
        lastTimes[lastTimeIndex] = newTime;
        lastTimeIndex = (lastTimeIndex+1) % NUMTIMES;
    }
}

/**
 * Takes the fractional part of t/pokePeriod as the phase, then raises |sin| to the power
 * 1−pokePointiness, keeping the sign. Pointiness 0 gives a plain sine, and 1 gives a ±1 square
 * wave. For example, t=3.75 with period 15 gives phase π/2 and a result of 1. A zero period
 * returns 0 instead of dividing by zero.
 */
double DisturbanceSize(double t) {
    if (pokePeriod == 0) return 0.0;
    double phase =
        (t/pokePeriod - (int)(t/pokePeriod)) * Math.PI * 2.0;
    double x = Math.sin(phase);
    if (x == 0.0) return 0.0;
    double r = Math.pow(Math.abs(x), 1.0 - pokePointiness);
    return (x > 0.0) ? r : -r;
}

public void IterateBug() {
    // While a poke runs, its own clock advances by delta_t and sets one component of the shared
    // force or torque.
    if (Bug.globalTime < pokeStopTime) {
        pokeTime += delta_t;
        double disturbSize = DisturbanceSize(pokeTime);
        if (doPokeForce) {
            Bug.constDisturbingForce.xyz[pokeComponent] =
                pokeForce * disturbSize;
        } else {
            Bug.constDisturbingTorque.xyz[pokeComponent] =
                pokeTorque * disturbSize;
        }
    }
    // The tether and height limits below act on the position that MoveBug has just produced.
    theBug.MoveBug(delta_t);
    {
        double x = theBug.translation.xyz[0];
        double z = theBug.translation.xyz[2];
        // Comparing the squared distance with the squared tether length avoids a square root.
        // Beyond TETHERLENGTH from the vertical axis the bug is put back on the axis with its
        // horizontal velocity zeroed; height is kept.
        double distance2 = x*x + z*z;
        if (distance2 > TETHERLENGTH*TETHERLENGTH) {
            theBug.translation.xyz[0] = 0.0;
            theBug.translation.xyz[2] = 0.0;
            theBug.velocity.xyz[0] = 0.0;
            theBug.velocity.xyz[2] = 0.0;
        }
    }
    // Clamps the height and zeroes vertical velocity so the body does not keep pushing through the
    // ceiling.
    if (theBug.translation.xyz[1] > MAXHEIGHT) {
        theBug.translation.xyz[1] = MAXHEIGHT;
        theBug.velocity.xyz[1] = 0.0;
    }
    // Poke end is checked after the move, so the last poke step still applies its disturbance.
    if (pokeStopTime > 0.0 && Bug.globalTime >= pokeStopTime) {
        Bug.constDisturbingForce = new Coord3();
        Bug.constDisturbingTorque = new Coord3();
        pokeStopTime = 0.0;
        SendMessage.Tell("Poke force and torque = 0\n");
    }

    // The sample is taken before the stop test, so the sample at the stop time is included in the
    // report.
    if (correlationStop > 0.0) {
        IncrCorrelations(Bug.totalDisturbingForce.xyz[1],
            theBug.bodyController[Bug.HEIGHT_DF].perception,
            theBug.bodyController[Bug.HEIGHT_DF].output);
    }
    if (correlationStop > 0.0 && Bug.globalTime >= correlationStop)
        StopCorrelations();
    // Steps one leg pair per stepInterval, in turn; stepInterval is read only when scheduling, so
    // a change takes effect from the next step.
    if (walkProgram != STOP_WALKING && Bug.globalTime >= nextStepTime) {
        int legAction =
            walkProgram == WALK_FORWARDS ? Bug.FWD_STEP_LEG :
                walkProgram == WALK_BACKWARDS ? Bug.BACK_STEP_LEG :
                    walkProgram == TURN_RIGHT ? Bug.ROTATE_RIGHT :
                        walkProgram == TURN_LEFT ? Bug.ROTATE_LEFT : Bug.NO_ACTION;
        nextStepTime = Bug.globalTime + stepInterval;
        theBug.WalkLegPair(lastWalkedLeg, legAction);
        // Backwards steps count down by adding half−1 instead of subtracting 1, which keeps Java's
        // % non-negative. For example, with three pairs, forwards goes 0,1,2,0 and backwards goes
        // 0,2,1,0.
        lastWalkedLeg = (walkProgram == WALK_BACKWARDS) ?
            (lastWalkedLeg + Bug.numArms/2 - 1) % (Bug.numArms/2) :
            (lastWalkedLeg + 1) % (Bug.numArms/2);
    }
    timeLabel.setText("Time " + JRKUtils.DoubleToString(Bug.globalTime,3));
    totalError = theBug.totalError();
    errorLabel.setText("Tot. err. " + JRKUtils.DoubleToString(totalError, 2));
    // Keeps the user's scrollbars and refreshes only the labels on the visible card.
    RestoreControlValues(false);
    UpdateFrameRate();
    TicksSinceDrawn++;
    oscilloscopeNewData();
    // The canvas is drawn directly through getGraphics and update on this thread rather than
    // queued with repaint; the Graphics is disposed straight after.
    if (AnimationInterval == 0 || TicksSinceDrawn % AnimationInterval == 0) {
        switch (DisplayMode) {
        case ANIMATION_DISPLAY:
            Graphics g = bugCanvas.getGraphics();
            bugCanvas.update(g);
            g.dispose();
            break;
        case OSCILLOSCOPE_DISPLAY:
            break;
        case NO_DISPLAY:
            break;
        }
    }
}

/**
 * stepTime is called before the six points are added, so they all belong to the new time step.
 */
public void oscilloscopeNewData() {
    // Channels: perception, output, error, disturbance, total error, unused.
    oscilloscopeCanvas.stepTime();
    oscilloscopeCanvas.acceptPoint(
        OscilloscopeCanvas.CHANNEL_0,
        theBug.bodyController[Bug.HEIGHT_DF].perception);
    oscilloscopeCanvas.acceptPoint(
        OscilloscopeCanvas.CHANNEL_1,
        theBug.bodyController[Bug.HEIGHT_DF].output);
    oscilloscopeCanvas.acceptPoint(
        OscilloscopeCanvas.CHANNEL_2,
        theBug.bodyController[Bug.HEIGHT_DF].error());
    oscilloscopeCanvas.acceptPoint(
        OscilloscopeCanvas.CHANNEL_3,
        Bug.totalDisturbingForce.xyz[1]);
    oscilloscopeCanvas.acceptPoint(
        OscilloscopeCanvas.CHANNEL_4,
        totalError);
    oscilloscopeCanvas.acceptPoint(
        OscilloscopeCanvas.CHANNEL_5,
        0.0);
}

/**
 * Used where a change only affects the animation view, so the oscilloscope is not redrawn
 * needlessly.
 */
public void RepaintDisplay(int onlyMode) {
    if (onlyMode == DisplayMode) {
        RepaintDisplay();
    }
}
public void RepaintDisplay() {
    switch (DisplayMode) {
    case ANIMATION_DISPLAY:
        bugCanvas.repaint();
        break;
    case OSCILLOSCOPE_DISPLAY:
        oscilloscopeCanvas.repaint();
        break;
    case NO_DISPLAY:
        break;
    }
}

/**
 * Negates the pitch scroll value and clamps it to ±89.999 degrees; heading is (360 − value)
 * degrees. The distance is 60 + 1440·zoom/100. The eye is placed at (cos h·cos p, sin p, −sin
 * h·cos p) times that distance. The scale is 600/distance, so the default zoom of 290.4 gives
 * about 2.07.
 */
public void ChangeView() {
    int pitchScrollValue = - pitchScroll.getValue();
    double rawPitch = (pitchScrollValue > 89.999) ? 89.999 :
        (pitchScrollValue < -89.999) ? -89.999 : pitchScrollValue;
    double heading = (360 - headingScroll.getValue()) * Math.PI / 180;
    double pitch = rawPitch * Math.PI/180;
    double effectiveViewDistance = minViewDistance + (maxViewDistance-minViewDistance)*zoomScroll.getValue() / 100;
    double ch = Math.cos(heading);
    double sh = Math.sin(heading);
    double cp = Math.cos(pitch);
    double sp = Math.sin(pitch);

    projection.initialise(
        new Coord3(ch*cp, sp, -sh*cp).scaleCoord3(effectiveViewDistance),
        (initViewDistance * INITPROJECTIONSCALE) / effectiveViewDistance);
    RepaintDisplay(ANIMATION_DISPLAY);
}

/**
 * Only switches which display card is shown; nothing is redrawn here.
 */
public void SelectDisplayCard(int cardIndex) {
    DisplayMode = cardIndex;
    displayPanelLayout.show(displayPanel, displayIndexString[cardIndex]);
}

/**
 * Shows the blank card while the target is rebuilt or refreshed, then shows the target. A built
 * card is only refreshed; an invalid one is rebuilt, which also fills it from the model.
 */
public void SelectControlCard(int cardIndex) {
    cardsPanelLayout.show(cardsPanel, panelIndexString[BLANK_INDEX]);
    if (ValidPanel(cardIndex)) {
        RestoreControlValues(cardIndex,true);
    } else {
        ReconstructCard(cardIndex);
    }
    cardsPanelLayout.show(cardsPanel, panelIndexString[cardIndex]);
    currentCard = cardIndex;
}

public boolean DOdisplaySelectorGroup(Checkbox c) {
    for (int i=0; i<NUM_DISPLAYS; i++) {
        if (c.equals(displaySelectorBoxes[i])) {
            SelectDisplayCard(i);
            return true;
        }
    }
    return false;
}

public boolean DOcardSelectorGroup(Checkbox c) {
// Finds the selected card by comparing against every checkbox; this only
// runs when the user makes a selection.
    for (int i=0; i<NUM_CARDS; i++) {
        if (c.equals(cardSelectorBoxes[i])) {
            SelectControlCard(i);
            return true;
        }
    }
    return false;
}

/**
 * Force pokes use axis 1 for height, 0 for forwards and 2 for right. Torque pokes use 1 for
 * heading, 2 for pitch and 0 for roll. The poke runs pokeInterval seconds of simulated time, and
 * the phase restarts at zero.
 */
public boolean DOpokeButtons(Button pokeButton) {
    for (int b=0; b<NUM_POKE_BUTTONS; b++) {
        if (pokeButton.equals(pokeButtons[b])) {
            switch(b) {
            case HT_BUTTON:
                doPokeForce = true;
                pokeComponent = 1;
                break;
            case FWD_BUTTON:
                doPokeForce = true;
                pokeComponent = 0;
                break;
            case RT_BUTTON:
                doPokeForce = true;
                pokeComponent = 2;
                break;
            case PCH_BUTTON:
                doPokeForce = false;
                pokeComponent = 2;
                break;
            case HDG_BUTTON:
                doPokeForce = false;
                pokeComponent = 1;
                break;
            case RL_BUTTON:
                doPokeForce = false;
                pokeComponent = 0;
                break;
            }
            pokeStopTime = Bug.globalTime + pokeInterval;
            pokeTime = 0.0;
            SendMessage.Tell(
                (doPokeForce ? "Poke force(" : "Poke torque(") +
                pokeComponent + ") = " +
                JRKUtils.DoubleToString(
                    doPokeForce ? pokeForce : pokeTorque,3) +
                ", pointiness = " +
                JRKUtils.DoubleToString(pokePointiness,3) + "\n");
            return true;
        }
    }
    return false;
}

/**
 * Only changes a static flag and redraws the animation view if it is the one showing.
 */
public boolean DOforceCheckbox(Checkbox c) {
    if (c.equals(forceCheckbox)) {
        showForces = forceCheckbox.getState();
        RepaintDisplay(ANIMATION_DISPLAY);
        return true;
    }
    return false;
}

/**
 * Checks body enable boxes, then joint enable boxes, then the Alive and Grounded boxes, then foot
 * enable boxes; the first match changes the model and returns.
 */
public boolean DOcontrolEnable(Checkbox c) {
    {
        for (int i=0; i<Bug.NUM_BODY_DF; i++) {
            if (c.equals(enabled2Checkbox[i])) {
                theBug.bodyController[i].enable(
                    enabled2Checkbox[i].getState());
                Tickle();
                return true;
            }
        }

        for (int i=0; i<Bug.numArms; i++) {
            for (int j=0; j<Arm.NUMJOINTS; j++) {
                if (c.equals(enabled1Checkbox[i][j])) {
                theBug.armJointVelController[i][j].enable(
                    enabled1Checkbox[i][j].getState());
                Tickle();
                return true;
            }
            }
        }
    }

    {
        for (int i=0; i<Bug.numArms; i++) {
            if (c.equals(armAliveCheckbox[i])) {
                theBug.arms[i].alive = armAliveCheckbox[i].getState();
                Tickle();
                return true;
            } else if (c.equals(armGroundedCheckbox[i])) {
                // Ticking Grounded asks the model to make foot contact; unticking releases it.
                if (armGroundedCheckbox[i].getState())
                    theBug.MakeFootContact(i);
                else
                    theBug.arms[i].LoseContact();
                Tickle();
                return true;
            }
        }
    }

    {
        for (int i=0; i<Bug.numArms; i++) {
            for (int j=0; j<Bug.NUM_FEET_DF; j++) {
                if (c.equals(footEnabledCheckbox[i][j])) {
                    boolean enabled = footEnabledCheckbox[i][j].getState();
                    theBug.footController[i][j].enable(enabled);
                    Tickle();
                    return true;
                }
            }
        }
    }
    return false;
}

/**
 * Disabled values are shown in parentheses; for example, "1.25" becomes "(1.25)".
 */
public static String BracketString(boolean enable, String s) {
    return enable ? s : "(" + s + ")";
}

/**
 * When stopped, applies a change at once by recomputing control and refreshing the view. While
 * animating, the next IterateBug does the same work.
 */
public void Tickle() {
    if (! HaveAnimation()) {
        theBug.UpdateControl();
        RestoreControlValues(false);
        RepaintDisplay(ANIMATION_DISPLAY);
    }
}

public void UpdateArmCheckboxes() {
    for (int i=0; i<Bug.numArms; i++) {
        armGroundedCheckbox[i].setState(theBug.arms[i].groundContact);
    }
}

/**
 * Tries five groups of scrollbars in turn: references, body PID gains, foot PID gains, then the
 * Parameters card. Each match converts the integer to its range, stores the value, updates its
 * label and returns.
 */
public boolean DOcontrolScroll(Scrollbar scroll) {
    {
        double r;
        for (int i=0; i< Bug.NUM_BODY_DF; i++) {
            if (scroll.equals(reference2Scroll[i])) {
                r = JRKUtils.ScaleIntToDouble(
                reference2Scroll[i].getValue(), reference2imax[i],
                reference2dmin[i], reference2dmax[i]);
                Controller c = theBug.bodyController[i];
                c.acceptReference(r);
                reference2Label[i].setText(BracketString(c.enabled,
                    JRKUtils.DoubleToString(r,2)));
                Tickle();
                return true;
            }
        }
        for (int i=0; i<Bug.numArms; i++) {
            for (int j=0; j<Arm.NUMJOINTS; j++) {
                if (scroll.equals(reference1Scroll[i][j])) {
            r = JRKUtils.ScaleIntToDouble(
                reference1Scroll[i][j].getValue(), reference1imax[j],
                reference1dmin[j], reference1dmax[j]);
                    Controller c = theBug.armJointVelController[i][j];
                    c.acceptReference(r);
                    reference1Label[i][j].setText(BracketString(c.enabled,
                        JRKUtils.DoubleToString(r,2)));
                    Tickle();
                    return true;
                }
            }
        }
    }
    {
        double r;
        for (int i=0; i<Bug.NUM_BODY_DF; i++) {
            for (int j=0; j<PIDController.NUM_CONTROL_PARAMS; j++) {
                if (scroll.equals(controlParamScroll[i][j])) {
                    r = JRKUtils.ScaleIntToDouble(
                        controlParamScroll[i][j].getValue(),
                        controlParamimax[j], controlParamdmin[j],
                        controlParamdmax[j]);
                    // The cast assumes every body controller is a PIDController; any other type
                    // would throw ClassCastException here.
                    Controller c = theBug.bodyController[i];
                    ((PIDController)c).controlParams[j] = r;
                    controlParamLabel[i][j].setText(BracketString(c.enabled,
                        JRKUtils.DoubleToString(r,2)));
                    Tickle();
                    return true;
                }
            }
        }
    }
    {
        double r;
        for (int i=0; i<Bug.NUM_FEET_DF; i++) {
            Scrollbar[] fCPSs = footControlParamScroll[i];
            for (int k=0; k<PIDController.NUM_CONTROL_PARAMS; k++) {
                Scrollbar fCPS = fCPSs[k];
                if (scroll.equals(fCPS)) {
                    r = JRKUtils.ScaleIntToDouble(
                        fCPS.getValue(),
                        footControlParamimax[k],
                        footControlParamdmin[k],
                        footControlParamdmax[k]);
                    footControlParamLabel[i][k].setText(JRKUtils.DoubleToString(r,2));
                    // One scrollbar sets the same gain on that foot degree of freedom for every
                    // arm; the index order is footController[arm][degree of freedom].
                    for (int j=0; j<Bug.numArms; j++)
                        ((PIDController) theBug.footController[j][i]).controlParams[k] = r;
                    Tickle();
                    return true;
                }
            }
        }
    }
    {
        int ivalue;
        double r;
        for (int i=0; i<NUM_PARAMETERS; i++) {
            if (scroll.equals(parameterScroll[i])) {
                ivalue = parameterScroll[i].getValue();
                r = JRKUtils.ScaleIntToDouble(
                    ivalue,
                    parameterimax[i],
                    parameterdmin[i], parameterdmax[i]);
                // The animation interval shows its raw integer, because it is used unscaled.
                parameterLabel[i].setText(
                    i == ANIMATION_PARAM ? String.valueOf(ivalue) :
                        JRKUtils.DoubleToString(r,3));
                switch (i) {
                case PROP_PARAM:
                case DIFF_PARAM:
                case INT_PARAM:
                case LEAK_PARAM:
                    // Indices 0 to 3 are used as controlParams slots, so one scroll sets that gain
                    // on every joint controller of every arm.
                    for (int k=0; k<Bug.numArms; k++) {
                        Controller[] cs = theBug.armJointVelController[k];
                        for (int j=0; j<Arm.NUMJOINTS; j++) {
                            ((PIDController)(cs[j])).
                                controlParams[i] = r;
                        }
                    }
                    break;
                case MASS_PARAM:
                    theBug.mass = r;
                    break;
                case DIST_PARAM:
                    Bug.disturbForceScale = r;
                    break;
                case ANGDIST_PARAM:
                    Bug.disturbTorqueScale = r;
                    break;
                case DISTLEAK_PARAM:
                    Bug.disturbLeakage = r;
                    break;
                case ANIMATION_PARAM:
                    AnimationInterval = ivalue;
                    break;
                case CORR_PARAM:
                    correlationInterval = r;
                    break;
                case HEIGHT_PARAM:
                case FORWARDS_PARAM:
                case RIGHT_PARAM:
                case HEADING_PARAM:
                case PITCH_PARAM:
                case ROLL_PARAM:
                    // Maps HEIGHT_PARAM to ROLL_PARAM (10 to 15) onto fakeOutputs slots 0 to 5.
                    Bug.fakeOutputs[i-HEIGHT_PARAM] = r;
                    break;
                case POKE_FORCE_PARAM:
                    pokeForce = r;
                    break;
                case POKE_TORQUE_PARAM:
                    pokeTorque = r;
                    break;
                case POKE_PERIOD_PARAM:
                    pokePeriod = r;
                    break;
                case POKE_INT_PARAM:
                    pokeInterval = r;
                    break;
                case POKE_POINT_PARAM:
                    pokePointiness = r;
                    break;
                case STEP_TIME_PARAM:
                    stepInterval = r;
                    break;
                }
                Tickle();
                return true;
            }
        }
    }
    return false;
}

/**
 * Counts of zero or less add nothing, so callers can pass a signed row difference directly.
 */
void AddEmptyLabels(Panel p, int numLabels) {
    if (numLabels > 0) {
        for (int i=0; i<numLabels; i++) {
            p.add(new Label(""));
        }
    } else {
        return;
    }
}

public void ReconstructCard(int i) {
// Rebuilds a control card from its labels and controls and marks it valid.
// Cards sharing controls with it are marked invalid and emptied.
    Panel p = cardsPanels[i];
    // Clears the bits of connected cards and sets this card's own bit. For example, building Top
    // level (bit 0) clears bits 5 to 8, whose cards share its labels. AWT allows one parent per
    // component, so adding the labels here takes them from those cards.
    validPanels &= ~PANEL_CONNECTIONS[i];
    validPanels |= (1 << i);
    p.removeAll();
    // Emptying every invalid card keeps them blank until they are selected and rebuilt.
    for (int i0=0; i0<NUM_CARDS; i0++) {
        if (!ValidPanel(i0))
            cardsPanels[i0].removeAll();
    }
    switch (i) {
    case TOP_INDEX:
        {
            p.add(new Label(panelNames[i], Label.CENTER));
            for (int j=0; j<NUM_COLUMNS-1; j++) {
                p.add(new Label(cardColumnNames[j], Label.CENTER));
            }
            p.add(new Label(cardColumnNames[NUM_COLUMNS-1],
                Label.LEFT));
            for (int j=0; j<Bug.NUM_BODY_DF; j++) {
                p.add(new Label(upperNames[j], Label.CENTER));
                p.add(perception2Label[j]);
                p.add(reference2Panel[j]);
                p.add(error2Label[j]);
                p.add(output2Label[j]);
                p.add(enabled2Checkbox[j]);
            }
        }
        break;


    case SHP_INDEX:
    case ELB_INDEX:
    case SHY_INDEX:
        {
            // Cards 1 to 3 map to joint indices 0 to 2.
            int j = i - 1;
            p.add(new Label(panelNames[i], Label.CENTER));
            for (int i0=0; i0<NUM_COLUMNS-1; i0++) {
                p.add(new Label(cardColumnNames[i0], Label.CENTER));
            }
            p.add(new Label(cardColumnNames[NUM_COLUMNS-1],
                Label.LEFT));
            for (int i0=0; i0<Bug.numArms; i0++) {
                p.add(new Label(ArmName(i0), Label.CENTER));
                p.add(perception1Label[i0][j]);
                p.add(reference1Panel[i0][j]);
                p.add(error1Label[i0][j]);
                p.add(output1Label[i0][j]);
                p.add(enabled1Checkbox[i0][j]);
            }
        }
        break;


    case LIN_INDEX:
        {
            p.add(new Label(panelNames[i], Label.CENTER));
            for (int i0=0; i0<Bug.NUM_BODY_DF; i0++) {
                p.add(new Label(upperNames[i0], Label.CENTER));
            }
            for (int i0=0; i0<Bug.numArms; i0++) {
                p.add(new Label(ArmName(i0), Label.CENTER));
                for (int j=0; j<Bug.NUM_BODY_DF; j++) {
                    p.add(linkageLabel[i0][j]);
                }
            }
        }
        break;
    case PER_INDEX:
    case REF_INDEX:
    case ERR_INDEX:
    case OUT_INDEX:
        {
            p.add(new Label(panelNames[i], Label.CENTER));
            for (int j=0; j<Bug.NUM_BODY_DF; j++) {
                p.add(new Label(upperNames[j], Label.CENTER));
            }
            // Each row holds 1 + MAX_BODYDF_ARMS cells. With more arms than body degrees of
            // freedom, the header and body rows get −DELTA blank cells; otherwise the arm rows get
            // DELTA. For example, six degrees of freedom and eight arms pad the first two rows
            // with two blanks each.
            AddEmptyLabels(p, -DELTA_BODYDF_ARMS);
            p.add(new Label(""));
            for (int i0=0; i0<Bug.NUM_BODY_DF; i0++) {
                switch (i) {
                case PER_INDEX:
                    p.add(perception2Label[i0]);
                    break;
                case REF_INDEX:
                    p.add(reference2Panel[i0]);
                    break;
                case ERR_INDEX:
                    p.add(error2Label[i0]);
                    break;
                case OUT_INDEX:
                    p.add(output2Label[i0]);
                    break;
                }
            }
            AddEmptyLabels(p, -DELTA_BODYDF_ARMS);
            p.add(new Label(""));
            for (int i0=0; i0<Bug.numArms; i0++) {
                p.add(new Label(ArmName(i0), Label.CENTER));
            }
            AddEmptyLabels(p, DELTA_BODYDF_ARMS);
            for (int i0=0; i0<Arm.NUMJOINTS; i0++) {
                p.add(new Label(jointNames[i0], Label.CENTER));
                for (int j=0; j<Bug.numArms; j++) {
                    switch (i) {
                    case PER_INDEX:
                        p.add(perception1Label[j][i0]);
                        break;
                    case REF_INDEX:
                        p.add(reference1Panel[j][i0]);
                    break;
                    case ERR_INDEX:
                        p.add(error1Label[j][i0]);
                        break;
                    case OUT_INDEX:
                        p.add(output1Label[j][i0]);
                        break;
                    }
                }
                AddEmptyLabels(p, DELTA_BODYDF_ARMS);
            }
        }
        break;
    case TOPPAR_INDEX:
        // Each parameter cell is a new sub-panel holding the shared label and scrollbar, with the
        // scrollbar taking the spare width.
        p.add(new Label(panelNames[i], Label.CENTER));
        for (int j=0; j<PIDController.NUM_CONTROL_PARAMS; j++) {
            p.add(new Label(controlParamNames[j], Label.CENTER));
        }
        for (int i0=0; i0<Bug.NUM_BODY_DF; i0++) {
            p.add(new Label(upperNames[i0], Label.CENTER));
            for (int j0=0; j0<PIDController.NUM_CONTROL_PARAMS; j0++) {
                Panel p1 = new Panel();
                upperParamPanel[i0][j0] = p1;
                GridBagLayout g = new GridBagLayout();
                GridBagConstraints c = new GridBagConstraints();
                c.fill = GridBagConstraints.BOTH;
                p1.setLayout(g);
                AddToGrid(p1, controlParamLabel[i0][j0], g, c, 1, 1, 1,
                    1, 0, 1);
                AddToGrid(p1, controlParamScroll[i0][j0], g, c, 2, 1, 1,
                    1, 1, 1);
                p.add(p1);
            }
        }
        break;


    case PAR_INDEX:
        {
            {
                for (int i0=0; i0<NUM_PARAMETERS; i0++) {
                    p.add(parameterName[i0]);
                    p.add(parameterLabel[i0]);
                    p.add(parameterScroll[i0]);
                }
                p.add(forceCheckbox);
            }
        }
        break;
    case SWITCH_INDEX:
        {
            p.add(new Label(panelNames[i],Label.LEFT));
            p.add(new Label("Alive", Label.LEFT));
            p.add(new Label("Grounded", Label.LEFT));
            for (int i0=0; i0<Bug.numArms; i0++) {
                p.add(new Label(ArmName(i0), Label.LEFT));
                p.add(armAliveCheckbox[i0]);
                p.add(armGroundedCheckbox[i0]);
            }
        }
        break;
    case FEET_INDEX:
        {
            p.add(new Label(panelNames[i],Label.CENTER));
            // Three header cells for each foot degree of freedom: perception, output and enabled.
            for (int df=0; df<Bug.NUM_FEET_DF; df++) {
                p.add(new Label((df == 0 ? "Trans. perc." : "Longit. perc."),
                    Label.CENTER));
                p.add(new Label((df == 0 ? "Trans. output":"Longit. output"),
                    Label.CENTER));
                p.add(new Label("Enabled", Label.LEFT));
            }
            for (int arm=0; arm<Bug.numArms; arm++) {
                p.add(new Label(ArmName(arm), Label.CENTER));
                for (int j=0; j<Bug.NUM_FEET_DF; j++) {
                    for (int k=0; k<Bug.numArms; k++)
                        p.add(footPerceptionLabel[arm][j]);
                    for (int k=0; k<Bug.numArms; k++)
                        p.add(footOutputLabel[arm][j]);
                    for (int k=0; k<Bug.numArms; k++)
                        p.add(footEnabledCheckbox[arm][j]);
                }
            }
        }
        break;


    case FEET_PARAM_INDEX:
        {
            p.add(new Label(panelNames[i], Label.CENTER));
            for (int j=0; j<PIDController.NUM_CONTROL_PARAMS; j++) {
                p.add(new Label(controlParamNames[j], Label.CENTER));
            }
            for (int i0=0; i0<Bug.NUM_FEET_DF; i0++) {
                p.add(new Label(dfNames[i0],Label.CENTER));
                for (int j0=0; j0<PIDController.NUM_CONTROL_PARAMS; j0++) {
                    Panel p1 = new Panel();
                    footParamPanel[i0][j0] = p1;
                    GridBagLayout g = new GridBagLayout();
                    GridBagConstraints c = new GridBagConstraints();
                    c.fill = GridBagConstraints.BOTH;
                    p1.setLayout(g);
                    AddToGrid(p1, footControlParamLabel[i0][j0], g, c, 1, 1, 1,
                        1, 0, 1);
                    AddToGrid(p1, footControlParamScroll[i0][j0], g, c, 2, 1, 1,
                        1, 1, 1);
                    p.add(p1);
                }
            }
        }
        break;


    case WALK_INDEX:
        {
            p.add(new Label(panelNames[i],Label.CENTER));
            int halfArms = Bug.numArms/2;
            for (int action=0; action<Bug.NUM_WALK_ACTIONS; action++) {
                p.add(new Label(walkActionNames[action],Label.CENTER));
            }
            for (int pair=0; pair<halfArms; pair++) {
                // Row captions: the first pair is Front, the last is Rear, and any pair in between
                // is blank. With a single pair the first test wins, giving Front.
                p.add(new Label(
                    pair == 0 ? "Front" :
                        pair == halfArms - 1 ? "Rear" : " ",
                    Label.CENTER));
                for (int j=0; j<Bug.NUM_WALK_ACTIONS; j++) {
                    p.add(walkButton[pair][j]);
                }
            }
            for (int j=0; j<NUM_WALK_PROGRAMS; j++) {
                p.add(walkProgramButton[j]);
            }
        }
        break;


    }
    // A freshly built card is always filled from the model, scrollbars included.
    RestoreControlValues(i,true);
}

/**
 * Shifts the card's bit down to position 0; for example, with validPanels 1024, only card 10
 * (Parameters) is valid.
 */
public boolean ValidPanel(int panelIndex) {
    return ((validPanels >> panelIndex) & 1) != 0;
}

/**
 * Acts only on the card currently shown, since hidden cards are refreshed when selected.
 */
public void RestoreControlValues(boolean forgetUserSettings) {
    RestoreControlValues(currentCard, forgetUserSettings);
}

/**
 * With forgetUserSettings false only read-only labels change, so a reference or parameter
 * scrollbar is not overwritten on each step. With true, scrollbars and their labels are also set
 * from the model. The Switches card's Grounded boxes follow the arms' ground contact; the Walk
 * card has nothing to refresh here.
 */
public void RestoreControlValues(int i, boolean forgetUserSettings) {
    switch (i) {
    case TOP_INDEX:
        {
            Controller[] cs = theBug.bodyController;
            for (int j=0; j<Bug.NUM_BODY_DF; j++) {
                Controller c = cs[j];
                perception2Label[j].setText(
                    BracketString(c.enabled,
                        JRKUtils.DoubleToString(c.perception,2)));
                if (forgetUserSettings) {
                    reference2Label[j].setText(BracketString(c.enabled,
                        JRKUtils.DoubleToString(c.reference,2)));
                    reference2Scroll[j].setValue(JRKUtils.ScaleDoubleToInt(
                        c.reference,
                        reference2dmin[j], reference2dmax[j],
                            reference2imax[j]));
                }
                // The error shown here is reference minus perception, computed inline.
                error2Label[j].setText(BracketString(c.enabled,
                    JRKUtils.DoubleToString(c.reference-c.perception,2)));
                output2Label[j].setText(BracketString(c.enabled,
                    JRKUtils.DoubleToString(c.output,2)));
            }
        }
        break;


    case SHP_INDEX:
    case ELB_INDEX:
    case SHY_INDEX:
        {
            int j = i - 1;
            Controller[] cs;
            Controller c;
            // j1 runs over arms while j fixes the joint of this card. Scrollbar.setValue fires no
            // event, so restoring positions does not call DOcontrolScroll.
            for (int j1=0, k=0; j1<Bug.numArms; j1++) {
                cs = theBug.armJointVelController[j1];
                c = cs[j];
                perception1Label[j1][j].setText(BracketString(c.enabled,
                    JRKUtils.DoubleToString(c.perception,2)));
                if (forgetUserSettings) {
                    reference1Label[j1][j].setText(BracketString(c.enabled,
                        JRKUtils.DoubleToString(c.reference,2)));
                    reference1Scroll[j1][j].setValue(
                        JRKUtils.ScaleDoubleToInt(c.reference,
                            reference1dmin[j], reference1dmax[j],
                            reference1imax[j]));
                }
                error1Label[j1][j].setText(BracketString(c.enabled,
                    JRKUtils.DoubleToString(c.reference-c.perception,2)));
                output1Label[j1][j].setText(BracketString(c.enabled,
                    JRKUtils.DoubleToString(c.output,2)));
            }
        }
        break;


    case LIN_INDEX:
        {
            Controller[] cs;
            {
                cs = theBug.bodyController;
                for (int j=0; j<Bug.NUM_BODY_DF; j++) {
                    // Each label shows one sign character per joint: '-', '+' or 'o' for zero. For
                    // example, coefficients −0.5, 0 and 2 give "-o+", shown as "(-o+)" when that
                    // body controller is disabled.
                    double[][][] owts = Bug.outputCoefficients;
                    boolean enabled = cs[j].enabled;
                    for (int k=0; k<Bug.numArms; k++) {
                        double o;
                        StringBuffer buf = new StringBuffer(3);
                        for (int j1=0; j1<Arm.NUMJOINTS; j1++) {
                            o = owts[k][j1][j];
                            char c1 = (o<0.0) ? '-' : (o>0.0) ? '+' : 'o';
                            buf.insert(buf.length(), c1);
                        }
                        linkageLabel[k][j].setText(
                            BracketString(enabled, buf.toString()));
                    }
                }
            }
        }
        break;


    case PER_INDEX:
        {
            Controller[] cs, qs;
            Controller c;
            cs = theBug.bodyController;
            for (int j=0; j<Bug.NUM_BODY_DF; j++) {
                c = cs[j];
                perception2Label[j].setText(BracketString(c.enabled,
                    JRKUtils.DoubleToString(c.perception,2)));
            }
            for (int i0=0; i0<Bug.numArms; i0++) {
                qs = theBug.armJointVelController[i0];
                for (int i1=0; i1<Arm.NUMJOINTS; i1++) {
                    c = qs[i1];
                    perception1Label[i0][i1].setText(BracketString(c.enabled,
                        JRKUtils.DoubleToString(c.perception,2)));
                }
            }
        }
        break;


    case REF_INDEX:
        {
            // Reference values are only written when forced, so a user's scrollbar setting
            // survives refreshes during animation.
            if (forgetUserSettings) {
                Controller[] cs, qs;
                Controller c;
                cs = theBug.bodyController;
                for (int j=0; j<Bug.NUM_BODY_DF; j++) {
                    c = cs[j];
                    reference2Label[j].setText(BracketString(c.enabled,
                        JRKUtils.DoubleToString(c.reference,2)));
                    reference2Scroll[j].setValue(
                        JRKUtils.ScaleDoubleToInt(c.reference,
                            reference2dmin[j], reference2dmax[j],
                                reference2imax[j]));
                }
                for (int i0=0; i0<Bug.numArms; i0++) {
                    qs = theBug.armJointVelController[i0];
                    for (int i1=0; i1<Arm.NUMJOINTS; i1++) {
                        c = qs[i1];
                        reference1Label[i0][i1].setText(BracketString(c.enabled,
                            JRKUtils.DoubleToString(c.reference,2)));
                        reference1Scroll[i0][i1].setValue(
                            JRKUtils.ScaleDoubleToInt(c.reference,
                                reference1dmin[i1], reference1dmax[i1],
                                reference1imax[i1]));
                    }
                }
            }
        }
        break;


    case ERR_INDEX:
        {
            Controller[] cs, qs;
            Controller c;
            cs = theBug.bodyController;
            for (int j=0; j<Bug.NUM_BODY_DF; j++) {
                c = cs[j];
                // Unlike the Top level card, this card uses the controller's error() method.
                error2Label[j].setText(BracketString(c.enabled,
                    JRKUtils.DoubleToString(c.error(),2)));
            }
            for (int i0=0; i0<Bug.numArms; i0++) {
                qs = theBug.armJointVelController[i0];
                for (int i1=0; i1<Arm.NUMJOINTS; i1++) {
                    c = qs[i1];
                    error1Label[i0][i1].setText(BracketString(c.enabled,
                        JRKUtils.DoubleToString(c.error(),2)));
                }
            }
        }
        break;


    case OUT_INDEX:
        {
            Controller[] cs, qs;
            Controller c;
            cs = theBug.bodyController;
            for (int j=0; j<Bug.NUM_BODY_DF; j++) {
                c = cs[j];
                output2Label[j].setText(BracketString(c.enabled,
                    JRKUtils.DoubleToString(c.output,2)));
            }
            for (int i0=0; i0<Bug.numArms; i0++) {
                qs = theBug.armJointVelController[i0];
                for (int i1=0; i1<Arm.NUMJOINTS; i1++) {
                    c = qs[i1];
                    output1Label[i0][i1].setText(BracketString(c.enabled,
                        JRKUtils.DoubleToString(c.output,2)));
                }
            }
        }
        break;


    case TOPPAR_INDEX:
        {
            if (forgetUserSettings) {
                Controller[] cs;
                cs = theBug.bodyController;
                for (int j=0; j<Bug.NUM_BODY_DF; j++) {
                    PIDController pc = (PIDController)cs[j];
                    for (int j0=0; j0<PIDController.NUM_CONTROL_PARAMS; j0++) {
                        double value = pc.controlParams[j0];
                        controlParamLabel[j][j0].setText(
                            JRKUtils.DoubleToString(value,2));
                        controlParamScroll[j][j0].setValue(
                            JRKUtils.ScaleDoubleToInt(value,
                                controlParamdmin[j0] ,
                                controlParamdmax[j0],
                                controlParamimax[j0]));
                    }
                }
            }
        }
        break;


    case PAR_INDEX:
        {
            if (forgetUserSettings) {
                Controller[] cs;
                PIDController c;
                cs = theBug.bodyController;
                // Joint gains are shown from arm 0, joint 0, since the Parameters card writes the
                // same value to every joint controller.
                c = (PIDController) theBug.armJointVelController[0][0];
                SetParamIndicator(PROP_PARAM, c.controlParams[PIDController.PROP_FACTOR]);
                SetParamIndicator(DIFF_PARAM, c.controlParams[PIDController.DIFF_FACTOR]);
                SetParamIndicator(INT_PARAM, c.controlParams[PIDController.INTEG_FACTOR]);
                SetParamIndicator(LEAK_PARAM, c.controlParams[PIDController.LEAK_FACTOR]);
                SetParamIndicator(MASS_PARAM, theBug.mass);
                SetParamIndicator(DIST_PARAM,  Bug.disturbForceScale);
                SetParamIndicator(ANGDIST_PARAM, Bug.disturbTorqueScale);
                SetParamIndicator(DISTLEAK_PARAM, Bug.disturbLeakage);
                // The animation interval goes through the integer setter, because its scrollbar
                // stores the raw count.
                SetParamIntIndicator(ANIMATION_PARAM, AnimationInterval);
                SetParamIndicator(CORR_PARAM, correlationInterval);
                SetParamIndicator(POKE_FORCE_PARAM, pokeForce);
                SetParamIndicator(POKE_TORQUE_PARAM, pokeTorque);
                SetParamIndicator(POKE_PERIOD_PARAM, pokePeriod);
                SetParamIndicator(POKE_INT_PARAM, pokeInterval);
                SetParamIndicator(POKE_POINT_PARAM, pokePointiness);
                SetParamIndicator(STEP_TIME_PARAM, stepInterval);
                for (int j=0; j<Bug.NUM_BODY_DF; j++) {
                    SetParamIndicator(HEIGHT_PARAM + j, Bug.fakeOutputs[j]);
                }
            }
        }
        break;
    case SWITCH_INDEX:
        // Only the Grounded boxes are refreshed, since ground contact can change during
        // simulation.
        UpdateArmCheckboxes();
        break;
    case FEET_INDEX:
        {
            Controller[] cs;
            Controller c;
            // The outer loop index runs over arms, and k over foot degrees of freedom.
            for (int df=0; df<Bug.numArms; df++) {
                cs = theBug.footController[df];
                for (int k=0; k<Bug.NUM_FEET_DF; k++) {
                    c = cs[k];
                    footPerceptionLabel[df][k].setText(BracketString(
                        c.enabled, JRKUtils.DoubleToString(c.perception,2)));
                    footOutputLabel[df][k].setText(BracketString(c.enabled,
                        JRKUtils.DoubleToString(c.output,2)));
                }
            }
        }
        break;
    case FEET_PARAM_INDEX:
        {
            if (forgetUserSettings) {
                // Foot parameters are shown from the first arm's controllers.
                for (int jdf=0; jdf<Bug.NUM_FEET_DF; jdf++) {
                    PIDController c = (PIDController)theBug.footController[0][jdf];
                    for (int j0 = 0; j0<PIDController.NUM_CONTROL_PARAMS; j0++) {
                        double value = c.controlParams[j0];
                        footControlParamLabel[jdf][j0].setText(
                            JRKUtils.DoubleToString(value,2));
                        footControlParamScroll[jdf][j0].setValue(
                            JRKUtils.ScaleDoubleToInt(value,
                                footControlParamdmin[j0] ,
                                footControlParamdmax[j0],
                                footControlParamimax[j0]));
                    }
                }
            }
        }
        break;
    case WALK_INDEX:
        break;
    }
}

/**
 * Sets the label to three decimals and moves the scrollbar to the matching integer; no adjustment
 * event is fired.
 */
public void SetParamIndicator(int whichParam, double value) {
    parameterLabel[whichParam].
        setText(JRKUtils.DoubleToString(value,3));
    parameterScroll[whichParam].setValue(
        JRKUtils.ScaleDoubleToInt(value,
        parameterdmin[whichParam] ,
        parameterdmax[whichParam],
        parameterimax[whichParam]));
}

/**
 * Writes the value straight into the scrollbar, with no scaling.
 */
public void SetParamIntIndicator(int whichParam, int value) {
    parameterLabel[whichParam].
        setText(String.valueOf(value));
    parameterScroll[whichParam].setValue(value);
}

/**
 * Messages are dropped unless allowDebugMessages is set; createLayout's size report passes through
 * here.
 */
public static void DebugMessage(String s) {
    if (allowDebugMessages)
        SendMessage.Tell(s);
}
}
