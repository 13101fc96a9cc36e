/*
 * Simulates a many-legged body on flat ground and steers it with layered PID controllers. initBug
 * sizes the shared tables, builds controllers and arms, then places the legs. Each MoveBug step
 * advances time and runs UpdateControl: perceptions go into the controllers, outputs become joint
 * torques, and arm reactions are summed with gravity and disturbances. It then integrates position
 * and orientation, resolves ground collision and moves the feet. WalkLeg changes leg poses
 * directly, and DrawSelf renders the scene. numArms, globalTime, outputCoefficients and the
 * disturbance vectors are static, so all Bug instances share them.
 */
import java.awt.Color;
import java.awt.Graphics;

// Bug: A network of PID Controllers

class Bug {
  static final Color orangeLeg = new Color(255, 128, 0);
  /**
   * Static, so shared by every Bug; initBug resets it to 0 and MoveBug adds each delta_t before
   * running the controllers.
   */
  static double globalTime = 0;                 // time at each update

  /**
   * Used only in UpdateReaction as a downward y force of mass*GRAVITY.
   */
  static final double GRAVITY = 0.981;
    
  // Scales used when drawing force and torque vectors
  static final double FORCESCALE = 20;
  static final double TORQUESCALE = 1;
  /**
   * MoveBug clamps the body's y to this value and zeroes vertical velocity when the clamp applies.
   */
  static final double MAXHEIGHT = 200;

  /**
   * Scale of the random disturbing force; at 0 no new noise is added and any earlier random force
   * only decays.
   */
  static double disturbForceScale = 0.0;
  static double disturbTorqueScale = 0.0;
  /**
   * Per-time decay rate of the random force in NewRandomDisturbingForce, and per-call decay and
   * noise factor in NewRandomDisturbingTorque.
   */
  static double disturbLeakage = 0.01;
  /**
   * Constant parts are added to the random parts to form the totals that UpdateReaction folds into
   * totalForce and totalTorque.
   */
  static Coord3 constDisturbingForce = new Coord3();
  static Coord3 constDisturbingTorque = new Coord3();
  static Coord3 randomDisturbingForce = new Coord3();
  static Coord3 randomDisturbingTorque = new Coord3();
  static Coord3 totalDisturbingForce = new Coord3();
  static Coord3 totalDisturbingTorque = new Coord3();

  static final int DEFAULT_NUM_ARMS = 6;
  /**
   * Static, so constructing a Bug with a different count changes the count seen by every other
   * instance.
   */
  static int numArms = DEFAULT_NUM_ARMS;
  Arm[] arms;

  static final double ARM_SPAN = 0.8;
  static final double FORWARD_ARM_YAW = Math.PI/5.0;
	
  // body parameters
  Coord3 size;        // the size of the body
  Coord3 moments;     // the moments of inertia of the body
  double mass;        // the mass of the body

  // the body's degrees of freedom which are look-able-down-on
  static final int NUM_BODY_DF = 6;
  /**
   * Indices into bodyController and into the last dimension of outputCoefficients.
   */
  static final int HEIGHT_DF    = 0;
  static final int FORWARDS_DF  = 1;
  static final int RIGHT_DF     = 2;
  static final int HEADING_DF   = 3;
  static final int PITCH_DF     = 4;
  static final int ROLL_DF      = 5;
  
  // the foot DoF's which are not absolute
  static final int NUM_FEET_DF = 2;
  /**
   * Indices into each arm's two-element footController row; UpdatePerceptionsFromBug feeds them
   * negated transverse and outward foot forces.
   */
  static final int TRANS_FOOT = 0; 
  static final int LONGIT_FOOT = 1;

  Coord3 translation; Rotation orientation; 
  
  boolean groundCollision;
  Coord3 groundReaction;
  
  Coord3 velocity; Coord3 angularVelocity; // signalled by control system
  Coord3 totalForce; Coord3 totalTorque;

  // The actions...
  static final int NUM_WALK_ACTIONS = 9;

  /**
   * Action codes accepted by WalkLeg; NO_ACTION leaves the leg untouched.
   */
  static final int NO_ACTION = -1;
    
  static final int RAISE_LEG = 0;             // lift leg and point up
  static final int FORWARDS_LEG = 1;          // point leg forwards
  static final int CENTRE_LEG = 2;            // lower leg and point down
  static final int BACK_LEG = 3;              // point leg backwards
  static final int LOWER_LEG = 4;             // lower leg to touch the ground
  static final int FWD_STEP_LEG = 5;          // take one step forwards
  static final int BACK_STEP_LEG = 6;         // take one step backwards
  static final int ROTATE_RIGHT = 7;          // rotate right
  static final int ROTATE_LEFT = 8;			  // rotate left

  static final double RAISE_PITCH = 0.5;
  static final double FORWARDS_YAW = 0.5;
  /**
   * Initialised to zeros; ComputeNewOutputs uses an entry in place of a body controller's output
   * while that controller is disabled.
   */
  static double [] fakeOutputs = new double[NUM_BODY_DF];


  /**
   * Shapes are [NUM_BODY_DF], [numArms][NUM_FEET_DF] and [numArms][Arm.NUMJOINTS]; all are rebuilt
   * by SetupControlHierarchy.
   */
  Controller[] bodyController;
  Controller[][] footController;
  Controller[][] armJointVelController;
  Controller[][] armJointAngleController;

