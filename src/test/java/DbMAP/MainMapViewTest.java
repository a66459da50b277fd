/*
 * Drives the main map's view, project loading, reloads and run-time layer changes on one page that
 * holds the map and an overview satellite, opened once for the whole class. The tests share that
 * page, so the @Before step puts the map back into zoom mode at its default view before each test,
 * and tests that change layer flags undo them before they end. Expected fetches are checked by
 * counting the sample server's requests that match given URL fragments, before and after each
 * step.
 */
package DbMAP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.SamplePage;

/** The main map's view, project, reload and layer jobs, on a page of the map and its overview. */
public class MainMapViewTest {
    /**
     * The map sends its view to the overview named in SatelliteApplet1; the overview loads the
     * same project with its overview parameter set.
     */
    static final String PAGE = "<applet code=\"DbMAP.sitapplet_main\" name=\"map\" width=\"600\" height=\"450\">"
        + "<param name=\"project\" value=\"project.xml\"><param name=\"SatelliteApplet1\" value=\"overview\"></applet>"
        + "<applet code=\"DbMAP.sitapplet_main\" name=\"overview\" width=\"200\" height=\"150\">"
        + "<param name=\"project\" value=\"project.xml\"><param name=\"overview\" value=\"Y\"></applet>";
    /**
     * A second project, served as wells.xml, with a single Wells layer whose default view is
     * computed from the PARCELS rows that match LANDUSE = 'TOWN'.
     */
    static final String WELLS_ONLY = "<DbMAP_asj_Project><ServerURL>servlet?cmd=</ServerURL>"
        + "<default_view_computed><table>PARCELS</table><shape_field>SHAPE</shape_field><where>LANDUSE = 'TOWN'</where></default_view_computed>"
        + "<Layer><name>Wells</name><table>WELLS</table><ident>ID</ident><line_color>1</line_color><point_style>2</point_style></Layer>"
        + "</DbMAP_asj_Project>";
    static SamplePage page;
    static sitapplet_main map;

    @BeforeClass
    public static void open() throws Exception {
        page = new SamplePage(PAGE, null, null, "wells.xml", WELLS_ONLY);
        map = page.map();
    }

    @AfterClass
    public static void close() throws Exception {
        page.close();
    }

    @Before
    public void initialView() throws Exception {
        // Restoring zoom mode and the default view before each test keeps the results independent
        // of test order; the default view has centre 500,500 and zoom 0.45.
        map.SetMouseOperation(sitapplet_main.MO_ZOOM, 0);
        map.ZoomDefault(true);
        SamplePage.idle();
    }

    /**
     * Compares the centre and the zoom factor within 1e-6, since they come from floating-point
     * arithmetic.
     */
    static void assertView(double x, double y, double zoom) {
        assertEquals(x, map.XCenter, 1e-6);
        assertEquals(y, map.YCenter, 1e-6);
        assertEquals(zoom, map.getZoomF(), 1e-6);
    }

    @Test
    public void startFromApplicationParametersAlone() throws Exception {
        // The layers come from the numbered LayerTable, LayerShape and related parameters, and the
        // start view comes from PanToZoom, with no project file: the window 0,0-500,500 gives
        // centre 250 and zoom 450 pixels over 500 units, 0.9.
        try (SamplePage params = new SamplePage("<applet code=\"DbMAP.sitapplet_main\" name=\"map\" width=\"600\" height=\"450\">"
                + "<param name=\"BaseCall\" value=\"servlet?cmd=\">"
                + "<param name=\"LayerTable1\" value=\"PARCELS\"><param name=\"LayerShape1\" value=\"SHAPE\"><param name=\"LayerIdent1\" value=\"ID\">"
                + "<param name=\"LayerFillColor1\" value=\"2\"><param name=\"LayerFill1\" value=\"1\"><param name=\"LayerXORMode1\" value=\"N\">"
                + "<param name=\"LayerTable2\" value=\"WELLS\"><param name=\"LayerShape2\" value=\"SHAPE\">"
                + "<param name=\"PanToZoomX1\" value=\"0\"><param name=\"PanToZoomY1\" value=\"0\">"
                + "<param name=\"PanToZoomX2\" value=\"500\"><param name=\"PanToZoomY2\" value=\"500\"></applet>", null, null)) {
            sitapplet_main m = params.map();
            assertEquals(2, m.NumOfSdoLayers);
            assertEquals(250, m.XCenter, 1e-6);
            assertEquals(0.9, m.getZoomF(), 1e-6);
            assertEquals(0xffff00, params.pixel(150, 150));
            // The second layer names only a table and a shape field, and it is still fetched
            // exactly once.
            assertEquals(1, params.requests("select_displist_ext", "table=WELLS", "shapefield=SHAPE"));
        }
    }

