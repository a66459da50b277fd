/*
 * Drives the layer-list satellite of a sample page with synthetic mouse events and menu choices,
 * then checks the map's layer flags and the colours it draws. Each test builds its own SamplePage
 * into the shared field, and the @After method closes it. The click helper turns a row index into
 * a y coordinate, and the x coordinate picks the column: 8 toggles visibility, 80 makes the layer
 * current and 40 opens the layer's menu. Unfolding a theme inserts class rows under a layer, which
 * shifts the row index of every layer after it until the classes are folded away.
 */
package DbMAP.satellites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import DbMAP.satellites.dialogs.layersSearch;
import DbMAP.sitDisplist;
import DbMAP.sitapplet_main;
import DbMAP.utils.ScrollbarNew;
import DbMAP.utils.colorButton;
import DbMAP.utils.colorPicker;
import DbMAP.utils.layers_setting2;
import DbMAP.utils.rasterImage_setting;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.List;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import org.junit.After;
import org.junit.Test;
import standin.SamplePage;

/** The layer list, in the page and in the window its thumbnail opens, with its dialogs. */
public class LayerListTest {
    /**
     * Assigned at the start of every test and closed after it, so no page outlives its test.
     */
    SamplePage page;

    @After
    public void close() throws Exception {
        page.close();
    }

    /** A click on the list's row (rows of 20 pixels, the bottom layer first) at x; it may open a modal dialog. */
    static void click(Component list, int row, int x) throws Exception {
        // The press lands in the middle of the row, so row 3 is pressed at y = 3 * 20 + 10 = 70.
        SamplePage.mouse(list, MouseEvent.MOUSE_PRESSED, x, row * 20 + 10, InputEvent.BUTTON1_DOWN_MASK, 1);
        // Built by hand, not through SamplePage.mouse, so that it can be queued instead of
        // dispatched while the test thread waits.
        MouseEvent release = new MouseEvent(list, MouseEvent.MOUSE_RELEASED, 0, 0, x, row * 20 + 10, 1, false, MouseEvent.BUTTON1);
        // Posted with invokeLater so that the test thread returns even when the release opens a
        // modal dialog that stays up until the test works it.
        EventQueue.invokeLater(() -> list.dispatchEvent(release));
        // Runs before the caller reads any state, so the queued release has its chance to be
        // handled first.
        SamplePage.idle();
    }

    @Test
    public void onOffCurrentThemesOrderAndAll() throws Exception {
        page = new SamplePage();
        sitapplet_main map = page.map();
        sitapplet_layers layers = page.applet("layers");
        int parcels = page.layer("Parcels");
        // The first click at x 8 switches the layer off and the second switches it back on, so the
        // check after each one proves both directions.
        click(layers, parcels, 8);                                  // off
        assertFalse(map.getLayer(parcels).On);
        // page.pixel takes a map coordinate, so this reads the colour the parcels layer paints at
        // map point (450, 150).
        assertNotEquals(0xffff00, page.pixel(450, 150));
        click(layers, parcels, 8);                                  // on
        assertEquals(0xffff00, page.pixel(450, 150));
        // x 80 makes the layer current and also sets the map's currentLayerLock.
        click(layers, page.layer("Wells"), 80);                     // current
        assertTrue(map.getLayer(page.layer("Wells")).Current);
        assertTrue(map.currentLayerLock);
        // the theme menu, its classes listed under the layer, one switched off, then folded away
        click(layers, parcels, 40);
        SamplePage.choose(layers, "Land use");
        assertEquals("Land use", map.getLayer(parcels).getCurrentTheme().getName());
        assertEquals(0x00ff00, page.pixel(650, 150));               // Parcel B, wood
        // After the theme is chosen its classes fill the rows after the layer, so parcels + 2 is a
        // class row and x 18 is that class's switch.
        click(layers, parcels + 2, 18);                             // the Wood class
        assertNotEquals(0x00ff00, page.pixel(650, 150));
        // Folding removes the class rows again, which is why the next click at parcels + 1 reaches
        // the Roads layer and not a class.
        click(layers, parcels, 22);                                 // folded
        click(layers, parcels + 1, 8);                              // so the next row is Roads
        assertFalse(map.getLayer(page.layer("Roads")).On);
        // a row dragged to the top of the list
        SamplePage.mouse(layers, MouseEvent.MOUSE_PRESSED, 80, parcels * 20 + 10, InputEvent.BUTTON1_DOWN_MASK, 1);
        SamplePage.mouse(layers, MouseEvent.MOUSE_DRAGGED, 80, 50, InputEvent.BUTTON1_DOWN_MASK, 0);
        SamplePage.mouse(layers, MouseEvent.MOUSE_DRAGGED, 80, 5, InputEvent.BUTTON1_DOWN_MASK, 0);
        SamplePage.mouse(layers, MouseEvent.MOUSE_RELEASED, 80, 5, 0, 1);
        assertEquals("Parcels", map.getLayer(0).Name);
        // all off, all on from the list's own menu
        SamplePage.choose(layers, "All off");
        for (int i = 0; i < map.NumOfSdoLayers; i++) {
            assertFalse(map.getLayer(i).On);
        }
        // Roads was switched off on its own earlier, so seeing it on proves that "All on" also
        // restores a layer switched off one by one.
        SamplePage.choose(layers, "All on");
        assertTrue(map.getLayer(page.layer("Roads")).On);
    }

