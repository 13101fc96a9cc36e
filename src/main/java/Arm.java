/*
 * Models a three-joint limb, with joints indexed by S_V, ELB and S_H, mounted on a parent body at
 * translation and orientation. SetFootPos solves inverse kinematics for a target foot position,
 * updating angles and angular velocities, and drops ground contact when the target cannot be
 * reached. GetElbowPos and GetFootPos run the forward kinematics. GetForce and GetTorque turn the
 * joint torques into a foot reaction; UpdateReaction rotates that into the parent frame and adds
 * the moment of the mounting offset, and zeroes everything unless the arm is grounded, standing
 * and alive.
 */
import java.awt.Checkbox;

class Arm {
	static final double TWOPI = Math.PI*2.0;

	static final int NUMJOINTS = 3;

	static final int S_V = 0;
	static final int ELB = 1;
	static final int S_H = 2;

	static final double DEFAULT_INIT_UPPER_LENGTH = 25.0;
	static final double DEFAULT_INIT_LOWER_LENGTH = 25.0;
	static final double DEFAULT_INIT_SH_PITCH = Math.PI/6.0;
	static final double DEFAULT_INIT_ELBOW_ANGLE = 2.0*Math.PI/5.0;
	static final double DEFAULT_INIT_SH_YAW = 0.0;
	static final double stiffness = 100.0;
	static final double MAXFORCE = 10000.0;	// newtons
	static final double MAXTORQUE = 100000.0;	// newton metres

	/**
	 * Joint limits in radians, indexed by S_V, ELB, S_H; initArm clamps all three starting angles
	 * to them, but SetFootPos clamps only S_V.
	 */
	static final double minJointAngles[] = {-Math.PI/2.0, 0, -Math.PI/2.0};
	static final double maxJointAngles[] = {Math.PI/2.0, Math.PI, Math.PI/2.0};
			
	double upperLength;
	double lowerLength;
	double[] jointAngles;		// radians
	double[] jointAngleVelocities;
	double[] jointTorques;			// newton-metres
	boolean alive, groundContact, standing;
	Checkbox aliveBox = null, groundBox = null;
	
	Coord3 translation;
	Rotation orientation;
	
	Coord3 reactionForce;
	Coord3 reactionTorque;
	/**
	 * Components of the last force from GetForce before the S_H yaw is applied: x outward, y
	 * vertical, z transverse; UpdateReaction zeroes them when the arm bears no load.
	 */
	double outwardForce=0.0;
	double transverseForce=0.0;
	double verticalForce=0.0;

	Arm() {
		initArm(DEFAULT_INIT_UPPER_LENGTH, 
				DEFAULT_INIT_LOWER_LENGTH, 
				DEFAULT_INIT_SH_PITCH, 
				DEFAULT_INIT_ELBOW_ANGLE, 
				DEFAULT_INIT_SH_YAW, 
				0, 0, 0);
	}
	
	Arm(double ul, double ll, 
		double sva, double ea, double sha,
		double svt, double et, double sht) {
		
			initArm(ul, ll, sva, ea, sha, svt, et, sht);
	}
	
	void initArm(double ul, double ll,
			   double sva, double ea, double sha,
			   double svt, double et, double sht) {
		this.upperLength = ul;
		this.lowerLength = ll;
		jointAngles = new double[NUMJOINTS]; 
		jointAngles[S_V] = JRKUtils.TrimDouble(minJointAngles[S_V], sva, maxJointAngles[S_V]);
		jointAngles[ELB] = JRKUtils.TrimDouble(minJointAngles[ELB], ea, maxJointAngles[ELB]);
		jointAngles[S_H] = JRKUtils.TrimDouble(minJointAngles[S_H], sha, maxJointAngles[S_H]);				
		jointAngleVelocities = new double[NUMJOINTS];
		jointAngleVelocities[S_V] = 0; 
		jointAngleVelocities[ELB] = 0; 
		jointAngleVelocities[S_H] = 0; 
		jointTorques = new double[NUMJOINTS]; 
		jointTorques[S_V] = svt;
		jointTorques[ELB] = et;
		jointTorques[S_H] = sht;
		alive = true;
		groundContact = true;
		standing = true;
		
		this.translation = new Coord3();
		this.orientation = new Rotation();
		
		// Sets reactionForce and reactionTorque on every path, so makeString can read them right
		// after construction.
		UpdateReaction();
	}
	
  /**
   * Clears contact only once, so the checkbox is touched only on a change. groundBox is unset while
   * the constructor's UpdateReaction runs, before the applet hands the arm its checkbox.
   */
  void LoseContact() {
  	if (this.groundContact) {
  		this.groundContact = false;
  		if (this.groundBox != null)
	  		this.groundBox.setState(false);
	  }
  }
  