  /**
   * Indexed [body DoF][joint][trend]: each entry weights one of the four trends in
   * trendCoefficient, so a joint's response to a body DoF can be uniform, vary front to back, vary
   * by side, or both.
   */
  static final double outputTrends[][][] = {
	  { {-1,  0,  0,  0 },  // Down
	    { 1,  0,  0,  0 },  // Up
	    { 0,  0,  0,  0 }, },
	{ {0,  0,  0,  0},  // Backwards
	  {0,  0,  0,  0},  // Forwards
	  {0,  0, -1,  0}, }, 
	{ {0,  0,  0,  0 }, // Right
	  {0,  0, -1,  0 }, // Left
	  {0,  0,  0,  0 }, },
	{ {0,  0,  0,  0 }, // Nose right
	  {0,  0,  0, -1 }, // Nose left
	  {0,  0,  0,  0 }, },
	{ {0, -1,  0,  0 }, // Nose down
	  {0,  1,  0,  0 }, // Nose up
	  {0,  0,  0,  0 }, },
	{ {0,  0,  1,  0 }, // Right side up
	  {0,  0, -1,  0 }, // Left side up
	  {0,  0,  0,  0 }, }
  };
  /**
   * Sized by initBug for each Bug's arm count.
   */
  static double [][][] outputCoefficients;
  /**
   * Indices into the innermost dimension of outputTrends, matched by the cases in
   * trendCoefficient.
   */
  static final int NUM_TRENDS = 4;
  static final int CONST_TREND = 0;
  static final int BACKFWD_TREND = 1;
  static final int LR_TREND = 2;
  static final int SADDLE_TREND = 3;
  
  /**
   * Weight of one trend for an arm. For an arm with side -1 and fwds 1, the constant trend gives
   * 1, front-back gives 1, left-right gives -1 and saddle gives -1; an unknown trend gives 0.
   */
  double trendCoefficient(int trend, int side, double fwds) {
	  switch (trend) {
	  case CONST_TREND: return 1;
	  case BACKFWD_TREND: return fwds;
	  case LR_TREND: return side;
	  case SADDLE_TREND: return side * fwds;
  }
  return 0;}

  Bug () { initBug(DEFAULT_NUM_ARMS); }
  Bug (int Arms) { initBug(Arms); }
  
  void reinitBug() {
    initBug(numArms);
  }
  
  /**
   * Order matters: outputCoefficients must exist before SetupControlHierarchy fills it. The
   * controllers must exist before SetArmsToInitialPositions passes them reference angles. Arms
   * must be placed before the body height is shifted by the first arm's vertReach and
   * UpdateReaction computes the starting totals.
   */
  void initBug(int Arms) {
	numArms = Arms;
	outputCoefficients = new double[numArms][Arm.NUMJOINTS][NUM_BODY_DF];
    globalTime = 0;
    this.size = new Coord3(40.0, 5.0, 10.0);
    this.mass = 0.04;
    this.moments = MomentsOfEllipsoid();

    SetupControlHierarchy();

    translation = new Coord3();
    orientation = new Rotation();
    velocity = new Coord3();
    angularVelocity = new Coord3();
    totalForce = new Coord3();
    totalTorque = new Coord3();
    groundCollision = false;
    groundReaction = new Coord3();
    constDisturbingForce = new Coord3();
    constDisturbingTorque = new Coord3();
    randomDisturbingForce = new Coord3();
    randomDisturbingTorque = new Coord3();
    totalDisturbingForce = new Coord3();
    totalDisturbingTorque = new Coord3();
	// Create new arm outlines
	arms = new Arm[numArms];
	for (int armIter = 0; armIter < numArms; armIter++)
		arms[armIter] = new Arm();
    SetArmsToInitialPositions();
    translation.xyz[1] -= arms[0].vertReach();
    UpdateReaction();
    BugApplet.DebugMessage("tF = " + totalForce.makeString() + 
                    "\ntT = " + totalTorque.makeString() + "\n");
  }

  /**
   * With 6 arms and a body length of 40, shoulders sit at x = 32, 0 and -32 (delta 32) and z =
   * ±10. Their yaws are 0.3π, 0.5π and 0.7π on one half and the negatives on the mirrored half;
   * arm i pairs with arm numArms-1-i.
   */
  void SetArmsToInitialPositions()
  {
	// These checks only report through SendMessage; execution continues with the given count.
	if (numArms % 2 != 0)
		SendMessage.Tell("ERROR in SetArmsToInitialPositions: Bug has "+numArms+", even number required.\n");

	if (numArms < 4)
		SendMessage.Tell("ERROR in SetArmsToInitialPositions: Bug has "+numArms+", at least 4 required.\n");

	// Spread the shoulders evenly along the body
	int halfNumArms = numArms/2;
    double armx =  ARM_SPAN * size.xyz[0];
    double rangeArmx = armx + armx;
    double delta_armx = rangeArmx / (halfNumArms -1);
    double armz = size.xyz[2];

	// Shoulder yaw runs from 0.3*pi to 0.7*pi
    double minRot = 0.3*Math.PI;
    double rangeRot = 0.4*Math.PI;
    double deltaRot = rangeRot / (halfNumArms -1);

    for (int i=0; i<halfNumArms ; i++) { // "halfNumArms" pairs of arms
      arms[i].translation = new Coord3(armx,0,-armz);
      arms[numArms-1-i].translation = new Coord3(armx,0,armz);
      armx += -delta_armx;
      arms[i].orientation = new Rotation(new VRMLRotation(0.0, 1.0, 0.0, minRot));
      arms[numArms-1-i].orientation = new Rotation(new VRMLRotation(0.0, 1.0, 0.0, -minRot));
      minRot += deltaRot;
    }
    // The joint angles that Arm sets up become the angle controllers' references, so a lifted leg
    // is pulled back toward its starting pose.
    for (int armIter = 0; armIter < numArms; armIter++) {// Use the initial joint angles as references for the joint angle controllers
      double[] jas = arms[armIter].jointAngles;
      Controller[] ajacs = armJointAngleController[armIter];
      for (int jointIter = 0; jointIter < Arm.NUMJOINTS; jointIter++) {
        ajacs[jointIter].acceptReference(jas[jointIter]);
      }
    }
  }

