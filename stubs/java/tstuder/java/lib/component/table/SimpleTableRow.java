/*
 * Stand-in for the third-party AWT table bean tstuder.java.lib.component.table, which no registry
 * serves: a row that holds the cells it is given.
 */
package tstuder.java.lib.component.table;

public class SimpleTableRow implements TableRow {
    private final String[] strings;

    public SimpleTableRow(String[] strings) {
        this.strings = strings;
    }

    public String[] getStrings() {
        return strings;
    }
}
