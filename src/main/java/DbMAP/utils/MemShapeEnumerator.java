/*
 * Callback that receives one MemShape per call and returns a boolean.
 */
package DbMAP.utils;

public interface MemShapeEnumerator {
    public boolean enumMemShape(MemShape shp);
}
