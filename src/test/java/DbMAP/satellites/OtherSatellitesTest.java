/*
 * Checks the smaller satellites of a sample page: status bar, scale bar, GPS markers, reload, a
 * transparent overlay, localised strings, the tester applet and the ShapeAnalizer dialog. The
 * private String state of an applet is read by reflection through field(), and what a component
 * draws is captured with painted(). marker() repaints the map into a caller's image each time it
 * is called, so waitFor can poll it while the GPS satellite refreshes in the background. Each test
 * opens its own page in try-with-resources; the default page starts centred on (500, 500) at 0.45
 * pixels per map unit, which the derived values below rely on.
 */
package DbMAP.satellites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import DbMAP.satellites.dialogs.ShapeAnalizer;
import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;
import DbMAP.utils.sitHttpReader;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.List;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import org.junit.Test;
import standin.SamplePage;

/** Status bar, scale bar, GPS, reload, transparency, localisation, the tester applet and ShapeAnalizer. */
public class OtherSatellitesTest {

    /**
     * getDeclaredField looks only at the applet's own class, so the field must be declared there
     * and hold a String, or the cast fails.
     */
    static String field(Object applet, String name) throws Exception {
        java.lang.reflect.Field f = applet.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (String) f.get(applet);
    }

    /**
     * Paints on the event thread into an RGB image of the component's current size; a component of
     * zero width or height cannot be captured, since the image needs both above zero.
     */
    static BufferedImage painted(java.awt.Component c) throws Exception {
        BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        EventQueue.invokeAndWait(() -> c.paint(img.getGraphics()));
        return img;
    }

    /** Whether the map, painted into shown, has a GPS marker's red centre at that map point. */
    static boolean marker(sitapplet_main map, BufferedImage shown, double x, double y) throws Exception {
        // Repaints on every call so that a marker moved since the last poll shows; the alpha byte
        // is masked off before the comparison with pure red.
        EventQueue.invokeAndWait(() -> map.paint(shown.getGraphics()));
        return (shown.getRGB(map.InvCalcolaX(x), map.InvCalcolaY(y)) & 0xffffff) == 0xff0000;
    }

