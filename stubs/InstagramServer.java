/*
 * Stand-in for the photo server that MainActivity reads, which can't be reached here. It serves the
 * two calls the app makes, from <folder>/<channel>/*.jpg (a channel's posts, in name order):
 *   GET /<channel>/?__a=1            the profile JSON that MainActivity.getJson reads
 *   GET /<channel>/s<W>x<H>/<file>   the photo scaled down to fit W x H, as JPEG
 *   GET /<channel>/<file>            the photo as it is
 * Run: java stubs/InstagramServer.java <folder> <port>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class InstagramServer {
    private static final Pattern SIZE = Pattern.compile("s(\\d+)x(\\d+)");

    public static void main(String[] args) throws IOException {
        final File folder = new File(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            answer(exchange, folder);
            exchange.close();
        });
        server.start();
        System.out.println("serving " + folder + " on port " + server.getAddress().getPort());
    }

    private static void answer(HttpExchange exchange, File folder) throws IOException {
        // "", channel, then the file or the size and the file
        String[] parts = exchange.getRequestURI().getPath().split("/");
        File channel = new File(folder, parts.length > 1 ? parts[1] : "");
        File photo = new File(channel, parts.length > 2 ? parts[parts.length - 1] : "");
        Matcher size = SIZE.matcher(parts.length == 4 ? parts[2] : "");
        byte[] body;
        // The query string is never read, so a channel path gives this JSON with or without
        // ?__a=1, while Instagram answered such a path with an HTML page unless that query was
        // present.
        if (parts.length == 2 && channel.isDirectory() && !parts[1].isEmpty()) {
            body = feed(channel, "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + parts[1] + "/")
                    .getBytes(StandardCharsets.UTF_8);
        } else if (parts.length == 3 && photo.isFile()) {
            body = Files.readAllBytes(photo.toPath());
        } else if (size.matches() && photo.isFile()) {
            body = scaled(photo, Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2)));
        } else {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String feed(File channel, String base) {
        String[] names = channel.list((dir, name) -> name.endsWith(".jpg"));
        Arrays.sort(names);
        StringBuilder edges = new StringBuilder();
        for (String name : names) {
            // Each post has only display_url and a single 150x150 thumbnail entry, unlike the real
            // profile JSON, which also carried ids, captions, dimensions and several thumbnail
            // sizes.
            edges.append(edges.length() == 0 ? "" : ",")
                    .append("{\"node\":{\"display_url\":\"").append(base).append("s640x640/").append(name)
                    .append("?ig_cache_key=").append(Integer.toHexString(name.hashCode()))
                    .append("\",\"thumbnail_resources\":[{\"src\":\"").append(base).append("s150x150/").append(name)
                    .append("\"}]}}");
        }
        return "{\"graphql\":{\"user\":{\"edge_owner_to_timeline_media\":{\"edges\":[" + edges + "]}}}}";
    }

    private static byte[] scaled(File photo, int width, int height) throws IOException {
        BufferedImage image = ImageIO.read(photo);
        double scale = Math.min(1, Math.min((double) width / image.getWidth(), (double) height / image.getHeight()));
        BufferedImage out = new BufferedImage(Math.max(1, (int) (image.getWidth() * scale)),
                Math.max(1, (int) (image.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
        out.createGraphics().drawImage(image, 0, 0, out.getWidth(), out.getHeight(), null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", bytes);
        return bytes.toByteArray();
    }
}
