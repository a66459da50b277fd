/*
 * Stand-in for the third-party AWT table bean tstuder.java.lib.component.table, which no registry
 * serves: a column, known by its title.
 */
package tstuder.java.lib.component.table;

public class ColumnDefinition {
    final String title;

    public ColumnDefinition(String title) {
        this.title = title;
    }
}
