/*
 * Checks the raster layers of the sample page: where the server's image and tile union are drawn,
 * how brightness and an x offset change the union, and that a raster that fails leaves the other
 * layers drawn. Each test opens its own page because it changes raster layers. Colours are
 * compared per channel with a margin, since decoded and scaled images can shift a colour slightly.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import DbMAP.sitapplet_main;
import org.junit.Test;

public class RasterLayersTest {

    /**
     * Compares blue, green and red separately (shifts 0, 8, 16); each difference must be under 24,
     * e.g. 0x3050c0 against 0x3552b0 differs by 5, 2 and 16 and passes.
     */
    static void assertNear(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Integer.toHexString(actual) + " is not near " + Integer.toHexString(expected),
                       Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) < 24);
        }
    }

    @Test
    public void tiffAndUnionRastersLieWhereTheirFilesPlaceThem() throws Exception {
        try (SamplePage page = new SamplePage()) {
            // One request each, sized to the map's 600-pixel width.
            assertEquals(1, page.requests("select_tiff_area", "filename=ortho.png", "width=600"));
            assertEquals(1, page.requests("select_jpg_union", "uniontable=TILES", "filenamefield=FILENAME", "width=600"));
            // the orthophoto's two halves, south of y=500
            assertNear(0x3050c0, page.pixel(50, 50));
            assertNear(0x30a030, page.pixel(950, 50));
            // the union's two tiles north of it, on white
            assertNear(0xc040c0, page.pixel(25, 950));
            assertNear(0x40c0c0, page.pixel(975, 950));
            // Left of every tile, so only the white background shows.
            assertNear(0xffffff, page.pixel(-100, 950));
        }
    }

    @Test
    public void brightnessAndOffsetChangeTheDrawnUnionRaster() throws Exception {
        try (SamplePage page = new SamplePage()) {
            int before = page.pixel(25, 950);
            page.map().setLayerBrightness(page.layer("Tiles"), 60);
            int after = page.pixel(25, 950);
            assertNotEquals(before, after);
            // Brightness 60 raises the blue channel of that tile's pixel.
            assertTrue((after & 0xff) > (before & 0xff));
            // an offset of 100 units asks for the box 100 units west and shows it 100 units east
            page.map().setLayerDx(page.layer("Tiles"), 100);
            // With the tile moved 100 units east, this point shows background.
            assertNear(0xffffff, page.pixel(25, 950));
            assertTrue(page.requests("select_jpg_union", "x1=-266.6") > 0);
        }
    }

    @Test
    public void anUnknownRasterFailsAloneUnderTheOtherLayers() throws Exception {
        try (SamplePage page = new SamplePage()) {
            sitapplet_main map = page.map();
            int missing = map.AddDrawRaster("Missing", "nowhere.png", "TIFFMAP", "SHAPE", "", "", 7, 4);
            // Moved to index 0, which is why getLayer(0) below is the failing layer.
            map.MoveLayer(missing, 0);
            // Lets the map ask for the missing file and record the failure.
            SamplePage.idle();
            assertEquals(1, page.requests("select_tiff_area", "filename=nowhere.png"));
            assertTrue(map.getLayer(0).errorLoading());
            assertFalse(map.getLayer(page.layer("Parcels")).errorLoading());
            assertEquals(0xffff00, page.pixel(450, 150));
            assertNear(0x30a030, page.pixel(950, 50));
            // the orthophoto with no line colour asks for none; then with its server out of reach it fails
            DbMAP.sitDisplist ortho = map.getLayer(page.layer("Orthophoto"));
            long asked = page.requests("select_tiff_area", "filename=ortho.png");
            long coloured = page.requests("select_tiff_area", "filename=ortho.png", "&red=");
            // With a line colour expression of "0", the request must carry no red parameter;
            // ClearCache forces a fresh request, so the count rises by exactly one.
            ortho.LineColorExpr = "0";
            SamplePage.edt(() -> {
                ortho.ClearCache();
                map.redraw();
            });
            assertNear(0x30a030, page.pixel(950, 50));
            assertEquals(asked + 1, page.requests("select_tiff_area", "filename=ortho.png"));
            assertEquals(coloured, page.requests("select_tiff_area", "filename=ortho.png", "&red="));
            int closed;
            // Opens a socket on a free port and closes it at once, leaving a port where nothing
            // listens.
            try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
                closed = socket.getLocalPort();
            }
            ortho.layerServletURL = "http://127.0.0.1:" + closed + "/servlet?cmd=";
            SamplePage.edt(() -> {
                ortho.ClearCache();
                map.redraw();
            });
            // The refused connection is reported on another thread, so the test waits for the
            // error flag.
            SamplePage.waitFor(ortho::errorLoading);
        }
    }
}
