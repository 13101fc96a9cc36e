/**
 * Holds a 3D vector in a three-element array indexed x, y, z, and gives vector arithmetic on it.
 * Add, subtract, scale, cross product and unitVector each return a new Coord3 and leave both
 * operands unchanged. The one exception is unitVector on a zero-length vector, which returns the
 * same object and not a copy. makeString formats each component through JRKUtils.DoubleToString
 * with precision 3, inside parentheses.
 */
class Coord3 {
	
	double[] xyz = new double[3];
	
	Coord3() {
	}
	
	Coord3(double the_x, double the_y, double the_z) {
		xyz[0] = the_x;
		xyz[1] = the_y;
		xyz[2] = the_z;
	}
	
	Coord3 addCoord3(Coord3 c) {
		return new Coord3(xyz[0]+c.xyz[0], xyz[1]+c.xyz[1], xyz[2]+c.xyz[2]);
	}
	
	Coord3 subtractCoord3(Coord3 c) {
		return new Coord3(xyz[0]-c.xyz[0], xyz[1]-c.xyz[1], xyz[2]-c.xyz[2]);
	}
	
	Coord3 scaleCoord3(double s) {
		return new Coord3(xyz[0]*s, xyz[1]*s, xyz[2]*s);
	}
	
	double dotProduct(Coord3 c) {
		return xyz[0]*c.xyz[0] + xyz[1]*c.xyz[1] + xyz[2]*c.xyz[2];
	}
	
	/**
	 * Right-handed: x cross y is z.
	 */
	Coord3 crossProduct(Coord3 c) {
		return new Coord3(xyz[1]*c.xyz[2] - xyz[2]*c.xyz[1],
						  xyz[2]*c.xyz[0] - xyz[0]*c.xyz[2],
						  xyz[0]*c.xyz[1] - xyz[1]*c.xyz[0]);
	}
	
	double length() {
		return Math.sqrt(dotProduct(this));
	}

	Coord3 unitVector() {
		double len = length();
		if (len == 0)
			return this;
		else
			return scaleCoord3(1.0/len);
	}
	
	String makeString() {
		return new StringBuffer("(")
	 		  .append(JRKUtils.DoubleToString(xyz[0],3))
	 		  .append(",")
	 		  .append(JRKUtils.DoubleToString(xyz[1],3))
	 		  .append(",")
	 		  .append(JRKUtils.DoubleToString(xyz[2],3))
	 		  .append(")")
			  .toString();
	}
	
}
