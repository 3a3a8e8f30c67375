/*
 * Camera stand-in: a plain replacement for the network camera (a device) that aplug talks to, not
 * the camera's own software. It answers, over HTTP/1.0 on one port, what aplug asks for: GET
 * /MJPEG.CGI (a live picture it draws, about ten frames a second), GET and POST /IOCONTROL.CGI (two
 * outputs and two switches), POST /PANTILTCONTROL.CGI, POST /motion.cgi and GET /audio.cgi (a
 * 440 Hz tone, 8000 Hz 16-bit mono). Every request must carry "Authorization: Basic SERIAL", else
 * it gets 401. It prints each request's first line and body.
 *
 * Run: java stubs/camera.java PORT SERIAL. Tests start it in-process: new camera(0, SERIAL).
 *
 * PanTiltSingleMove directions: 1 left and 2 right (pan by PanSingleMoveDegree), 3 up and 4 down
 * (tilt by TiltSingleMoveDegree). Pan runs 0..359 and tilt 0..90; a nonzero PanTiltSwingMode
 * sweeps the pan back and forth.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class camera {
	static final int	WIDTH = 320, HEIGHT = 240, RATE = 8000;

	final ServerSocket	m_sktServer;
	final String		m_sSerial;
	volatile int		m_iOut1, m_iOut2, m_iImageUpload, m_iImageEmail;
	volatile int		m_iPan = 180, m_iTilt = 45, m_iSwingMode, m_iSwingStep = 2;
	/** preset number -> {name, pan, tilt} */
	final Map<Integer, String[]>	m_mapPresets = new HashMap<Integer, String[]>();
	volatile String		m_sBlockSet = "0000000000000000000000000";

	public static void main(String[] args) throws Exception {
		new camera(Integer.parseInt(args[0]), args[1]);
		System.out.println("camera stand-in on port " + args[0]);
		Thread.currentThread().join();
	}

	public camera(int port, String serial) throws IOException {
		m_sktServer = new ServerSocket(port);
		m_sSerial = serial;
		Thread t = new Thread(() -> {
			while (!m_sktServer.isClosed()) {
				try {
					Socket s = m_sktServer.accept();
					new Thread(() -> Serve(s)).start();
				} catch (IOException e) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public int GetPort() {
		return m_sktServer.getLocalPort();
	}

	public void Close() throws IOException {
		m_sktServer.close();
	}

	void Serve(Socket s) {
		try (Socket sock = s) {
			DataInputStream in = new DataInputStream(sock.getInputStream());
			OutputStream out = sock.getOutputStream();
			String first = ReadLine(in), line;
			String auth = null;
			int length = 0;
			while ((line = ReadLine(in)).length() > 0) {
				if (line.startsWith("Authorization: ")) auth = line.substring(15);
				if (line.toLowerCase().startsWith("content-length: ")) length = Integer.parseInt(line.substring(16).trim());
			}
			String body = new String(in.readNBytes(length), "ISO-8859-1").trim();
			System.out.println(first + (body.length() > 0 ? " " + body : ""));
			if (!("Basic " + m_sSerial).equals(auth)) {
				out.write("HTTP/1.0 401 Unauthorized\r\n\r\n".getBytes("ISO-8859-1"));
				return;
			}
			String[] words = first.split(" ");
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : body.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) form.put(pair.substring(0, i), pair.substring(i + 1));
			}
			String path = words.length > 1 ? words[1] : "";
			if (words[0].equals("GET") && path.equals("/MJPEG.CGI")) SendVideo(out);
			else if (words[0].equals("GET") && path.equals("/audio.cgi")) SendAudio(out);
			else if (path.equals("/IOCONTROL.CGI")) {
				if (words[0].equals("POST")) {
					m_iOut1 = Integer.parseInt(form.get("Trigger1"));
					m_iOut2 = Integer.parseInt(form.get("Trigger2"));
					m_iImageUpload = Integer.parseInt(form.get("ImageUpload"));
					m_iImageEmail = Integer.parseInt(form.get("ImageEmail"));
				}
				Reply(out, "Trigger1=" + m_iOut1 + "&Trigger2=" + m_iOut2 + "&ImageUpload=" + m_iImageUpload
					+ "&ImageEmail=" + m_iImageEmail);
			} else if (path.equals("/PANTILTCONTROL.CGI")) {
				PanTilt(form);
				Reply(out, "OK");
			} else if (path.equals("/motion.cgi")) {
				m_sBlockSet = form.get("MotionDetectionBlockSet");
				Reply(out, "OK");
			} else {
				out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes("ISO-8859-1"));
			}
		} catch (Exception e) {
			// the client hung up, or sent what this stand-in can't read
		}
	}

	void PanTilt(Map<String, String> form) {
		if (form.containsKey("PanTiltSingleMove")) {
			int pan = Integer.parseInt(form.get("PanSingleMoveDegree"));
			int tilt = Integer.parseInt(form.get("TiltSingleMoveDegree"));
			switch (Integer.parseInt(form.get("PanTiltSingleMove"))) {
				case 1: MoveTo(m_iPan - pan, m_iTilt); break;
				case 2: MoveTo(m_iPan + pan, m_iTilt); break;
				case 3: MoveTo(m_iPan, m_iTilt + tilt); break;
				case 4: MoveTo(m_iPan, m_iTilt - tilt); break;
			}
		}
		synchronized (m_mapPresets) {
			String[] preset = m_mapPresets.get(IntOf(form.get("PanTiltPresetPositionMove")));
			if (preset != null) MoveTo(Integer.parseInt(preset[1]), Integer.parseInt(preset[2]));
			if (form.containsKey("SetPosition")) m_mapPresets.put(IntOf(form.get("SetPosition")),
				new String[] {form.get("SetName"), form.get("PanTiltHorizontal"), form.get("PanTiltVertical")});
			m_mapPresets.remove(IntOf(form.get("ClearPosition")));
		}
		if (form.containsKey("PanTiltSwingMode")) m_iSwingMode = Integer.parseInt(form.get("PanTiltSwingMode"));
	}

	static Integer IntOf(String s) {
		return s == null ? null : Integer.valueOf(s);
	}

	void MoveTo(int pan, int tilt) {
		m_iPan = Math.max(0, Math.min(359, pan));
		m_iTilt = Math.max(0, Math.min(90, tilt));
	}

	static String ReadLine(DataInputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0) throw new IOException("end of request");
			if (c != '\r') sb.append((char) c);
		}
		return sb.toString();
	}

	static void Reply(OutputStream out, String text) throws IOException {
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\n" + text + "\r\n").getBytes("ISO-8859-1"));
	}

	/**
	 * Each frame: Content-length, then a Date line whose status digits sit at fixed offsets from
	 * its "D" (+33 ImageEmail, +34 ImageUpload, +35 output 2, +36 output 1, +41 pan, +45 tilt), the
	 * JPEG part header, the JPEG, and the boundary.
	 */
	void SendVideo(OutputStream out) throws Exception {
		out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=--video boundary--\r\n\r\n"
			.getBytes("ISO-8859-1"));
		while (true) {
			if (m_iSwingMode != 0) {
				if (m_iPan + m_iSwingStep < 0 || m_iPan + m_iSwingStep > 359) m_iSwingStep = -m_iSwingStep;
				MoveTo(m_iPan + m_iSwingStep, m_iTilt);
			}
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
			Graphics g = img.getGraphics();
			g.setColor(new Color(0, 96, 0));
			g.fillRect(0, 0, WIDTH, HEIGHT);
			g.setColor(Color.WHITE);
			g.fillRect(WIDTH / 4, HEIGHT / 4, WIDTH / 2, HEIGHT / 2);
			g.setColor(Color.BLACK);
			g.drawString(time, WIDTH / 4 + 8, HEIGHT / 2 - 8);
			g.drawString("pan " + m_iPan + " tilt " + m_iTilt + " swing " + m_iSwingMode, WIDTH / 4 + 8, HEIGHT / 2 + 16);
			g.dispose();
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(img, "jpeg", jpeg);
			String head = String.format("Content-length: %d\r\nDate: %s\r\nFlags:%d%d%d%d\r\nPT%03d,%03d\r\n"
				+ "Content-type: image/jpeg\r\n\r\n", jpeg.size(), time, m_iImageEmail, m_iImageUpload, m_iOut2, m_iOut1,
				m_iPan, m_iTilt);
			out.write(head.getBytes("ISO-8859-1"));
			jpeg.writeTo(out);
			out.write("\r\n\r\n--video boundary--\r\n".getBytes("ISO-8859-1"));
			out.flush();
			Thread.sleep(100);
		}
	}

	/**
	 * The canonical 44-byte WAV header comes right after the reply's blank line, then the tone in
	 * real time, 100 ms at a time.
	 */
	void SendAudio(OutputStream out) throws Exception {
		byte[] head = ("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\n\r\n").getBytes("ISO-8859-1");
		byte[] wav = new byte[44];
		System.arraycopy("RIFF....WAVEfmt ".getBytes("ISO-8859-1"), 0, wav, 0, 16);
		Put(wav, 4, -1, 4);
		Put(wav, 16, 16, 4);		// fmt chunk size
		Put(wav, 20, 1, 2);			// PCM
		Put(wav, 22, 1, 2);			// channels
		Put(wav, 24, RATE, 4);
		Put(wav, 28, RATE * 2, 4);	// bytes per second
		Put(wav, 32, 2, 2);			// bytes per frame
		Put(wav, 34, 16, 2);		// bits per sample
		System.arraycopy("data".getBytes("ISO-8859-1"), 0, wav, 36, 4);
		Put(wav, 40, -1, 4);
		ByteArrayOutputStream first = new ByteArrayOutputStream();
		first.write(head);
		first.write(wav);
		out.write(first.toByteArray());
		byte[] pcm = new byte[RATE / 10 * 2];
		for (long n = 0; ; ) {
			for (int i = 0; i < pcm.length; i += 2, n++) {
				Put(pcm, i, (int) (8000 * Math.sin(2 * Math.PI * 440 * n / RATE)), 2);
			}
			out.write(pcm);
			out.flush();
			Thread.sleep(100);
		}
	}

	/** little-endian */
	static void Put(byte[] buf, int at, int value, int bytes) {
		for (int i = 0; i < bytes; i++) buf[at + i] = (byte) (value >> (8 * i));
	}
}
