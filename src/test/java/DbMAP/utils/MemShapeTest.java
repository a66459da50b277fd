package DbMAP.utils;

import static DbMAP.utils.SelectionRulesTest.shape;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of a line of several subparts, as the map picks, labels and edits it and the editor sends it. */
public class MemShapeTest {

    /** A line of n subparts of two points each, the k-th from (10k, 0) to (10k + 5, 0). */
    static MemShape dashes(int n) {
        MemShape s = shape(2);
        s.NumOfSubParts = n;
        s.SubPartOffset = new int[n];
        for (int k = 0; k < n; k++) {
            s.AddPoint(10 * k, 0);
            s.AddPoint(10 * k + 5, 0);
            s.SubPartOffset[k] = 2 * k;
        }
        return s;
    }

    @Test
    public void aPickInTheGapBetweenSubpartsMissesTheLine() {
        MemShape road = dashes(2);
        assertTrue(road.IsPickedEntity(3, 0.5, 1));
        assertFalse(road.IsPickedEntity(7.5, 0, 1));
    }

    @Test
    public void labelsOfUpToTwentySubparts() {
        assertEquals(20, dashes(21).computeTextPoints(new double[] {-1000, -1000, 1000, 1000}));
    }

    @Test
    public void aNewVertexOfAnOpenLineLiesOnOneOfItsSegments() {
        MemShape line = shape(2, 0, 0, 10, 0, 10, 10);
        assertEquals(1, line.AddNearestPoint(5, 5));
        assertEquals(5, line.GetX(1), 0);
        assertEquals(0, line.GetY(1), 0);
        assertEquals(10, line.GetY(3), 0);
    }

    @Test
    public void theSdaStringCountsThePointsOfEachSubpart() {
        assertTrue(dashes(3).GetSDAString().contains("|&3|&2|&3|&6|&2|&2|&2|#0.0|"));
    }
}
