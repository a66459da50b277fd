/*
 * Clicks the command bar's buttons, the info applet and the two search forms on the shared sample
 * page, and checks the map's mode, view, fetches and opened documents after each click. The page
 * is opened once for the class, so each test restores the mouse operation, the current layer or
 * the view before it ends. SamplePage.toolbar hits a button by its x offset on the bar; the
 * offsets step by 24, and when a parameter leaves a button out, the buttons after it move left
 * into its place.
 */
package DbMAP.satellites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import DbMAP.satellites.dialogs.commandSearch;
import DbMAP.sitDisplist;
import DbMAP.sitapplet_main;
import java.awt.Choice;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Robot;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.SamplePage;

/** The command bar, the info applet and the search dialogs on the sample page. */
public class CommandBarTest {
    static SamplePage page;
    static sitapplet_main map;
    static sitapplet_command command;

    @BeforeClass
    public static void open() throws Exception {
        page = new SamplePage();
        map = page.map();
        command = page.applet("command");
    }

    @AfterClass
    public static void close() throws Exception {
        page.close();
    }

    @Test
    public void eachButtonSetsItsModeOrActs() throws Exception {
        // From the default zoom of 0.45, zoom in doubles the factor to 0.9 and zoom out halves it
        // back.
        SamplePage.toolbar(command, 12);                            // zoom in
        assertEquals(0.9, map.getZoomF(), 1e-9);
        SamplePage.toolbar(command, 36);                            // zoom out
        assertEquals(0.45, map.getZoomF(), 1e-9);
        // Pan and zoom window only set the mouse operation; they leave the view as it is.
        SamplePage.toolbar(command, 84);                            // pan
        assertEquals(sitapplet_main.MO_CENTER, map.getMouseOperation());
        SamplePage.toolbar(command, 60);                            // zoom window
        assertEquals(sitapplet_main.MO_ZOOM, map.getMouseOperation());
        SamplePage.edt(() -> map.ZoomW(0, 0, 100, 100));
        // Reset zoom returns to 0.45 after ZoomW has moved the view.
        SamplePage.toolbar(command, 108);                           // reset zoom
        assertEquals(0.45, map.getZoomF(), 1e-9);
        SamplePage.toolbar(command, 132);                           // measure
        assertEquals(sitapplet_main.MO_MEASURE, map.getMouseOperation());
        long parcels = page.requests("table=PARCELS");
        long wells = page.requests("table=WELLS");
        // Reading a pixel waits for the reload to paint, by which time each layer has been fetched
        // once more.
        SamplePage.toolbar(command, 156);                           // reload all
        page.pixel(500, 500);
        assertEquals(parcels + 1, page.requests("table=PARCELS"));
        assertEquals(wells + 1, page.requests("table=WELLS"));
        // With Wells current, the reload-current button fetches WELLS again and leaves PARCELS
        // alone.
        page.current("Wells");
        SamplePage.toolbar(command, 180);                           // reload the current layer
        page.pixel(500, 500);
        assertEquals(parcels + 1, page.requests("table=PARCELS"));
        assertEquals(wells + 2, page.requests("table=WELLS"));
        // info: a pick opens the feature's info page in the Info frame; a click on empty ground opens
        // nothing, zooms nothing and stays in Info
        page.current("Parcels");
        SamplePage.toolbar(command, 204);
        assertEquals(sitapplet_main.MO_PICKENTITY, map.getMouseOperation());
        // The map point 450,150 falls in parcel 2, whose info page opens in the Info frame with
        // its table, id, layer and ident field.
        SamplePage.click(map, map.InvCalcolaX(450), map.InvCalcolaY(150));
        assertEquals("Info", page.lastDocument()[0]);
        assertTrue(page.lastDocument()[1].endsWith("/info?TableName=PARCELS&ElemId=2&LayerName=Parcels&IdentField=ID"));
        int documents = page.host.documents.size();
        // Here 20,200 are pixels, not map units, and they miss every feature.
        SamplePage.click(map, 20, 200);
        assertEquals(sitapplet_main.MO_PICKENTITY, map.getMouseOperation());
        assertEquals(0.45, map.getZoomF(), 1e-9);
        assertEquals(documents, page.host.documents.size());
        // Mouse operation 1 is restored so that the next test on the shared map starts from it.
        SamplePage.edt(() -> map.SetMouseOperation(1, 0));
    }

