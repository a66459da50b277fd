/*
 * Runs the main map with the services a page can hand it and checks that each one answers: a
 * satellite that implements only the event handler interface, a custom raster layer filled by the
 * sample page's tester applet, a login dialog opened by the server's authentication, and an
 * httpCache plus event handler set on a running map. Each test builds its own SamplePage and
 * closes it in try-with-resources, so no state passes from one test to the next.
 */
package DbMAP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import DbMAP.utils.LoginRequest;
import DbMAP.utils.httpCache;
import java.awt.EventQueue;
import java.awt.TextField;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import org.junit.Test;
import standin.SamplePage;

/** The main map with what a page hands it: custom layer handlers, a login, a cache, an event handler. */
public class MainMapServicesTest {
    /**
     * A page holding the map alone, with its project and no satellites, used by the login and
     * cache tests.
     */
    static final String MAP_ALONE = "<applet code=\"DbMAP.sitapplet_main\" name=\"map\" width=\"600\" height=\"450\">"
        + "<param name=\"project\" value=\"project.xml\"></applet>";

    /** A page's applet that follows the map through the handler interface alone, not sitapplet_base. */
    public static class Follower extends DbMAP.utils.baseForAll implements eventHandler {
        /**
         * Gets "view" added for each view change it is told of; every other callback is empty, so
         * only view changes are recorded.
         */
        final List<String> heard = new ArrayList<>();
        public void sitevent_ViewChanged(sitapplet_main a) { heard.add("view"); }
        public void sitevent_Painting(sitapplet_main a, java.awt.Graphics g) { }
        public void sitevent_Drawing(sitapplet_main a, java.awt.Graphics g, boolean end) { }
        public void sitevent_Measure(sitapplet_main a, double x, double y) { }
        public void sitevent_DeltaSelected(sitapplet_main a, double x, double y) { }
        public void sitevent_DrawnEntityListChanged(sitapplet_main a) { }
        public void sitevent_MouseOperationChanged(sitapplet_main a, int op, int sub) { }
        public void sitevent_ToolTipChanged(sitapplet_main a, String s) { }
        public void sitevent_DownloadProgress(sitapplet_main a, String layer, long n) { }
        public void sitevent_DownloadEnd(sitapplet_main a, String layer, long n) { }
        public void sitevent_DownloadStart(sitapplet_main a, String layer) { }
        public void sitevent_PickedEntity(sitapplet_main a, java.awt.event.MouseEvent e, String id) { }
        public void sitevent_Info(sitapplet_main a, sitDisplist dl, String id) { }
        public void sitevent_MouseClicked(sitapplet_main a, double x, double y) { }
        public void sitevent_MouseMoved(sitapplet_main a, double x, double y) { }
        public void sitevent_LayerListChanged(sitapplet_main a) { }
        public void sitevent_PaintStart(sitapplet_main a) { }
        public void sitevent_PaintProgress(sitapplet_main a, int n) { }
        public void sitevent_PaintEnd(sitapplet_main a) { }
        /**
         * Returns null from both custom loads, so this applet supplies no custom layer data.
         */
        public byte[] sitevent_customLayerLoad(sitapplet_main a, String n, String f, sitDisplist o, java.io.PipedOutputStream out) { return null; }
        public java.awt.Image sitevent_customRasterLoad(sitapplet_main a, String id, sitDisplist o, int w, int h,
                                                        double x1, double y1, double x2, double y2) { return null; }
    }

    @Test
    public void aMapWithoutProjectOrServerTellsAHandlerOnlyApplet() throws Exception {
        // The map's tag names no project, only its satellite, so view events must still reach an
        // applet that extends baseForAll rather than sitapplet_base.
        try (SamplePage page = new SamplePage("<applet code=\"DbMAP.sitapplet_main\" name=\"map\" width=\"600\" height=\"450\">"
                + "<param name=\"SatelliteApplet1\" value=\"follower\"></applet>"
                + "<applet code=\"DbMAP.MainMapServicesTest$Follower\" name=\"follower\" width=\"10\" height=\"10\"></applet>", null, null)) {
            Follower follower = page.applet("follower");
            // ZoomW runs on the event thread through SamplePage.edt, and the follower must have
            // heard at least one view change by the time that call returns.
            SamplePage.edt(() -> page.map().ZoomW(0, 0, 100, 100));
            assertTrue(follower.heard.contains("view"));
        }
    }

