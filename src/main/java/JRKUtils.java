/**
 * Static numeric helpers. It provides unit axis vectors, clamping into [min,max], and linear
 * mapping between a double range and 0..imax, where ScaleDoubleToInt(5,0,10,100) gives 50.
 * DoubleToString rounds by adding half a unit in the last place, then emits the digits one at a
 * time, so 1.2345 at 2 places gives "1.23". A minus sign appears only if some printed digit is
 * nonzero, so -0.001 gives "0.00".
 */
class JRKUtils {
	
  public static Coord3 xunit = new Coord3(1, 0, 0);
  public static Coord3 yunit = new Coord3(0, 1, 0);
  public static Coord3 zunit = new Coord3(0, 0, 1);


	// returns x if min <= x <= max
	// min if x < min
	// max if x > max
	public static double TrimDouble(double min, double x, double max) {
		return (x < min) ? min : ((x <= max) ? x : max);
	}
	
	public static int ScaleDoubleToInt(double d, double dmin, double dmax, int imax) {
		return (int)(imax*(d - dmin)/(dmax - dmin));
	}
	
	public static double ScaleIntToDouble(int i, int imax, double dmin, double dmax) {
		return dmin + (dmax - dmin)*i/imax;
	}
	
	public static String DoubleToString(double d, int numPlaces) {
		if (numPlaces <= 0)
			return String.valueOf((int)(d));
		boolean neg = d < 0;
		if (neg)
			d = -d;
		int scale = 1;
		for (int j=0; j<numPlaces; j++)
			scale = (int)(scale * 10.0);
		d += 0.5/scale; // round off
		int i = (int)(d);
		d -= i;
		boolean nonZero = (i != 0);
		StringBuffer buf = new StringBuffer(numPlaces);
		for (int j=0; j<numPlaces; j++) {
			   d *= 10;
			   int digit = (int)(d);
			   d -= digit;
			   nonZero = nonZero || (digit != 0);
			   
			   buf.insert(buf.length(), digit);
		}
		return new StringBuffer(neg && nonZero ? "-" : "")
 		  .append(i)
		  .append(".")
		  .append(buf)
		  .toString();
	}
	
}