  /**
   * Each coefficient is the sum over trends of outputTrends weight times trendCoefficient. With 6
   * arms, slope is 1 and intercept is -4, so fwds runs 1, 0, -1 for arms 0 to 2 and -1, 0, 1 for
   * arms 3 to 5. Mirrored arms i and numArms-1-i therefore share fwds and differ only in side.
   */
  void SetupControlHierarchy() {
	double nA2 = numArms / 2.0 - 1.0;
    double slope = 2.0 / nA2;
    double intercept = 1.0 - slope * (numArms - 1);
    int side;
    double fwds;
    for (int armIter = 0; armIter < numArms; armIter++) {
    	side = (armIter < numArms/2 ? -1 : 1);
    	fwds = (armIter < numArms/2 ? 1.0 - slope * armIter : 1.0 * slope * armIter + intercept);
    	for (int jointIter = 0; jointIter < Arm.NUMJOINTS; jointIter++) {
      		for (int trendIter = 0; trendIter < NUM_BODY_DF; trendIter++) {
        	outputCoefficients[armIter][jointIter][trendIter] = 0.0;
        	for (int cTrendIter = 0; cTrendIter < NUM_TRENDS; cTrendIter++) {
		  		outputCoefficients[armIter][jointIter][trendIter] += outputTrends[trendIter][jointIter][cTrendIter]*trendCoefficient(cTrendIter, side,fwds);
			}
      		}
    	}
  	}

    // All six body controllers get the same initPIDController arguments; the foot controllers get
    // zero gains in the first three arguments.
    bodyController = new PIDController[NUM_BODY_DF];
    for (int dfIter = 0; dfIter < NUM_BODY_DF; dfIter++) {
      PIDController bc = new PIDController();
      bc.initPIDController(2, 0.5, 0, 0.1);
      bodyController[dfIter] = bc;
    }
    armJointVelController = new PIDController[numArms][];
    armJointAngleController = new PIDController[numArms][];
    footController = new PIDController[numArms][];
    for (int armIter = 0; armIter < numArms; armIter++) {
      PIDController [] fcs = new PIDController[NUM_FEET_DF];
      footController[armIter] = fcs;
      for (int footDFIter = 0; footDFIter < NUM_FEET_DF; footDFIter++) {
	PIDController fc = new PIDController();
	fc.initPIDController(0,0,0,0.1);
	fcs[footDFIter] = fc;
      }
      PIDController [] ajvcs = new PIDController[Arm.NUMJOINTS];
      armJointVelController[armIter] = ajvcs;
      for (int jointIter = 0; jointIter < Arm.NUMJOINTS; jointIter++) {
	PIDController ajvc = new PIDController();
	ajvc.initPIDController(4,0,0,0.1);
	ajvcs[jointIter] = ajvc;
      }
      PIDController [] ajacs = new PIDController[Arm.NUMJOINTS];
      armJointAngleController[armIter] = ajacs;
      for (int jointIter = 0; jointIter < Arm.NUMJOINTS; jointIter++) {
	PIDController ajac = new PIDController();
	ajac.initPIDController(4,0,0,0.1);
	ajacs[jointIter] = ajac;
      }
    }
  }

  /**
   * True when any live arm either touches the ground or is lifted; false if every live arm stands
   * without contact, or no arm is alive.
   */
  boolean healthy() {          // determine whether bug is healthy
    for (int armIter = 0; armIter < numArms; armIter++) {
      Arm arm = arms[armIter];
      if (arm.alive) {
		if (arm.groundContact || !arm.standing) return true;      
	  }
	}
    return false;
  }

  /**
   * Only the x and z components are set; y stays 0. With no planted feet the zero vector is
   * returned, so the forward and right perceptions read 0.
   */
  Coord3 FootprintOffset() {
    // Compute the offset of the body from the mean position of all the contacting feet
    Coord3 result = new Coord3();
    int usedArms = 0;
    for (int i = 0; i < numArms; i++) {
      Arm arm = arms[i];
      if (arm.alive && arm.standing && arm.groundContact) {
		Coord3 footPosition = BugToParentTransformPosition(arm.GetFootPos());
		result.xyz[0] += footPosition.xyz[0];      
		result.xyz[2] += footPosition.xyz[2];
		usedArms++;
	  }
	}
    if (usedArms>0) {
      result.xyz[0] = translation.xyz[0] - result.xyz[0] / usedArms;
      result.xyz[2] = translation.xyz[2] - result.xyz[2] / usedArms;
    }
    return result;
  }
  
  /**
   * The mean shoulder yaw over the qualifying feet, or 0 when none qualify.
   */
  double HeadingPerception() {
	// Estimate the heading of the bug as the mean yaw of the currently standing feet
    double result = 0; int usedArms = 0;
    for (int i = 0; i < numArms; i++) {
      Arm arm = arms[i];
      if (arm.alive && arm.groundContact && arm.standing) {	
        // Reads only the shoulder joint at index Arm.S_H, so the heading perceived comes from the
        // legs rather than from the body orientation.
        result += arm.jointAngles[Arm.S_H];
	    usedArms++;
      }
    }
    if (usedArms > 0) result /= usedArms;
    return result;
  }
  
  /**
   * Applies the same action to a leg and its mirror leg, which SetArmsToInitialPositions placed at
   * the same x on the other side.
   */
  void WalkLegPair(int legPair, int action) {
    WalkLeg(legPair, action);
	WalkLeg(numArms-1-legPair, action);
	}

