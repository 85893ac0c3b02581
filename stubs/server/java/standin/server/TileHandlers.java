/*
 * Part of the plain stand-in for the tracking platform's server (stubs/server), for local runs and
 * tests: map tiles. Every tile of one tile source (host and path without the z/x/y numbers) is a
 * plain 256x256 PNG of one colour, so a change of layer shows; label overlays are transparent.
 */
package standin.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class TileHandlers implements StandInServer.Area {
    private final Map<String, Reply> tiles = new HashMap<>();

    @Override
    public void register(StandInServer server) {
        server.tiles(this::tile);
    }

    private Reply tile(Request request) throws IOException {
        if (!request.method.equals("GET")) return Reply.notFound();
        // a.tile.x, b.tile.x and stamen-tiles-a.x are one source
        String host = request.host.replaceAll("(^|\\.)[a-d](?=\\.)", "").replaceAll("-[a-d]\\.", ".");
        String source = host + request.path.replaceAll("(/\\d+)+(\\.\\w+)?$", "");
        Reply png = tiles.get(source);
        if (png == null) {
            int argb = source.contains("/Reference/") ? 0
                    : Color.HSBtoRGB((source.hashCode() & 0xffff) / 65536f, 0.35f, 0.95f);
            BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < 256; y++)
                for (int x = 0; x < 256; x++)
                    image.setRGB(x, y, argb);
            png = Reply.png(image);
            tiles.put(source, png);
        }
        return png;
    }
}
