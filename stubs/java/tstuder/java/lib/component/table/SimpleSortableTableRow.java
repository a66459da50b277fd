/*
 * Stand-in for the third-party AWT table bean tstuder.java.lib.component.table, which no registry
 * serves: a row that a ColumnSortableVector sorts by any of its cells.
 */
package tstuder.java.lib.component.table;

public class SimpleSortableTableRow extends SimpleTableRow {

    public SimpleSortableTableRow(String[] strings) {
        super(strings);
    }
}