  /**
   * Poses are set directly on jointAngles rather than through the controllers. The two halves are
   * mounted with opposite shoulder yaw, so side-dependent offsets are negated for legs with index
   * below numArms/2.
   */
  void WalkLeg(int leg, int action) {
    Arm arm = arms[leg];
    boolean backSide = leg < numArms/2;
    switch(action) {
      case NO_ACTION: break;
      case RAISE_LEG:
	if (!arm.alive) break;
	arm.LoseContact();
	arm.standing = false;
	arm.jointAngles[Arm.S_V] = Arm.DEFAULT_INIT_SH_PITCH + RAISE_PITCH;
	arm.jointAngles[Arm.ELB] = Arm.DEFAULT_INIT_ELBOW_ANGLE;
	break;
      case FORWARDS_LEG:
	if (!arm.alive) break;
	// Swinging a leg forwards or backwards only acts on a leg that is lifted and has no ground
	// contact.
	if (arm.standing || arm.groundContact) break;
	double forwardsYaw = backSide ? -FORWARDS_YAW : FORWARDS_YAW;
	arm.jointAngles[Arm.S_H] = Arm.DEFAULT_INIT_SH_YAW + forwardsYaw;
	break;
      case CENTRE_LEG:
	if (!arm.alive) break;
	arm.LoseContact();
	arm.jointAngles[Arm.S_V] = Arm.DEFAULT_INIT_SH_PITCH + RAISE_PITCH;
	arm.jointAngles[Arm.ELB] = Arm.DEFAULT_INIT_ELBOW_ANGLE;
	arm.jointAngles[Arm.S_H] = Arm.DEFAULT_INIT_SH_YAW;
	arm.standing = true;
	// MakeFootContact may refuse when the shoulder is too high, leaving standing true without
	// contact.
	MakeFootContact(leg);
	break;
      case BACK_LEG:
	if (!arm.alive) break;
	if (arm.standing || arm.groundContact) break;
	double backwardsYaw = backSide ? FORWARDS_YAW : -FORWARDS_YAW;
	arm.jointAngles[Arm.S_H] = Arm.DEFAULT_INIT_SH_YAW + backwardsYaw;
	break;
      case LOWER_LEG:
	if (!arm.alive || arm.standing) break;
	arm.standing = true;
	MakeFootContact(leg); 
	break;
      // A step lifts, swings and re-plants the leg in one call. The yaw is negated once for side
      // and once more for a backward step, so a backward step on the lower-index half ends at
      // DEFAULT_INIT_SH_YAW + FORWARDS_YAW.
      case FWD_STEP_LEG:
      case BACK_STEP_LEG:
	if (!arm.alive) break;
	arm.LoseContact();
	arm.jointAngles[Arm.S_V] = Arm.DEFAULT_INIT_SH_PITCH + RAISE_PITCH;
	arm.jointAngles[Arm.ELB] = Arm.DEFAULT_INIT_ELBOW_ANGLE;
	double yaw = FORWARDS_YAW;
	if (backSide) yaw = -yaw;
	if (action == BACK_STEP_LEG) yaw = -yaw;
	arm.jointAngles[Arm.S_H] = Arm.DEFAULT_INIT_SH_YAW + yaw;
	arm.standing = true;
	MakeFootContact(leg);
	break;
      case ROTATE_LEFT:
      case ROTATE_RIGHT:
	if (!arm.alive) break;
	arm.LoseContact();
	arm.jointAngles[Arm.S_V] = Arm.DEFAULT_INIT_SH_PITCH + RAISE_PITCH;
	arm.jointAngles[Arm.ELB] = Arm.DEFAULT_INIT_ELBOW_ANGLE;
	// Unlike the step actions, this yaw is not negated by side, so both halves swing with the same
	// sign.
	yaw = -FORWARDS_YAW; if (action == ROTATE_LEFT) yaw = -yaw;
	arm.jointAngles[Arm.S_H] = Arm.DEFAULT_INIT_SH_YAW + yaw;
	arm.standing = true;
	MakeFootContact(leg);
	break;}
  }

  /**
   * Heading comes from the feet and pitch and roll from the body orientation. Height is the raw y
   * translation. The x and z footprint offset is rotated about the y axis by the body's heading
   * before use.
   */
  void PositionPerception(Coord3 positionPerception, HPRRotation orientationPerception) {
    orientationPerception.heading = HeadingPerception();
    HPRRotation bugHPR = orientation.toHPRRotation();
    orientationPerception.pitch = bugHPR.pitch;
    orientationPerception.roll = bugHPR.roll;
    positionPerception.xyz[1] = translation.xyz[1];
    Coord3 offset = FootprintOffset();
    Coord3 bugOffset = new VRMLRotation(0.0,1.0,0.0,bugHPR.heading).applyRotation(offset);
    positionPerception.xyz[0] = bugOffset.xyz[0];
    positionPerception.xyz[2] = bugOffset.xyz[2];
  }
  
  void UpdatePerceptionsFromBug() {
	// Put the basic position and orientation sensors into the hierarchy
    Coord3 positionPerception = new Coord3();
    HPRRotation orientationPerception = new HPRRotation();
    PositionPerception (positionPerception, orientationPerception);
    bodyController[HEIGHT_DF].acceptPerception(positionPerception.xyz[1]);
    bodyController[FORWARDS_DF].acceptPerception(positionPerception.xyz[0]);
    bodyController[RIGHT_DF].acceptPerception(positionPerception.xyz[2]);
    bodyController[HEADING_DF].acceptPerception(orientationPerception.heading);
    bodyController[PITCH_DF].acceptPerception(orientationPerception.pitch);
    bodyController[ROLL_DF].acceptPerception(orientationPerception.roll);
    
	// Copy the sensor data about the arms into the hierarchy
    for (int whichArm = 0; whichArm < numArms; whichArm++) {
		for (int whichJoint = 0; whichJoint < Arm.NUMJOINTS; whichJoint++) {
	  		armJointVelController[whichArm][whichJoint].acceptPerception(arms[whichArm].jointAngleVelocities[whichJoint]);
	  		armJointAngleController[whichArm][whichJoint].acceptPerception(arms[whichArm].jointAngles[whichJoint]);
		}
		Arm arm = arms[whichArm];
		if (arm.groundContact && arm.standing && arm.alive) {
  		// Forces are negated before use, and a foot that is not planted reports 0 so its
  		// controller sees no load.
  		footController[whichArm][LONGIT_FOOT].acceptPerception(-arms[whichArm].outwardForce);
  		footController[whichArm][TRANS_FOOT].acceptPerception(-arms[whichArm].transverseForce);}
  		else {
  			footController[whichArm][LONGIT_FOOT].acceptPerception(0);
	  		footController[whichArm][TRANS_FOOT].acceptPerception(0);
  		}
	}
  }

