/*
 * Checks the applet's sound against a camera's /audio.cgi stream. The played output is read back
 * from a file and checked for its level and for stopping and starting with SetSound. Hand-written
 * replies check that a 12-bit format ends the connection and that an odd-sized 44100 Hz stream is
 * kept. Each test closes the applet window and the server in finally, so a failed assertion does
 * not leave them open.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AudioTest {
	/** where the sound-card stand-in, stubs/asound.conf, puts what is played */
	static final File	PLAYED = new File("/tmp/aplug-sound.raw");

	@Test
	void theCamerasToneIsPlayedWhileSoundIsOn() throws Exception {
		// Removing the file first keeps bytes from an earlier run from meeting the size wait
		// below.
		PLAYED.delete();
		camera cam = new camera(0, Rig.SERIAL);
		aplug applet = aplugviewer.Open(Rig.Params(cam.GetPort()));
		try {
			// 16000 bytes is the size of one second of the camera's 8000 Hz 16-bit mono tone.
			Rig.Await("sound", () -> PLAYED.length() > 16000);
			ByteBuffer pcm = ByteBuffer.wrap(Files.readAllBytes(PLAYED.toPath())).order(ByteOrder.LITTLE_ENDIAN);
			int peak = 0;
			while (pcm.remaining() > 1) peak = Math.max(peak, Math.abs(pcm.getShort()));
			// The camera's sine has amplitude 8000, so the samples, read as little-endian shorts,
			// must peak above 7000 and at most 8000.
			assertTrue(peak > 7000 && peak <= 8000, "peak " + peak);
			applet.SetSound(0);
			// The first pause lets writes already under way finish; the length must then stay the
			// same over the next 500 ms.
			Thread.sleep(500);
			long stopped = PLAYED.length();
			Thread.sleep(500);
			assertEquals(stopped, PLAYED.length());
			applet.SetSound(1);
			Rig.Await("sound again", () -> PLAYED.length() != stopped);
			long again = PLAYED.length();
			// Waiting for a second change shows that playback resumed steadily, not that one
			// leftover write landed.
			Rig.Await("growing", () -> PLAYED.length() > again);
		} finally {
			Rig.Close(applet);
			cam.Close();
		}
	}

	@Test
	void aFormatNoLineTakesClosesTheConnectionAnd44100HzReadInPartFramesPlaysOnOne() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			// Only connections whose request starts with GET /audio.cgi are queued; any other is
			// read and left unanswered.
			BlockingQueue<Socket> requests = Rig.Requests(server, "GET /audio.cgi");
			aplug applet = aplugviewer.Open(Rig.Params(server.getLocalPort()));
			Socket audio = requests.poll(10, TimeUnit.SECONDS);
			try {
				audio.getOutputStream().write(WavHead(8000, 12, 0));
				// With the 3 s read timeout, readAllBytes throws instead of returning if the
				// applet keeps the connection open, and the test fails.
				audio.setSoTimeout(3000);
				// this ends only when the applet closes the connection
				audio.getInputStream().readAllBytes();
				audio.close();
				// The applet is expected to connect again after dropping the first stream.
				audio = requests.poll(10, TimeUnit.SECONDS);
				OutputStream out = audio.getOutputStream();
				out.write(WavHead(44100, 16, 1001));
				for (int i = 0; i < 20; i++) {
					// 1001 is odd, so each write ends partway through a 2-byte frame.
					out.write(new byte[1001]);
					out.flush();
					Thread.sleep(50);
				}
				// No third request within a second shows that the 44100 Hz stream was kept.
				assertNull(requests.poll(1, TimeUnit.SECONDS), "the audio connection was made again");
			} finally {
				Rig.Close(applet);
				audio.close();
			}
		}
	}

	/** the reply's head, a canonical 44-byte WAV header for mono PCM, then that many zero bytes */
	static byte[] WavHead(int rate, int bits, int then) throws Exception {
		// 63 bytes are the 19-byte reply head, "HTTP/1.0 200 OK" plus a blank line, and the
		// 44-byte WAV header; the RIFF and data sizes are -1, and byte rate and frame size assume
		// 2 bytes per frame whatever bits says.
		ByteBuffer b = ByteBuffer.allocate(63 + then).order(ByteOrder.LITTLE_ENDIAN);
		b.put("HTTP/1.0 200 OK\r\n\r\nRIFF".getBytes("ISO-8859-1")).putInt(-1).put("WAVEfmt ".getBytes("ISO-8859-1"));
		b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2);
		b.putShort((short) bits).put("data".getBytes("ISO-8859-1")).putInt(-1);
		return b.array();
	}
}
