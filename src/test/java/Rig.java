import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

/** What the tests share: the page's params, waiting for a condition, reading what paint draws, and a bare camera. */
class Rig {
	static final String	SERIAL = "1234";

	static String[] Params(int port, String... more) {
		String[] base = {"RemoteHost=127.0.0.1", "RemotePort=" + port, "Timeout=5000", "PreviewFrameRate=10",
			"RotateAngle=0.5", "DeviceSerialNo=" + SERIAL};
		String[] all = java.util.Arrays.copyOf(base, base.length + more.length);
		System.arraycopy(more, 0, all, base.length, more.length);
		return all;
	}

	static void Await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** the colour that paint draws at (x, y) of a 320x240 applet, as {r, g, b} */
	static int[] Pixel(aplug applet, int x, int y) {
		BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		applet.paint(img.getGraphics());
		int rgb = img.getRGB(x, y);
		return new int[] {(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255};
	}

	static boolean Near(int[] rgb, int r, int g, int b) {
		return Math.abs(rgb[0] - r) < 40 && Math.abs(rgb[1] - g) < 40 && Math.abs(rgb[2] - b) < 40;
	}

	static void Close(aplug applet) {
		applet.stop();
		applet.destroy();
		((Window) applet.getParent()).dispose();
	}

	/** a camera that takes every connection and hands over those whose request starts with start */
	static BlockingQueue<Socket> Requests(ServerSocket server, String start) {
		BlockingQueue<Socket> found = new LinkedBlockingQueue<Socket>();
		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					if (new String(s.getInputStream().readNBytes(start.length()), "ISO-8859-1").equals(start)) found.add(s);
				}
			} catch (Exception e) {
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
		return found;
	}
}