	// move foot to (x,y,z) position specified in parent's coordinate frame
	void SetFootPos(Coord3 footPos, double delta_t) {
			// Once contact is lost, the angles stop following foot targets until groundContact is
			// set true again.
			if (!this.groundContact)
				return;
			
		    // Work in the arm's own frame, where the shoulder is the origin.
		    Coord3 localFootPos = ParentToArmTransform(footPos);
			double newELB, newS_V, newS_H;
			double reach = localFootPos.length();
			
			// A target at or past full extension, or no farther than the difference of the segment
			// lengths, cannot be reached; with the default 25/25 lengths, reach must lie strictly
			// between 0 and 50.
			if (reach >= (upperLength+lowerLength) || reach <= Math.abs(upperLength-lowerLength)) {
				LoseContact();
				return;
			}

			// z is negated to match GetFootPos, which places the foot at -sin(S_H) along z.
			newS_H = Math.atan2(-localFootPos.xyz[2],localFootPos.xyz[0]);

			// Law of cosines on the triangle of upper, lower and reach gives the interior elbow
			// angle; for example, 25/25 with reach 25 gives cos 0.5, so the elbow is π/3.
			double cosELB = (upperLength*upperLength + lowerLength*lowerLength - reach*reach)/(2.0*upperLength*lowerLength);
			if (Math.abs(cosELB) > 1.0)   {
				LoseContact();
				return;
			}
			newELB = Math.acos(cosELB);
		
			// Angle at the shoulder between the upper segment and the line to the foot; adding
			// that line's elevation asin(y/reach) gives S_V.
			double cosS = (upperLength*upperLength + reach*reach - lowerLength*lowerLength)/(2.0*upperLength*reach);
			if (Math.abs(cosS) >= 1.0) {
				LoseContact();
				return;
			}
			double sinS1 = localFootPos.xyz[1]/reach;
			if (Math.abs(sinS1) >= 1.0) {
				LoseContact();
				return;
			}
			newS_V = JRKUtils.TrimDouble(minJointAngles[S_V], Math.acos(cosS) + Math.asin(sinS1), maxJointAngles[S_V]);
			
			// Velocities are finite differences over delta_t; a zero or negative step keeps the
			// previous velocities.
			if (delta_t > 0) {
				jointAngleVelocities[S_V] = (newS_V - jointAngles[S_V])/delta_t;
				jointAngleVelocities[ELB] = (newELB - jointAngles[ELB])/delta_t;
				jointAngleVelocities[S_H] = (newS_H - jointAngles[S_H])/delta_t;
			}
			jointAngles[S_V] = newS_V;
			jointAngles[ELB] = newELB;
			jointAngles[S_H] = newS_H;
			
	}
  
	double horizReach() {
		// The lower segment points π-ELB back from the upper one, hence S_V+ELB-π; for example,
		// S_V 0 and ELB π/2 with 25/25 gives horizontal 25 and vertical -25.
		return upperLength*Math.cos(jointAngles[S_V]) + lowerLength*Math.cos(jointAngles[S_V]+jointAngles[ELB]-Math.PI);
	}

	double vertReach() {
		return upperLength*Math.sin(jointAngles[S_V]) + lowerLength*Math.sin(jointAngles[S_V]+jointAngles[ELB]-Math.PI);
	}
	
	double reach() {
		return Math.sqrt(upperLength*upperLength + lowerLength*lowerLength
				- 2.0*upperLength*lowerLength*Math.cos(jointAngles[ELB]));
	}
  
	Coord3 ArmToParentTransform(Coord3 v) {
      return translation.addCoord3(orientation.applyRotation(v));
	}

	Coord3 ParentToArmTransform(Coord3 v) {
      return orientation.inverseRotation().applyRotation(v.subtractCoord3(translation));
	}

	Coord3 GetElbowPos() {
		double csva = Math.cos(jointAngles[S_V]);
		// Upper segment direction from elevation S_V and yaw S_H about y, scaled to upperLength,
		// with the same -sin z convention as GetFootPos.
		return ArmToParentTransform(new Coord3(
				csva*Math.cos(jointAngles[S_H]), 
				Math.sin(jointAngles[S_V]), 
				-csva*Math.sin(jointAngles[S_H]))
				.scaleCoord3(upperLength));
	}
	