    @Test
    public void statusScaleGpsAndReloadFollowTheMap() throws Exception {
        try (SamplePage page = new SamplePage()) {
            sitapplet_main map = page.map();
            sitapplet_statbar statbar = page.applet("statbar");
            // the status bar: the pointer's map coordinates, the downloads, the mode and the measure
            SamplePage.mouse(map, MouseEvent.MOUSE_MOVED, 300, 225, 0, 0);
            assertEquals("X: 500 Y: 500", field(statbar, "statusText"));
            SamplePage.edt(map::ReloadAllForced);
            page.pixel(500, 500);
            assertEquals("Completed", field(statbar, "statusText"));
            SamplePage.edt(() -> map.SetMouseOperation(sitapplet_main.MO_CENTER, 0));
            assertEquals("Pan mode", field(statbar, "message"));
            // Measure mode counts distance between presses: 45 pixels apart at 0.45 pixels per
            // unit gives 45 / 0.45 = 100 map units.
            SamplePage.edt(() -> map.SetMouseOperation(sitapplet_main.MO_MEASURE, 0));
            SamplePage.mouse(map, MouseEvent.MOUSE_PRESSED, 100, 100, java.awt.event.InputEvent.BUTTON1_DOWN_MASK, 1);
            SamplePage.mouse(map, MouseEvent.MOUSE_PRESSED, 145, 100, java.awt.event.InputEvent.BUTTON1_DOWN_MASK, 1);
            assertEquals(" - Distance:100.0", field(statbar, "message2"));
            // Back to zoom mode so that later presses on the map are not taken as measure points.
            SamplePage.edt(() -> map.SetMouseOperation(sitapplet_main.MO_ZOOM, 0));
            // the scale bar: at 0.45 pixels a unit one step (500) is too long; zoomed in, 100 m steps
            sitapplet_scalimetro scale = page.applet("scale");
            assertEquals("0.5 km", field(scale, "etichetta"));
            SamplePage.edt(map::ZoomIn);
            SamplePage.waitFor(() -> "100.0 mt".equals(field(scale, "etichetta")));
            BufferedImage bar = painted(scale);
            // The painted bar alternates colours: white at x 40 and black at x 120 on row 8.
            assertEquals(0xffffff, bar.getRGB(40, 8) & 0xffffff);
            assertEquals(0x000000, bar.getRGB(120, 8) & 0xffffff);
            SamplePage.edt(map::ZoomOut);
            // the GPS markers, moved when the table is updated, and a pan to one of them
            BufferedImage shown = new BufferedImage(600, 450, BufferedImage.TYPE_INT_RGB);
            // The markers come from periodic polling, so each position is waited for rather than
            // checked once.
            SamplePage.waitFor(() -> marker(map, shown, 300, 470));
            // SIT_Execute returns 0 here; the moved marker must then appear at (700, 700) after a
            // later poll.
            assertEquals(0, sitHttpReader.SIT_Execute(null, map, "UPDATE GPS SET X = 700, Y = 700 WHERE NAME = 'Truck'"));
            SamplePage.waitFor(() -> marker(map, shown, 700, 700));
            // a reply cut short inside a marker keeps the whole markers before it, and polling goes on
            assertEquals(0, sitHttpReader.SIT_Execute(null, map, "UPDATE GPS SET NAME = 'Van|1' WHERE NAME = 'Van'"));
            SamplePage.waitFor(() -> marker(map, shown, 1, 650));
            assertEquals(0, sitHttpReader.SIT_Execute(null, map, "UPDATE GPS SET NAME = 'Van' WHERE NAME = 'Van|1'"));
            SamplePage.waitFor(() -> !marker(map, shown, 1, 650));
            sitapplet_gps gps = page.applet("gps");
            // The lower-case name still finds the marker named Van and centres the view on its x,
            // 650.
            SamplePage.edt(() -> gps.panToGPS("van"));
            assertEquals(650, (map.getXMin() + map.getXMax()) / 2, 1e-6);
            // a pan before the first poll finds no marker; a stop and start while it sleeps leaves one poller
            new sitapplet_gps().panToGPS("van");
            // stop and start are run back to back on the event thread, while the poller is between
            // polls.
            SamplePage.edt(() -> {
                gps.stop();
                gps.start();
            });
            // The sleep outlasts the poll interval, so any second poller left running would show
            // up in the count.
            Thread.sleep(3000);
            // Counts live threads with sitapplet_gps.run on their stack; exactly one must remain.
            assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> java.util.Arrays.stream(t.getStackTrace())
                .anyMatch(f -> f.getClassName().equals(sitapplet_gps.class.getName()) && f.getMethodName().equals("run"))).count());
            // the reload applet: a view change fetches the new window
            SamplePage.edt(() -> map.PanTo(3000, 3000));
            page.pixel(3000, 3000);
            assertEquals(1, page.requests("table=PARCELS", "x1=2333.3"));
        }
    }

    @Test
    public void aTransparentSatelliteShowsTheMapLightened() throws Exception {
        // The page is built from applet tags: the map names "ghost" as its satellite, and "ghost"
        // covers the whole map with transparency on.
        try (SamplePage page = new SamplePage("<applet code=\"DbMAP.sitapplet_main\" name=\"map\" width=\"600\" height=\"450\">"
                + "<param name=\"project\" value=\"project.xml\"><param name=\"SatelliteApplet1\" value=\"ghost\"></applet>"
                + "<applet code=\"DbMAP.satellites.sitapplet_info\" name=\"ghost\" width=\"600\" height=\"450\">"
                + "<param name=\"transparency\" value=\"Y\"></applet>", null, null)) {
            int drawn = page.pixel(150, 150);
            BufferedImage ghost = painted(page.applet("ghost"));
            sitapplet_main map = page.map();
            // The ghost is captured at the screen position of the same map point the map's own
            // pixel was read at.
            int shown = ghost.getRGB(map.InvCalcolaX(150), map.InvCalcolaY(150)) & 0xffffff;
            assertNotEquals(drawn, shown);
            // Compares only the blue byte, which starts low in yellow and must rise in the
            // overlay's lightened copy.
            assertTrue((shown & 0xff) > (drawn & 0xff));                // yellow turned paler
        }
    }

    @Test
    public void localisedStringsAndTheirKeys() throws Exception {
        // The extra arguments supply an i18n.properties resource, whose keys join the applet class
        // name and the string name with a dot.
        try (SamplePage page = new SamplePage("<applet code=\"DbMAP.sitapplet_main\" name=\"map\" width=\"600\" height=\"450\">"
                + "<param name=\"project\" value=\"project.xml\"><param name=\"SatelliteApplet1\" value=\"command\">"
                + "<param name=\"SatelliteApplet2\" value=\"keys\"></applet>"
                + "<applet code=\"DbMAP.satellites.sitapplet_command\" name=\"command\" width=\"240\" height=\"24\"></applet>"
                + "<applet code=\"DbMAP.satellites.sitapplet_statbar\" name=\"keys\" width=\"300\" height=\"30\">"
                + "<param name=\"i18n_debug\" value=\"Y\"></applet>", null, null,
                "i18n.properties", "sitapplet_command.zoomIn=Ingrandisci\nsitapplet_statbar.pan=Spostamento\n")) {
            sitapplet_command command = page.applet("command");
            assertEquals("Ingrandisci", command.tooltipZoomIn);
            // With no entry for zoomOut, the built-in English text is kept.
            assertEquals("Zoom Out", command.tooltipZoomOut);
            sitapplet_statbar keys = page.applet("keys");
            assertEquals("Spostamento", keys.strPan);
            // With i18n_debug set to Y, a string that has no entry shows its own key instead of
            // the English text.
            assertEquals("sitapplet_statbar.zoomW", keys.strZoomW);
        }
    }

    @Test
    public void theTesterAppletLoadsItsOwnProjectAndView() throws Exception {
        try (SamplePage page = new SamplePage()) {
            sitapplet_main map = page.map();
            sitapplet_base tester = page.applet("tester");
            // A click on the tester applet loads its project and view, and idle lets that finish
            // before the view is read.
            SamplePage.click(tester, 10, 5);
            SamplePage.idle();
            // its project file:/c:/test_shape/info_shape.xml is not on this machine; its view is
            assertEquals((1639430 + 1639700) / 2.0, (map.getXMin() + map.getXMax()) / 2, 1e-6);
            assertEquals((5004773 + 5004979) / 2.0, (map.getYMin() + map.getYMax()) / 2, 1e-6);
        }
    }

    @Test
    public void shapeAnalizerOpensAsBuilt() throws Exception {
        try (SamplePage page = new SamplePage()) {
            sitapplet_main map = page.map();
            ShapeAnalizer[] dialog = new ShapeAnalizer[1];
            // Built and shown on the event thread with invokeLater, so the test thread is free
            // even if showing blocks; the array lets the lambda store the dialog.
            EventQueue.invokeLater(() -> {
                dialog[0] = new ShapeAnalizer(new Frame(""), "Shapes", map.getLayer(page.layer("Parcels")), map);
                dialog[0].show();
            });
            ShapeAnalizer shown = SamplePage.window(ShapeAnalizer.class);
            assertEquals(1, SamplePage.components(shown, List.class).size());
            assertTrue(SamplePage.button(shown, "Zoom") != null && SamplePage.button(shown, "Pan") != null);
            // A closing event sent to the window, as the window manager would send, must hide the
            // dialog.
            EventQueue.invokeAndWait(() -> shown.dispatchEvent(new WindowEvent(shown, WindowEvent.WINDOW_CLOSING)));
            SamplePage.waitFor(() -> !shown.isShowing());
        }
    }
}