    @Test
    public void layerAndRasterSettingsWindows() throws Exception {
        page = new SamplePage();
        sitapplet_main map = page.map();
        sitapplet_layers layers = page.applet("layers");
        // Roads: a new line colour from the palette, applied
        click(layers, page.layer("Roads"), 40);
        SamplePage.choose(layers, "Settings...");
        layers_setting2 settings = SamplePage.window(layers_setting2.class);
        // The first colorButton of the settings window is the line colour; releasing on it opens
        // the colorPicker.
        Component pen = SamplePage.components(settings, colorButton.class).get(0);
        SamplePage.mouse(pen, MouseEvent.MOUSE_RELEASED, 2, 2, 0, 1);
        colorPicker picker = SamplePage.window(colorPicker.class);
        // Picking the palette button at index 3 gives the expression "4" once applied.
        SamplePage.mouse(SamplePage.components(picker, colorButton.class).get(3), MouseEvent.MOUSE_RELEASED, 2, 2, 0, 1);
        SamplePage.press(picker, "Ok");
        // Apply redraws at once, so the new colour is checked before Ok closes the window.
        SamplePage.press(settings, "Apply");
        assertEquals("4", map.getLayer(page.layer("Roads")).LineColorExpr);
        assertEquals(0x00ffff, page.pixel(250, 455));               // the road's core, cyan
        SamplePage.press(settings, "Ok");
        // Orthophoto: brightness up, applied with Update
        int before = page.pixel(50, 50);
        click(layers, page.layer("Orthophoto"), 40);
        SamplePage.choose(layers, "Settings...");
        rasterImage_setting raster = SamplePage.window(rasterImage_setting.class);
        java.util.List<Label> labels = SamplePage.components(raster, Label.class);
        // The last Label of the raster window must sit at (5, 230) with a size of 200 by 20.
        assertEquals(new Rectangle(5, 230, 200, 20), labels.get(labels.size() - 1).getBounds());   // the status line
        // The first ScrollbarNew is the brightness slider; the level is stored in the layer only
        // when Update is pressed.
        SamplePage.adjust(SamplePage.components(raster, ScrollbarNew.class).get(0), 60);
        SamplePage.press(raster, "Update");
        assertEquals(60, map.getLayer(page.layer("Orthophoto")).Brightness);
        int after = page.pixel(50, 50);
        // Only the low byte (blue) is compared, and brightening must raise it.
        assertTrue((after & 0xff) > (before & 0xff));
        // a slider moved without Update leaves Reset B/C undoing the applied level alone
        SamplePage.adjust(SamplePage.components(raster, ScrollbarNew.class).get(0), 90);
        SamplePage.press(raster, "Reset B/C");
        assertEquals(0, map.getLayer(page.layer("Orthophoto")).Brightness);
        // Compares the red byte within a tolerance of 4 of the colour before any change.
        assertEquals(before >> 16, page.pixel(50, 50) >> 16, 4);
    }

