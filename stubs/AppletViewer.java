/*
 * A plain stand-in for the browser's applet plug-in, which no longer runs on current JDKs. It
 * opens an applet's HTML page in a window as the plug-in would and does the host's part, no more:
 * the page's URL is the document base, its folder the code base; there is no browser, so
 * showDocument only prints the target and the URL.
 * Start: java stubs/AppletViewer.java target/classes/Spheres.html
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("removal")
public class AppletViewer extends Frame implements AppletStub, AppletContext {

    private static final Pattern TAG = Pattern.compile("<(applet|param)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE =
        Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    private final URL documentBase;
    private final URL codeBase;
    private final Map<String, String> parameters = new HashMap<>();
    final Applet applet;

    public static void main(String[] args) throws Exception {
        new AppletViewer(args[0]);
    }

    public AppletViewer(String page) throws Exception {
        File file = new File(page).getAbsoluteFile();
        documentBase = file.toURI().toURL();
        codeBase = file.getParentFile().toURI().toURL();

        Map<String, String> appletTag = null;
        Matcher tag = TAG.matcher(Files.readString(file.toPath()));
        while (tag.find()) {
            Map<String, String> attributes = attributes(tag.group(2));
            if (tag.group(1).equalsIgnoreCase("applet"))
                appletTag = attributes;
            else
                parameters.put(attributes.get("name").toLowerCase(), attributes.get("value"));
        }
        String code = appletTag.get("code").replaceAll("\\.class$", "");
        ClassLoader loader = new URLClassLoader(new URL[] {codeBase});
        applet = (Applet) loader.loadClass(code).getDeclaredConstructor().newInstance();

        setTitle(code);
        applet.setStub(this);
        applet.setPreferredSize(new Dimension(Integer.parseInt(appletTag.get("width")),
                                              Integer.parseInt(appletTag.get("height"))));
        add(applet);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
                System.exit(0);
            }
        });
        // The applet may create images in init(), which needs a displayable component.
        pack();
        applet.init();
        setVisible(true);
        applet.start();
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> attributes = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(text);
        while (m.find()) {
            String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            attributes.put(m.group(1).toLowerCase(), value);
        }
        return attributes;
    }

    // AppletStub

    public boolean isActive() {
        // Always true here, even before start and after stop, unlike a browser host, which reports
        // active only while the applet is started.
        return true;
    }

    public URL getDocumentBase() {
        return documentBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return parameters.get(name.toLowerCase());
    }

    public AppletContext getAppletContext() {
        return this;
    }

    /**
     * Resize requests are ignored here, where a browser plug-in would resize the applet.
     */
    public void appletResize(int width, int height) {
    }

    // AppletContext

    public AudioClip getAudioClip(URL url) {
        // No clip is loaded here; a browser host returns an AudioClip for the URL.
        return null;
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        return null;
    }

    /**
     * Empty even though this viewer hosts one applet, unlike a browser host, whose list includes
     * the calling applet.
     */
    public Enumeration<Applet> getApplets() {
        return Collections.emptyEnumeration();
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target) {
        System.out.println("showDocument " + target + " " + url);
    }

    public void showStatus(String status) {
    }

    /**
     * Streams are neither stored nor returned here, unlike a browser's AppletContext, which keeps
     * them by key.
     */
    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}
