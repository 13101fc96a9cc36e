import java.awt.Color;
import java.awt.Graphics;

// Projection class to do the 3D->2D projection, separate from
// the Coord2 class...
class Projection {
  /**
   * v is the viewpoint; i and j are unit vectors spanning the screen plane, both perpendicular to
   * v, so projected points are measured along i and j.
   */
  Coord3 v,i,j;

  static final double VERYBIG=1.0;

  double vv,scale;

  Projection (Coord3 viewpoint, double scaleValue) {
    initialise(viewpoint,scaleValue);
  }

  Projection () {
    // With viewpoint (10,10,10) vv is 300, so a point at the origin projects with ratio 1.
    initialise(new Coord3(10,10,10),40);
  }

  void initialise (Coord3 viewpoint, double scaleValue) {
    v = viewpoint;
    // i is v rotated a quarter turn about the y axis with y dropped, so it is horizontal and
    // perpendicular to v; a viewpoint on the y axis gives a zero vector here.
    i = new Coord3(viewpoint.xyz[2],0.0,-viewpoint.xyz[0]).unitVector();
    j = ((i).crossProduct(viewpoint)).unitVector();
    // vv is the squared distance of the viewpoint from the origin, the denominator base for every
    // perspective ratio.
    vv = viewpoint.dotProduct(viewpoint);
    scale = scaleValue;
  }


  // Project the 3D point onto the screen plane...
  public Coord2 Project (Coord3 x) {

    double xv,xi,xj;
    Coord2 result;

    xv = x.dotProduct(v);
    xi = x.dotProduct(i);
    xj = x.dotProduct(j);
    result = new Coord2(xi,xj);

    // The perspective ratio is vv/(vv-xv); for v=(10,10,10) and x=(5,5,5), xv=150 and the ratio is
    // 2. Points level with or behind the viewpoint (xv>=vv) get ratio VERYBIG instead of dividing
    // by zero or flipping sign.
    result = result.scaleCoord2 ( (vv>xv) ? (vv/(vv-xv)) : VERYBIG);
    return result;
  }


  // Draw a line between two 3D points, as seen in perspective from
  // the viewpoint v.
  public void DrawLine(Graphics g, Coord3 fromPoint, Coord3 toPoint) {

    Coord2 fromPoint2d,toPoint2d;

    // Scale the coordinates to the current size...
    fromPoint2d= Project(fromPoint).scaleCoord2(scale);
    // Project gives coordinates in scene units; scale converts them to pixels.
    toPoint2d = Project(toPoint).scaleCoord2(scale);

    Coord2.DrawLine(g,fromPoint2d,toPoint2d);

  }


  public void DrawBlob(Graphics g, Coord3 atPoint, double diameter) {
    double rv;
    rv = atPoint.dotProduct(v);
    // Blobs at or behind the viewpoint are skipped entirely rather than drawn with a fallback
    // ratio.
    if (vv<=rv) {
      return;
    }
    double ratio = vv/(vv-rv);
    Coord2 centre2d = new Coord2(atPoint.dotProduct(i),atPoint.dotProduct(j));
    centre2d = centre2d.scaleCoord2(ratio);
    double diameter2d = diameter*ratio;
    // The diameter shrinks with the same perspective ratio as the centre, and the oval is placed
    // by its top-left corner, hence the half-diameter offset.
    g.fillOval((int) (scale*(centre2d.x-diameter2d/2)),
	       (int) (scale*(centre2d.y-diameter2d/2)),
	       (int) (scale*diameter2d), (int) (scale*diameter2d));
  }


  // Draw a 3D ellipsoid with three distinct colours on the faces.
  // The size is given by a 3-vector, note that the ellipsoid can be
  // rotated as well...
  public void DrawEllipsoid(Graphics g, Coord3 size, Coord3 translation,
	      Rotation orientation, 
	      Color front, Color sides, Color back) {

    // Convert size to coordinates...
    double a, b, c;
    a = size.xyz[0];
    b = size.xyz[1];
    c = size.xyz[2];

    
    // Draw side-on lines...
    g.setColor(sides);

    // These four lines run along the first axis, joining each front corner to the matching back
    // corner, so they take the side colour.
    DrawLine(g,translation.addCoord3(orientation.applyRotation(new Coord3(a,b,c))),
	     translation.addCoord3(orientation.applyRotation(new Coord3(-a,b,c))));
    DrawLine(g,translation.addCoord3(orientation.applyRotation(new Coord3(a,b,-c))),
	     translation.addCoord3(orientation.applyRotation(new Coord3(-a,b,-c))));
    DrawLine(g,translation.addCoord3(orientation.applyRotation(new Coord3(a,-b,c))),
	     translation.addCoord3(orientation.applyRotation(new Coord3(-a,-b,c))));
    DrawLine(g,translation.addCoord3(orientation.applyRotation(new Coord3(a,-b,-c))),
	     translation.addCoord3(orientation.applyRotation(new Coord3(-a,-b,-c))));
    
    // Draw face lines for the front face...
    g.setColor(front);
    
    // On the front, a=+ve...
    DrawLine(g,translation.addCoord3(orientation.applyRotation(new Coord3(a,b,c))),
	     translation.addCoord3(orientation.applyRotation(new Coord3(a,-b,c))));

    // Each corner is rotated about the local origin before translation, so orientation turns the
    // box in place.
    DrawLine(g,translation.addCoord3(orientation.applyRotation(new Coord3(a,b,-c))),
	     translation.addCoord3(orientation.applyRotation(new Coord3(a,-b,-c))));
    DrawLine(g,translation.addCoord3(orientation.applyRotation(new Coord3(a,b,c))),
	     translation.addCoord3(orientation.applyRotation(new Coord3(a,b,-c))));
    DrawLine(g,translation.addCoord3(orientation.applyRotation(new Coord3(a,-b,c))),
	     translation.addCoord3(orientation.applyRotation(new Coord3(a,-b,-c))));

    // Draw face lines for the back face...
    g.setColor(back);

    // The back face mirrors the front face with the first coordinate negated.
    DrawLine(g,translation.addCoord3(orientation.applyRotation(new Coord3(-a,b,c))),
	     translation.addCoord3(orientation.applyRotation(new Coord3(-a,-b,c))));
    DrawLine(g,translation.addCoord3(orientation.applyRotation(new Coord3(-a,b,-c))),
	     translation.addCoord3(orientation.applyRotation(new Coord3(-a,-b,-c))));
    DrawLine(g,translation.addCoord3(orientation.applyRotation(new Coord3(-a,b,c))),
	     translation.addCoord3(orientation.applyRotation(new Coord3(-a,b,-c))));
    DrawLine(g,translation.addCoord3(orientation.applyRotation(new Coord3(-a,-b,c))),
	     translation.addCoord3(orientation.applyRotation(new Coord3(-a,-b,-c))));
    
    
  }

}
