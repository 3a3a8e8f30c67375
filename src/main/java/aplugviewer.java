import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;

/**
 * The start: this does the part of the browser's Java plug-in that hosted aplug. Each argument
 * Name=Value is a param of the page; width= and height= size the window as the applet tag did.
 * Each line typed on standard input, "MethodName arg ...", calls the applet's public method of
 * that name and argument count, as the page's script did, and prints what it returns.
 */
public class aplugviewer implements AppletStub {

	private HashMap<String, String>	m_mapParams = new HashMap<String, String>();

	public aplugviewer(String[] args) {
		for (String arg : args) {
			int i = arg.indexOf('=');
			if (i > 0) m_mapParams.put(arg.substring(0, i), arg.substring(i + 1));
		}
	}

	public static void main(String[] args) throws Exception {
		aplug applet = Open(args);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().length() > 0) System.out.println(Call(applet, line.trim().split("\\s+")));
		}
	}

	/**
	 * This puts a new applet into a shown window, then calls init() and start(); closing the
	 * window calls stop() and destroy() and exits.
	 */
	public static aplug Open(String[] args) {
		aplugviewer stub = new aplugviewer(args);
		final aplug applet = new aplug();
		applet.setStub(stub);
		Frame frame = new Frame("aplug");
		frame.add(applet);
		frame.setSize(Integer.parseInt(stub.m_mapParams.getOrDefault("width", "320")),
			Integer.parseInt(stub.m_mapParams.getOrDefault("height", "240")));
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
		applet.init();
		applet.start();
		frame.setVisible(true);
		return applet;
	}

	/**
	 * words[0] names the method; the other words are its int, long, double or String arguments.
	 */
	public static Object Call(aplug applet, String[] words) {
		for (Method m : aplug.class.getMethods()) {
			Class<?>[] types = m.getParameterTypes();
			if (!m.getName().equals(words[0]) || types.length != words.length - 1) continue;
			try {
				Object[] values = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					String w = words[i + 1];
					values[i] = types[i] == int.class ? Integer.valueOf(w) : types[i] == long.class ? Long.valueOf(w)
						: types[i] == double.class ? (Object) Double.valueOf(w) : w;
				}
				return m.invoke(applet, values);
			} catch (Exception e) {
				return e;
			}
		}
		return "<err>: no method " + words[0] + " with " + (words.length - 1) + " arguments.";
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return getCodeBase();
	}

	public URL getCodeBase() {
		try {
			return new File(".").getCanonicalFile().toURI().toURL();
		} catch (Exception e) {
			return null;
		}
	}

	public String getParameter(String name) {
		return m_mapParams.get(name);
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}
}
