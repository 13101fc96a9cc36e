class Quaternion {

  // Representation of a quaternion rotation...

  Coord3 qaxis;
  /**
   * phase is the scalar part, cos of half the rotation angle; qaxis is the axis scaled by sin of
   * half the angle.
   */
  double phase;

  // Constructors...

  Quaternion (double x, double y, double z, double s) {
    qaxis=new Coord3(x,y,z); phase=s;
  }

  Quaternion () {
    // Zero axis with phase 1 is the identity rotation.
    qaxis=new Coord3(); phase=1;
  }

  Quaternion (Coord3 v, double s) {
    qaxis=v; phase=s;
  }

  Quaternion (Coord3Rotation c) {
    // Half angles are used because applyRotation multiplies by q on both sides, doubling the
    // angle.
    double angle = c.RotAngle()*0.5;
    qaxis = c.RotAxis().scaleCoord3(Math.sin(angle));
    phase = Math.cos(angle);
  }

  Quaternion (HPRRotation hpr) {
    // Heading is negated; the order heading about y, then pitch about z, then roll about x fixes
    // how the angles combine.
    double h = -hpr.heading / 2, p = hpr.pitch / 2, r = hpr.roll / 2;
    Quaternion result=
      (new Quaternion(0,Math.sin(h),0,Math.cos(h))).
      composeRotation(new Quaternion(0,0,Math.sin(p),Math.cos(p))).
      composeRotation(new Quaternion(Math.sin(r),0,0,Math.cos(r)));
    qaxis = result.qaxis;
    phase = result.phase;
  }

  Quaternion (VRMLRotation v) {
    double angle = v.angle*0.5;
    qaxis = v.axis.scaleCoord3(Math.sin(angle));
    phase = Math.cos(angle);
  }

  // Usual output converter
  String makeString () {
    return qaxis.makeString()+"["+JRKUtils.DoubleToString(phase,3)+"]";
  }

  // Useful group of methods...

  // Return the sine of the half rotation angle...
  double SinPhase() {
    return qaxis.length();
  }

  // Return the unit axis of rotation...
  Coord3 RotAxis() {
    // For the identity the axis is undefined, so the z axis is returned instead of normalising a
    // zero vector.
    return phase==1 ? new Coord3(0,0,1) : qaxis.unitVector();
  }

  // Return the rotation angle (radians)...
  double RotAngle() {
    // atan2 keeps the angle in 0 to 2*pi for any sign of phase.
    return 2*Math.atan2(SinPhase(),phase);
  }

  
  // Apply the rotation to a Coord3 as q * s * q^-1, treating s as a
  // pure quaternion.
  Coord3 applyRotation (Coord3 s) {
    Quaternion sq = new Quaternion(s,0);
    Quaternion result = composeRotation(sq.composeRotation(inverseRotation()));
    return result.qaxis;    
  }

  // Now a pair of methods on Quaternions...

  Quaternion composeRotation(Quaternion q) {
    // Hamilton product this*q: scalar parts times vectors plus the cross product for the vector
    // part, and products of scalars minus the dot product for the scalar part.
    return
      (new Quaternion(
      phase*q.qaxis.xyz[0]+qaxis.xyz[0]*q.phase+qaxis.xyz[1]*q.qaxis.xyz[2]-
        qaxis.xyz[2]*q.qaxis.xyz[1],
      phase*q.qaxis.xyz[1]+qaxis.xyz[1]*q.phase+qaxis.xyz[2]*q.qaxis.xyz[0]-
        qaxis.xyz[0]*q.qaxis.xyz[2],
      phase*q.qaxis.xyz[2]+qaxis.xyz[2]*q.phase+qaxis.xyz[0]*q.qaxis.xyz[1]-
        qaxis.xyz[1]*q.qaxis.xyz[0],
      phase*q.phase-qaxis.xyz[0]*q.qaxis.xyz[0]-qaxis.xyz[1]*q.qaxis.xyz[1]-
        qaxis.xyz[2]*q.qaxis.xyz[2]));
  }

  Quaternion inverseRotation () {
    // The conjugate is the inverse only for unit quaternions.
    return new Quaternion(qaxis.scaleCoord3(-1),phase);
  }
}