    @Test
    public void anotherProjectAtRunTimeWithItsOwnOrAGivenView() throws Exception {
        try (SamplePage other = new SamplePage(PAGE, null, null, "wells.xml", WELLS_ONLY,
                                               "all.xml", WELLS_ONLY.replace("<where>LANDUSE = 'TOWN'</where>", ""))) {
            sitapplet_main m = other.map();
            // initProject loads the other project in place of the first; idle waits for the
            // loading to finish before the layer count is read.
            m.initProject(other.url("wells.xml").toString());
            SamplePage.idle();
            assertEquals(1, m.NumOfSdoLayers);
            // the computed view: parcel C, 100,500-450,850, and 10% around it
            assertEquals(1, other.requests("select_extension", "table=PARCELS", "wherecond=LANDUSE = 'TOWN'"));
            // Parcel C spans 100-450 by 500-850, so the centre of its extent, widened by 10%, is
            // 275,675.
            assertEquals(275, m.XCenter, 1e-6);
            assertEquals(675, m.YCenter, 1e-6);
            assertEquals(0xff0000, other.pixel(250, 700));    // Well 1 as a red dot
            // When a window is given, the project's computed view is not used: 0,0-200,200 gives
            // centre 100 and zoom 450 pixels over 200 units, 2.25.
            m.initProject(other.url("wells.xml").toString(), 0, 0, 200, 200);
            assertEquals(100, m.XCenter, 1e-6);
            assertEquals(2.25, m.getZoomF(), 1e-6);
            // a computed view without a where takes every shape of its table
            m.initProject(other.url("all.xml").toString());
            assertEquals(1, other.requests("select_extension", "table=PARCELS", "wherecond=*"));
        }
    }

    @Test
    public void zoomsAndPansByMouseAndScript() throws Exception {
        // mode 1: the dragged rectangle
        double x1 = map.CalcolaX(100), y1 = map.CalcolaY(100), x2 = map.CalcolaX(250), y2 = map.CalcolaY(250);
        // The pixel corners are turned into map units before the drag, because the drag changes
        // the view they depend on; the dragged square then fits its width into 450 pixels, the
        // map's smaller side.
        SamplePage.drag(map, 100, 100, 250, 250, false);
        assertView((x1 + x2) / 2, (y1 + y2) / 2, 450 / (x2 - x1));
        // ZoomIn doubles the zoom factor about the same centre, and the two ZoomOut calls then
        // halve it twice, down to 225 over the width.
        map.ZoomIn();
        assertView((x1 + x2) / 2, (y1 + y2) / 2, 900 / (x2 - x1));
        map.ZoomOut();
        map.ZoomOut();
        assertView((x1 + x2) / 2, (y1 + y2) / 2, 225 / (x2 - x1));
        // ZoomW fits 0,0-100,100 into 450 pixels, giving 4.5; PanTo then moves only the centre.
        map.ZoomW(0, 0, 100, 100);
        assertView(50, 50, 4.5);
        map.PanTo(300, 200);
        assertView(300, 200, 4.5);
        // mode 2: a drag of 45 pixels moves the centre 10 units the other way; a right drag zooms out
        map.SetMouseOperation(sitapplet_main.MO_CENTER, 0);
        // At zoom 4.5 a 45-pixel drag to the right is 45 / 4.5 = 10 units, so the centre goes from
        // 300 to 290.
        SamplePage.drag(map, 300, 225, 345, 225, false);
        assertView(290, 200, 4.5);
        // The right-button drag keeps the centre and lowers the zoom from 4.5 to 3.
        SamplePage.drag(map, 300, 100, 300, 175, true);
        assertView(290, 200, 4.5 * 300 / 450);
        // ZoomDefault(false) also returns to centre 500,500 and zoom 0.45, which is 450 pixels
        // over 1000 units.
        map.ZoomDefault(false);
        assertView(500, 500, 0.45);
    }

    @Test
    public void theOverviewShowsTheMainViewAndDrivesIt() throws Exception {
        sitapplet_main overview = page.applet("overview");
        // At zoom 0.9 the 600-pixel-wide map spans 666.7 units, so the main view runs from about
        // -83.3 to 583.3 in x.
        map.ZoomW(0, 0, 500, 500);
        SamplePage.idle();
        BufferedImage img = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
        overview.paint(img.getGraphics());
        // The overview's own paint must show red both at the main view's left edge and at its top
        // edge, each taken at 250 on the other axis.
        assertEquals(0xff0000, img.getRGB(overview.InvCalcolaX(map.getXMin()), overview.InvCalcolaY(250)) & 0xffffff);
        assertEquals(0xff0000, img.getRGB(overview.InvCalcolaX(250), overview.InvCalcolaY(map.getYMax())) & 0xffffff);
        // a rectangle dragged on the overview becomes the main view
        SamplePage.drag(overview, overview.InvCalcolaX(100), overview.InvCalcolaY(100), overview.InvCalcolaX(300), overview.InvCalcolaY(300), false);
        // The rectangle dragged over 100-300 on the overview centres the main map at 200,200; the
        // tolerance of 2 units allows for the whole-pixel drag points. The overview keeps its own
        // zoom of 150 pixels over 1000 units.
        assertEquals(200, map.XCenter, 2);
        assertEquals(200, map.YCenter, 2);
        assertEquals(0.15, overview.getZoomF(), 1e-6);
    }

