// The actual definition of the Rotation class; the Coord3Rotation, HPRRotation,
// Quaternion and RotMatrix classes are intermediate representations...

class Rotation {
  // standard slot
  private Quaternion quaternion;

  // constructors
  Rotation () {
    // Every form is held as a quaternion, so composition and conversions go through it.
    quaternion = new Quaternion();
  }

  Rotation (Coord3Rotation c) {
    quaternion = new Quaternion(c);
  }

  Rotation (HPRRotation hpr) {
    quaternion = new Quaternion(hpr);
  }

  Rotation (Quaternion q) {
    quaternion = q;
  }

  Rotation (VRMLRotation v) {
    quaternion = new Quaternion(v);
  }

  // Main representation conversion methods...
  Coord3Rotation toCoord3Rotation () {
    return new Coord3Rotation(quaternion);
  }

  HPRRotation toHPRRotation () {
    return new HPRRotation(quaternion);
  }

  Quaternion toQuaternion () {
    // The stored quaternion itself is returned, so changing it changes this rotation.
    return quaternion;
  }

  RotMatrix toRotMatrix () {
    return new RotMatrix(quaternion);
  }

  VRMLRotation toVRMLRotation () {
    return new VRMLRotation(quaternion);
  }

  // Group of methods...

  // Return the unit axis of rotation...
  Coord3 RotAxis() {
    return quaternion.RotAxis();
  }

  // Return the rotation angle
  double RotAngle () {
    return quaternion.RotAngle();
  }

  // Now the main methods...

  Coord3 applyRotation (Coord3 s) {
    return quaternion.applyRotation(s);
  }

  Rotation composeRotation(Rotation s) {
    // The result applies s first, then this rotation.
    return new Rotation(quaternion.composeRotation(s.quaternion));
  }

  Rotation inverseRotation () {
    return new Rotation(quaternion.inverseRotation());
  }

  // The usual output conversion is done via VRMLRotations...

  // String output
  String makeString () {
    // Text shows axis and angle rather than quaternion parts.
    return (new VRMLRotation(quaternion)).makeString();
  }
}
