class HPRRotation {
	double heading, pitch, roll;
		
	HPRRotation(double h, double p, double r) {
		this.heading = h;
		this.pitch = p;
		this.roll = r;
	}
	
	HPRRotation() {
		this.heading = 0;
		this.pitch = 0;
		this.roll = 0;
	}
	
	HPRRotation(RotMatrix m) {
		// divide z rotation into a heading and a roll component
 		double vrotcostheta = Math.sqrt(m.cols[2].xyz[1]*m.cols[2].xyz[1] + m.cols[1].xyz[1]*m.cols[1].xyz[1]);
 		if (vrotcostheta == 0) {
		    //special case - degenerate case where pitch and roll axes align
		    //we know from above m.cols[1].xyz[1] must be 0 and pitch =+-90 so we can put all rotation in roll
		    heading = 0;
		    roll = Math.atan2(m.cols[1].xyz[2], m.cols[2].xyz[2]);
		    // Only the sign of the y,x element is used, since its size must be 1 here.
		    pitch = (m.cols[0].xyz[1] > 0) ? (Math.PI/2.0) : (-Math.PI/2.0);
	 	} else {
			// Roll is taken from the y row of the second and third columns, negated to match the
			// sign used in the matrix.
			roll = -Math.atan2(m.cols[2].xyz[1],m.cols[1].xyz[1]);
			pitch = Math.asin(m.cols[0].xyz[1]);  // y,x element of rotation matrix for pitch	   
		    heading = Math.atan2(m.cols[0].xyz[2], m.cols[0].xyz[0]);  // z,x and x,x elements of rotation matrix for heading
	 	}
	}

	HPRRotation(Quaternion q) {
		HPRRotation hpr = RMtoHPR(new RotMatrix(q));
		this.heading = hpr.heading;
		this.pitch = hpr.pitch;
		this.roll = hpr.roll;		
	}
	
	private static HPRRotation RMtoHPR(RotMatrix m) {
		return new HPRRotation(m);
	}
	
	String makeString() {
		return new StringBuffer("( H ")
	 		  .append(JRKUtils.DoubleToString(heading,3))
	 		  .append(" P ")
	 		  .append(JRKUtils.DoubleToString(pitch,3))
	 		  .append(" R ")
	 		  .append(JRKUtils.DoubleToString(roll,3))
	 		  .append(" )")
			  .toString();
	}
}
