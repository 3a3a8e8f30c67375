import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class AudioTest {
	/** where the sound-card stand-in, stubs/asound.conf, puts what is played */
	static final File	PLAYED = new File("/tmp/aplug-sound.raw");

	@Test
	void theCamerasToneIsPlayedWhileSoundIsOn() throws Exception {
		camera cam = new camera(0, Rig.SERIAL);
		aplug applet = aplugviewer.Open(Rig.Params(cam.GetPort()));
		try {
			Rig.Await("sound", () -> PLAYED.length() > 16000);
			ByteBuffer pcm = ByteBuffer.wrap(Files.readAllBytes(PLAYED.toPath())).order(ByteOrder.LITTLE_ENDIAN);
			int peak = 0;
			while (pcm.remaining() > 1) peak = Math.max(peak, Math.abs(pcm.getShort()));
			assertTrue(peak > 7000 && peak <= 8000, "peak " + peak);
			applet.SetSound(0);
			Thread.sleep(500);
			long stopped = PLAYED.length();
			Thread.sleep(500);
			assertEquals(stopped, PLAYED.length());
			applet.SetSound(1);
			Rig.Await("sound again", () -> PLAYED.length() != stopped);
			long again = PLAYED.length();
			Rig.Await("growing", () -> PLAYED.length() > again);
		} finally {
			Rig.Close(applet);
			cam.Close();
		}
	}
}
