/*
 * Stand-in for the third-party utility tstuder.java.lib.util.ColumnSortableVector, which no
 * registry serves: the rows of a Table, which a click on a column title sorts by that column.
 */
package tstuder.java.lib.util;

import java.text.Collator;
import java.util.Vector;
import tstuder.java.lib.component.table.TableRow;

public class ColumnSortableVector extends Vector {

    public synchronized void sortByColumn(int column) {
        Collator collator = Collator.getInstance();
        sort((a, b) -> collator.compare(((TableRow) a).getStrings()[column], ((TableRow) b).getStrings()[column]));
    }
}