    @Test
    public void aButtonShowsItsTooltipAtRest() throws Exception {
        // The Robot reads the real screen, so this test needs a visible display.
        Robot robot = new Robot();
        Point origin = command.getLocationOnScreen();
        // Offset 30 lies on the second button, zoom out; only a mouse move is sent, and the
        // tooltip appears once the pointer rests there.
        SamplePage.mouse(command, MouseEvent.MOUSE_MOVED, 30, 12, 0, 0);
        // The tooltip counts as shown once any pixel 20 below the bar's top, from x 30 to 115, has
        // the tooltip's background colour.
        SamplePage.waitFor(() -> {
            for (int x = 30; x < 120; x += 5) {
                if (robot.getPixelColor(origin.x + x, origin.y + 20).equals(new Color(204, 204, 102))) {
                    return true;
                }
            }
            return false;
        });
        assertEquals("Zoom Out", command.tooltipZoomOut);
    }

    @Test
    public void buttonsLeftOutByTheirParameter() throws Exception {
        // The two left-out buttons free their places, so offset 12 now hits zoom out and offset 36
        // hits pan.
        try (SamplePage other = new SamplePage("<applet code=\"DbMAP.sitapplet_main\" name=\"map\" width=\"600\" height=\"450\">"
                + "<param name=\"project\" value=\"project.xml\"><param name=\"SatelliteApplet1\" value=\"command\"></applet>"
                + "<applet code=\"DbMAP.satellites.sitapplet_command\" name=\"command\" width=\"240\" height=\"24\">"
                + "<param name=\"BUT_ZOOM_IN\" value=\"N\"><param name=\"BUT_ZOOM_WIN\" value=\"N\"></applet>", null, null)) {
            sitapplet_command bar = other.applet("command");
            BufferedImage img = new BufferedImage(240, 24, BufferedImage.TYPE_INT_RGB);
            EventQueue.invokeAndWait(() -> bar.paint(img.getGraphics()));
            SamplePage.toolbar(bar, 12);                            // now zoom out
            // Zoom out halves the default 0.45 to 0.225.
            assertEquals(0.225, other.map().getZoomF(), 1e-9);
            SamplePage.toolbar(bar, 36);                            // now pan
            assertEquals(sitapplet_main.MO_CENTER, other.map().getMouseOperation());
        }
    }

    @Test
    public void theInfoAppletOpensThePickedFeaturesPage() throws Exception {
        sitapplet_info info = page.applet("info");
        page.current("Wells");
        // After setPickEntity, a click on Well 2 at 600,250 opens a document whose URL names
        // WELLS, id 2 and the layer, and whose body holds the well's name.
        SamplePage.edt(info::setPickEntity);
        int before = page.host.documents.size();
        SamplePage.click(map, map.InvCalcolaX(600), map.InvCalcolaY(250));
        assertTrue(page.host.documents.size() > before);
        assertTrue(page.lastDocument()[1].contains("TableName=WELLS&ElemId=2&LayerName=Wells"));
        assertTrue(page.lastDocument()[2].contains("<td>Well 2</td>"));
        SamplePage.edt(() -> map.SetMouseOperation(1, 0));
    }

