/*
 * Runs the main map applet of the sample page against a local map server and checks what it reads,
 * draws and sends. One page is opened before all the tests and closed after them, so the tests
 * share its map, its layers and the server's request log. Each test acts through page-script calls
 * run on the event queue, then reads records, pixels or logged requests. A test that changes the
 * view or a layer's filter puts it back at its end, so that tests run later still find the default
 * view and full layers.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import DbMAP.sitapplet_main;
import DbMAP.utils.MemShape;
import DbMAP.utils.sitHttpReader;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MapServerTest {
    /**
     * Shared by every test; created in open and closed in close.
     */
    static SamplePage page;

    @BeforeClass
    public static void open() throws Exception {
        page = new SamplePage();
    }

    @AfterClass
    public static void close() throws Exception {
        page.close();
    }

    @Test
    public void theThreeVectorLayersArriveWithTheirTypesIdsAndLabels() throws Exception {
        sitapplet_main map = page.map();
        MemShape[] parcels = page.records("Parcels");
        assertEquals(4, parcels.length);
        for (int i = 0; i < 4; i++) {
            assertEquals(MemShape.MEM_SHAPE_TYPE_POLYGON, parcels[i].Type);
            // Field 1 holds each parcel's number, so the records come back in the order 1 to 4.
            assertEquals(String.valueOf(i + 1), parcels[i].FieldValues[1]);
        }
        assertEquals("Parcel A", parcels[0].FieldValues[0]);
        assertEquals(10, parcels[0].NumOfPoints);     // the outer ring and the hole, each closed
        assertEquals(2, parcels[0].NumOfSubParts);
        MemShape[] roads = page.records("Roads");
        assertEquals(2, roads.length);
        assertEquals(MemShape.MEM_SHAPE_TYPE_ARC, roads[1].Type);
        assertEquals(2, roads[1].NumOfSubParts);
        MemShape[] wells = page.records("Wells");
        assertEquals(3, wells.length);
        assertEquals(MemShape.MEM_SHAPE_TYPE_POINT, wells[2].Type);
        // A tolerance of 0 means the third well's x must be exactly 750.
        assertEquals(750, wells[2].GetX(0), 0);
        // Yellow is the parcel fill; 250,250 lies in a parcel's hole, so it stays unfilled.
        assertEquals(0xffff00, page.pixel(150, 150));
        assertNotEquals(0xffff00, page.pixel(250, 250));
    }

    @Test
    public void panMbrZoomsToTheExtentOfTheSelectedFeatures() throws Exception {
        sitapplet_main map = page.map();
        SamplePage.edt(() -> map.PanMBR("PARCELS", "SHAPE", "LANDUSE = 'FARM'", 0));
        // Exactly one extent request names this table and this condition.
        assertEquals(1, page.requests("select_extension", "table=PARCELS", "wherecond=LANDUSE = 'FARM'"));
        // parcels A and D span 100,100-900,850; 10% is added on each side
        assertEquals(500, (map.getXMin() + map.getXMax()) / 2, 1e-9);
        // The centre is the midpoint of the extent: (100+900)/2 = 500 and (100+850)/2 = 475; an
        // equal margin on each side leaves it unchanged.
        assertEquals(475, (map.getYMin() + map.getYMax()) / 2, 1e-9);
        assertEquals(0.5, map.getZoomF(), 1e-9);
        // Restores the default view, so the fixed map points read by the other tests stay where
        // they expect.
        SamplePage.edt(() -> map.ZoomDefault(false));
    }

    @Test
    public void executeRunsAStatementAndReportsAnSqlError() throws Exception {
        sitapplet_main map = page.map();
        assertEquals(0, sitHttpReader.SIT_Execute(null, map, "UPDATE WELLS SET DEPTH = 31 WHERE NAME = 'Well 1'"));
        // Reads the new value from the server's database directly rather than through the applet.
        assertEquals("31", page.server.rows("SELECT DEPTH FROM WELLS WHERE NAME = 'Well 1'").get(1)[0]);
        assertNotEquals(0, sitHttpReader.SIT_Execute(null, map, "UPDATE NOWHERE SET X = 1"));
    }

    @Test
    public void longRequestsScaledListsAndSqlErrors() throws Exception {
        sitapplet_main map = page.map();
        int parcels = page.layer("Parcels");
        int wells = page.layer("Wells");
        // over 512 characters the request is posted; the server reads its body
        StringBuilder names = new StringBuilder("NAME IN ('Parcel B'");
        // Pads the IN list with names that match nothing until it is over 600 characters, past the
        // posting limit.
        while (names.length() < 600) {
            names.append(", 'nobody'");
        }
        SamplePage.edt(() -> map.ResetLayerWhere(parcels, names + ")"));
        // Reading a pixel waits for a drawn image, so the reload is done before the records are
        // read.
        page.pixel(500, 500);
        assertEquals(1, page.records("Parcels").length);
        // scaled: integer pixel offsets from the view centre, decoded back to map units
        map.getLayer(parcels).scaledDisplist = true;
        SamplePage.edt(() -> map.ResetLayerWhere(parcels, "*"));
        page.pixel(500, 500);
        // A scaled request carries the scale and the view centre as its base.
        assertEquals(1, page.requests("table=PARCELS", "scale=0.45", "baseX=500.0", "baseY=500.0"));
        MemShape parcelB = page.records("Parcels")[1];
        assertEquals(400, parcelB.GetX(0), 2.5);          // within a pixel
        assertEquals(100, parcelB.GetY(0), 2.5);
        // Cleared again, so later reads get plain coordinates.
        map.getLayer(parcels).scaledDisplist = false;
        // an SQL error fails that layer alone
        SamplePage.edt(() -> map.ResetLayerWhere(wells, "NOSUCH = 1"));
        page.pixel(500, 500);
        assertTrue(map.getLayer(wells).errorLoading());
        // The parcels are still filled even though the wells layer failed.
        assertEquals(0xffff00, page.pixel(150, 150));
        SamplePage.edt(() -> map.ResetLayerWhere(wells, ""));
        // Removes the wells condition and reloads the parcels, which brings both layers back to
        // the page's state.
        SamplePage.edt(() -> map.ReloadLayer(parcels));
    }

    @Test
    public void storedCredentialsAnswerTheServersAuthentication() throws Exception {
        // The page passes the username and password as applet parameters, and the server is
        // started to demand the same pair.
        try (SamplePage secured = new SamplePage("<applet code=\"DbMAP.sitapplet_main\" name=\"map\" width=\"600\" height=\"450\">"
                + "<param name=\"project\" value=\"project.xml\"><param name=\"Username\" value=\"mapuser\">"
                + "<param name=\"Password\" value=\"secret\"></applet>", "mapuser", "secret")) {
            // The servlet's version only comes back if the stored credentials passed the server's
            // check.
            assertEquals("20050321", secured.map().getServletVersion(-1));
            assertTrue(secured.requests("select_displist_ext", "table=WELLS") > 0);
            assertEquals(0xffff00, secured.pixel(150, 150));
        }
    }
}
