/*
 * Stand-in for the third-party AWT table bean tstuder.java.lib.component.table, which no registry
 * serves: a scrolling grid of rows under a bar of column titles, with one selected row.
 */
package tstuder.java.lib.component.table;

import java.awt.BorderLayout;
import java.awt.FontMetrics;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Vector;
import tstuder.java.lib.util.ColumnSortableVector;

public class Table extends Panel {
    private final Vector columns;
    final Vector rows;
    private final Titlebar titlebar = new Titlebar(this);
    private final DataArea dataArea = new DataArea(this);
    private final Scrollbar hbar = new Scrollbar(Scrollbar.HORIZONTAL);
    private final Scrollbar vbar = new Scrollbar(Scrollbar.VERTICAL);
    boolean showGrid = false;
    Object selected = null;
    int xOffset = 0;
    int firstRow = 0;

    public Table(Vector columns, Vector rows) {
        this.columns = columns;
        this.rows = rows;
        setLayout(new BorderLayout());
        Panel grid = new Panel(new BorderLayout());
        grid.add(titlebar, "North");
        grid.add(dataArea, "Center");
        add(grid, "Center");
        add(vbar, "East");
        add(hbar, "South");
        hbar.setVisible(false);
        vbar.setVisible(false);
        hbar.addAdjustmentListener(e -> { xOffset = hbar.getValue(); repaintGrid(); });
        vbar.addAdjustmentListener(e -> { firstRow = vbar.getValue(); repaintGrid(); });
        dataArea.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                layoutChanged();
            }
        });
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
        repaintGrid();
    }

    public DataArea getDataArea() {
        return dataArea;
    }

    public Titlebar getTitlebar() {
        return titlebar;
    }

    public void addRow(TableRow row) {
        rows.addElement(row);
        layoutChanged();
    }

    /** The selected row, or null when none is. */
    public Object getSelectedObject() {
        return selected;
    }

    void selectRowAt(int visibleIndex) {
        int r = firstRow + visibleIndex;
        selected = r < rows.size() ? rows.elementAt(r) : null;
        dataArea.repaint();
    }

    void sortByColumn(int column) {
        if (column >= 0 && rows instanceof ColumnSortableVector) {
            ((ColumnSortableVector) rows).sortByColumn(column);
            dataArea.repaint();
        }
    }

    String title(int column) {
        return ((ColumnDefinition) columns.elementAt(column)).title;
    }

    int rowHeight() {
        return getFontMetrics(getFont()).getHeight() + 2;
    }

    /** Natural widths fit the widest of the title and the cells; adjusted to fit, they share the visible width. */
    int[] columnWidths() {
        FontMetrics fm = getFontMetrics(getFont());
        int[] widths = new int[columns.size()];
        int total = 0;
        for (int c = 0; c < widths.length; c++) {
            widths[c] = fm.stringWidth(title(c));
            for (int r = 0; r < rows.size(); r++) {
                String[] cells = ((TableRow) rows.elementAt(r)).getStrings();
                if (c < cells.length && cells[c] != null) {
                    widths[c] = Math.max(widths[c], fm.stringWidth(cells[c]));
                }
            }
            widths[c] += 8;
            total += widths[c];
        }
        if (titlebar.adjustToFit && total > 0 && dataArea.getWidth() > 0) {
            for (int c = 0; c < widths.length; c++) {
                widths[c] = widths[c] * dataArea.getWidth() / total;
            }
        }
        return widths;
    }

    int columnAt(int x) {
        int[] widths = columnWidths();
        int right = -xOffset;
        for (int c = 0; c < widths.length; c++) {
            right += widths[c];
            if (x < right) {
                return c;
            }
        }
        return -1;
    }

    /** Shows each scrollbar only when the rows or columns do not fit. */
    void layoutChanged() {
        int total = 0;
        for (int w : columnWidths()) {
            total += w;
        }
        int width = Math.max(dataArea.getWidth(), 1);
        int visibleRows = Math.max(dataArea.getHeight() / rowHeight(), 1);
        xOffset = Math.max(0, Math.min(xOffset, total - width));
        firstRow = Math.max(0, Math.min(firstRow, rows.size() - visibleRows));
        hbar.setValues(xOffset, width, 0, Math.max(total, width));
        vbar.setValues(firstRow, visibleRows, 0, Math.max(rows.size(), visibleRows));
        boolean h = total > width;
        boolean v = rows.size() > visibleRows;
        if (h != hbar.isVisible() || v != vbar.isVisible()) {
            hbar.setVisible(h);
            vbar.setVisible(v);
            validate();
        }
        repaintGrid();
    }

    private void repaintGrid() {
        titlebar.repaint();
        dataArea.repaint();
    }
}
