/*
 * Two-dimensional point or vector with scaling, length and formatting helpers, plus a static
 * routine that draws a line between two points on a Graphics.
 */
import java.awt.Graphics;

class Coord2 {
	
	double x,y;
	
	Coord2() {
		x = 0;
		y = 0;
	}
	
	Coord2(double the_x, double the_y) {
		x = the_x;
		y = the_y;
	}
	
	Coord2 scaleCoord2(double s) {
		return new Coord2(x*s,y*s);		
	}
	
	double lengthSquared() {
		return x*x + y*y;
	}
	
	double length() {
		return Math.sqrt(lengthSquared());
	}

	Coord2 unitVector() {
		double len = length();
		// A zero vector has no direction, so it is returned as is rather than divided by zero.
		if (len == 0)
			return this;
		else
			return scaleCoord2(1.0/len);
	}
	
	String makeString() {
		return new StringBuffer("(")
	 		  .append(JRKUtils.DoubleToString(x,3))
	 		  .append(",")
	 		  .append(JRKUtils.DoubleToString(y,3))
	 		  .append(")")
			  .toString();
	}
	
	static void DrawLine(Graphics g, Coord2 fromPoint, Coord2 toPoint) {
		// int casts truncate toward zero, so 2.9 draws at pixel 2.
		g.drawLine( (int)(fromPoint.x), 
				    (int)(fromPoint.y),
					(int)(toPoint.x),
				    (int)(toPoint.y));
	}
	
}
