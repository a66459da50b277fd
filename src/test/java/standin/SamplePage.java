package standin;

import DbMAP.sitapplet_main;
import java.applet.Applet;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

/** The sample page (or a page of the test's own beside it) served by MapServer and run by AppletHost. */
public class SamplePage implements AutoCloseable {
    public final MapServer server;
    public final AppletHost host;

    public SamplePage() throws Exception {
        this(null, null, null);
    }

    /**
     * With html, the page is a copy of the sample web folder plus that page as test.html, and the
     * further files given as name, content pairs.
     */
    public SamplePage(String html, String user, String password, String... files) throws Exception {
        File webapp = new File("src/main/webapp");
        if (html != null) {
            Path dir = Files.createTempDirectory("webapp");
            for (File f : webapp.listFiles()) {
                Files.copy(f.toPath(), dir.resolve(f.getName()));
            }
            Files.writeString(dir.resolve("test.html"), html);
            for (int i = 0; i < files.length; i += 2) {
                Files.writeString(dir.resolve(files[i]), files[i + 1]);
            }
            webapp = dir.toFile();
        }
        server = new MapServer(0, webapp, new File("stubs/data"), user, password);
        host = new AppletHost(url(html == null ? "index.html" : "test.html"));
        host.open();
        idle();
    }

    public URL url(String path) throws Exception {
        return new URL("http://127.0.0.1:" + server.getPort() + "/" + path);
    }

    public sitapplet_main map() {
        return (sitapplet_main) host.getApplet("map");
    }

    @SuppressWarnings("unchecked")
    public <T extends Applet> T applet(String name) {
        return (T) host.getApplet(name);
    }

    /** The index of the main map's layer of that name. */
    public int layer(String name) {
        for (int i = 0; i < map().NumOfSdoLayers; i++) {
            if (map().SDOLayer[i].Name.equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Every record of a layer, as the client reads them: those inside a drawn polygon around the world. */
    public DbMAP.utils.MemShape[] records(String layer) {
        return map().getLayer(layer(layer)).selectEntities(map(), DbMAP.utils.MemShape.CreateRect(-1e6, -1e6, 1e6, 1e6), 0, -1);
    }

    /** The showing window of that type, once one shows. */
    public static <T extends java.awt.Window> T window(Class<T> type) throws Exception {
        Object[] found = new Object[1];
        waitFor(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    found[0] = w;
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** The components of that type inside the container, at any depth, in order. */
    public static <T extends Component> java.util.List<T> components(java.awt.Container c, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<>();
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) {
                found.add(type.cast(k));
            }
            if (k instanceof java.awt.Container) {
                found.addAll(components((java.awt.Container) k, type));
            }
        }
        return found;
    }

    /** Moves a scrollbar as a drag of its knob would. */
    public static void adjust(java.awt.Scrollbar bar, int value) throws Exception {
        EventQueue.invokeAndWait(() -> {
            bar.setValue(value);
            bar.dispatchEvent(new java.awt.event.AdjustmentEvent(bar, java.awt.event.AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED,
                                                                 java.awt.event.AdjustmentEvent.TRACK, value));
        });
    }

    /** Makes that layer the only current one, as a page script would. */
    public void current(String layer) throws Exception {
        int l = layer(layer);
        for (int i = 0; i < map().NumOfSdoLayers; i++) {
            map().SDOLayer[i].Current = i == l;
        }
        edt(map()::LayerListChanged);
    }

    /** Presses the button of that label in the container, as a click would (a modal dialog may open). */
    public static void press(java.awt.Container c, String label) throws Exception {
        java.awt.Button b = button(c, label);
        EventQueue.invokeLater(() -> b.dispatchEvent(new java.awt.event.ActionEvent(b, java.awt.event.ActionEvent.ACTION_PERFORMED, b.getActionCommand())));
        idle();
    }

    public static java.awt.Button button(java.awt.Container c, String label) {
        for (java.awt.Button b : components(c, java.awt.Button.class)) {
            if (label.equals(b.getLabel())) {
                return b;
            }
        }
        return null;
    }

    /**
     * Chooses the item whose label starts with that text in the pop-up menus that the owner keeps,
     * as a click on the shown menu would.
     */
    public static void choose(Object owner, String label) throws Exception {
        java.awt.MenuItem item = null;
        for (Class<?> k = owner.getClass(); item == null && k != null; k = k.getSuperclass()) {
            for (java.lang.reflect.Field f : k.getDeclaredFields()) {
                if (java.awt.Menu.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    item = item != null ? item : item((java.awt.Menu) f.get(owner), label);
                }
            }
        }
        java.awt.MenuItem chosen = item;
        EventQueue.invokeLater(() -> chosen.dispatchEvent(new java.awt.event.ActionEvent(chosen, java.awt.event.ActionEvent.ACTION_PERFORMED, chosen.getActionCommand())));
        idle();
    }

    static java.awt.MenuItem item(java.awt.Menu menu, String label) {
        for (int i = 0; menu != null && i < menu.getItemCount(); i++) {
            java.awt.MenuItem m = menu.getItem(i);
            if (m.getLabel().startsWith(label)) {
                return m;
            }
            if (m instanceof java.awt.Menu && item((java.awt.Menu) m, label) != null) {
                return item((java.awt.Menu) m, label);
            }
        }
        return null;
    }

    /** A press of the toolbar button at x of a command, editor or selector applet (a menu or dialog may open). */
    public static void toolbar(Component c, int x) throws Exception {
        MouseEvent e = new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, 12, 1, false, MouseEvent.BUTTON1);
        EventQueue.invokeLater(() -> c.dispatchEvent(e));
        idle();
    }

    /** Waits up to ten seconds for a condition that another thread makes true. */
    public static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            idle();
        }
        if (!condition.call()) {
            throw new AssertionError("timed out");
        }
    }

