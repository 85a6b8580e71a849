/*
 * Stand-in for an IP doorphone (a device that isn't here): a small HTTP server on loopback with
 * basic authentication and the three URLs that the app reads.
 *   GET /events.txt                      the device's details, then a GUARD event per relay state,
 *                                        the stream kept open for later events
 *   GET /cgi-bin/remctrl.sh?id=relayN    switches relay N on for a pulse, then off again
 *   GET /video.mjpg                      an MJPEG stream of frames it encodes itself
 * Run on its own: java doorphone.Doorphone <port> <user> <password> [version] [host name] [sip mode P|S] [sip name]
 */
package doorphone;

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
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class Doorphone {
    public String version = "2.0";
    public String swVersion = "1.0";
    public String hostName = "doorphone";
    public boolean camera = true;
    public String sipMode = "P";
    public String sipName = "door";
    public long pulseMillis = 1000;
    /** GET requests in arrival order, e.g. "/cgi-bin/remctrl.sh?id=relay1". */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final String authorization;
    private final boolean[] relays = new boolean[2];
    private final List<OutputStream> eventStreams = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private int frame;

    public Doorphone(String user, String password) {
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** Starts listening on 127.0.0.1; port 0 picks a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        for (OutputStream out : eventStreams) {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
        eventStreams.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().toString();
        requests.add(path);
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            byte[] body = "<html><body><h1>401 Unauthorized</h1></body></html>\n".getBytes(StandardCharsets.US_ASCII);
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"doorphone\"");
            exchange.sendResponseHeaders(401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        } else if (path.equals("/events.txt")) {
            events(exchange);
        } else if (path.startsWith("/cgi-bin/remctrl.sh?id=relay1") || path.startsWith("/cgi-bin/remctrl.sh?id=relay2")) {
            int relay = path.charAt(path.length() - 1) - '1';
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            pulse(relay);
        } else if (path.equals("/video.mjpg")) {
            video(exchange);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private void events(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        synchronized (this) {
            write(out, "VERSION=\"" + version + "\"\nSTAT_SW_VERSION=\"" + swVersion + "\"\nVID_CAMERA=\"" + (camera ? 1 : 0)
                    + "\"\nNET_HOSTNAME=\"" + hostName + "\"\nSIP_MODE=\"" + sipMode + "\"\nSIP_ACCOUNT_NAME=\"" + sipName + "\"\n"
                    + guard(0) + guard(1));
            eventStreams.add(out);
        }
    }

    private String guard(int relay) {
        return "EVENT=\"GUARD\"\nMESSAGE=\"" + (relay + 1) + "S" + (relays[relay] ? 1 : 0) + "\"\n";
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private synchronized void setRelay(int relay, boolean on) {
        relays[relay] = on;
        for (OutputStream out : eventStreams) {
            try {
                write(out, guard(relay));
            } catch (IOException e) {
                eventStreams.remove(out);
            }
        }
    }

    /** Relay 0 or 1 switched on for a pulse, as by the app's request or someone at the door. */
    public void pulse(final int relay) {
        setRelay(relay, true);
        new Thread(() -> {
            try {
                Thread.sleep(pulseMillis);
            } catch (InterruptedException e) {
            }
            setRelay(relay, false);
        }).start();
    }

    private void video(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                byte[] jpeg = nextFrame();
                write(out, "--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n");
                out.write(jpeg);
                write(out, "\r\n");
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the viewer went away
        }
    }

    /**
     * Frames are drawn rather than captured from a camera, as the device's video would be. Each is
     * a dark gray 160x120 picture with a 20x20 orange square. The square's left edge moves one
     * pixel per frame from 0 to 139 and then wraps to 0, so its right edge stays inside the
     * picture.
     */
    private synchronized byte[] nextFrame() throws IOException {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 0, 160, 120);
        g.setColor(Color.ORANGE);
        g.fillRect(frame++ % 140, 50, 20, 20);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", bytes);
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        Doorphone doorphone = new Doorphone(args[1], args[2]);
        if (args.length > 3) doorphone.version = args[3];
        if (args.length > 4) doorphone.hostName = args[4];
        if (args.length > 5) doorphone.sipMode = args[5];
        if (args.length > 6) doorphone.sipName = args[6];
        System.out.println("doorphone on 127.0.0.1:" + doorphone.start(Integer.parseInt(args[0])));
    }
}
