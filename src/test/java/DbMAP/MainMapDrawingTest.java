/*
 * Checks the colours the sample page's main map produces, in its drawn image, on screen and in the
 * printer applet, against known features of the sample data. One page is opened for the whole
 * class and every test shares its map, so tests that change a layer switch, theme, highlight or
 * mouse operation set it back before they end. Map coordinates become pixels through InvCalcolaX
 * and InvCalcolaY, and the image-reading helpers call page.pixel before taking the map's image.
 */
package DbMAP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import DbMAP.utils.ScrollbarNew;
import DbMAP.utils.colorPicker;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.SamplePage;

/** What the main map draws, on the sample page: styles, themes, labels, hover, pick, loupe, print. */
public class MainMapDrawingTest {
    /**
     * Shared by every test; opened once in open and closed once in close.
     */
    static SamplePage page;
    static sitapplet_main map;
    /**
     * The 24-bit colour expected on the edges of a highlighted entity; all comparisons mask the
     * alpha byte off first.
     */
    static final int HILITE = 0xffc800;

    @BeforeClass
    public static void open() throws Exception {
        page = new SamplePage();
        map = page.map();
    }

    @AfterClass
    public static void close() throws Exception {
        page.close();
    }

    /** The map as it shows on screen, the picked, drawn and highlighted overlays included. */
    static BufferedImage screen(sitapplet_main m) throws Exception {
        page.pixel(500, 500);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        // paint runs on the event dispatch thread, and invokeAndWait returns only after it has
        // finished, so the image is complete when returned.
        EventQueue.invokeAndWait(() -> m.paint(img.getGraphics()));
        return img;
    }

    static int at(BufferedImage img, double x, double y) {
        // Masking with 0xffffff drops the alpha byte so the result compares directly with 0xRRGGBB
        // constants.
        return img.getRGB(map.InvCalcolaX(x), map.InvCalcolaY(y)) & 0xffffff;
    }

    /** The colours of the 9x9 pixels around a map point. */
    static List<Integer> patch(double x, double y) throws Exception {
        page.pixel(x, y);
        BufferedImage img = (BufferedImage) map.getImage();
        List<Integer> colours = new ArrayList<>();
        // Rows outer, columns inner, so the 81 colours always come in the same order and two
        // patches compare equal only pixel for pixel.
        for (int dy = -4; dy <= 4; dy++) {
            for (int dx = -4; dx <= 4; dx++) {
                colours.add(img.getRGB(map.InvCalcolaX(x) + dx, map.InvCalcolaY(y) + dy) & 0xffffff);
            }
        }
        return colours;
    }

    static void redrawLayer(sitDisplist layer) throws Exception {
        // The cache is cleared so the layer loads its data again with the current theme's fields,
        // then the map is told to redraw and the test waits for it to settle.
        layer.ClearCache();
        map.LayerListChanged();
        SamplePage.idle();
    }

    @Test
    public void stylesLabelsAndThemeClasses() throws Exception {
        // the bordered road: its red core, the black border beside it
        int x = map.InvCalcolaX(250), y = map.InvCalcolaY(455);
        page.pixel(250, 455);
        BufferedImage img = (BufferedImage) map.getImage();
        assertEquals(0xff0000, img.getRGB(x, y) & 0xffffff);
        // Compares full ARGB values, so this looks for opaque black two pixels above or below the
        // red centre.
        assertTrue(img.getRGB(x, y - 2) == 0xff000000 || img.getRGB(x, y + 2) == 0xff000000);
        // each point style draws Well 2 its own way; the image style with the sample's well.gif
        sitDisplist wells = map.getLayer(page.layer("Wells"));
        // The default look plus the three PtType values 0 to 2 must give four distinct patches; if
        // any two styles drew the same pixels the set would hold fewer.
        Set<List<Integer>> looks = new HashSet<>();
        looks.add(patch(600, 250));
        assertTrue(patch(600, 250).contains(0xff8000));
        for (int style = 0; style < 3; style++) {
            wells.PtType = style;
            map.redraw();
            List<Integer> look = patch(600, 250);
            assertTrue(look.contains(0x0000ff));
            looks.add(look);
        }
        assertEquals(4, looks.size());
        // labels in the text colour (green), gone when hidden
        int labelled = count(0x00ff00);
        wells.TextVisible = false;
        map.redraw();
        assertTrue(count(0x00ff00) < labelled);
        wells.TextVisible = true;
        wells.PtType = -1;
        // the theme's classes: Parcel B is wood (green), Parcel A a farm (yellow)
        sitDisplist parcels = map.getLayer(page.layer("Parcels"));
        assertEquals(Arrays.asList("Land use"), parcels.getThemeList());
        parcels.setCurrentTheme("Land use");
        redrawLayer(parcels);
        // Exactly one request is expected whose parameters ask for the theme's field LANDUSE
        // beside the usual ones.
        assertEquals(1, page.requests("table=PARCELS", "numofadditionalfields=2", "fields=SHAPE,NAME,ID,LANDUSE"));
        assertEquals(0x00ff00, page.pixel(650, 150));
        assertEquals(0xffff00, page.pixel(150, 150));
        // The theme is dropped and the layer redrawn so later tests see the parcels in their plain
        // colour.
        parcels.setCurrentTheme(null);
        redrawLayer(parcels);
    }

