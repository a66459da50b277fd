package DbMAP.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The selector's rules, as sitDisplist.selectEntities asks them: feature.isSelectedEntity(drawn, buffer). */
public class SelectionRulesTest {

    static MemShape shape(int type, double... xy) {
        MemShape s = new MemShape(type, 0);
        for (int i = 0; i < xy.length; i += 2) {
            s.AddPoint(xy[i], xy[i + 1]);
        }
        return s;
    }

    /** A parcel 0..10 with a hole 4..6, as the server sends it: two closed rings, one subpart each. */
    static MemShape parcelWithHole() {
        MemShape s = shape(3, 0, 0, 10, 0, 10, 10, 0, 10, 0, 0, 4, 4, 6, 4, 6, 6, 4, 6, 4, 4);
        s.NumOfSubParts = 2;
        s.SubPartOffset = new int[] {0, 5};
        return s;
    }

    @Test
    public void pointOnPointUpToTheBuffer() {
        MemShape well = shape(1, 5, 5);
        assertTrue(well.isSelectedEntity(shape(1, 5, 5), 0));
        assertFalse(well.isSelectedEntity(shape(1, 5, 5.5), 0.4));
        assertTrue(well.isSelectedEntity(shape(1, 9, 9, 5, 5.5), 0.5));
    }

    @Test
    public void pointNearALineWithinEachSubpartOnly() {
        MemShape road = shape(2, 0, 0, 10, 0, 20, 10, 30, 10);
        road.NumOfSubParts = 2;
        road.SubPartOffset = new int[] {0, 2};
        assertTrue(road.isSelectedEntity(shape(1, 5, 1), 1));
        assertFalse(road.isSelectedEntity(shape(1, 5, 1), 0.9));
        // the gap between the two subparts is no segment
        assertFalse(road.isSelectedEntity(shape(1, 15, 5), 1));
    }

    @Test
    public void pointInsideAPolygonButNotInItsHole() {
        MemShape parcel = parcelWithHole();
        assertTrue(parcel.isSelectedEntity(shape(1, 2, 2), 0));
        assertFalse(parcel.isSelectedEntity(shape(1, 5, 5), 0.5));
        assertTrue(parcel.isSelectedEntity(shape(1, 5, 5), 1));
        // a point feature inside a drawn polygon whose ring is left open
        assertTrue(shape(1, 3, 3).isSelectedEntity(shape(3, 0, 0, 10, 0, 10, 10), 0));
    }

    @Test
    public void edgesCrossingTouchingOrContained() {
        MemShape parcel = parcelWithHole();
        assertTrue(parcel.isSelectedEntity(shape(2, -5, 2, 2, 2), 0));
        assertFalse(parcel.isSelectedEntity(shape(2, -5, 2, -1, 2), 0.9));
        assertTrue(parcel.isSelectedEntity(shape(2, -5, 2, -1, 2), 1));
        // the drawn line lies wholly inside the parcel, and the parcel wholly inside a drawn polygon
        assertTrue(parcel.isSelectedEntity(shape(2, 1, 1, 2, 2), 0));
        assertTrue(parcel.isSelectedEntity(shape(3, -1, -1, 11, -1, 11, 11, -1, 11), 0));
        // the open last ring of a drawn polygon still has its closing edge
        assertTrue(shape(2, 0, 20, 5, 17).isSelectedEntity(shape(3, 0, 12, 10, 12, 10, 20), 1));
    }
}