    /** Lets the event queue deliver what is pending, paints included. */
    public static void idle() throws Exception {
        for (int i = 0; i < 3; i++) {
            EventQueue.invokeAndWait(() -> { });
            Thread.sleep(20);
        }
    }

    /** A left click (press and release) on the main map at a map point. */
    public void releaseAt(double x, double y) throws Exception {
        sitapplet_main map = map();
        mouse(map, MouseEvent.MOUSE_PRESSED, map.InvCalcolaX(x), map.InvCalcolaY(y), InputEvent.BUTTON1_DOWN_MASK, 1);
        mouse(map, MouseEvent.MOUSE_RELEASED, map.InvCalcolaX(x), map.InvCalcolaY(y), 0, 1);
    }

    /** The last showDocument call: its target, URL and the text of the page loaded. */
    public String[] lastDocument() {
        return host.documents.get(host.documents.size() - 1);
    }

    /** The colour of the main map's drawn layers at a map point. */
    public int pixel(double x, double y) throws Exception {
        sitapplet_main map = map();
        waitFor(() -> map.getImage() != null);
        int[] rgb = new int[1];
        edt(() -> rgb[0] = ((BufferedImage) map.getImage()).getRGB(map.InvCalcolaX(x), map.InvCalcolaY(y)) & 0xffffff);
        return rgb[0];
    }

    public interface Action {
        void run() throws Exception;
    }

    /**
     * Runs a page script's call on the event queue, where the applets paint: the printer applet
     * lends the map its own size while it paints.
     */
    public static void edt(Action action) throws Exception {
        Exception[] failure = new Exception[1];
        EventQueue.invokeAndWait(() -> {
            try {
                action.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        idle();
    }

    /** The requests that the server answered whose text contains all the given parts. */
    public long requests(String... parts) {
        synchronized (server.requests) {
            return server.requests.stream().filter(r -> {
                for (String p : parts) {
                    if (!r.contains(p)) {
                        return false;
                    }
                }
                return true;
            }).count();
        }
    }

    /** A mouse event of the given kind at a point of c, dispatched on the event queue. */
    public static void mouse(Component c, int id, int x, int y, int modifiers, int clicks) throws Exception {
        int button = (modifiers & InputEvent.BUTTON3_DOWN_MASK) != 0 ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1;
        if (id == MouseEvent.MOUSE_MOVED || id == MouseEvent.MOUSE_DRAGGED) {
            button = MouseEvent.NOBUTTON;
        }
        MouseEvent e = new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, clicks, false, button);
        EventQueue.invokeAndWait(() -> c.dispatchEvent(e));
    }

    public static void click(Component c, int x, int y) throws Exception {
        mouse(c, MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON1_DOWN_MASK, 1);
        mouse(c, MouseEvent.MOUSE_RELEASED, x, y, 0, 1);
        mouse(c, MouseEvent.MOUSE_CLICKED, x, y, 0, 1);
    }

    /** A left (or, with right, a right) drag from x1,y1 to x2,y2. */
    public static void drag(Component c, int x1, int y1, int x2, int y2, boolean right) throws Exception {
        int down = right ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
        mouse(c, MouseEvent.MOUSE_PRESSED, x1, y1, down, 1);
        mouse(c, MouseEvent.MOUSE_DRAGGED, (x1 + x2) / 2, (y1 + y2) / 2, down, 0);
        mouse(c, MouseEvent.MOUSE_DRAGGED, x2, y2, down, 0);
        mouse(c, MouseEvent.MOUSE_RELEASED, x2, y2, right ? InputEvent.BUTTON3_DOWN_MASK : 0, 1);
    }

    public static void key(Component c, int id, int code, int modifiers) throws Exception {
        KeyEvent e = new KeyEvent(c, id, System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED);
        EventQueue.invokeAndWait(() -> c.dispatchEvent(e));
    }

    public void close() throws Exception {
        host.close();
        server.stop();
    }
}