	Coord3 GetFootPos() {
		double hReach = horizReach();
		return ArmToParentTransform(new Coord3(hReach*Math.cos(jointAngles[S_H]), vertReach(), -hReach*Math.sin(jointAngles[S_H])));
	}
		
	
	Coord3 GetForce() {		
		if (!groundContact || !standing || !alive)
			return new Coord3();
		double hReach = horizReach();
		// A foot at or behind the shoulder horizontally would give a non-positive lever arm for
		// the S_H torque.
		if (hReach <= 0)
			return new Coord3();
		double vReach = vertReach();
        double reach = Math.sqrt(hReach*hReach + vReach*vReach);
        // Shoulder angle inside the limb triangle; altitude is the elbow's distance from the
        // shoulder-foot line and serves as the elbow torque's lever arm.
        double cosShoulder = (reach*reach + upperLength*upperLength - lowerLength*lowerLength)/(2*reach*upperLength);
		double sinShoulder = Math.sqrt(1 - cosShoulder*cosShoulder);
		double altitude = sinShoulder*upperLength;
		if (altitude <= 0) {
			LoseContact();
			return new Coord3();
		}
		double sinElbow = Math.sin(jointAngles[ELB]);
		if (sinElbow == 0) {
			LoseContact();
			return new Coord3();
		}
		// Each joint torque becomes a foot force by dividing it by its own lever arm.
		double shoulderVforce = -jointTorques[S_V]/(upperLength*sinElbow);
		double shoulderHforce = jointTorques[S_H]/hReach;
		double elbowForce = -jointTorques[ELB]/altitude;
		
		
	  double shoulderForceAngle = jointAngles[S_V]+jointAngles[ELB];
	  Coord3 shoulderVforceVec = new Coord3(
      		shoulderVforce*Math.cos(shoulderForceAngle), 
      		shoulderVforce*Math.sin(shoulderForceAngle), 
      		0);
	  Coord3 shoulderHforceVec = new Coord3(0,0,shoulderHforce);
	  
	  double shoulderAngle = Math.atan2(sinShoulder, cosShoulder);
	  double elbowForceAngle = jointAngles[S_V] - shoulderAngle;
	  Coord3 elbowForceVec = new Coord3(
	      		elbowForce*Math.cos(elbowForceAngle), 
	      		elbowForce*Math.sin(elbowForceAngle), 
	      		0);
	  
	  Coord3 totalForce = shoulderVforceVec.addCoord3(shoulderHforceVec).addCoord3(elbowForceVec);
	  
	  outwardForce = totalForce.xyz[0];
	  transverseForce = totalForce.xyz[2];
	  verticalForce = totalForce.xyz[1];

	  // Yaw the force by S_H about y into the arm's frame.
	  return (new VRMLRotation(0,1,0,jointAngles[S_H])).applyRotation(totalForce);

	}  
	
	Coord3 GetTorque() {
		if (!groundContact || !standing || !alive)
			return new Coord3();
		// S_H torque lies along y and S_V torque along z, both negated, then yawed like the force.
		return (new VRMLRotation(0,1,0,jointAngles[S_H])).applyRotation(new Coord3(0, -jointTorques[S_H], -jointTorques[S_V]));
	}
	
	void UpdateReaction() {
		if (!groundContact || !standing || !alive) {
			reactionForce = new Coord3();
			reactionTorque = new Coord3();
			outwardForce=0.0;
			transverseForce=0.0;
			verticalForce=0.0;
			return;
		}	
		Coord3 localReaction = GetForce();
		reactionForce = orientation.applyRotation(localReaction);
		// translation × force adds the moment of the force applied at the shoulder's offset from
		// the parent origin.
		reactionTorque = orientation.applyRotation(GetTorque()).addCoord3(translation.crossProduct(reactionForce));
	}
  
	String makeString() {
		return new StringBuffer("Arm( uL  ")
 		  .append(this.upperLength)
 		  .append("    lL ")
 		  .append(this.lowerLength)
	      .append("\n     sVa ")
	      .append(jointAngles[S_V])
	      .append("    eA  ")
	      .append(jointAngles[ELB])
	      .append("\n     sHa ")
	      .append(jointAngles[S_H])
	      .append("\n     sVt ")
	      .append(jointTorques[S_V])
	      .append("    eT  ")
	      .append(jointTorques[ELB])
	      .append("\n     sHt ")
	      .append(jointTorques[S_H])
	      .append("\n     hR  ")
	      .append(this.horizReach())
	      .append("    vR  ")
	      .append(this.vertReach())
	      .append("\n     rF  ")
	      .append(this.reactionForce.makeString())
	      .append("    rT  ")
	      .append(this.reactionTorque.makeString())
	      .append(" )\n")
		  .toString();
	}
}
