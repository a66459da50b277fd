/*
 * Stand-in for the Sixlegs PNG decoder's old 1.x API (com.sixlegs.image.png.PngImage), which no
 * registry serves. Only what sitDisplist calls: an ImageProducer for one PNG, decoded at once
 * through javax.imageio and kept, so it can be produced again for every consumer. An image that
 * does not decode is reported to the consumers as IMAGEERROR.
 */
package com.sixlegs.image.png;

import java.awt.image.BufferedImage;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import javax.imageio.ImageIO;

public class PngImage implements ImageProducer {
    private ImageProducer source;

    /** Opens the URL at once; a failure to connect or read is thrown. */
    public PngImage(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            decode(new java.io.ByteArrayInputStream(in.readAllBytes()));
        }
    }

    public PngImage(InputStream in) {
        decode(in);
    }

    private void decode(InputStream in) {
        try {
            BufferedImage img = ImageIO.read(in);
            source = img == null ? null : img.getSource();
        } catch (IOException e) {
            source = null;
        }
    }

    public void addConsumer(ImageConsumer ic) {
        if (source != null) {
            source.addConsumer(ic);
        }
    }

    public boolean isConsumer(ImageConsumer ic) {
        return source != null && source.isConsumer(ic);
    }

    public void removeConsumer(ImageConsumer ic) {
        if (source != null) {
            source.removeConsumer(ic);
        }
    }

    public void startProduction(ImageConsumer ic) {
        if (source != null) {
            source.startProduction(ic);
        } else {
            ic.imageComplete(ImageConsumer.IMAGEERROR);
        }
    }

    public void requestTopDownLeftRightResend(ImageConsumer ic) {
        if (source != null) {
            source.requestTopDownLeftRightResend(ic);
        }
    }
}
