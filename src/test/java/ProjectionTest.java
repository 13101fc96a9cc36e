/*
 * Checks Projection's perspective mapping from Coord3 to screen Coord2, including that screen y
 * grows downward. It also checks that DrawBlob paints only points in front of the eye, using an
 * offscreen image whose centre is the origin.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class ProjectionTest {
    Projection p = new Projection();

    @Test
    public void nearerPointsAreEnlargedByThePerspectiveRatio() {
        Coord3 x = new Coord3(5, 5, 5).addCoord3(p.i);
        // x.v = 150 against v.v = 300: ratio 2
        Coord2 onScreen = p.Project(x);
        assertEquals(2, onScreen.x, 1e-12);
        assertEquals(0, onScreen.y, 1e-12);
        // screen y points down: a point above the origin has negative y
        assertTrue(p.Project(new Coord3(0, 1, 0)).y < 0);
    }

    @Test
    public void pointsLevelWithOrBehindTheEyeAreNotEnlargedOrDrawn() {
        // This point, offset from p.j, is level with or behind the eye, so its projection keeps
        // unit scale.
        Coord3 behind = new Coord3(20, 20, 20).addCoord3(p.j);
        Coord2 onScreen = p.Project(behind);
        assertEquals(1, onScreen.y, 1e-12);
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        // Moving the origin to the image centre makes pixel (50,50) show whether a blob at the
        // world origin was painted.
        g.translate(50, 50);
        g.setColor(Color.red);
        p.DrawBlob(g, behind, 10);
        p.DrawBlob(g, new Coord3(10, 10, 10), 10);
        // A new TYPE_INT_RGB image starts black, and neither earlier blob reached the centre
        // pixel.
        assertEquals(Color.black.getRGB(), image.getRGB(50, 50));
        p.DrawBlob(g, new Coord3(), 10);
        // The world origin projects to the screen centre, so this blob turns that pixel red.
        assertEquals(Color.red.getRGB(), image.getRGB(50, 50));
    }
}
