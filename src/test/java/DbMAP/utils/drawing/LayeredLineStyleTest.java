package DbMAP.utils.drawing;

import static org.junit.Assert.assertEquals;

import DbMAP.utils.drawing.lineDrivers.customLineDrawer;
import DbMAP.utils.drawing.lineDrivers.customLineDrawerManager;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import org.junit.Test;

public class LayeredLineStyleTest {

    /** Draws two crossing lines as Drawer does, one shape after the other, every passage per shape. */
    static BufferedImage draw(String style) {
        BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 40, 40);
        g.setColor(Color.red);
        customLineDrawer driver = customLineDrawerManager.allocDriver(style, true, g);
        int[][] lines = {{5, 20, 35, 20}, {20, 5, 20, 35}};
        for (int[] l : lines) {
            for (int pass = 0; pass < driver.getNumPassagesRequired(); pass++) {
                driver.beginPassage(pass, g);
                driver.drawLine(pass, g, l[0], l[1], l[2], l[3], 3);
                driver.commitPassage(pass, g);
            }
        }
        customLineDrawerManager.freeDriver(driver, g);
        return img;
    }

    @Test
    public void layeredBorderLiesUnderBothCores() {
        BufferedImage img = draw("Black border(layer)");
        assertEquals(Color.red.getRGB(), img.getRGB(18, 20));   // the first line's core, in the second's border
        assertEquals(Color.red.getRGB(), img.getRGB(20, 18));
        assertEquals(Color.black.getRGB(), img.getRGB(10, 18)); // the border beside a core
        assertEquals(Color.black.getRGB(), img.getRGB(18, 10));
        // without layering the second line's border covers the first line's core
        assertEquals(Color.black.getRGB(), draw("Black border").getRGB(18, 20));
    }
}