    /**
     * Scans the whole image, width times height, counting pixels that match rgb exactly.
     */
    static int count(int rgb) throws Exception {
        page.pixel(500, 500);
        BufferedImage img = (BufferedImage) map.getImage();
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                n += (img.getRGB(x, y) & 0xffffff) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void hoverShowsTheLabelsAndTheArrowKeysCycleThem() throws Exception {
        List<String> tips = new ArrayList<>();
        map.setEventHandler(new sitapplet_base() {
            public void sitevent_ToolTipChanged(sitapplet_main main, String tip) {
                tips.add(tip);
            }
        });
        // where the two roads meet
        SamplePage.mouse(map, MouseEvent.MOUSE_MOVED, map.InvCalcolaX(500), map.InvCalcolaY(460), 0, 0);
        // Waits until the combined tooltip naming both roads has been sent and the map flags it as
        // a picked tooltip; the arrow keys only cycle once that list exists.
        SamplePage.waitFor(() -> tips.contains("Main Road\nSide Road") && map.pickedTooltip);
        SamplePage.key(map, KeyEvent.KEY_PRESSED, KeyEvent.VK_DOWN, 0);
        SamplePage.key(map, KeyEvent.KEY_PRESSED, KeyEvent.VK_DOWN, 0);
        SamplePage.key(map, KeyEvent.KEY_PRESSED, KeyEvent.VK_UP, 0);
        // Down, down, up gives three tooltips of one name each: the first road, the second, then
        // back to the first.
        assertEquals(Arrays.asList("Main Road", "Side Road", "Main Road"), tips.subList(tips.size() - 3, tips.size()));
        // moving away drops it
        SamplePage.mouse(map, MouseEvent.MOUSE_MOVED, 10, 10, 0, 0);
        assertEquals("", tips.get(tips.size() - 1));
    }

    @Test
    public void aClickPicksTheFeatureAndHighlightsIt() throws Exception {
        List<String> picked = new ArrayList<>();
        map.setEventHandler(new sitapplet_base() {
            public void sitevent_PickedEntity(sitapplet_main main, MouseEvent evt, String id) {
                picked.add(id);
            }
        });
        // The picking mode is set here and MO_ZOOM restored at the end so the other tests are
        // unaffected.
        map.SetMouseOperation(sitapplet_main.MO_PICKENTITY, 0);
        SamplePage.click(map, map.InvCalcolaX(450), map.InvCalcolaY(150));
        assertEquals(Arrays.asList("2"), picked);
        sitDisplist parcels = map.getLayer(page.layer("Parcels"));
        assertTrue(parcels.Current);
        // Map point 550,100 lies on Parcel B's top side, which runs from 400,100 to 700,100.
        assertEquals(HILITE, at(screen(map), 550, 100));          // Parcel B's edge
        // The picked entity's second field value carries the same id the pick event reported.
        assertEquals("2", map.getPickedEntity().FieldValues[1]);
        map.UnHilite();
        assertNotEquals(HILITE, at(screen(map), 550, 100));
        // Index 3 is the fourth record, Parcel D; highlighting it directly needs no click.
        map.setHilitedEntity(parcels, page.records("Parcels")[3]);
        assertEquals(HILITE, at(screen(map), 725, 500));          // Parcel D's edge
        map.setHilitedEntity(null, null);
        map.SetMouseOperation(sitapplet_main.MO_ZOOM, 0);
    }

    @Test
    public void theLoupeShowsTheRasterInsideOrOutsideTheLens() throws Exception {
        // The lens is checked in real screen pixels, read at the map's on-screen origin plus the
        // component offset.
        Robot robot = new Robot();
        Point origin = map.getLocationOnScreen();
        BufferedImage drawn = copy();
        int cx = 300, cy = 225;
        Color grey = new Color(192, 192, 192);                     // the tester's raster, the lowest
        // Both probe points must differ from the grey raster, or the later checks could not tell
        // map from raster.
        Color mapNear = new Color(drawn.getRGB(cx + 30, cy));
        Color mapFar = new Color(drawn.getRGB(cx + 100, cy));
        assertNotEquals(grey, mapNear);
        assertNotEquals(grey, mapFar);
        // Ctrl: the raster inside the lens (radius 60), the map around it
        SamplePage.mouse(map, MouseEvent.MOUSE_MOVED, cx, cy, InputEvent.CTRL_DOWN_MASK, 0);
        SamplePage.idle();
        // 30 px from the centre lies inside the radius-60 lens, 100 px outside it.
        assertEquals(grey, robot.getPixelColor(origin.x + cx + 30, origin.y + cy));
        assertEquals(mapFar, robot.getPixelColor(origin.x + cx + 100, origin.y + cy));
        // a press doubles the radius
        SamplePage.mouse(map, MouseEvent.MOUSE_PRESSED, cx, cy, InputEvent.CTRL_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK, 1);
        SamplePage.idle();
        // With the radius doubled to 120, the point 100 px out now falls inside the lens.
        assertEquals(grey, robot.getPixelColor(origin.x + cx + 100, origin.y + cy));
        // Shift: the map inside the lens, the raster around it
        SamplePage.mouse(map, MouseEvent.MOUSE_MOVED, cx, cy, InputEvent.SHIFT_DOWN_MASK, 0);
        SamplePage.idle();
        assertEquals(mapNear, robot.getPixelColor(origin.x + cx + 30, origin.y + cy));
        // 150 px lies outside the lens whether its radius is 60 or 120.
        assertEquals(grey, robot.getPixelColor(origin.x + cx + 150, origin.y + cy));
        // releasing the key closes the loupe
        SamplePage.key(map, KeyEvent.KEY_RELEASED, KeyEvent.VK_SHIFT, 0);
        SamplePage.idle();
        // Once the loupe closes, the screen matches the copy taken before it opened.
        assertEquals(new Color(drawn.getRGB(cx + 150, cy)), robot.getPixelColor(origin.x + cx + 150, origin.y + cy));
        // The pointer leaves the map so no loupe state carries into later tests.
        SamplePage.mouse(map, MouseEvent.MOUSE_EXITED, cx, cy, 0, 0);
    }

    @Test
    public void thePrinterAppletPaintsTheServersMap() throws Exception {
        java.applet.Applet printer = page.applet("printer");
        page.pixel(500, 500);
        BufferedImage img = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
        EventQueue.invokeAndWait(() -> printer.paint(img.getGraphics()));
        // a third of the map's size: map point 450,150 lies at 92,127
        assertEquals(0xffff00, img.getRGB(92, 127) & 0xffffff);
        // At a scale of 0.15 px per map unit around 500,500 at pixel 100,75, map point 150,150
        // gives x = 100 + (int)(-52.5) = 48 and y = 75 + 52 = 127.
        assertEquals(0xffff00, img.getRGB(100 + (int) ((150 - 500) * 0.15), 75 - (int) ((150 - 500) * 0.15)) & 0xffffff);
    }

    @Test
    public void backgroundColourAndRenderingSwitches() throws Exception {
        sitDisplist tiles = map.getLayer(page.layer("Tiles"));
        sitDisplist background = map.getLayer(page.layer("Background"));
        // Both layers are off so the chosen background colour is what shows at map point -100,500.
        tiles.On = false;
        background.On = false;
        EventQueue.invokeAndWait(() -> map.selectBackground());
        colorPicker picker = SamplePage.window(colorPicker.class);
        List<ScrollbarNew> bars = SamplePage.components(picker, ScrollbarNew.class);
        // Red 10, green 120 and blue 200 make 0x0a, 0x78 and 0xc8, the colour asserted below.
        SamplePage.adjust(bars.get(0), 10);
        SamplePage.adjust(bars.get(1), 120);
        SamplePage.adjust(bars.get(2), 200);
        SamplePage.press(picker, "Ok");
        assertEquals(0x0a78c8, page.pixel(-100, 500));
        tiles.On = true;
        background.On = true;
        // the rendering switches change how the same layers are drawn, and keep them drawn
        BufferedImage before = copy();
        map.setAntialiasUsage(true);
        map.redraw();
        BufferedImage smooth = copy();
        map.setAntialiasUsage(false);
        map.setUseJava2D(false);
        map.redraw();
        BufferedImage plain = copy();
        // Java2D is turned back on and antialiasing is already off, so later tests draw as before.
        map.setUseJava2D(true);
        assertTrue(differ(before, smooth));
        assertTrue(differ(before, plain));
        assertEquals(0xffff00, page.pixel(450, 150));
        // a layer asked to draw on no graphics only loads its data, and the next paint shows it
        sitDisplist parcels = map.getLayer(page.layer("Parcels"));
        SamplePage.edt(() -> {
            // The cache is cleared first so Draw has to load the layer's data again.
            parcels.ClearCache();
            parcels.Draw(null, map, null);
            map.redraw();
        });
        assertEquals(0xffff00, page.pixel(450, 150));
    }

    static BufferedImage copy() throws Exception {
        page.pixel(500, 500);
        BufferedImage src = (BufferedImage) map.getImage();
        // TYPE_INT_RGB keeps every copied pixel opaque, so differ compares colours alone.
        BufferedImage img = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        img.getGraphics().drawImage(src, 0, 0, null);
        return img;
    }

    static boolean differ(BufferedImage a, BufferedImage b) {
        // Returns at the first differing pixel and takes a's size for both images.
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    return true;
                }
            }
        }
        return false;
    }
}
