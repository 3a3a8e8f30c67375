/*
 * Checks how init reads the page params, how the viewer's Call turns typed words into arguments,
 * that a missing Timeout is reported on standard error, and the password challenge-response on
 * fixed bytes.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class StartTest {

	@Test
	void initTakesTheParamsAndTheCodeBaseHost() {
		aplugviewer stub = new aplugviewer(new String[] {"RemotePort=8090", "Timeout=5000", "PreviewFrameRate=10",
			"RotateAngle=0.5", "DeviceSerialNo=1234", "SetMotionDetection=1", "MotionDetectionBlockSet=1010x"});
		aplug applet = new aplug();
		applet.setStub(stub);
		applet.init();
		// With no RemoteHost param, the applet is expected to take the host of the code base,
		// which the viewer gives as the file URL of the current directory.
		assertEquals(stub.getCodeBase().getHost(), applet.GetRemoteHost());
		assertEquals(8090, applet.GetRemotePort());
		assertEquals(5000, applet.GetTimeout());
		assertEquals(10L, applet.GetPreviewFrameRate());
		assertEquals(0.5, applet.GetRotateAngle());
		assertEquals(5, applet.GetMotionDetectFlag());
		// the typed calls of the viewer
		assertEquals(-1, aplugviewer.Call(applet, new String[] {"SetRotateAngle", "90"}));
		assertEquals(90.0, aplugviewer.Call(applet, new String[] {"GetRotateAngle"}));
		assertEquals(-1, aplugviewer.Call(applet, new String[] {"SetPreviewFrameRate", "5"}));
		assertEquals(5L, applet.GetPreviewFrameRate());
	}

	@Test
	void aMissingTimeoutIsCaughtAndPrinted() {
		aplug applet = new aplug();
		applet.setStub(new aplugviewer(new String[] {"RemoteHost=127.0.0.1", "RemotePort=8090"}));
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard error is redirected to capture what init prints, and finally restores it even
		// if init throws.
		System.setErr(new PrintStream(printed, true));
		try {
			applet.init();
		} finally {
			System.setErr(err);
		}
		assertTrue(printed.toString().contains("NumberFormatException"), printed.toString());
		// The port is still expected to be read even though Timeout failed.
		assertEquals(8090, applet.GetRemotePort());
	}

	@Test
	void challengeResponse() {
		// The key is 80 bytes: 20 of 0x11, then 20 of zero, then 40 of 0xff.
		byte[] key = new byte[80];
		Arrays.fill(key, 0, 20, (byte) 0x11);
		Arrays.fill(key, 40, 80, (byte) 0xff);
		byte[] password = new byte[20], response = new byte[20], expected = new byte[20];
		// round 1: 0x00 ^ 0x11 = 0x11, both nibble bits set, each nibble ^ 0xf gives 0xee;
		// round 2: 0xee ^ 0x00 = 0xee, neither bit set, so it stays
		Arrays.fill(expected, (byte) 0xee);
		new aplug().ComputePasswordEncryption20(response, password, key);
		assertArrayEquals(expected, response);
		// The password array is expected to be left all zero.
		assertArrayEquals(new byte[20], password);
	}
}