    @Test
    public void theSearchResultsDialogZoomsPansInformsAndClears() throws Exception {
        page = new SamplePage();
        sitapplet_main map = page.map();
        sitapplet_layers layers = page.applet("layers");
        int parcels = page.layer("Parcels");
        sitDisplist layer = map.getLayer(parcels);
        // Highlighting by a filter and announcing the change on the event thread makes the list
        // draw a search icon on this layer's row.
        layer.setHilite("LANDUSE = 'FARM'");
        SamplePage.edt(map::LayerListChanged);
        // The icon's x is taken from the list's right edge, 16 plus 6 pixels in; a list 200 wide
        // is clicked at x 178.
        click(layers, parcels, layers.getWidth() - 16 - 6);         // the search icon of a highlighted layer
        layersSearch dialog = SamplePage.window(layersSearch.class);
        List list = SamplePage.components(dialog, List.class).get(0);
        // Results are numbered from 1 and show each feature's name.
        assertEquals("1. Parcel A", list.getItem(0));
        assertEquals("2. Parcel D", list.getItem(1));
        // Selected on the event thread, where AWT components are meant to be changed.
        EventQueue.invokeAndWait(() -> list.select(1));
        SamplePage.press(dialog, "Zoom");
        // Zoom centres the second result at x 725 and sets the zoom factor to 450 / 350.
        assertEquals(725, (map.getXMin() + map.getXMax()) / 2, 1e-6);
        assertEquals(450 / 350.0, map.getZoomF(), 1e-9);
        // Returning to the default view first lets Pan be seen moving the centre while keeping the
        // default factor 0.45.
        SamplePage.edt(() -> map.ZoomDefault(false));
        SamplePage.press(dialog, "Pan");
        assertEquals(725, (map.getXMin() + map.getXMax()) / 2, 1e-6);
        assertEquals(0.45, map.getZoomF(), 1e-9);
        SamplePage.press(dialog, "Info");
        // Info opens a document whose second part names feature 4, which is Parcel D.
        assertTrue(page.lastDocument()[1].contains("ElemId=4"));
        SamplePage.press(dialog, "All");
        assertEquals(500, (map.getXMin() + map.getXMax()) / 2, 1e-6);
        // Clear closes the dialog asynchronously, so the test waits for it to hide before checking
        // that the highlight is gone.
        SamplePage.press(dialog, "Clear");
        SamplePage.waitFor(() -> !dialog.isShowing());
        assertFalse(layer.isHilited());
    }

    @Test
    public void theThumbnailOpensTheListInItsOwnWindow() throws Exception {
        page = new SamplePage();
        sitapplet_main map = page.map();
        // The thumbnail applet opens the list in a separate Frame titled "Layers" when it is
        // pressed and released.
        sitapplet_layers_thumb thumb = page.applet("layersthumb");
        SamplePage.mouse(thumb, MouseEvent.MOUSE_PRESSED, 10, 10, InputEvent.BUTTON1_DOWN_MASK, 1);
        SamplePage.mouse(thumb, MouseEvent.MOUSE_RELEASED, 10, 10, 0, 1);
        sitapplet_layers inner = null;
        // Keeps the last showing frame with that title; its first component is the list it hosts.
        for (Frame f : Frame.getFrames()) {
            if (f.isShowing() && "Layers".equals(f.getTitle())) {
                inner = (sitapplet_layers) f.getComponent(0);
            }
        }
        // Lets the new window lay out before it is clicked, so the row and column geometry matches
        // the embedded list.
        SamplePage.idle();
        click(inner, page.layer("Wells"), 8);
        assertFalse(map.getLayer(page.layer("Wells")).On);
        click(inner, page.layer("Wells"), 80);
        assertTrue(map.getLayer(page.layer("Wells")).Current);
    }
}
