// Stand-in for the app's web server (the real one can't be had), for local runs and tests:
// serves stored image bytes, scaled down to fit the requested size when they are a decodable image.
package standin.server;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class Images {
    private Images() {
    }

    static Resp serve(byte[] data, Integer size) {
        if (size != null && size > 0) {
            try {
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
                if (img != null && (img.getWidth() > size || img.getHeight() > size)) {
                    double f = Math.min((double) size / img.getWidth(), (double) size / img.getHeight());
                    int w = Math.max(1, (int) Math.round(img.getWidth() * f));
                    int h = Math.max(1, (int) Math.round(img.getHeight() * f));
                    BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = out.createGraphics();
                    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    g.drawImage(img, 0, 0, w, h, null);
                    g.dispose();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    if (ImageIO.write(out, "jpg", baos)) {
                        return Resp.bytes(baos.toByteArray(), "image/jpeg");
                    }
                }
            } catch (IOException | RuntimeException e) {
                // serve the bytes as stored
            }
        }
        return Resp.bytes(data, contentType(data));
    }

    static String contentType(byte[] d) {
        if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
            return "image/png";
        }
        if (d.length > 3 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') {
            return "image/gif";
        }
        return "image/jpeg";
    }
}
