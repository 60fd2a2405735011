// Stand-in for a THETA camera, a device that can't be reached here: a small HTTP server on
// 127.0.0.1 that answers POST /osc/commands/execute for camera.getLivePreview and
// camera._getLivePreview with a live preview of JPEG frames that it draws itself, one each
// 100 ms, until the client goes. Start: java -cp target/test-classes host.ThetaCamera [port]
// (18080 if none, the address that start.sh gives the app).
package host;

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
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class ThetaCamera {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("THETA stand-in at http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/osc/commands/execute", ThetaCamera::execute);
        server.start();
        return server;
    }

    private static void execute(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean api20 = body.contains("\"camera._getLivePreview\"") && body.contains("\"sessionId\"");
        // Every command except the two live preview ones gets an unknownCommand error in this
        // stub, while a real THETA camera carries out its other OSC commands, such as
        // camera.takePicture.
        if (!exchange.getRequestMethod().equals("POST")
                || !(api20 || body.contains("\"camera.getLivePreview\""))) {
            byte[] error = "{\"state\":\"error\",\"error\":{\"code\":\"unknownCommand\"}}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
            exchange.sendResponseHeaders(400, error.length);
            exchange.getResponseBody().write(error);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set(
                "Content-Type", "multipart/x-mixed-replace; boundary=\"---osclivepreview---\"");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int frame = 0; ; frame++) {
                byte[] jpeg = drawFrame(frame);
                out.write(("---osclivepreview---\r\nContent-Type: image/jpeg\r\nContent-Length: "
                        + jpeg.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the client has gone
        }
    }

    /** A square that moves across and changes colour. */
    private static byte[] drawFrame(int frame) throws IOException {
        BufferedImage image = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.DARK_GRAY);
        graphics.fillRect(0, 0, 320, 160);
        graphics.setColor(Color.getHSBColor((frame % 36) / 36f, 0.8f, 0.9f));
        graphics.fillRect(frame * 8 % 280, 60, 40, 40);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
