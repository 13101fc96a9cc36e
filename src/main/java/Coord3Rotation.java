/**
 * Stores a rotation as one vector whose direction is the axis and whose length is the angle in
 * radians, built from raw components, a quaternion or a VRML rotation. RotAngle wraps the length
 * into -π..π through normaliseAngle; for example, 4.0 gives 4.0-2π ≈ -2.28. RotAxis returns the
 * zero vector for no rotation, and inverseRotation negates the vector.
 */
class Coord3Rotation {
	Coord3 rotation;
	
	Coord3Rotation(double x, double y, double z) {
		rotation = new Coord3(x,y,z);
	}
	
	Coord3Rotation(Coord3 v) {
		rotation = v;
	}
	
	Coord3Rotation() {
		rotation = new Coord3(0,0,0);
	}
	
    Coord3Rotation(Quaternion q) {
	    rotation = q.RotAxis().scaleCoord3(q.RotAngle());
    }
    
    Coord3Rotation(VRMLRotation v) {
	    rotation = v.axis.scaleCoord3(v.angle);
    }
    
    String makeString() {
		return rotation.makeString();
	}
    
    
	static double normaliseAngle(double angle) { 
		// scale range to -PI..PI
		boolean positive = angle>=0;
		double absAngle = positive ? angle : -angle;

		double revolutions = (int)((absAngle + Math.PI) / (2*Math.PI));
		double result = absAngle - revolutions*(2*Math.PI);
		return positive ? result: result == Math.PI ? result : -result;
	}
    
	Coord3 RotAxis() {	
    	double len = rotation.length();
    	if (len == 0)
    		return new Coord3(0, 0, 0);
		return rotation.scaleCoord3(1.0/len);
    }
    
	double RotAngle() {	
    	return normaliseAngle(rotation.length());
    }

	Coord3Rotation inverseRotation() {
		return new Coord3Rotation(rotation.scaleCoord3(-1));
	}
}
