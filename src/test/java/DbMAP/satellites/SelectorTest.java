package DbMAP.satellites;

import static org.junit.Assert.assertEquals;

import DbMAP.sitDisplist;
import DbMAP.sitapplet_main;
import DbMAP.utils.MsgBox;
import java.awt.EventQueue;
import java.awt.TextField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.SamplePage;

/** The selector applet: features selected by drawn or existing geometry, with a buffer. */
public class SelectorTest {
    static SamplePage page;
    static sitapplet_main map;
    static sitapplet_selector selector;

    @BeforeClass
    public static void open() throws Exception {
        page = new SamplePage();
        map = page.map();
        selector = page.applet("selector");
    }

    @AfterClass
    public static void close() throws Exception {
        page.close();
    }

    /** The ids that a layer shows as its selection. */
    static List<String> selected(String layer) {
        sitDisplist l = map.getLayer(page.layer(layer));
        List<String> ids = new ArrayList<>();
        if (l.isHilited()) {
            l.enumHilitedEntities(map, s -> ids.add(s.FieldValues[1]));
        }
        return ids;
    }

    /** The selector's menu item, then its points drawn on the map. */
    static void draw(String item, double... xy) throws Exception {
        SamplePage.toolbar(selector, 12);
        SamplePage.choose(selector, item);
        for (int i = 0; i < xy.length; i += 2) {
            page.releaseAt(xy[i], xy[i + 1]);
        }
    }

    /** An item of the options menu of the selector's second button. */
    static void option(String item) throws Exception {
        SamplePage.toolbar(selector, 12);
        SamplePage.choose(selector, item);
    }

    @Test
    public void byPointPointsPolylineAndPolygon() throws Exception {
        draw("Select by points", 640, 250);                         // inside Parcel B, 40 from Well 2
        option("OK");
        assertEquals(Arrays.asList("2"), selected("Parcels"));
        assertEquals(Arrays.asList(), selected("Wells"));
        assertEquals(sitapplet_main.MO_ZOOM, map.getMouseOperation());
        draw("Select by points", 640, 250, 250, 700);               // and beside Well 1 in Parcel C
        option("OK");
        assertEquals(Arrays.asList("2", "3"), selected("Parcels"));
        assertEquals(Arrays.asList(), selected("Wells"));          // a pixel off it is beyond a buffer of 0
        draw("Select by polyline", 50, 465, 950, 465);              // across the main road only
        option("OK");
        assertEquals(Arrays.asList("1"), selected("Roads"));
        assertEquals(Arrays.asList(), selected("Parcels"));
        draw("Select by polygon", 560, 210, 640, 210, 640, 290, 560, 290);
        option("OK");
        assertEquals(Arrays.asList("2"), selected("Wells"));
        assertEquals(Arrays.asList("2"), selected("Parcels"));
        SamplePage.waitFor(() -> page.pixel(550, 100) == 0xffc800);  // Parcel B outlined as selected
    }

    @Test
    public void byAnExistingFeatureAndWithABuffer() throws Exception {
        SamplePage.toolbar(selector, 12);
        SamplePage.choose(selector, "Select by existing entity");
        SamplePage.click(map, map.InvCalcolaX(700), map.InvCalcolaY(800));      // Parcel D
        assertEquals(1, page.requests("select_displist_ext", "zipped=N", "table=PARCELS", "bindvalue=4"));
        option("OK");
        assertEquals(Arrays.asList("4"), selected("Parcels"));
        assertEquals(Arrays.asList("3"), selected("Wells"));
        assertEquals(Arrays.asList("2"), selected("Roads"));
        // a buffer typed in reaches Well 2, 40 away
        draw("Select by points", 640, 250);
        SamplePage.toolbar(selector, 12);
        SamplePage.choose(selector, "Set buffer");
        MsgBox box = SamplePage.window(MsgBox.class);
        EventQueue.invokeAndWait(() -> SamplePage.components(box, TextField.class).get(0).setText("45"));
        SamplePage.press(box, "OK");
        option("OK");
        assertEquals(Arrays.asList("2"), selected("Wells"));
        // so does one picked as a dragged displacement of 20 pixels (44 map units)
        draw("Select by points", 640, 250);
        option("Remove buffer");
        option("Pick buffer");
        assertEquals(sitapplet_main.MO_DELTA_X_Y, map.getMouseOperation());
        SamplePage.drag(map, 100, 100, 120, 100, false);
        option("OK");
        assertEquals(Arrays.asList("2"), selected("Wells"));
    }
}