    @Test
    public void theTesterAppletFillsTheCustomRasterLayer() throws Exception {
        try (SamplePage page = new SamplePage()) {
            sitapplet_main map = page.map();
            sitDisplist background = map.getLayer(page.layer("Background"));
            assertFalse(background.errorLoading());
            // With the Tiles layer switched off, nothing covers the custom raster layer at the
            // probed point, so its colour shows there.
            map.getLayer(page.layer("Tiles")).On = false;
            SamplePage.edt(map::redraw);
            assertEquals(0xc0c0c0, page.pixel(-100, 500));      // the layer's line colour 9
        }
    }

    @Test
    public void aLoginDialogAnswersTheServersAuthentication() throws Exception {
        // The SamplePage constructor waits for the login, so it runs on another thread while this
        // one finds the dialog and answers it; on one thread the test would block before the
        // dialog could be filled.
        CompletableFuture<SamplePage> opening = CompletableFuture.supplyAsync(() -> {
            try {
                return new SamplePage(MAP_ALONE, "mapuser", "secret");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        LoginRequest dialog = SamplePage.window(LoginRequest.class);
        List<TextField> fields = SamplePage.components(dialog, TextField.class);
        // The text fields are AWT components, so they are set on the event queue; the first field
        // takes the user name and the second the password.
        EventQueue.invokeAndWait(() -> {
            fields.get(0).setText("mapuser");
            fields.get(1).setText("secret");
        });
        SamplePage.press(dialog, "Login");
        // get() waits for the page to finish opening after Login; the user name, the servlet
        // version the server reports and a painted parcel show that the login went through.
        try (SamplePage page = opening.get()) {
            assertEquals("mapuser", page.map().Username);
            assertEquals("20050321", page.map().getServletVersion(-1));
            assertEquals(0xffff00, page.pixel(150, 150));
        }
    }

    @Test
    public void aHandedInCacheServesTheSecondLoadAndAHandlerHearsTheMap() throws Exception {
        try (SamplePage page = new SamplePage(MAP_ALONE, null, null)) {
            sitapplet_main map = page.map();
            Map<String, byte[]> stored = new HashMap<>();
            List<String> hits = new ArrayList<>();
            map.setHttpCache(new httpCache() {
                // A miss returns null so the map fetches over HTTP; a hit records its URL so the
                // test can tell that the second load came from here.
                public InputStream getCachedStream(String url) {
                    if (!stored.containsKey(url)) {
                        return null;
                    }
                    hits.add(url);
                    return new ByteArrayInputStream(stored.get(url));
                }

                // Stores whatever the map hands in, keyed by URL, so the next load of the same URL
                // finds it.
                public void addToCache(String url, byte[] data) {
                    stored.put(url, data);
                }

                public void getRasterImageArea(int type, httpCache.RasterParams params) {
                }
            });
            List<String> events = new ArrayList<>();
            // An anonymous sitapplet_base overrides only the two callbacks the test needs and
            // inherits the rest.
            map.setEventHandler(new sitapplet_base() {
                public void sitevent_ViewChanged(sitapplet_main main) {
                    events.add("view");
                }

                public void sitevent_PaintEnd(sitapplet_main main) {
                    events.add("painted");
                }
            });
            // The first forced reload misses the empty store and fills it; reading a pixel waits
            // for the paint before the PARCELS requests are counted.
            SamplePage.edt(map::ReloadAllForced);
            page.pixel(150, 150);
            long parcels = page.requests("table=PARCELS");
            SamplePage.edt(map::ReloadAllForced);
            assertEquals(0xffff00, page.pixel(150, 150));
            // An unchanged request count after the second forced reload, with the parcels still
            // painted, means the PARCELS data came from the cache.
            assertEquals(parcels, page.requests("table=PARCELS"));
            assertTrue(hits.stream().anyMatch(u -> u.contains("table=PARCELS")));
            // PanTo moves the view and repaints, which must raise both a view change and a paint
            // end.
            SamplePage.edt(() -> map.PanTo(400, 400));
            assertTrue(events.contains("view"));
            assertTrue(events.contains("painted"));
        }
    }
}
