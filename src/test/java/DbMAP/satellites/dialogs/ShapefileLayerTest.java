/*
 * Exercises a layer served from a shapefile through the tester applet: drawing it, picking one of
 * its features, searching it with the command bar's search dialog, and the failure of a layer
 * whose file is missing. One page is opened for the whole class and shared by the tests, so each
 * test leaves the mouse mode and the layer list as it found them. search() makes Zones current,
 * walks the dialog's two steps and returns the values in field index 1 of the highlighted
 * features, which the dialog's result replaces on each run.
 */
package DbMAP.satellites.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import DbMAP.sitDisplist;
import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;
import DbMAP.satellites.SelectionBrowserTest;
import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.SamplePage;

public class ShapefileLayerTest {
    /**
     * Shared by every test in the class, opened once before them and closed once after.
     */
    static SamplePage page;
    /**
     * The index of the Zones layer in the map's list, looked up once.
     */
    static int zones;

    @BeforeClass
    public static void open() throws Exception {
        page = new SamplePage();
        zones = page.layer("Zones");
    }

    @AfterClass
    public static void close() throws Exception {
        page.close();
    }

    /** The command bar's Search button on the current shapefile layer, then the dialog's two steps. */
    static List<String> search(int field, int operator, String value) throws Exception {
        sitapplet_main map = page.map();
        page.current("Zones");
        // The command bar's toolbar position 228 is the Search button, which opens
        // commandSearchSHP for the current layer.
        SamplePage.toolbar(page.applet("command"), 228);
        commandSearchSHP d = SamplePage.window(commandSearchSHP.class);
        EventQueue.invokeAndWait(() -> d.searchList.select(field));
        SamplePage.press(d, "Next");
        EventQueue.invokeAndWait(() -> {
            d.searchMode.select(operator);
            d.searchValue.setText(value);
        });
        SamplePage.press(d, "OK");
        // Waits for the dialog to close, since the highlight is read only after OK has been
        // handled.
        SamplePage.waitFor(() -> !d.isShowing());
        List<String> ids = new ArrayList<>();
        map.getLayer(zones).enumHilitedEntities(map, shape -> ids.add(shape.FieldValues[1]));
        return ids;
    }

    @Test
    public void theTesterAppletServesTheShapefileLayerToDrawAndPick() throws Exception {
        sitapplet_main map = page.map();
        assertEquals(0x00ffff, page.pixel(45, 450));            // West bank's fill
        List<String> picked = new ArrayList<>();
        // An anonymous handler records the id of every picked feature.
        map.setEventHandler(new sitapplet_base() {
            public void sitevent_PickedEntity(sitapplet_main main, MouseEvent evt, String id) {
                picked.add(id);
            }
        });
        // The mode is set back to 1 at the end, so the shared page is left for the next test.
        map.SetMouseOperation(4, 0);
        SamplePage.click(map, map.InvCalcolaX(45), map.InvCalcolaY(450));
        assertEquals(Arrays.asList("2"), picked);
        assertTrue(map.getLayer(zones).Current);
        map.SetMouseOperation(1, 0);
    }

    @Test
    public void theSearchNarrowsTheLayerByEachOperator() throws Exception {
        assertEquals(Arrays.asList("2", "3"), search(0, 0, "BANK"));      // NAME contains
        // The value "grass" matches features whose KIND is shown as GRASS, so equality here
        // ignores case.
        assertEquals(Arrays.asList("1", "4"), search(1, 1, "grass"));     // KIND equal to
        assertEquals(Arrays.asList("4"), search(0, 2, "pond"));           // NAME starts with
        // zoomed to Pond field, and the selection browser shows its row
        assertEquals(550, (page.map().getXMin() + page.map().getXMax()) / 2, 1e-6);
        SamplePage.waitFor(() -> SelectionBrowserTest.rows(page).size() == 1);
        assertEquals(Arrays.asList("4", "Pond field", "GRASS", "4"), Arrays.asList(SelectionBrowserTest.rows(page).get(0)));
        // A search that matches nothing leaves no highlighted feature, so the list comes back
        // empty.
        assertTrue(search(0, 1, "nothing").isEmpty());
    }

    @Test
    public void aMissingShapefileLeavesItsLayerFailed() throws Exception {
        sitapplet_main map = page.map();
        // Adds a SHAPEFILE layer pointing at a file that does not exist; the call returns the new
        // layer's index.
        int lost = map.DrawSDO("Lost", map.getDefaultServletURL(), "missing.shp", null, "", "ID", "", "SHAPE", "", "5", "4",
                               0, 1, 10, true, "1", false, true, 0, 0, 0, false, false, 0, 0, 0, 0, 0, true, "SHAPEFILE");
        SamplePage.idle();
        sitDisplist layer = map.getLayer(lost);
        assertTrue(layer.errorLoading());
        // The failed layer must not disturb the drawing of the existing layer.
        assertEquals(0x00ffff, page.pixel(45, 450));
        // Removed so that the shared page's layer list is as before for the other tests.
        map.RemoveDraw(lost);
    }
}
