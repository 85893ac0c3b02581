/*
 * Part of the plain stand-in for the tracking platform's server (stubs/server), for local runs and
 * tests: the traffic service of the map's traffic layer (traffic.example). Its picture is renewed
 * every two minutes; a tile is a half-transparent PNG of one colour, which the stamp asked for
 * shifts, so a renewed picture shows.
 */
package standin.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class TrafficHandlers implements StandInServer.Area {
    static final long PERIOD_MS = 2 * 60 * 1000;

    @Override
    public void register(StandInServer server) {
        server.route("/stamp", this::stamp);
        server.route("/tiles", this::tile);
    }

    /** The stamp (seconds) of the latest picture. */
    private Reply stamp(Request request) {
        return Reply.text(String.valueOf(System.currentTimeMillis() / PERIOD_MS * PERIOD_MS / 1000));
    }

    /** ?z=&x=&y=&tm=<stamp>: the tile of that picture; 404 without a stamp. */
    private Reply tile(Request request) throws IOException {
        String stamp = request.param("tm");
        if (!request.method.equals("GET") || stamp.isEmpty()) return Reply.notFound();
        Color colour = Color.getHSBColor((stamp.hashCode() & 0xff) / 256f * 0.3f, 0.9f, 0.9f);
        int argb = (0x60 << 24) | (colour.getRGB() & 0xffffff);
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 256; y++)
            for (int x = 0; x < 256; x++)
                image.setRGB(x, y, argb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }
}
