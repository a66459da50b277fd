/*
 * Checks that the selection browser lists the highlighted features of the current layer, sorts
 * them from a title click, and on a double click shows a feature's info and pans to it. table()
 * finds the browser's Table once it exists, and rows() reads the rows by pressing them one by one,
 * as a user would, until a press selects nothing. rows() is public and is reused by the shapefile
 * tests in the dialogs package.
 */
package DbMAP.satellites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import DbMAP.sitDisplist;
import DbMAP.sitapplet_main;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import standin.SamplePage;
import tstuder.java.lib.component.table.SimpleTableRow;
import tstuder.java.lib.component.table.Table;

public class SelectionBrowserTest {

    /**
     * Returns the first Table child of the browser, or null while the browser has not built one,
     * which is what the waits poll for.
     */
    static Table table(SamplePage page) {
        for (Component c : ((sitapplet_selection_browser) page.applet("browser")).getComponents()) {
            if (c instanceof Table) {
                return (Table) c;
            }
        }
        return null;
    }

    static int rowHeight(Table t) {
        // A row is taken to be the font's line height plus 2 pixels, so with a line height of 15
        // the third row (index 2) is pressed at y 2 * 17 + 2 = 36.
        return t.getFontMetrics(t.getFont()).getHeight() + 2;
    }

    /** The table's rows, top down, each read by pressing on it as a user selects it. */
    public static List<String[]> rows(SamplePage page) throws Exception {
        List<String[]> rows = new ArrayList<>();
        Table t = table(page);
        // A null table yields an empty list; each press also changes the table's selection, so
        // callers must not rely on what was selected before.
        for (int i = 0; t != null; i++) {
            SamplePage.mouse(t.getDataArea(), MouseEvent.MOUSE_PRESSED, 5, i * rowHeight(t) + 2, InputEvent.BUTTON1_DOWN_MASK, 1);
            if (t.getSelectedObject() == null) {
                break;
            }
            rows.add(((SimpleTableRow) t.getSelectedObject()).getStrings());
        }
        return rows;
    }

    @Test
    public void highlightedFeaturesFillTheTableWhichSortsAndLeadsToTheFeature() throws Exception {
        try (SamplePage page = new SamplePage()) {
            sitapplet_main map = page.map();
            sitDisplist parcels = map.getLayer(page.layer("Parcels"));
            parcels.Current = true;
            parcels.setHilite("LANDUSE = 'FARM'");
            // Announcing the change makes the browser fetch the highlighted records and build the
            // table asynchronously, hence the two waits.
            map.LayerListChanged();
            SamplePage.waitFor(() -> table(page) != null);
            SamplePage.waitFor(() -> rows(page).size() == 2);
            // Both ids go out as bind values of a single getrecords request.
            assertEquals(1, page.requests("getrecords", "stmt=SELECT ID, NAME, LANDUSE, AREA FROM PARCELS WHERE ID = ?", "id0=1", "id1=4"));
            assertEquals(Arrays.asList("1", "Parcel A", "FARM", "80000.0"), Arrays.asList(rows(page).get(0)));
            // a click on the AREA title sorts by it, as text
            Table t = table(page);
            java.awt.FontMetrics fm = t.getFontMetrics(t.getFont());
            // Adds the widest text of the three columns before AREA, 8 pixels of spacing per
            // column and 5 more, to land inside the AREA title.
            int areaTitleX = fm.stringWidth("ID") + fm.stringWidth("Parcel A") + fm.stringWidth("LANDUSE") + 3 * 8 + 5;
            SamplePage.click(t.getTitlebar(), areaTitleX, 5);
            assertEquals("4", rows(page).get(0)[0]);
            // a double click on that row shows the info of parcel 4 and pans to it
            SamplePage.mouse(t.getDataArea(), MouseEvent.MOUSE_PRESSED, 5, 2, InputEvent.BUTTON1_DOWN_MASK, 2);
            SamplePage.mouse(t.getDataArea(), MouseEvent.MOUSE_RELEASED, 5, 2, 0, 2);
            SamplePage.mouse(t.getDataArea(), MouseEvent.MOUSE_CLICKED, 5, 2, 0, 2);
            String[] shown = page.lastDocument();
            assertTrue(shown[1], shown[1].contains("/info?TableName=PARCELS&ElemId=4&LayerName=Parcels&IdentField=ID"));
            assertTrue(shown[2], shown[2].contains("<td>Parcel D</td>"));
            // The view is centred on parcel 4 at (725, 675).
            assertEquals(725, (map.getXMin() + map.getXMax()) / 2, 1e-6);
            assertEquals(675, (map.getYMin() + map.getYMax()) / 2, 1e-6);
        }
    }
}
