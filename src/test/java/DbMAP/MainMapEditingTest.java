/*
 * Opens a page holding only the map applet, 600 by 450 pixels, and drives its mouse operations:
 * measuring, displacement, digitising, vertex editing, snapping to features and importing
 * entities. One event handler, installed once, appends every measure and delta event to two shared
 * lists, and the tests read only the latest entry. Before each test the pointer moves away, drawn
 * entities are cleared and zooming is restored. Screen and map coordinates convert through
 * CalcolaX/Y and InvCalcolaX/Y, so the expected values follow from whatever scale the project
 * gives.
 */
package DbMAP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import DbMAP.utils.MemShape;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.SamplePage;

/** Measuring, digitising and editing geometry on the main map, as a page of the map alone. */
public class MainMapEditingTest {
    static SamplePage page;
    static sitapplet_main map;
    /**
     * One {measure, segment} pair per Measure event; never cleared, so tests read the last entry.
     */
    static final List<double[]> measures = new ArrayList<>();
    static final List<double[]> deltas = new ArrayList<>();

    @BeforeClass
    public static void open() throws Exception {
        page = new SamplePage("<applet code=\"DbMAP.sitapplet_main\" name=\"map\" width=\"600\" height=\"450\">"
                              + "<param name=\"project\" value=\"project.xml\"></applet>", null, null);
        map = page.map();
        map.setEventHandler(new sitapplet_base() {
            public void sitevent_Measure(sitapplet_main main, double measure, double segment) {
                measures.add(new double[] {measure, segment});
            }

            public void sitevent_DeltaSelected(sitapplet_main main, double dx, double dy) {
                deltas.add(new double[] {dx, dy});
            }
        });
    }

    @AfterClass
    public static void close() throws Exception {
        page.close();
    }

    @Before
    public void clear() throws Exception {
        // the pointer moves on, letting go of any vertex it was snapped to
        SamplePage.mouse(map, MouseEvent.MOUSE_MOVED, 590, 440, 0, 0);
        // Every test starts with no drawn entity and in zoom mode.
        map.ClearDrawnEntities(true);
        map.SetMouseOperation(sitapplet_main.MO_ZOOM, 0);
    }

    static void release(int x, int y) throws Exception {
        // A press with button 1 then a release at the same point makes one click.
        SamplePage.mouse(map, MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON1_DOWN_MASK, 1);
        SamplePage.mouse(map, MouseEvent.MOUSE_RELEASED, x, y, 0, 1);
    }

    /** The screen point of map point x,y. */
    static int sx(double x) {
        return map.InvCalcolaX(x);
    }

    static int sy(double y) {
        return map.InvCalcolaY(y);
    }

    @Test
    public void measureLengthAreaAndDisplacement() throws Exception {
        map.SetMouseOperation(sitapplet_main.MO_MEASURE, 0);
        // The map length of 100 pixels; using it for both axes assumes the same scale in x and y.
        double side = map.CalcolaX(200) - map.CalcolaX(100);
        SamplePage.mouse(map, MouseEvent.MOUSE_PRESSED, 100, 100, InputEvent.BUTTON1_DOWN_MASK, 1);
        SamplePage.mouse(map, MouseEvent.MOUSE_PRESSED, 200, 100, InputEvent.BUTTON1_DOWN_MASK, 1);
        SamplePage.mouse(map, MouseEvent.MOUSE_PRESSED, 200, 200, InputEvent.BUTTON1_DOWN_MASK, 1);
        double[] last = measures.get(measures.size() - 1);
        // The path 100,100 to 200,100 to 200,200 runs two sides, 2 * side; the second value must
        // equal the area of the right triangle, side * side / 2.
        assertEquals(2 * side, last[0], 1e-6);
        assertEquals(side * side / 2, last[1], 1e-6);
        // a right press starts again
        SamplePage.mouse(map, MouseEvent.MOUSE_PRESSED, 200, 200, InputEvent.BUTTON3_DOWN_MASK, 1);
        // A right press restarts, so the last event reports a measure of 0.
        assertEquals(0, measures.get(measures.size() - 1)[0], 0);
        // mode 3: the dragged displacement, then back to zooming
        map.SetMouseOperation(sitapplet_main.MO_DELTA_X_Y, 0);
        SamplePage.drag(map, 100, 100, 190, 145, false);
        double[] delta = deltas.get(deltas.size() - 1);
        // Dragging 90 px right and 45 px down gives 200 and -100 map units: 90 px is 200 units
        // here, and screen down is map negative.
        assertEquals(200, delta[0], 1e-6);
        assertEquals(-100, delta[1], 1e-6);
        // The displacement mode falls back to zooming by itself after one drag.
        assertEquals(sitapplet_main.MO_ZOOM, map.getMouseOperation());
    }