    @Test
    public void aPredefinedSearchZoomsToItsResultAndHighlightsIt() throws Exception {
        page.current("Parcels");
        // Offset 228 opens the search dialog, whose first predefined search for Parcels is By
        // name.
        SamplePage.toolbar(command, 228);                           // the search dialog
        commandSearch dialog = SamplePage.window(commandSearch.class);
        Choice searches = SamplePage.components(dialog, Choice.class).get(0);
        assertEquals("By name", searches.getItem(0));
        // The typed text is wrapped in percent signs and both sides are compared in upper case, so
        // the lower-case "parcel c" finds Parcel C.
        EventQueue.invokeAndWait(() -> SamplePage.components(dialog, TextField.class).get(0).setText("parcel c"));
        SamplePage.press(dialog, "Search");
        // The dialog closes itself when the search is done, so the view is checked only after
        // that.
        SamplePage.waitFor(() -> !dialog.isShowing());
        assertEquals(1, page.requests("select_extension", "wherecond=UPPER(NAME) LIKE UPPER('%parcel c%')"));
        // Parcel C spans 100-450 in x, so the view centres on 275.
        assertEquals(275, (map.getXMin() + map.getXMax()) / 2, 1e-6);
        sitDisplist parcels = map.getLayer(page.layer("Parcels"));
        assertTrue(parcels.isHilited());
        java.util.List<String> ids = new java.util.ArrayList<>();
        // The found parcel is highlighted, and the single highlighted entity has ID 3 in its
        // second field value.
        parcels.enumHilitedEntities(map, s -> ids.add(s.FieldValues[1]));
        assertEquals(java.util.Arrays.asList("3"), ids);
        // the search applet of the page, with its zoom preserved
        sitapplet_search search = page.applet("search");
        Choice choice = SamplePage.components(search, Choice.class).get(0);
        EventQueue.invokeAndWait(() -> {
            // Choice.select fires no item event, so itemStateChanged is called by hand to load the
            // chosen search's form.
            choice.select("Parcels - By name");
            search.itemStateChanged(new ItemEvent(choice, ItemEvent.ITEM_STATE_CHANGED, "Parcels - By name", ItemEvent.SELECTED));
        });
        SamplePage.idle();
        double zoom = map.getZoomF();
        EventQueue.invokeAndWait(() -> SamplePage.components(search, TextField.class).get(0).setText("Parcel A"));
        // Only the preserve current zoom box is checked, so the search recentres on Parcel A at
        // 250 and keeps the zoom read just before.
        for (java.awt.Checkbox box : SamplePage.components(search, java.awt.Checkbox.class)) {
            box.setState(box.getLabel().equals("preserve current zoom"));
        }
        SamplePage.press(search, "Search");
        assertEquals(250, (map.getXMin() + map.getXMax()) / 2, 1e-6);
        assertEquals(zoom, map.getZoomF(), 1e-9);
        // The default view is restored for the later tests.
        SamplePage.edt(() -> map.ZoomDefault(false));
    }

    @Test
    public void theSearchListFollowsTheLayersAndTheirNames() throws Exception {
        sitapplet_search search = page.applet("search");
        Choice choice = SamplePage.components(search, Choice.class).get(0);
        sitDisplist parcels = map.getLayer(page.layer("Parcels"));
        // a search without parameters, listed and then compared with itself
        parcels.predefinedSearches.addElement(new DbMAP.SearchDef("All", "Every parcel", "1 = 1"));
        // Two LayerListChanged calls in a row still leave three entries, so the list is built
        // afresh each time rather than appended to.
        SamplePage.edt(map::LayerListChanged);
        SamplePage.edt(map::LayerListChanged);
        assertEquals(3, choice.getItemCount());
        // Removing the search at index 1 takes one entry off the list.
        parcels.predefinedSearches.removeElementAt(1);
        SamplePage.edt(map::LayerListChanged);
        assertEquals(2, choice.getItemCount());
        // a layer name with a hyphen, and a value with a quote that stays text
        parcels.Name = "Land-parcels";
        try {
            SamplePage.edt(map::LayerListChanged);
            EventQueue.invokeAndWait(() -> {
                // The entry label joins the layer name and the search name with " - ", and the
                // hyphen inside the layer name must not break the lookup of the layer.
                choice.select("Land-parcels - By name");
                search.itemStateChanged(new ItemEvent(choice, ItemEvent.ITEM_STATE_CHANGED, "Land-parcels - By name", ItemEvent.SELECTED));
            });
            SamplePage.idle();
            // The single quote is doubled in the where clause, so it stays part of the text.
            EventQueue.invokeAndWait(() -> SamplePage.components(search, TextField.class).get(0).setText("o'"));
            SamplePage.press(search, "Search");
            assertEquals(1, page.requests("select_extension", "wherecond=UPPER(NAME) LIKE UPPER('%o''%')"));
        } finally {
            // The name and the view are restored even when an assertion fails, since later tests
            // depend on them.
            parcels.Name = "Parcels";
            SamplePage.edt(() -> map.ZoomDefault(true));
        }
        // its fields' bordered panel has a size before it is shown
        assertTrue(new DbMAP.utils.BorderedPanel("Fields", new java.awt.BorderLayout()).getPreferredSize().height > 0);
    }
}
