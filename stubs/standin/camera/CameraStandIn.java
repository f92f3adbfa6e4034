/*
 * Stand-in for the HTTP server of the home's IP cameras. It listens on the controller stand-in's
 * loopback address (ControllerStandIn.ADDRESS), port 8081, and answers each GET of a .jpg path
 * (snapshot.jpg?width=W&height=H) with a JPEG it draws at that size (320x240 when not given): a
 * gradient with a bar that moves on with every frame served, so each snapshot differs.
 * Run: java -cp <app classes with stubs/> standin.camera.CameraStandIn
 */
package standin.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import standin.controller.ControllerStandIn;

public class CameraStandIn {

    public static final int PORT = 8081;
    private final HttpServer mServer;
    private final AtomicInteger mFrames = new AtomicInteger();

    private CameraStandIn() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(ControllerStandIn.ADDRESS), PORT), 0);
        mServer.createContext("/", this::answer);
        mServer.start();
    }

    public static CameraStandIn start() throws IOException {
        return new CameraStandIn();
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Camera stand-in on http://" + ControllerStandIn.ADDRESS + ":" + PORT + "/snapshot.jpg");
    }

    /** How many snapshots it has served. */
    public int frames() {
        return mFrames.get();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        if (!exchange.getRequestMethod().equals("GET") || !exchange.getRequestURI().getPath().endsWith(".jpg")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] jpeg = frame(size(query, "width", 320), size(query, "height", 240), mFrames.incrementAndGet());
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        exchange.sendResponseHeaders(200, jpeg.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(jpeg);
        }
    }

    private static int size(String query, String name, int otherwise) {
        Matcher m = Pattern.compile("(^|&)" + name + "=(\\d{1,4})").matcher(query == null ? "" : query);
        return m.find() ? Math.max(16, Integer.parseInt(m.group(2))) : otherwise;
    }

    private static byte[] frame(int width, int height, int number) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (int y = 0; y < height; y++) {
            g.setColor(new Color(40, 60 + 120 * y / height, 90));
            g.drawLine(0, y, width, y);
        }
        g.setColor(Color.WHITE);
        g.fillRect(number * 8 % width, 0, 8, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
