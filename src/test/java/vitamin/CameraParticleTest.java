/*
 * Unit tests that drive VCamera against a bare 640 by 480 PApplet, and VParticle and
 * VParticleSystem, checking vectors to within 1e-4. join() builds a fresh applet and camera before
 * each test, so no state carries between tests. The camera tests cover movement, quaternion turns,
 * mouse-look against a centre point and drag easing. The particle tests cover Euler steps with
 * friction, lifetime and a force applied to every particle in a system.
 */
package vitamin;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.awt.Point;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import vitamin.math.Vector3;

class CameraParticleTest
{
	private static final float EPS = 1e-4f;

	private PApplet p;
	private VCamera cam;

	@BeforeEach
	void join()
	{
		p = new PApplet();
		p.width = 640;
		p.height = 480;
		cam = new VCamera(p); // at (0, 0, 10) looking at the origin, y up
	}

	// First-person camera.
	@Test
	void moveLiftAndStrafeShiftPositionAndTarget()
	{
		// Position and target both shift 2 along the view direction, which is -z.
		cam.move(2);
		assertVector(0, 0, 8, cam.getPosition());
		assertVector(0, 0, -2, cam.getTarget());
		cam.strafe(3);
		cam.lift(-1);
		assertVector(3, -1, 8, cam.getPosition());
		assertVector(3, -1, -2, cam.getTarget());
		// Without an argument each call moves 5 units: z goes from 8 to 3, x from 3 to 8 and y
		// from -1 to 4.
		cam.move();
		cam.strafe();
		cam.lift();
		assertVector(8, 4, 3, cam.getPosition());
		assertVector(8, 4, -7, cam.getTarget());
	}

	@Test
	void rotateQuatTurnsTheViewAboutTheAxis()
	{
		// The target, 10 ahead on -z, swings a quarter turn about y to -x while the eye stays put.
		cam.rotateQuat(new Vector3(0, 1, 0), PApplet.PI / 2);
		assertVector(0, 0, 10, cam.getPosition());
		assertVector(-10, 0, 10, cam.getTarget());
	}

	@Test
	void rotateByMouseAgainstTheCentreTurnsAndClampsPitch()
	{
		cam.rotateByMouse(330, 240, 320, 240);
		assertVector(0, 0, 0, cam.getTarget()); // the mouse has not entered the sketch yet

		p.firstMouse = false;
		cam.rotateByMouse(330, 240, 320, 240); // 10 px right: 2 degrees to the right, no pitch
		double a = Math.toRadians(2);
		assertVector((float) (10 * Math.sin(a)), 0, (float) (10 - 10 * Math.cos(a)), cam.getTarget());

		Vector3 before = cam.getTarget().copy();
		cam.rotateByMouse(320, 760, 320, 240); // 104 degrees down: clamped, nothing turns
		// Pitch runs at 0.2 degrees per pixel, so 520 px would give 104; _rotationAngle is held at
		// the 90 limit.
		assertEquals(90, cam._rotationAngle);
		assertVector(before.x, before.y, before.z, cam.getTarget());
		// 1240 px up would be -248 degrees, so the angle is held at the -90 limit.
		cam.rotateByMouse(320, -1000, 320, 240);
		assertEquals(-90, cam._rotationAngle);
		assertVector(before.x, before.y, before.z, cam.getTarget());
	}