  /**
   * Writes only while the arm touches the ground; otherwise the existing torque is left as it was.
   * add chooses between accumulating and overwriting.
   */
  void setJointTorque(Arm arm, int joint, double output, double weight, boolean add) {
    if (arm.groundContact) {
      if (add) arm.jointTorques[joint] += output * weight;
      else arm.jointTorques[joint] = output * weight;
    }
  }

  void UpdateArmReactions() {
    for (int i = 0; i < numArms; i++) arms[i].UpdateReaction();
  }
  
  /**
   * Gravity is applied as a constant -y force of mass*GRAVITY. Example: mass 0.04 gives -0.03924
   * before arm reactions and disturbances are added.
   */
  void UpdateReaction() {
    UpdateArmReactions();
    Coord3 tF = new Coord3(0.0,-mass*GRAVITY,0.0);
    Coord3 tT = new Coord3();
    for (int i = 0; i < numArms; i++) {
      tF = tF.addCoord3(arms[i].reactionForce);
      tT = tT.addCoord3(arms[i].reactionTorque);
    }
    totalForce = tF.addCoord3(totalDisturbingForce);
    totalTorque = tT.addCoord3(totalDisturbingTorque);
  }
  
  /**
   * Values are per unit mass, since MoveBug divides torque by mass*moments. For size (40, 5, 10):
   * x is 0.1875*(25+100) = 23.4375, y is 0.1875*(100+1600) = 318.75 and z is 0.1875*(1600+25) =
   * 304.6875.
   */
  Coord3 MomentsOfEllipsoid() { // for a uniform ellipsoid
    double scale = 0.1875;
    Coord3 result = new Coord3();
    for (int i=0; i<3; i++) {
      int j = (i+1) % 3; int k = (i+2) % 3;
      result.xyz[i] = scale * 
	  	(size.xyz[j] * size.xyz[j] + size.xyz[k] * size.xyz[k]);
    }
    return result;
  }

  Coord3 BugToParentTransformPosition(Coord3 v) {
    return translation.addCoord3(orientation.applyRotation(v));
  }

  Coord3 BugToParentRotateVector(Coord3 v) {
    return orientation.applyRotation(v);
  }

  /**
   * Converts the rotation to its Coord3 form, rotates that vector from body to parent frame, and
   * rebuilds a Rotation from it.
   */
  Rotation BugToParentRotateRotation (Rotation rotation) {
    Coord3Rotation c3Rotation = rotation.toCoord3Rotation();
    Coord3 v = c3Rotation.rotation;
    // v was applied to bug's frame
    v = BugToParentRotateVector(v);
    // v is now applied to parent's frame
    c3Rotation = new Coord3Rotation(v);
    return new Rotation(c3Rotation);
  }

  /**
   * Inverse of BugToParentTransformPosition: remove the translation first, then undo the
   * orientation.
   */
  Coord3 ParentToBugTransform (Coord3 v) {
    return orientation.inverseRotation().applyRotation(
               v.subtractCoord3(translation));
  }

  void DrawGround(Graphics g, Projection proj) {
    g.setColor(Color.yellow);
    final int detail = 10;
    final int range = 100;
    // Draws 21 lines each way from -100 to 100 in steps of 10. The x-direction line through z = 0
    // is skipped here and drawn afterward in two halves, yellow for negative x and dark green for
    // positive x.
    for (int lat=-range; lat<=range; lat+=detail) {
      proj.DrawLine(g,
	new Coord3(lat,0,-range),
	new Coord3(lat,0,range));
      if (lat != 0) {
	proj.DrawLine(g,
	  new Coord3(-range,0, lat),
	  new Coord3(range,0, lat));
      }
    }
    proj.DrawLine(g,
      new Coord3(-range,0,0),
      new Coord3(0,0,0));
    g.setColor(new Color(0,127,0));
    proj.DrawLine(g,
      new Coord3(0,0,0),
      new Coord3(range,0,0));
  }

  /**
   * Sums absolute errors of enabled controllers. Body DoFs and joint velocities count for every
   * live arm; a standing arm adds its two foot controllers, and a lifted arm adds its joint angle
   * controllers instead.
   */
  double totalError() {
    double totErr = 0;
    for (int i=0; i<NUM_BODY_DF; i++) {
      if (bodyController[i].enabled) 
		totErr += Math.abs(bodyController[i].error());      
    }
    for (int i=0; i<numArms; i++) {
      if (arms[i].alive) {
		Controller [] ajvcs = armJointVelController[i];
		for (int jointIter = 0; jointIter < Arm.NUMJOINTS; jointIter++) {
	  		Controller ajvc = ajvcs[jointIter];
	  		if (ajvc.enabled)
	    		totErr += Math.abs(ajvc.error());
		}
		if (arms[i].standing) {
	  		Controller [] fcs = footController[i];
	  		Controller fc = fcs[TRANS_FOOT];
	  		if (fc.enabled)
	    		totErr += Math.abs(fc.error());
	  		fc = fcs[LONGIT_FOOT];
	  		if (fc.enabled)
	    		totErr += Math.abs(fc.error());
		}
		else {
	  		for (int jointIter = 0; jointIter < Arm.NUMJOINTS; jointIter++) {
	    		Controller ajac = armJointAngleController[i][jointIter];
	    		if (ajac.enabled)
	      			totErr += Math.abs(ajac.error());
	  		}
		}
      }
    }
    return totErr;
  }

