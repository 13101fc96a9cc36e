class VRMLRotation {
  Coord3 axis;
  double angle;

  // constructors
  VRMLRotation (double x, double y, double z, double theta) {
    // A zero axis is replaced by the z axis so unitVector never sees a zero vector.
    if (x==0 && y==0 && z==0) z=1;
    axis=new Coord3(x,y,z); angle=theta;
  }

  VRMLRotation () {
    axis=new Coord3(0,0,1); angle=0.0;
  }

  VRMLRotation (Coord3 v, double theta) {
    axis=v; angle=theta;
  }

  VRMLRotation (Coord3Rotation c) {
    axis = c.RotAxis(); angle = c.RotAngle();
  }

  // This method chooses the Z axis when the rotation
  // is indeterminate (i.e. angle=0)
  VRMLRotation (RotMatrix m) {
    double c,s;

    int j,k;
    c = 0.5*(m.Trace() - 1.0);
    // For an identity matrix the axis is indeterminate, so z with angle 0 is chosen.
    if (c==1) {
      axis=JRKUtils.zunit; angle=0.0;
      return;
    }

    // The first step is to calculate the axis; we make sure this
    // is done in a way that avoids small denominators.

    if (m.cols[1].xyz[1]<m.cols[0].xyz[0]) {
      if (m.cols[2].xyz[2]<m.cols[0].xyz[0]) {j=1;k=2;} else {j=0;k=1;}
    } else if (m.cols[2].xyz[2]<m.cols[1].xyz[1]) { j=2;k=0;} else {j=0;k=1;}
    Coord3 sj,sk;
    sj=m.Row(j); sj.xyz[j]-=1;
    sk=m.Row(k); sk.xyz[k]-=1;
    axis = sj.crossProduct(sk).unitVector();

    // Having calculated the axis, we now compute the angle
    // with respect to the axis component of largest magnitude.

    double ax=Math.abs(axis.xyz[0]), ay=Math.abs(axis.xyz[1]),az=Math.abs(axis.xyz[2]);
    int maxcoord = (ax>ay ? (ax>az ? 0 : 2) : (ay>az ? 1 : 2));
    // j and k are the two indices after maxcoord in cyclic order, so the skew entry has the
    // correct sign.
    j=(maxcoord+1)%3;k=(j+1)%3;
    s = (m.cols[j].xyz[k] - m.cols[k].xyz[j]) / (2.0*axis.xyz[maxcoord]);
    angle = Math.atan2(s, c);
  }

  VRMLRotation (Quaternion q) {
    axis = q.RotAxis(); angle = q.RotAngle();
  }

  // Output conversion...
  String makeString () {
    return axis.makeString()+"["+JRKUtils.DoubleToString(angle,3)+"]";
  }

  // Conversion group...
  Coord3 RotAxis() {
    return axis;
  }

  double RotAngle () {
    return angle;
  }

  // Now the general method...
  // Apply the rotation (in radians) to the Coord3 using the Rodrigues
  // rotation formula...
  Coord3 applyRotation (Coord3 s) {
    // No rotation, or s along the axis, leaves s unchanged; the same object is returned.
    if (angle==0) return s;
    Coord3 unitAxis = axis.unitVector();
    Coord3 cp = unitAxis.crossProduct(s);
    if (cp.length()==0) return s;
    double dp = unitAxis.dotProduct(s);
    Coord3 parallelComponent = unitAxis.scaleCoord3(dp);
    // Rodrigues: parallel part kept, perpendicular part scaled by cos, and the axis-cross-s part
    // by sin.
    Coord3 perpComponent = s.subtractCoord3(parallelComponent).scaleCoord3(Math.cos(angle));
    Coord3 thirdComponent = cp.scaleCoord3(Math.sin(angle));
    return parallelComponent.addCoord3(perpComponent).addCoord3(thirdComponent);
  }

  // Inverse method...
  VRMLRotation inverseRotation () {
    return new VRMLRotation(axis,-angle);
  }

}
