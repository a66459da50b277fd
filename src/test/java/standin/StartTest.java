/*
 * Opens the sample page and checks that it starts every applet around the main map. Every other
 * applet must be one of the map's numbered satellites, name the map as its main applet and handle
 * events. The map must have seven layers, each vector table must be requested twice, and a parcel
 * must be drawn with its hole left unfilled.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import DbMAP.eventHandler;
import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;
import java.applet.Applet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;

public class StartTest {

    @Test
    public void theSamplePageRunsEveryAppletAroundTheMainMap() throws Exception {
        try (SamplePage page = new SamplePage()) {
            sitapplet_main map = page.map();
            List<Applet> applets = Collections.list(page.host.getApplets());
            assertEquals(17, applets.size());
            Set<Object> satellites = new HashSet<>();
            // Satellites are numbered from 1 until the first null.
            for (int i = 1; map.getSatelliteApplet(i) != null; i++) {
                satellites.add(map.getSatelliteApplet(i));
            }
            List<Applet> expected = new ArrayList<>(applets);
            expected.remove(map);
            assertEquals(new HashSet<>(expected), satellites);
            for (Applet a : expected) {
                // The failure message is the applet's NAME parameter.
                assertSame(a.getParameter("NAME"), map, ((sitapplet_base) a).getMainApplet());
                assertTrue(a instanceof eventHandler);
            }
            assertEquals(7, map.NumOfSdoLayers);
            // The lists load on other threads, so each count is waited for.
            for (String table : new String[] {"PARCELS", "ROADS", "WELLS"}) {
                // one for the map, one for its overview
                SamplePage.waitFor(() -> page.requests("select_displist_ext", "table=" + table) == 2);
            }
            assertEquals(0xffff00, page.pixel(450, 150));     // a parcel's fill
            assertNotEquals(0xffff00, page.pixel(250, 250));  // the hole in it
        }
    }
}
