/*
 * Stand-in for the third-party AWT table bean tstuder.java.lib.component.table, which no registry
 * serves: the component that draws the rows and takes their mouse events; a press selects the row
 * under the pointer.
 */
package tstuder.java.lib.component.table;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class DataArea extends Canvas {
    private static Color gridLinesColor = Color.lightGray;
    private final Table table;

    DataArea(Table table) {
        this.table = table;
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                DataArea.this.table.selectRowAt(e.getY() / DataArea.this.table.rowHeight());
            }
        });
    }

    public static void setGridLinesColor(Color color) {
        gridLinesColor = color;
    }

    public void paint(Graphics g) {
        int[] widths = table.columnWidths();
        int rh = table.rowHeight();
        int ascent = getFontMetrics(getFont()).getAscent();
        int y = 0;
        for (int r = table.firstRow; r < table.rows.size() && y < getHeight(); r++, y += rh) {
            TableRow row = (TableRow) table.rows.elementAt(r);
            boolean selected = row == table.selected;
            g.setColor(selected ? Color.darkGray : getBackground());
            g.fillRect(0, y, getWidth(), rh);
            int x = -table.xOffset;
            for (int c = 0; c < widths.length; c++) {
                String cell = c < row.getStrings().length ? row.getStrings()[c] : null;
                g.setColor(selected ? Color.white : getForeground());
                if (cell != null) {
                    g.drawString(cell, x + 3, y + ascent + 1);
                }
                x += widths[c];
                if (table.showGrid) {
                    g.setColor(gridLinesColor);
                    g.drawLine(x - 1, y, x - 1, y + rh - 1);
                    g.drawLine(0, y + rh - 1, x - 1, y + rh - 1);
                }
            }
        }
    }
}