    @Test
    public void reloadsFetchTheNewWindowOrTheLayersAsked() throws Exception {
        long parcels = page.requests("table=PARCELS");
        long wells = page.requests("table=WELLS");
        // Panning far away does not by itself fetch PARCELS.
        map.PanTo(3000, 3000);
        SamplePage.idle();
        assertEquals(parcels, page.requests("table=PARCELS"));
        map.ReloadAll();
        SamplePage.idle();
        // ReloadAll fetches the new window: at zoom 0.45 the 600 pixels span 1333.3 units, so
        // centre 3000 gives x1 = 3000 - 666.7 = 2333.3.
        assertEquals(1, page.requests("table=PARCELS", "x1=2333.3"));
        // A second ReloadAll over the same window fetches nothing more, while ReloadAllForced
        // fetches every layer again.
        map.ReloadAll();
        SamplePage.idle();
        assertEquals(parcels + 1, page.requests("table=PARCELS"));
        map.ReloadAllForced();
        SamplePage.idle();
        assertEquals(parcels + 2, page.requests("table=PARCELS"));
        assertEquals(wells + 2, page.requests("table=WELLS"));
        int parcelsLayer = page.layer("Parcels");
        // Only the Parcels layer is marked current, so ReloadCurrentLayer fetches PARCELS alone.
        for (int i = 0; i < map.NumOfSdoLayers; i++) {
            map.SDOLayer[i].Current = i == parcelsLayer;
        }
        assertTrue(map.ReloadCurrentLayer());
        SamplePage.idle();
        assertEquals(parcels + 3, page.requests("table=PARCELS"));
        // ReloadLayer fetches just the layer at the given index.
        map.ReloadLayer(page.layer("Wells"));
        SamplePage.idle();
        assertEquals(parcels + 3, page.requests("table=PARCELS"));
        assertEquals(wells + 3, page.requests("table=WELLS"));
        // The flag is cleared because the other tests share this page.
        map.SDOLayer[parcelsLayer].Current = false;
    }

    @Test
    public void layersAddedChangedMovedAndRemovedAtRunTime() throws Exception {
        int n = map.NumOfSdoLayers;
        // The added layer goes on top at index n and shows only wells deeper than 40, which is
        // sent as its where clause.
        int wells = map.AddDraw("Deep wells", "WELLS", "SHAPE", "DEPTH > 40", 1, 2, 0, 1);
        assertEquals(n + 1, map.NumOfSdoLayers);
        assertEquals(0xff0000, page.pixel(600, 250));             // Well 2 as a red dot
        assertEquals(1, page.requests("table=WELLS", "where=DEPTH > 40"));
        // A new where clause refetches the layer, so Well 3 appears and Well 2 disappears.
        map.ResetLayerWhere(wells, "DEPTH < 20");
        assertEquals(0xff0000, page.pixel(750, 650));             // Well 3
        assertNotEquals(0xff0000, page.pixel(600, 250));
        // A label field joins the requested fields, after SHAPE.
        map.setLayerLabel(wells, "NAME");
        SamplePage.idle();
        assertEquals(1, page.requests("table=WELLS", "fields=SHAPE,NAME", "where=DEPTH < 20"));
        // moved to the bottom, the rasters cover it
        assertFalse(map.MoveLayer(wells, n + 1));
        // Index n+1 is past the last layer, so that move is refused; moving to index 0 puts the
        // layer at the bottom, under the rasters.
        assertTrue(map.MoveLayer(wells, 0));
        assertEquals("Deep wells", map.getLayer(0).Name);
        assertNotEquals(0xff0000, page.pixel(750, 650));
        long tiffs = page.requests("select_tiff_area", "filename=ortho.png", "width=600");
        // A raster layer added at run time fetches its area once, at the map's 600-pixel width.
        int ortho = map.AddDrawUnion("Orthophoto again", "ortho.png", "TIFFMAP", "SHAPE", "", 7, 0, 0, 4);
        SamplePage.idle();
        assertEquals(tiffs + 1, page.requests("select_tiff_area", "filename=ortho.png", "width=600"));
        // The raster is removed first, from the top index; removing layer 0 first would shift it
        // down one place.
        map.RemoveDraw(ortho);
        map.RemoveDraw(0);
        assertEquals(n, map.NumOfSdoLayers);
        assertEquals("Background", map.getLayer(0).Name);
    }
}