  void DrawArm(Arm arm, Graphics g, Projection proj) {
    // White for a dead arm, black for a live arm in ground contact, orange for a live lifted arm.
    g.setColor(arm.alive ? 
      (arm.groundContact ? Color.black : orangeLeg)
    : Color.white);
    Coord3 s;
    s = BugToParentTransformPosition(arm.translation);
    Coord3 elbow = BugToParentTransformPosition(arm.GetElbowPos());
    proj.DrawLine(g, s, elbow);
    Coord3 foot = BugToParentTransformPosition(arm.GetFootPos());
    proj.DrawLine(g, elbow, foot);
    proj.DrawBlob(g, s, 2.0);
    proj.DrawBlob(g, elbow, 2.0);
    proj.DrawBlob(g, foot, 2.0);
  }

  void DrawVector(Graphics g, Projection proj, Coord3 a, Coord3 b){
    proj.DrawLine(g,a,b);
    proj.DrawBlob(g,b,3.0);
  }

  void DrawSelf(Graphics g, Projection proj) {
    Color saveColour = g.getColor();
    DrawGround(g, proj);
    Color blue1 = new Color(127, 32, 255);
    proj.DrawEllipsoid(g, size, translation, orientation, blue1, Color.blue, Color.blue);
    for (int i=0; i< numArms; i++) {
      DrawArm(arms[i], g, proj);
      if (BugApplet.showForces) {
		g.setColor(Color.blue);
		// Arm arrows start at the shoulder and point along the reaction force or torque, scaled
		// and expressed in the body frame before transforming.
		DrawVector(g, proj, 
		  BugToParentTransformPosition(arms[i].translation),
		  BugToParentTransformPosition(
		   (arms[i].translation.addCoord3(
		     arms[i].reactionForce.scaleCoord3(FORCESCALE)))));
		g.setColor(new Color(32, 127, 32));
		DrawVector(g, proj,
		  BugToParentTransformPosition(arms[i].translation),
		  BugToParentTransformPosition(
		   (arms[i].translation.addCoord3(
		     arms[i].reactionTorque.scaleCoord3(TORQUESCALE)))));
      }
    }
    // Body arrows start at the body origin and end at the transformed scaled vector, i.e.
    // translation plus the rotated vector.
    if (BugApplet.showForces) {
      g.setColor(Color.red);
      DrawVector(g, proj,
	translation,
	BugToParentTransformPosition(
	 (totalForce.scaleCoord3(FORCESCALE))));
      g.setColor(Color.magenta);
      DrawVector(g, proj,
	translation,
	BugToParentTransformPosition(
	  (totalTorque.scaleCoord3(TORQUESCALE))));
      g.setColor(new Color(127, 32, 32));
      DrawVector(g, proj,
	translation,
	BugToParentTransformPosition(
	  (totalDisturbingForce.scaleCoord3(FORCESCALE))));
      g.setColor(new Color(127, 32, 127));
      g.setColor(Color.magenta);
      DrawVector(g, proj,
	translation,
	BugToParentTransformPosition(
	  (totalDisturbingTorque.scaleCoord3(TORQUESCALE))));
    }
    g.setColor(saveColour);
  }

  void UpdateControl() { UpdateControl(globalTime); }
  /**
   * Perceptions must be loaded before outputs are computed, and UpdateReaction needs the new joint
   * torques.
   */
  void UpdateControl(double time) {
    UpdatePerceptionsFromBug();
    ComputeNewOutputs(time);
    UpdateReaction();
  }

  /**
   * Already planted feet are left alone. If the shoulder is at least upper+lower length above
   * ground, the call reports and returns without contact, e.g. height 12 with lengths 6 and 4.
   * Otherwise the current foot point is projected to y = 0 and set as the foot target.
   */
  void MakeFootContact(int i) {
    Arm arm = arms[i];
    if (arm.groundContact) return;
    Coord3 globalShoulderPos = translation.addCoord3(
        orientation.applyRotation(arm.translation));
    double shoulderHeight = globalShoulderPos.xyz[1];
    globalShoulderPos.xyz[1] = 0;
    if (shoulderHeight >= (arm.upperLength + arm.lowerLength)) {
      SendMessage.Tell(
        "Arm " + i + " cannot reach ground. " +
	      "sh = " + JRKUtils.DoubleToString(shoulderHeight, 3) + " > " + 
	      JRKUtils.DoubleToString(arm.upperLength, 3) + " + " +
	      JRKUtils.DoubleToString(arm.lowerLength, 3) + "\n");
      return;
    }
    Coord3 globalFootPos = BugToGlobal(arm.GetFootPos());
    arm.groundContact = true;
    globalFootPos.xyz[1] = 0;
    arm.SetFootPos(GlobalToBug(globalFootPos), 0);
    if (arm.groundContact == false) {
	  Coord3 v = (globalFootPos.subtractCoord3(globalShoulderPos));
	  double legLength = arm.upperLength + arm.lowerLength;
      double maxReach = Math.sqrt(shoulderHeight*shoulderHeight + legLength*legLength);
      v = v.scaleCoord3(maxReach * 0.9); // SHRINK A BIT
      v.xyz[1] = shoulderHeight;
      arm.SetFootPos(GlobalToBug(globalFootPos), 0);
    }
    // Mirrors the contact state into the arm's groundBox whenever contact was made.
    if (arm.groundContact) {
      arm.groundBox.setState(true);
    }
  }

