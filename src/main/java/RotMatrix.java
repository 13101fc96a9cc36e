/**
 * Holds a 3x3 matrix as three column vectors, where element (i,j) is cols[j].xyz[i], and applies
 * it to a vector as M times s. The Quaternion constructor fills each column with the image of a
 * unit axis, and the HPR factory multiplies three single-axis matrices. composeRotation returns
 * this times m, so m acts first, and inverseRotation transposes, which inverts only orthogonal
 * matrices. RotAxis and RotAngle recover axis and angle from the trace and entries.
 */
class RotMatrix {
  Coord3 cols[];

  RotMatrix() {
    cols= new Coord3[3];
    // The matrix starts as all zeros, which composeRotation and inverseRotation need because they
    // build their result into it.
    cols[0]=new Coord3();cols[1]=new Coord3();cols[2]=new Coord3();
  }

  RotMatrix (Coord3 col0, Coord3 col1, Coord3 col2) {
    // The given Coord3 objects are stored, not copied, so SetMatrixElement also changes the
    // caller's vectors.
    cols=new Coord3[3]; cols[0]=col0;cols[1]=col1;cols[2]=col2;
  }

  RotMatrix (double x00, double x01, double x02, double x10, double x11, double x12, double x20, double x21, double x22) {
    cols=new Coord3[3];
    cols[0]=new Coord3(x00,x10,x20); cols[1]=new Coord3(x01,x11,x21);
    cols[2]=new Coord3(x02,x12,x22);
  }

  RotMatrix(HPRRotation hpr){
    RotMatrix m = HPRRotationToRotMatrix(hpr);
    cols=m.cols;
  }

 RotMatrix (Quaternion q) {
   cols= new Coord3[3];
   cols[0]=q.applyRotation(JRKUtils.xunit);
   cols[1]=q.applyRotation(JRKUtils.yunit);
   cols[2]=q.applyRotation(JRKUtils.zunit);
 }

  // The following method is slightly obscurely written.  It actually
  // creates the 'OpenInventor rotations', which are the inverse of
  // these...
  static RotMatrix HPRRotationToRotMatrix(HPRRotation hpr) {
    // HPRRotation = -Heading*Y_axis * -Pitch*X_axis * -Roll*Z_axis
    double ch = Math.cos(hpr.heading),sh=Math.sin(hpr.heading);
    double cp =Math.cos(hpr.pitch),sp=Math.sin(hpr.pitch);
    double cr =Math.cos(hpr.roll),sr=Math.sin(hpr.roll);

    RotMatrix hRot = new RotMatrix (ch,  0,  -sh,		     
				    0,   1,   0,		     
				    sh,  0,   ch);	

    
    RotMatrix pRot = new RotMatrix( cp, -sp,  0,
				    sp,  cp,  0,
				    0,   0,   1);
    RotMatrix rRot = new RotMatrix(1,  0,  0,
				   0, cr, -sr,
				   0, sr,  cr);
    // Roll acts first, then pitch, then heading.
    return  hRot.composeRotation(pRot.composeRotation(rRot));
  }

  // Access methods...

  double GetMatrixElement(int i, int j) {
    return cols[j].xyz[i];
  }

  void SetMatrixElement(int i, int j, double v) {
    cols[j].xyz[i]=v;
  }

  // Return the trace of the matrix...
  double Trace() {
    return cols[0].xyz[0]+cols[1].xyz[1]+cols[2].xyz[2];
  }

  // Return row i as a Coord3...
  Coord3 Row(int i) {
    return new Coord3(cols[0].xyz[i],cols[1].xyz[i],cols[2].xyz[i]);
  }

  // Return the unit axis of rotation...
  Coord3 RotAxis() {
    // The trace of a rotation is 1+2cos(angle); c==1 means no rotation, so the z axis is returned.
    double c = 0.5*(Trace() - 1.0);
    if (c==1) return new Coord3(0,0,1);
    int j,k;
    if (cols[1].xyz[1]<cols[0].xyz[0]) {
      if (cols[2].xyz[2]<cols[0].xyz[0]) {j=1;k=2;} else {j=0;k=1;}
    } else if (cols[2].xyz[2]<cols[1].xyz[1]) { j=2;k=0;} else {j=0;k=1;}
    Coord3 sj,sk;
    sj=Row(j); sj.xyz[j]-=1;
    sk=Row(k); sk.xyz[k]-=1;
    // The axis lies in the null space of M-I. It is the cross product of two rows of M-I, picked
    // from the diagonal entries. For 90 degrees about z the rows (-1,-1,0) and (1,-1,0) give
    // (0,0,1).
    return sj.crossProduct(sk).unitVector();
  }

  double RotAngle () {
    double c,s;

    c = 0.5*(Trace() - 1.0);
    if (c==1.0) return 0.0;

    Coord3 axis=RotAxis();
    double ax=Math.abs(axis.xyz[0]), ay=Math.abs(axis.xyz[1]),az=Math.abs(axis.xyz[2]);
    int maxcoord = (ax>ay ? (ax>az ? 0 : 2) : (ay>az ? 1 : 2));
    int j=(maxcoord+1)%3,k=(j+1)%3;
    // The sign of s follows the axis sign; dividing by the largest axis component avoids a small
    // denominator. In the 90 degree example, s=(1-(-1))/2=1, and atan2(1,0)=pi/2.
    s = (cols[j].xyz[k] - cols[k].xyz[j]) / (2.0*axis.xyz[maxcoord]);
    return Math.atan2(s, c);
  }
    
  // Now the good stuff: apply a rotation to a Coord3...

  Coord3 applyRotation (Coord3 s) {
    Coord3 v = new Coord3();
    for (int i=0;i<3;i++)
      for (int j=0;j<3;j++)
	v.xyz[i] += s.xyz[j] * cols[j].xyz[i];
    return v;
  }

  // Compose two rotations: matrix multiplication...

  RotMatrix composeRotation(RotMatrix m) {
    RotMatrix newm =new RotMatrix();
    for (int i=0;i<3;i++)
      for (int j=0;j<3;j++)
	for (int k=0;k<3;k++)
	  newm.cols[j].xyz[i] += cols[k].xyz[i]*m.cols[j].xyz[k];
    return newm;
  }

  RotMatrix inverseRotation () {
    RotMatrix newm =new RotMatrix();
    for (int i=0;i<3;i++)
      for (int j=0;j<3;j++)
	newm.cols[j].xyz[i] = cols[i].xyz[j];
    return newm;
  }

  // String output
  String makeString () {
    return "("+Row(0).makeString()+"\n"+
      Row(1).makeString()+"\n"+
      Row(2).makeString()+")";
  }
}
