/*
 * Checks the live picture path. The applet is opened on a camera whose MJPEG stream it must
 * decode, paint, scale with Zoom and read status from. It is also fed a hand-written stream whose
 * first part announces a length that is never sent. JUnit makes a new instance for each test, so
 * cam is null in the test that serves its own socket, and CloseBoth closes cam only when it is
 * set.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class VideoTest {
	camera	cam;
	aplug	applet;

	aplug OpenOnCamera() throws Exception {
		cam = new camera(0, Rig.SERIAL);
		applet = aplugviewer.Open(Rig.Params(cam.GetPort()));
		return applet;
	}

	@AfterEach
	void CloseBoth() throws Exception {
		Rig.Close(applet);
		if (cam != null) cam.Close();
	}

	@Test
	void liveVideoIsDecodedAndPainted() throws Exception {
		OpenOnCamera();
		// the camera's picture: green edges around a white centre
		Rig.Await("the picture", () -> Rig.Near(Rig.Pixel(applet, 10, 10), 0, 96, 0)
			&& Rig.Near(Rig.Pixel(applet, 90, 70), 255, 255, 255));
		// The first reading is discarded; the camera sends a frame about every 100 ms, so the
		// reading taken a second later should be above 3.
		applet.GetFrameRate();
		Thread.sleep(1000);
		assertTrue(applet.GetFrameRate() > 3, "frame rate");
		assertTrue(applet.GetIsConnect());
		// After Stop, the applet is expected to end the stream and report no connection.
		applet.Stop();
		Rig.Await("the reader to hang up", () -> !applet.GetIsConnect());
	}

	@Test
	void zoomDrawsTheCentreScaledUp() throws Exception {
		OpenOnCamera();
		Rig.Await("the picture", () -> Rig.Near(Rig.Pixel(applet, 10, 10), 0, 96, 0));
		// At 2x about the centre (160, 120), screen x maps to 160 + (x - 160) / 2, so 10 gives 85,
		// and y maps to 120 + (y - 120) / 2, so 10 gives 65; the white centre starts at (80, 60).
		applet.Zoom(2);
		// (10, 10) now shows (85, 65) of the frame, inside the white centre
		assertTrue(Rig.Near(Rig.Pixel(applet, 10, 10), 255, 255, 255));
	}

	@Test
	void statusComesFromTheStream() throws Exception {
		OpenOnCamera();
		cam.m_iOut1 = 1;
		cam.m_iImageEmail = 1;
		// Each frame's Flags digits run email, upload, output 2, output 1, and its PT line carries
		// pan and tilt, so these values arrive with the next frame.
		cam.MoveTo(123, 45);
		Rig.Await("the status", () -> applet.GetIOOut1() == 1 && applet.GetImageEmail() == 1
			&& applet.GetHorizontalPosition() == 123);
		assertEquals(0, applet.GetIOOut2());
		assertEquals(0, applet.GetImageUpload());
		assertEquals(45, applet.GetVerticalPosition());
		// The camera stamps every frame with the current time, so the time shown must be within 3
		// s of now.
		long shown = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(applet.GetTimeString()).getTime();
		assertTrue(Math.abs(System.currentTimeMillis() - shown) < 3000, applet.GetTimeString());
	}

	@Test
	void aFrameTooLongForTheBufferIsDroppedAndTheNextShown() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			// Only connections whose request starts with GET /MJPEG.CGI are handed over.
			BlockingQueue<Socket> requests = Rig.Requests(server, "GET /MJPEG.CGI");
			applet = aplugviewer.Open(Rig.Params(server.getLocalPort()));
			Socket video = requests.poll(10, TimeUnit.SECONDS);
			BufferedImage red = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
			Graphics g = red.getGraphics();
			g.setColor(Color.RED);
			g.fillRect(0, 0, 320, 240);
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(red, "jpeg", jpeg);
			OutputStream out = video.getOutputStream();
			// This first part announces 240 * 1024 = 245760 bytes and sends none; the test expects
			// the applet to drop it and show the next part.
			out.write(Header(240 * 1024, "2004-05-06 07:08:09"));
			out.flush();
			// The pause lets the first header arrive on its own before the real frame.
			Thread.sleep(300);
			out.write(Header(jpeg.size(), "2005-06-07 08:09:10"));
			jpeg.writeTo(out);
			out.write("\r\n\r\n--video boundary--\r\n".getBytes("ISO-8859-1"));
			out.flush();
			Rig.Await("the next frame", () -> Rig.Near(Rig.Pixel(applet, 10, 10), 255, 0, 0));
			// The time shown must come from the second header, not from the dropped one.
			assertEquals("2005-06-07 08:09:10", applet.GetTimeString());
			video.close();
		}
	}

	/**
	 * Builds a part header in the layout the camera sends, with all four status digits and the pan
	 * and tilt set to zero.
	 */
	static byte[] Header(int length, String date) throws Exception {
		return ("Content-length: " + length + "\r\nDate: " + date + "\r\nFlags:0000\r\nPT000,000\r\n"
			+ "Content-type: image/jpeg\r\n\r\n").getBytes("ISO-8859-1");
	}
}