  Coord3 GlobalToBug(Coord3 v) {
    return orientation.inverseRotation().applyRotation(v.subtractCoord3(translation));
  }

  Coord3 BugToGlobal(Coord3 v) {
    return orientation.applyRotation(v).addCoord3(translation);
  }

  Coord3 GlobalToArm(Arm arm, Coord3 v) {
     return arm.ParentToArmTransform(GlobalToBug(v));
  }

  Coord3 ArmToGlobal(Arm arm, Coord3 v) {
    return BugToGlobal(arm.ArmToParentTransform(v));
  }
  
  /**
   * Five stages run in order: body controllers, joint angle controllers, joint velocity
   * controllers, foot controllers, then joint torques. Velocity references depend on outputs from
   * the first two stages computed in the same call.
   */
  void ComputeNewOutputs(double time) {
    for (int topCIter = 0; topCIter < NUM_BODY_DF; topCIter++) { // Compute output of high-level controllers
      Controller c = bodyController[topCIter];
      c.acceptTime(time);
      c.update();
    }
    
    for (int armIter = 0; armIter < numArms; armIter++) {
    	Controller [] cs = armJointAngleController[armIter];
    	for (int jointIter = 0; jointIter < Arm.NUMJOINTS; jointIter++) {
    	  Controller c = cs[jointIter];
    	  c.acceptTime(time);
    	  c.update();
    	}
    }
    
    for (int armIter = 0; armIter < numArms; armIter++) { // generate outputs of armJointVelControllers
      Controller [] cvs = armJointVelController[armIter];
      if (arms[armIter].standing) {
  		for (int jointIter = 0; jointIter < Arm.NUMJOINTS; jointIter++) {
   	 		double signal = 0;
			// Reference is the weighted sum of body outputs. Example: for the height DoF on joint
			// 0 the coefficient is -1, so a height output of 0.3 contributes -0.3.
			for (int topC = NUM_BODY_DF-1; topC >= 0; topC--) {
	  			Controller tc = bodyController[topC];
	  			double ow = outputCoefficients[armIter][jointIter][topC];
	  			if (ow != 0) {
	    			signal += ow * (tc.enabled ? tc.output : fakeOutputs[topC]);
	  			}
			}
			Controller c = cvs[jointIter];
			c.acceptReference(signal);
			c.acceptTime(time);      
			c.update();
  		}
      }
      else {  
  		for (int jointIter = 0; jointIter < Arm.NUMJOINTS; jointIter++) { 
	  		Controller cv = cvs[jointIter];
	  		// to control the neutral angle we take the reference from the joint angle controller
	  		Controller ca = armJointAngleController[armIter][jointIter];
			// A lifted leg's velocity reference is the angle controller output, steering it back
			// toward the reference angles set in SetArmsToInitialPositions.
			cv.acceptReference(ca.output);
			cv.acceptTime(time);
			cv.update();
		}
      }
    }
    
    for (int armIter = 0; armIter < numArms; armIter++) {
      Controller [] cs = footController[armIter];
      for (int footDFIter = 0; footDFIter < NUM_FEET_DF; footDFIter++) {
		Controller c = cs[footDFIter];
		c.acceptTime(time);
		c.update();
      }
    }

    for (int armIter = 0; armIter < numArms; armIter++) {
      Controller [] cs = armJointVelController[armIter];
      Arm arm = arms[armIter];
      if (arm.alive) {
		for (int jointIter = 0; jointIter < Arm.NUMJOINTS; jointIter++) {
	  		if (cs[jointIter].enabled) {
	    		// Velocity outputs overwrite the torque first, so the foot outputs below must add
	    		// afterward; reversing the order would discard the foot terms.
	    		setJointTorque (arm, jointIter, cs[jointIter].output, 1, false);
	  		}
		}
		if (arm.groundContact && arm.standing) {
	  		Controller [] fcs = footController[armIter];
	  		if (fcs[TRANS_FOOT].enabled) {
	    		setJointTorque (arm, Arm.S_H, fcs[TRANS_FOOT].output, 1, true);
	  		}
	  		if (fcs[LONGIT_FOOT].enabled) { 
	    		setJointTorque (arm, Arm.ELB, fcs[LONGIT_FOOT].output, 1, true);
	  		}
		}
      }
    }
  }
  
  /**
   * Old random force decays by exp(-leak*dt) and new uniform noise in ±x is added. Example: leak
   * 0.01 and dt 1 give a decay of about 0.99005 and x ≈ 0.0995*scale. With leak ≤ 0 neither the
   * random force nor the total changes.
   */
  void NewRandomDisturbingForce(double delta_t) {
    if (disturbLeakage > 0) {
      double diminution = Math.exp(-disturbLeakage * delta_t);
      double x = disturbForceScale * (1-diminution) / Math.sqrt(disturbLeakage);
      randomDisturbingForce =
        new Coord3(
	  (Math.random() * 2 - 1) * x,
	  (Math.random() * 2 - 1) * x,
	  (Math.random() * 2 - 1) * x
          ).addCoord3(randomDisturbingForce.scaleCoord3(diminution));
      totalDisturbingForce = (constDisturbingForce.addCoord3(randomDisturbingForce));
    }
  }
  
  /**
   * Independent of delta_t: each call keeps 1-leak of the old torque (0.99 by default) and adds
   * noise up to scale*leak per component.
   */
  void NewRandomDisturbingTorque(double delta_t) {
    double x = disturbTorqueScale * disturbLeakage;
    randomDisturbingTorque =
      new Coord3(
	(Math.random() * 2 - 1) * x,
	(Math.random() * 2 - 1) * x,
	(Math.random() * 2 - 1) * x
      ).addCoord3(randomDisturbingTorque.scaleCoord3(1-disturbLeakage));
    totalDisturbingTorque =
    (constDisturbingTorque.addCoord3(randomDisturbingTorque));
  }
  