	@Test
	void rotateByDragEasesTowardTheDragPointAndClampsPitch()
	{
		p.mouseX = 100;
		p.mouseY = 100;
		// Pressing records (100, 100) as the drag start; the drag then moves x to 200.
		cam.mousePressed();
		p.mouseX = 200;
		cam.mouseDragged();
		cam.rotateByMouse(200, 100); // 100 px right of the eased point: 20 degrees to the right
		double a = Math.toRadians(20);
		assertVector((float) (10 * Math.sin(a)), 0, (float) (10 - 10 * Math.cos(a)), cam.getTarget());
		// _mx eases three quarters of the way from 100 to 200: 100 + 0.75 * 100 = 175.
		assertEquals(175, cam._mx);
		cam.rotateByMouse(200, 100);
		// Three quarters of the remaining 25: 175 + 18.75 = 193.75.
		assertEquals(193.75f, cam._mx);

		Vector3 before = cam.getTarget().copy();
		cam.rotateByMouse(200, 600); // 100 degrees down: clamped, nothing turns or eases
		// The drag pitch limit is 80 degrees, not the 90 used with a centre point, and _mx does
		// not ease on the clamped call.
		assertEquals(80, cam._rotationAngle);
		assertEquals(193.75f, cam._mx);
		assertVector(before.x, before.y, before.z, cam.getTarget());
		cam.rotateByMouse(200, -1000);
		assertEquals(-80, cam._rotationAngle);
	}

	@Test
	void mouseHelpersWorkWithoutADisplay()
	{
		// Before the mouse enters, the result is the centre; afterwards it is mouseX/width and
		// mouseY/height: 160/640 and 360/480.
		assertVector(0.5f, 0.5f, 0, cam.getRelativePosition());
		p.firstMouse = false;
		p.mouseX = 160;
		p.mouseY = 360;
		assertVector(0.25f, 0.75f, 0, cam.getRelativePosition());

		p.screen = new Dimension(1920, 1080);
		// The window is centred on the screen: (1920 - 640) / 2 = 640 and (1080 - 480) / 2 = 300.
		assertEquals(new Point(640, 300), cam.getWindowTopLeft());
		assertDoesNotThrow(() -> cam.setMousePosition(0.5f, 0.5f));
	}

	// Particles.
	@Test
	void particleTakesAnEulerStepAndForgetsItsForce()
	{
		VParticle pt = new VParticle();
		pt.applyForce(10, 0, 0);
		pt.update(0.5f); // v = (0 + 10 * 0.5) * 0.95, x = v * 0.5
		assertVector(4.75f, 0, 0, pt._vel);
		assertVector(2.375f, 0, 0, pt._pos);
		assertEquals(4.75f, pt.getSpeed(), EPS);
		pt.update(0.5f); // no force this time: friction only
		// 4.75 * 0.95 = 4.5125, and the position becomes 2.375 + 4.5125 * 0.5 = 4.63125.
		assertVector(4.5125f, 0, 0, pt._vel);
		assertVector(4.63125f, 0, 0, pt._pos);

		pt.applyForce(new Vector3(0, 0, -2));
		pt.update(1);
		// (0 + -2 * 1) * 0.95 = -1.9 on z; the x velocity is not checked here.
		assertEquals(-1.9f, pt._vel.z, EPS);
	}

	@Test
	void particleLivesUntilItsAgePassesTimeToLive()
	{
		VParticle pt = new VParticle(new Vector3(), new Vector3(), new Vector3(), 1);
		pt.update(0.5f);
		pt.update(0.5f);
		assertFalse(pt.isDead());
		pt.update(0.5f);
		// After two steps the age of 1.0 equals the time to live and the particle still lives; the
		// third step takes it to 1.5.
		assertTrue(pt.isDead());
	}

	@Test
	void systemForceMovesEveryParticle()
	{
		VParticleSystem ps = new VParticleSystem();
		ps.addParticle(new VParticle());
		ps.addParticle(new Vector3(), new Vector3(), new Vector3(), 10);
		ps.applyForce(new Vector3(0, 10, 0));
		for (VParticle pt : ps._particles) pt.update(0.5f);
		// Each particle gets the force: 10 * 0.5 * 0.95 = 4.75 velocity, times 0.5 gives 2.375.
		for (VParticle pt : ps._particles) assertVector(0, 2.375f, 0, pt._pos);
	}

	// ------------------------------------------------------------------------
	private static void assertVector(float x, float y, float z, Vector3 v)
	{
		// Compares all three components at once, each to within EPS.
		assertArrayEquals(new float[] { x, y, z }, new float[] { v.x, v.y, v.z }, EPS);
	}
}