    @Test
    public void digitiseEachKindOfEntity() throws Exception {
        map.SetMouseOperation(sitapplet_main.MO_EDIT_DRAW, sitapplet_main.MOAF_DRAW_SINGLEPOINT);
        release(100, 100);
        // In single-point mode the second click replaces the first, so one point remains, at 110.
        release(110, 120);
        assertEquals(MemShape.MEM_SHAPE_TYPE_POINT, map.GetDrawnEntity().Type);
        assertEquals(1, map.GetDrawnEntity().NumOfPoints);
        assertEquals(map.CalcolaX(110), map.GetDrawnEntity().GetX(0), 1e-9);
        map.SetMouseOperation(sitapplet_main.MO_EDIT_DRAW, sitapplet_main.MOAF_DRAW_POINTS);
        // Changing the drawing mode leaves no drawn entity.
        assertNull(map.GetDrawnEntity());
        release(100, 100);
        release(110, 120);
        assertEquals(2, map.GetDrawnEntity().NumOfPoints);
        map.SetMouseOperation(sitapplet_main.MO_EDIT_DRAW, sitapplet_main.MOAF_DRAW_POLYLINE);
        release(100, 100);
        release(200, 100);
        assertEquals(MemShape.MEM_SHAPE_TYPE_ARC, map.GetDrawnEntity().Type);
        assertTrue(map.GetDrawnEntitySDAString().contains("|&3|&2|&1|&2|&2|"));
        // several polygons in multiple mode
        map.SetMouseOperation(sitapplet_main.MO_EDIT_DRAW, sitapplet_main.MOAF_DRAW_POLYGON | 128);
        release(100, 100);
        release(200, 100);
        release(200, 200);
        // AddDrawnEntity starts a second polygon; the 128 flag lets several coexist, and the
        // current one holds just its own three clicked points.
        map.AddDrawnEntity(true);
        release(300, 100);
        release(400, 100);
        release(400, 200);
        assertEquals(2, map.GetDrawnEntitiesNum());
        assertEquals(MemShape.MEM_SHAPE_TYPE_POLYGON, map.GetDrawnEntity().Type);
        assertEquals(3, map.GetDrawnEntity().NumOfPoints);
        map.ClearDrawnEntities(true);
        // After clearing, one empty entry remains and there is no current entity.
        assertEquals(1, map.GetDrawnEntitiesNum());
        assertNull(map.GetDrawnEntity());
    }

