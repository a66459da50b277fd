/*
 * Works the editor applet through its four tools on the Wells and Parcels layers of the shared
 * sample page, then reads the sample server's tables to see what the edit page stored. An edit
 * ends with the end button and a confirmation box: Yes opens the edit page in the edit frame, No
 * drops the drawing. Rows read back start with a header row, which is why ID 4 is row 4 and three
 * wells make four rows.
 */
package DbMAP.satellites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import DbMAP.sitapplet_main;
import DbMAP.utils.MsgBox;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.SamplePage;

/** The editor applet: add, edit, edit the info of and delete features through the edit page. */
public class EditorTest {
    static SamplePage page;
    static sitapplet_main map;
    static sitapplet_editor editor;

    @BeforeClass
    public static void open() throws Exception {
        page = new SamplePage();
        map = page.map();
        editor = page.applet("editor");
    }

    @AfterClass
    public static void close() throws Exception {
        page.close();
    }

    /** The end button, and the answer to the confirmation box. */
    static void end(String answer) throws Exception {
        // Offset 36 is the editor bar's end button; the MsgBox it opens is answered with the given
        // label.
        SamplePage.toolbar(editor, 36);
        SamplePage.press(SamplePage.window(MsgBox.class), answer);
    }

    static List<String[]> wells() throws Exception {
        return page.server.rows("SELECT ID, SHAPE FROM WELLS ORDER BY ID");
    }

    @Test
    public void addEditInformAndDeleteAFeature() throws Exception {
        page.current("Wells");
        // add: a point drawn, saved through the edit page, shown after saved()
        SamplePage.toolbar(editor, 12);
        // Offset 12 opens the tool list, and each tool is chosen from it by its label.
        SamplePage.choose(editor, "Add new entity");
        // Adding puts the map in mouse operation 50; the release at 850,250 places the point,
        // which is read back before end clears the drawing.
        assertEquals(50, map.getMouseOperation());
        page.releaseAt(850, 250);
        double x = map.GetDrawnEntity().GetX(0), y = map.GetDrawnEntity().GetY(0);
        end("Yes");
        assertEquals("edit", page.lastDocument()[0]);
        assertTrue(page.lastDocument()[1].contains("/edit?TableName=WELLS&EDITING=I&submitURL="));
        assertTrue(page.lastDocument()[1].contains("&function=updateext&GeometryField=SHAPE&SDAString="));
        // The edit page stored the point as POINT (x y) in the new row with ID 4.
        assertEquals("POINT (" + x + " " + y + ")", wells().get(4)[1]);
        assertNull(map.GetDrawnEntity());
        // saved() makes the map show the new feature, so the Wells layer now has four records.
        SamplePage.edt(editor::saved);
        page.pixel(500, 500);
        assertEquals(4, page.records("Wells").length);
        // edit: picked, its geometry imported and moved, then updated
        SamplePage.toolbar(editor, 12);
        SamplePage.choose(editor, "Edit entity");
        SamplePage.click(map, map.InvCalcolaX(x), map.InvCalcolaY(y));
        // Picking the new well switches to mouse operation 52 and fetches its geometry once,
        // unzipped, with its ID as the bind value.
        assertEquals(52, map.getMouseOperation());
        assertEquals(1, page.requests("select_displist_ext", "zipped=N", "table=WELLS", "bindvalue=4"));
        // Dragging the point 20 pixels to the right moves it; only its x changes.
        SamplePage.drag(map, map.InvCalcolaX(x), map.InvCalcolaY(y), map.InvCalcolaX(x) + 20, map.InvCalcolaY(y), false);
        double moved = map.GetDrawnEntity().GetX(0);
        end("Yes");
        assertTrue(page.lastDocument()[1].contains("EDITING=U&IdentField=ID&ElemId=4&"));
        assertEquals("POINT (" + moved + " " + y + ")", wells().get(4)[1]);
        // edit info: the page of the picked feature, no geometry sent
        SamplePage.toolbar(editor, 12);
        SamplePage.choose(editor, "Edit info");
        SamplePage.click(map, map.InvCalcolaX(600), map.InvCalcolaY(250));
        // The Edit info page for Well 2 sends no geometry string, and its body shows the well's
        // name.
        assertTrue(page.lastDocument()[1].contains("EDITING=U&IdentField=ID&ElemId=2&"));
        assertFalse(page.lastDocument()[1].contains("SDAString"));
        assertTrue(page.lastDocument()[2].contains("<td>Well 2</td>"));
        // delete
        SamplePage.toolbar(editor, 12);
        SamplePage.choose(editor, "DELETE entity");
        SamplePage.edt(editor::saved);
        // A click on the moved well opens the delete page, which removes row 4 and leaves three
        // wells.
        SamplePage.click(map, map.InvCalcolaX(moved), map.InvCalcolaY(y));
        assertTrue(page.lastDocument()[1].contains("EDITING=D&IdentField=ID&ElemId=4&"));
        assertEquals(4, wells().size());
    }

    @Test
    public void theConfirmationDecidesAndLongGeometriesAreSentAhead() throws Exception {
        page.current("Parcels");
        int documents = page.host.documents.size();
        SamplePage.toolbar(editor, 12);
        SamplePage.choose(editor, "Add new entity");
        page.releaseAt(920, 20);
        page.releaseAt(980, 20);
        page.releaseAt(980, 90);
        // Answering No opens no document and clears the drawing.
        end("No");
        assertEquals(documents, page.host.documents.size());
        assertNull(map.GetDrawnEntity());
        // a polygon whose geometry string passes 256 characters goes ahead, and the page gets *STORED*
        SamplePage.toolbar(editor, 12);
        SamplePage.choose(editor, "Add new entity");
        // Twelve vertices in a zigzag make a geometry string longer than 256 characters.
        for (int i = 0; i < 12; i++) {
            page.releaseAt(920 + 5 * i, 20 + (i % 2) * 60);
        }
        assertTrue(map.GetDrawnEntitySDAString().length() > 256);
        end("Yes");
        // The long string is sent first in its own request and the edit page gets *STORED* in its
        // place; the new parcel row 5 then holds a polygon.
        assertEquals(1, page.requests("/edit?storeSDAString=Y&SDAString=#"));
        assertTrue(page.lastDocument()[1].contains("SDAString=*STORED*"));
        List<String[]> parcels = page.server.rows("SELECT SHAPE FROM PARCELS WHERE ID = 5");
        assertTrue(parcels.get(1)[0].startsWith("POLYGON (("));
    }
}
