/*
 * Stand-in for the third-party AWT table bean tstuder.java.lib.component.table, which no registry
 * serves: the row of column titles above the data; a click on a title sorts by that column.
 */
package tstuder.java.lib.component.table;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class Titlebar extends Canvas {
    private final Table table;
    boolean adjustToFit = true;

    Titlebar(Table table) {
        this.table = table;
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                Titlebar.this.table.sortByColumn(Titlebar.this.table.columnAt(e.getX()));
            }
        });
    }

    /** True squeezes the columns into the visible width; false keeps their natural widths and scrolls. */
    public void setAdjustToFit(boolean adjustToFit) {
        this.adjustToFit = adjustToFit;
        table.layoutChanged();
    }

    public Dimension getPreferredSize() {
        return new Dimension(10, table.rowHeight() + 2);
    }

    public void paint(Graphics g) {
        int[] widths = table.columnWidths();
        int x = -table.xOffset;
        int ascent = getFontMetrics(getFont()).getAscent();
        for (int c = 0; c < widths.length; c++) {
            g.setColor(getBackground());
            g.fill3DRect(x, 0, widths[c], getHeight(), true);
            g.setColor(getForeground());
            g.drawString(table.title(c), x + 3, ascent + 2);
            x += widths[c];
        }
    }
}
