package DbMAP.utils.spatial;

import DbMAP.utils.MemShape;

/**
 * Distance tests between two shapes, in map units, used by MemShape.isSelectedEntity. A distance
 * counts when it is at most the given one, so 0 selects touching geometry. Polyline segments run
 * within each subpart; polygon rings end where a point returns to the ring's start, the last ring
 * being closed implicitly, and a point inside a polygon (even-odd) counts as near it.
 */
public class SpatialTest {

    /** True if some point of a lies within distance of some point of b. **/
    public static boolean pointsNearPoints(MemShape a, MemShape b, double distance) {
	for (int i = 0; i < a.NumOfPoints; i++) {
	    for (int j = 0; j < b.NumOfPoints; j++) {
		if (Math.hypot(a.GetX(i) - b.GetX(j), a.GetY(i) - b.GetY(j)) <= distance) {
		    return true;
		}
	    }
	}
	return false;
    }

    /** True if some point of points lies within distance of an edge of edges, or inside it. **/
    public static boolean pointsNearEdges(MemShape points, MemShape edges, double distance) {
	double[] seg = segments(edges);
	for (int i = 0; i < points.NumOfPoints; i++) {
	    double x = points.GetX(i);
	    double y = points.GetY(i);
	    if (isInside(edges, x, y)) {
		return true;
	    }
	    for (int k = 0; k < seg.length; k += 4) {
		if (pointToSegment(x, y, seg[k], seg[k + 1], seg[k + 2], seg[k + 3]) <= distance) {
		    return true;
		}
	    }
	}
	return false;
    }

    /** True if some edge of a lies within distance of some edge of b, or one polygon holds a point of the other. **/
    public static boolean edgesNearEdges(MemShape a, MemShape b, double distance) {
	if (holdsPointOf(a, b) || holdsPointOf(b, a)) {
	    return true;
	}
	double[] sa = segments(a);
	double[] sb = segments(b);
	for (int i = 0; i < sa.length; i += 4) {
	    for (int j = 0; j < sb.length; j += 4) {
		if (segmentToSegment(sa[i], sa[i + 1], sa[i + 2], sa[i + 3], sb[j], sb[j + 1], sb[j + 2], sb[j + 3]) <= distance) {
		    return true;
		}
	    }
	}
	return false;
    }

    private static boolean isInside(MemShape s, double x, double y) {
	return s.Type == MemShape.MEM_SHAPE_TYPE_POLYGON && s.IsPickedEntity(x, y, 0);
    }

    private static boolean holdsPointOf(MemShape polygon, MemShape other) {
	for (int i = 0; i < other.NumOfPoints; i++) {
	    if (isInside(polygon, other.GetX(i), other.GetY(i))) {
		return true;
	    }
	}
	return false;
    }

    /** The edges of an arc or polygon as x1,y1,x2,y2 quadruples. **/
    private static double[] segments(MemShape s) {
	double[] seg = new double[4 * s.NumOfPoints];
	int count = 0;
	int n = s.NumOfPoints;
	if (s.Type == MemShape.MEM_SHAPE_TYPE_POLYGON) {
	    int start = 0;
	    for (int i = 1; i < n; i++) {
		if (i == start) {
		    continue;
		}
		count = addSegment(seg, count, s, i - 1, i);
		if (s.GetX(i) == s.GetX(start) && s.GetY(i) == s.GetY(start)) {
		    start = i + 1;
		}
	    }
	    if (start < n - 1) {
		count = addSegment(seg, count, s, n - 1, start);
	    }
	} else {
	    for (int k = 0; k < s.NumOfSubParts; k++) {
		int end = k + 1 < s.NumOfSubParts ? s.SubPartOffset[k + 1] : n;
		for (int i = s.SubPartOffset[k] + 1; i < end; i++) {
		    count = addSegment(seg, count, s, i - 1, i);
		}
	    }
	}
	return java.util.Arrays.copyOf(seg, count);
    }

    private static int addSegment(double[] seg, int count, MemShape s, int from, int to) {
	seg[count] = s.GetX(from);
	seg[count + 1] = s.GetY(from);
	seg[count + 2] = s.GetX(to);
	seg[count + 3] = s.GetY(to);
	return count + 4;
    }

    private static double pointToSegment(double px, double py, double x1, double y1, double x2, double y2) {
	double dx = x2 - x1;
	double dy = y2 - y1;
	double len = dx * dx + dy * dy;
	double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((px - x1) * dx + (py - y1) * dy) / len));
	return Math.hypot(px - x1 - t * dx, py - y1 - t * dy);
    }

    private static double segmentToSegment(double x1, double y1, double x2, double y2,
					   double x3, double y3, double x4, double y4) {
	double d1 = side(x3, y3, x4, y4, x1, y1);
	double d2 = side(x3, y3, x4, y4, x2, y2);
	double d3 = side(x1, y1, x2, y2, x3, y3);
	double d4 = side(x1, y1, x2, y2, x4, y4);
	if (d1 * d2 < 0 && d3 * d4 < 0) {
	    return 0;
	}
	return Math.min(Math.min(pointToSegment(x1, y1, x3, y3, x4, y4), pointToSegment(x2, y2, x3, y3, x4, y4)),
			Math.min(pointToSegment(x3, y3, x1, y1, x2, y2), pointToSegment(x4, y4, x1, y1, x2, y2)));
    }

    private static double side(double ax, double ay, double bx, double by, double px, double py) {
	return (bx - ax) * (py - ay) - (by - ay) * (px - ax);
    }
}
