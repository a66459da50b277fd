/*
 * Stand-in for the third-party AWT table bean tstuder.java.lib.component.table, which no registry
 * serves: one row of a Table, its cells as strings.
 */
package tstuder.java.lib.component.table;

public interface TableRow {
    String[] getStrings();
}
