/*
 * Stand-in for the browser's part: the applet host of the page. It reads an HTML page, creates each
 * <applet> with its <param>s, gives them all one AppletContext (which also answers the DbMAP
 * baseAppletContext lookup), lays them out in one Frame in page order at their sizes (a <br> or <p>
 * starts a new line), then calls init(), shows the frame and calls start(); closing the window calls
 * stop() and destroy() and exits. showDocument loads the page with a GET and prints the target and
 * the text; getImage keeps each image by its URL, as browsers do. There is no HTML rendering and no
 * JavaScript.
 *
 * Start: java standin.AppletHost <page URL>
 */
package standin;

import DbMAP.utils.baseAppletContext;
import DbMAP.utils.baseForAll;
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletHost extends Frame implements AppletContext, baseAppletContext {
    private static final Pattern TAG = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>|<br\\b|<p\\b", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    private final URL page;
    private final List<Applet> applets = new ArrayList<>();
    private final Map<String, Applet> byName = new HashMap<>();
    private final Map<String, InputStream> streams = new HashMap<>();
    /** Each showDocument call: the target frame, the URL and the text of the page it loaded. */
    public final List<String[]> documents = Collections.synchronizedList(new ArrayList<>());

    /** Reads the page and creates its applets; open() then runs them. */
    public AppletHost(URL page) throws Exception {
        super(page.toString());
        this.page = page;
        String html;
        try (InputStream in = page.openStream()) {
            html = new String(in.readAllBytes(), "ISO-8859-1");
        }
        setLayout(new GridBagLayout());
        GridBagConstraints line = new GridBagConstraints();
        line.gridx = 0;
        line.anchor = GridBagConstraints.WEST;
        Panel row = null;
        Matcher tag = TAG.matcher(html);
        while (tag.find()) {
            if (tag.group(1) == null) {
                row = null;
                continue;
            }
            Map<String, String> params = attributes(tag.group(1));
            Matcher param = PARAM.matcher(tag.group(2));
            while (param.find()) {
                Map<String, String> p = attributes(param.group(1));
                params.put(p.get("name").toLowerCase(), p.get("value"));
            }
            Applet applet = (Applet) Class.forName(params.get("code").replaceAll("\\.class$", "")).getDeclaredConstructor().newInstance();
            applet.setStub(new Stub(applet, params));
            Dimension size = new Dimension(Integer.parseInt(params.get("width")), Integer.parseInt(params.get("height")));
            applet.setSize(size);
            applet.setPreferredSize(size);
            if (row == null) {
                row = new Panel(new FlowLayout(FlowLayout.LEFT, 2, 0));
                add(row, line);
            }
            row.add(applet);
            applets.add(applet);
            if (params.get("name") != null) {
                byName.put(params.get("name").toLowerCase(), applet);
            }
        }
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
                System.exit(0);
            }
        });
    }

    /** Initialises every applet, shows the frame, then starts them. */
    public AppletHost open() {
        for (Applet a : applets) {
            a.init();
        }
        pack();
        setVisible(true);
        for (Applet a : applets) {
            a.start();
        }
        return this;
    }

    public void close() {
        for (Applet a : applets) {
            a.stop();
        }
        for (Applet a : applets) {
            a.destroy();
        }
        dispose();
    }

    public static void main(String[] args) throws Exception {
        new AppletHost(new URL(args[0])).open();
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> map = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(text);
        while (m.find()) {
            String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            map.put(m.group(1).toLowerCase(), value);
        }
        return map;
    }

    private class Stub implements AppletStub {
        private final Applet applet;
        private final Map<String, String> params;

        Stub(Applet applet, Map<String, String> params) {
            this.applet = applet;
            this.params = params;
        }

        public boolean isActive() {
            return isVisible();
        }

        public URL getDocumentBase() {
            return page;
        }

        public URL getCodeBase() {
            try {
                return new URL(page, ".");
            } catch (IOException e) {
                return page;
            }
        }

        public String getParameter(String name) {
            return params.get(name.toLowerCase());
        }

        public AppletContext getAppletContext() {
            return AppletHost.this;
        }

        public void appletResize(int width, int height) {
            applet.setSize(width, height);
            applet.setPreferredSize(new Dimension(width, height));
            validate();
        }
    }

    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        return name == null ? null : byName.get(name.toLowerCase());
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(applets);
    }

    public baseForAll getAppletComponent(String name) {
        Applet a = getApplet(name);
        return a instanceof baseForAll ? (baseForAll) a : null;
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target) {
        String text;
        try (InputStream in = url.openStream()) {
            text = new String(in.readAllBytes(), "ISO-8859-1");
        } catch (IOException e) {
            text = e.toString();
        }
        documents.add(new String[] {target, url.toString(), text});
        System.out.println("showDocument [" + target + "] " + url + "\n" + text);
    }

    public void showStatus(String status) {
        System.out.println("status: " + status);
    }

    public void setStream(String key, InputStream stream) {
        streams.put(key, stream);
    }

    public InputStream getStream(String key) {
        return streams.get(key);
    }

    public Iterator<String> getStreamKeys() {
        return streams.keySet().iterator();
    }
}