    @Test
    public void deleteMoveAndInsertVerticesAndSnapToAFeature() throws Exception {
        map.SetMouseOperation(sitapplet_main.MO_EDIT_DRAW, sitapplet_main.MOAF_DRAW_POLYLINE);
        release(100, 300);
        release(200, 300);
        release(300, 300);
        MemShape line = map.GetDrawnEntity();
        map.SetMouseOperation(sitapplet_main.MO_EDIT_MOVE, 0);
        // The press is one pixel off vertex 1 at 200,300 and still grabs it.
        SamplePage.drag(map, 201, 301, 200, 350, false);
        assertEquals(map.CalcolaY(350), line.GetY(1), 1e-9);
        map.SetMouseOperation(sitapplet_main.MO_EDIT_INSERT, 0);
        // The new segment runs from 200,350 to 300,300, whose midpoint is 250,325; pressing one
        // pixel below it inserts vertex 2, dragged to 400.
        SamplePage.drag(map, 250, 326, 250, 400, false);
        assertEquals(4, line.NumOfPoints);
        assertEquals(map.CalcolaY(400), line.GetY(2), 1e-9);
        map.SetMouseOperation(sitapplet_main.MO_EDIT_DELETE, 0);
        release(100, 300);
        assertEquals(3, line.NumOfPoints);
        // Deleting the first vertex leaves three, with the old vertex 1 now first.
        assertEquals(map.CalcolaX(200), line.GetX(0), 1e-9);
        // at rest within SnapDistance of Parcel B's corner 400,100, the next point lands on it
        map.SetMouseOperation(sitapplet_main.MO_EDIT_DRAW, sitapplet_main.MOAF_DRAW_POINTS);
        SamplePage.mouse(map, MouseEvent.MOUSE_MOVED, sx(400) + 2, sy(100) - 1, 0, 0);
        // Snapping waits until the map has set SnapCoords for the resting pointer.
        SamplePage.waitFor(() -> map.SnapCoords != null);
        release(sx(400) + 2, sy(100) - 1);
        assertEquals(400, map.GetDrawnEntity().GetX(0), 0);
        assertEquals(100, map.GetDrawnEntity().GetY(0), 0);
        // 2 px off an edge, away from its vertices, the point lands on the edge: Parcel B's top
        // side, Parcel C's left side and the sloping part of Main Road
        for (double[] e : new double[][] {{400, 100, 700, 100}, {100, 500, 100, 850}, {0, 450, 500, 460}}) {
            // Each pointer sits 2 px right and 2 px up from the middle of an edge.
            int x = sx((e[0] + e[2]) / 2) + 2, y = sy((e[1] + e[3]) / 2) - 2;
            SamplePage.mouse(map, MouseEvent.MOUSE_MOVED, x, y, 0, 0);
            SamplePage.waitFor(() -> map.SnapCoords != null);
            release(x, y);
            MemShape drawn = map.GetDrawnEntity();
            double px = drawn.GetX(drawn.NumOfPoints - 1), py = drawn.GetY(drawn.NumOfPoints - 1);
            // A zero cross product means the drawn point lies on the edge's line; for Main Road's
            // slope that line runs from 0,450 to 500,460.
            assertEquals(0, (e[2] - e[0]) * (py - e[1]) - (e[3] - e[1]) * (px - e[0]), 1e-6);
        }
    }

    @Test
    public void importAFeatureForEditingAndReadItsGeometry() throws Exception {
        int parcels = page.layer("Parcels");
        map.ImportLayerDrawnEntity(parcels, "ID", "1", true);
        // The id value goes as a bind value, not in the where text.
        assertEquals(1, page.requests("select_displist_ext", "zipped=N", "table=PARCELS", "where=ID=?", "bindvalue=1"));
        MemShape parcelA = map.GetDrawnEntity();
        assertNotNull(parcelA);
        assertEquals(9, parcelA.NumOfPoints);      // the closing point of the last ring dropped
        assertEquals(80000, map.getCurrentEntityArea(), 1e-6);
        assertEquals(1600, map.getCurrentEntityPerimeter(), 1e-6);
        assertTrue(map.GetDrawnEntitySDAString().startsWith("#100.0|#100.0|#400.0|#400.0|&5|&2|&2|&10|&5|&5|#100.0|#100.0|#400.0|#100.0|"));
        assertTrue(map.GetDrawnEntitySDOString().length() > 0);
        // The imported entity carries the field value "*" until it is set.
        assertEquals("*", map.GetDrawnEntityString());
        map.SetDrawnEntityString("Parcel A, edited");
        assertEquals("Parcel A, edited", map.GetDrawnEntityString());
        // all the farms of the layer, and the wells of a table
        map.ImportLayerDrawnEntities(parcels, "LANDUSE = 'FARM'", true, true);
        assertEquals(2, map.GetDrawnEntitiesNum());
        // Importing by where clause replaces the drawn entities with the two farms, the current
        // one having field value "4".
        assertEquals("4", map.GetDrawnEntity().FieldValue);
        map.ImportDrawnEntities("WELLS", "NAME", "SHAPE", "DEPTH > 20", true, true);
        assertEquals("Well 2", map.GetDrawnEntity().FieldValue);
        // The two wells replace the farms, so the count is again 2.
        assertEquals(2, map.GetDrawnEntitiesNum());
    }
}