  /**
   * The controllers act on the pose from before this step. Disturbances refreshed here reach
   * totalForce only through the UpdateReaction at the end, so they affect the next step's motion.
   */
  void MoveBug(double delta_t) {
    globalTime += delta_t;
    UpdateControl();
    NewRandomDisturbingForce(delta_t);
    NewRandomDisturbingTorque(delta_t);
    // Update arms if standing
    // Update position and angle of feet to keep constant position
    
    double halfTsquared = delta_t * delta_t * 0.5;
    // Force is taken as body-frame and rotated to the parent frame; position uses v*dt + a*dt²/2
    // with the old velocity.
    Coord3 acceleration = BugToParentRotateVector(totalForce).scaleCoord3(1/mass);
    Coord3 new_v = velocity.addCoord3(acceleration.scaleCoord3(delta_t));
    Coord3 delta_xyz = velocity.scaleCoord3(delta_t).addCoord3(
      acceleration.scaleCoord3(halfTsquared));
    velocity = new_v;
    Coord3 new_translation = translation.addCoord3(delta_xyz);
    
    // Bug cannot fly higher than MAXHEIGHT
    if (new_translation.xyz[1] > MAXHEIGHT) {
      new_translation.xyz[1] = MAXHEIGHT;
      velocity.xyz[1] = 0;
    }
    // Each torque component divides by mass times that axis's moment in the body frame, and the
    // result is rotated to the parent frame. The step rotation is then composed in front of the
    // old orientation.
    Coord3 ang_accel = BugToParentRotateVector(
      new Coord3(totalTorque.xyz[0]/(mass*moments.xyz[0]),
                 totalTorque.xyz[1]/(mass*moments.xyz[1]),
		 totalTorque.xyz[2]/(mass*moments.xyz[2])));
    Coord3 new_angvel = angularVelocity.addCoord3(
		 	 ang_accel.scaleCoord3(delta_t));
    Coord3 delta_oC3 = angularVelocity.scaleCoord3(delta_t).addCoord3(
			  ang_accel.scaleCoord3(halfTsquared));
    Rotation delta_o = new Rotation(new Coord3Rotation(delta_oC3));
    angularVelocity = new_angvel;
    Rotation new_orientation = delta_o.composeRotation(orientation);

    // Test for collision with ground...
    double heightFromGround =
      new_translation.xyz[1] -
	     Math.abs(new_orientation.applyRotation(
		new Coord3(size.xyz[0],0,0)
	      ).xyz[1]) -
	     Math.abs(new_orientation.applyRotation(
	        new Coord3(0,size.xyz[1],0)
	      ).xyz[1]) -
	     Math.abs(new_orientation.applyRotation(
		new Coord3(0,0,size.xyz[2])
	      ).xyz[1]);
    groundCollision = heightFromGround < 0;

    if (groundCollision) {
      // Subtracting the negative gap lifts the body so the gap becomes exactly 0, and vertical
      // velocity is stopped.
      new_translation.xyz[1] -= heightFromGround;
      velocity.xyz[1] = 0;
    }
    
    for (int armIter = 0; armIter<numArms; armIter++) {
      Arm arm = arms[armIter];
      if (arm.alive) {
		if (!arm.standing) {
	    	for (int jointAngleIter=0; jointAngleIter<Arm.NUMJOINTS; jointAngleIter++) {
	      		// Lifted joints move by torque*dt/100, clamped to the arm's min and max joint
	      		// angles.
	      		arm.jointAngles[jointAngleIter] = 
				JRKUtils.TrimDouble(
				  Arm.minJointAngles[jointAngleIter],
				  arm.jointAngles[jointAngleIter] + 
		  			arm.jointTorques[jointAngleIter] * delta_t / 100,
				  Arm.maxJointAngles[jointAngleIter]);
	    	}
	    	// check whether foot touches ground
	      	Coord3 oldGfp = arm.GetFootPos();
	      	Coord3 oldGlobalFootPos =
				(new_orientation.applyRotation(oldGfp)).
		  			addCoord3(new_translation);
	      	// Tested against the new pose; a foot that would go below ground is snapped onto y = 0
	      	// and becomes in contact.
	      	if (oldGlobalFootPos.xyz[1] < 0) {
				oldGlobalFootPos.xyz[1] = 0;
				Coord3 newBugFootPos = new_orientation.inverseRotation().
		  			applyRotation(oldGlobalFootPos.subtractCoord3(new_translation));
				arm.groundContact = true;
				arm.SetFootPos(newBugFootPos, delta_t);
	      	}
		}
		else {
	    	Coord3 oldGfp = arm.GetFootPos();
	    	// Uses the old pose so a planted foot keeps its world position. It is then
	    	// re-expressed in the new body frame so the leg follows the moving body.
	    	Coord3 oldGlobalFootPos = (orientation.applyRotation(oldGfp).addCoord3(translation));
	    		if (oldGlobalFootPos.xyz[1] < 0) {
	      			oldGlobalFootPos.xyz[1] = 0;
	    		}
	    	Coord3 newBugFootPos = new_orientation.inverseRotation().
	      	applyRotation(oldGlobalFootPos.subtractCoord3(new_translation));
	    	arm.SetFootPos(newBugFootPos, delta_t);
		}
      }
    }
    
    UpdateReaction();
    // Committed last because the arm loop needs both the old pose for standing feet and the new
    // pose for lifted ones.
    orientation = new_orientation;
    translation = new_translation;
  }
}
