/*
 * Checks that one rotation gives the same result in every form: Rotation, RotMatrix, VRMLRotation
 * axis-angle, HPRRotation and Coord3Rotation. The tests cover conversion round trips, that
 * composition applies its argument first, angle wrapping past pi, and what each form reports as
 * the identity axis. Vectors are compared component by component within 1e-9.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rotation forms of one rotation turn a vector alike and convert back. */
public class RotationTest {
    static final Coord3 V = new Coord3(1.0, -2.0, 0.5);

    /**
     * Compares all three components within 1e-9 and puts both vectors' printed forms in the
     * failure message.
     */
    static void assertSameVector(Coord3 expected, Coord3 actual) {
        for (int i = 0; i < 3; i++)
            assertEquals(expected.makeString() + " vs " + actual.makeString(),
                expected.xyz[i], actual.xyz[i], 1e-9);
    }

    @Test
    public void everyFormOfOneRotationTurnsAVectorAlike() {
        HPRRotation hpr = new HPRRotation(0.3, -0.4, 0.7);
        Rotation r = new Rotation(hpr);
        // The Rotation built from heading, pitch and roll is the reference; each line below
        // reaches the same rotation through a different conversion path.
        Coord3 turned = r.applyRotation(V);
        assertSameVector(turned, new RotMatrix(hpr).applyRotation(V));
        assertSameVector(turned, r.toRotMatrix().applyRotation(V));
        assertSameVector(turned, r.toVRMLRotation().applyRotation(V));
        assertSameVector(turned, new VRMLRotation(r.toRotMatrix()).applyRotation(V));
        assertSameVector(turned, new Rotation(r.toCoord3Rotation()).applyRotation(V));
        assertSameVector(turned, new Rotation(r.toVRMLRotation()).applyRotation(V));
        // heading turns about y, pitch about z, roll about x
        assertSameVector(new Coord3(Math.cos(0.3), 0, Math.sin(0.3)),
            new Rotation(new HPRRotation(0.3, 0, 0)).applyRotation(JRKUtils.xunit));
        assertSameVector(new Coord3(Math.cos(0.3), Math.sin(0.3), 0),
            new Rotation(new HPRRotation(0, 0.3, 0)).applyRotation(JRKUtils.xunit));
    }

    @Test
    public void conversionsComeBack() {
        Rotation r = new Rotation(new HPRRotation(0.3, -0.4, 0.7));
        HPRRotation back = r.toHPRRotation();
        assertEquals(0.3, back.heading, 1e-9);
        assertEquals(-0.4, back.pitch, 1e-9);
        assertEquals(0.7, back.roll, 1e-9);
        RotMatrix m = r.toRotMatrix();
        VRMLRotation axisAngle = new VRMLRotation(m);
        assertSameVector(axisAngle.axis, m.RotAxis());
        assertEquals(axisAngle.angle, m.RotAngle(), 1e-9);
        // Axis times angle is unchanged if axis and angle both flip sign, so this compares the two
        // forms without depending on which sign each chose.
        assertSameVector(r.RotAxis().scaleCoord3(r.RotAngle()),
            axisAngle.axis.scaleCoord3(axisAngle.angle));
        // Applying the inverse after the rotation must return V, for both Rotation and RotMatrix.
        assertSameVector(V, r.inverseRotation().applyRotation(r.applyRotation(V)));
        assertSameVector(V, m.inverseRotation().applyRotation(m.applyRotation(V)));
    }

    @Test
    public void straightUpPitchPutsTheTurnInRoll() {
        // At pitch pi/2, heading and roll cannot be told apart; the expected result puts the whole
        // turn in roll and reports heading 0.
        HPRRotation back = new HPRRotation(new RotMatrix(new HPRRotation(0, Math.PI / 2, 0.4)));
        assertEquals(0, back.heading, 1e-9);
        assertEquals(Math.PI / 2, back.pitch, 1e-9);
        assertEquals(0.4, back.roll, 1e-9);
    }

    @Test
    public void anAngleBeyondPiWrapsTheOtherWay() {
        Coord3Rotation c = new Coord3Rotation(0, 4.0, 0);
        // A 4-radian turn about y exceeds pi, so it is reported as 4 - 2π (about -2.28), the same
        // turn the other way.
        assertEquals(4.0 - 2 * Math.PI, c.RotAngle(), 1e-12);
        assertEquals(-4.0 + 2 * Math.PI, Coord3Rotation.normaliseAngle(-4.0), 1e-12);
        // The boundary value -pi comes back as +pi exactly.
        assertEquals(Math.PI, Coord3Rotation.normaliseAngle(-Math.PI), 0);
        assertSameVector(new VRMLRotation(0, 1, 0, 4.0).applyRotation(V),
            new Rotation(c).applyRotation(V));
    }

    @Test
    public void composeAppliesItsArgumentFirst() {
        Rotation yaw = new Rotation(new VRMLRotation(0, 1, 0, Math.PI / 2));
        Rotation roll = new Rotation(new VRMLRotation(1, 0, 0, Math.PI / 2));
        // Two quarter turns about different axes do not commute, so this shows that
        // composeRotation applies roll first and then yaw.
        assertSameVector(yaw.applyRotation(roll.applyRotation(V)),
            yaw.composeRotation(roll).applyRotation(V));
        RotMatrix my = yaw.toRotMatrix(), mr = roll.toRotMatrix();
        assertSameVector(my.applyRotation(mr.applyRotation(V)),
            my.composeRotation(mr).applyRotation(V));
    }

    @Test
    public void theIdentityHasTheZAxis() {
        assertSameVector(JRKUtils.zunit, new Rotation().RotAxis());
        assertEquals(0, new Rotation().RotAngle(), 0);
        // The identity has no defined axis, and the conversion from matrix reports z.
        assertSameVector(JRKUtils.zunit, new VRMLRotation(new RotMatrix(new HPRRotation())).axis);
        // A zero axis with a nonzero angle also reports z.
        assertSameVector(JRKUtils.zunit, new VRMLRotation(0, 0, 0, 1).axis);
    }
}
