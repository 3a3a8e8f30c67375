/*
 * Checks that the applet's control calls reach a camera served in-process and that the camera's
 * state comes back. Each test starts a camera on a free port before it runs, and afterwards closes
 * the applet, if one was opened, and then the camera. Each call is checked first on its return
 * code and then by waiting for the camera's fields to change, since the camera answers on its own
 * threads. State is read back either through GetRealTimeData or from the status that the video
 * stream carries.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ControlTest {
	/**
	 * These are the values the tests expect from the applet's calls on success and on failure.
	 */
	static final int	CV_OK = -1, CV_ERROR = 0;
	camera	cam;
	aplug	applet;

	@BeforeEach
	void StartCamera() throws Exception {
		cam = new camera(0, Rig.SERIAL);
	}

	@AfterEach
	void CloseBoth() throws Exception {
		if (applet != null) Rig.Close(applet);
		cam.Close();
	}

	/**
	 * Opens a window with the common params plus any extra Name=Value ones, and waits until the
	 * applet reports a connection.
	 */
	void OpenConnected(String... more) throws Exception {
		applet = aplugviewer.Open(Rig.Params(cam.GetPort(), more));
		Rig.Await("the connection", () -> applet.GetIsConnect());
	}

	/** an applet set up as the viewer does it, but not started */
	aplug Initialised(int port) {
		aplug a = new aplug();
		a.setStub(new aplugviewer(Rig.Params(port)));
		a.init();
		return a;
	}

	@Test
	void outputsAndSwitchesReachTheCamera() throws Exception {
		// An applet that is only initialised, not started, is expected to return CV_ERROR for an
		// output change.
		assertEquals(CV_ERROR, Initialised(cam.GetPort()).SetIOOut1(1));
		OpenConnected();
		assertEquals(CV_OK, applet.SetTriggerState(1, 0, 0, 0));
		Rig.Await("output 1", () -> cam.m_iOut1 == 1);
		assertEquals(CV_OK, applet.SetIOOut2(1));
		Rig.Await("output 2", () -> cam.m_iOut2 == 1);
		assertEquals(CV_OK, applet.SetImageUpload(1));
		Rig.Await("image upload", () -> cam.m_iImageUpload == 1);
		assertEquals(CV_OK, applet.SetImageEmail(1));
		Rig.Await("image email", () -> cam.m_iImageEmail == 1);
		assertEquals(CV_OK, applet.SetIOOut1(0));
		Rig.Await("output 1 off", () -> cam.m_iOut1 == 0);
		// The camera's POST sets all four fields, so turning output 1 off must resend output 2 as
		// 1.
		assertEquals(1, cam.m_iOut2);
		// and the camera's new state comes back in the stream
		cam.m_iOut2 = 0;
		// Setting the field directly changes only the Flags digits of the next video frame, so the
		// new value can reach the applet only through the stream.
		Rig.Await("output 2 from the stream", () -> applet.GetIOOut2() == 0);
		assertEquals(0, applet.GetIOOut1());
		assertEquals(1, applet.GetImageUpload());
	}

	@Test
	void realTimeDataReadsTheCamerasState() throws Exception {
		cam.m_iOut2 = 1;
		cam.m_iImageUpload = 1;
		aplug a = Initialised(cam.GetPort());
		// The applet is initialised but not started, so these values come from the camera's GET
		// /IOCONTROL.CGI reply; the expected order is output 1, output 2, upload, email.
		assertEquals(CV_OK, a.GetRealTimeData());
		assertArrayEquals(new int[] {0, 1, 1, 0}, new int[] {a.GetIOOut1(), a.GetIOOut2(), a.GetImageUpload(),
			a.GetImageEmail()});
		int closed;
		// The socket closes when the try ends, so nothing listens on that port and the read must
		// fail.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		assertEquals(CV_ERROR, Initialised(closed).GetRealTimeData());
	}

	@Test
	void panTiltMovesAndPresets() throws Exception {
		OpenConnected();
		// The camera starts at pan 180 and tilt 45.
		Rig.Await("the position", () -> applet.GetHorizontalPosition() == 180);
		applet.PanSingleMoveDegree(10);
		applet.TiltSingleMoveDegree(5);
		// Direction 2 pans right by 10, from 180 to 190; direction 3 tilts up by 5, from 45 to 50.
		assertEquals(CV_OK, applet.MovePanTiltDegree(2));
		Rig.Await("pan right", () -> applet.GetHorizontalPosition() == 190);
		assertEquals(CV_OK, applet.MovePanTiltDegree(3));
		Rig.Await("tilt up", () -> applet.GetVerticalPosition() == 50);
		applet.SetName("door");
		assertEquals(CV_OK, applet.SetPosition(2));
		Rig.Await("preset 2", () -> cam.m_mapPresets.containsKey(2));
		// The preset keeps the name and the position at that moment, pan 190 and tilt 50.
		assertArrayEquals(new String[] {"door", "190", "50"}, cam.m_mapPresets.get(2));
		// Direction 1 pans back to 180, so the later move to preset 2 shows up as a change to 190.
		assertEquals(CV_OK, applet.MovePanTiltDegree(1));
		Rig.Await("pan left", () -> applet.GetHorizontalPosition() == 180);
		assertEquals(CV_OK, applet.MovePanTiltPosition(2));
		Rig.Await("back at preset 2", () -> applet.GetHorizontalPosition() == 190);
		assertEquals(CV_OK, applet.ClearPosition(2));
		Rig.Await("preset 2 cleared", () -> !cam.m_mapPresets.containsKey(2));
		assertEquals(CV_OK, applet.SwingMode(1));
		Rig.Await("swing", () -> cam.m_iSwingMode == 1);
	}

	@Test
	void motionDetectionGridAndClicks() throws Exception {
		OpenConnected("SetMotionDetection=1", "MotionDetectionBlockSet=1");
		// 320x240 gives 64x48 blocks; block 0 is on, so its row 8 is a dotted line
		Rig.Await("the grid", () -> Rig.Near(Rig.Pixel(applet, 64, 20), 0, 0, 255)
			&& Rig.Near(Rig.Pixel(applet, 30, 8), 0, 0, 255));
		// Block 1, x 64 to 127, is off, so its row 8 shows the camera's green edge instead of a
		// dotted line.
		assertTrue(Rig.Near(Rig.Pixel(applet, 90, 8), 0, 96, 0));
		// A press at (90, 20) lands in block 1; the camera's block string should then have blocks
		// 0 and 1 on.
		applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_PRESSED, 0, 0, 90, 20, 1, false));
		assertEquals(3, applet.GetMotionDetectFlag());
		Rig.Await("the new block set", () -> cam.m_sBlockSet.equals("1100000000000000000000000"));
		Rig.Await("block 1 dotted", () -> Rig.Near(Rig.Pixel(applet, 90, 8), 0, 0, 255));
	}
}
