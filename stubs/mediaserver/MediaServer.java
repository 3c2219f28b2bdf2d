// Stand-in for the real media server that hosts the playlist's remote track and live stream.
// It serves /remote.ogg (a small placeholder audio file), /live (that file sent over and over for
// at most a minute, like a live stream) and /7.html, the SHOUTcast-style one-line status page of
// the live stream, computed from this server's own state.
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaServer {
    public Path audio = Paths.get("src/main/assets/Audio574638/playlist_1014638_622955_574638/track1.ogg");
    public int maxListeners = 32;
    public int bitrate = 64;
    public String songTitle = "Placeholder Song";
    // When above 0, /remote.ogg is sent in 1 KB pieces this many ms apart (a slow download)
    public int slowRemoteMillis;

    private final int port;
    private HttpServer server;
    private ExecutorService executor;
    private int currentListeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<String>();

    public MediaServer(int port) {
        this.port = port;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/remote.ogg", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] bytes = Files.readAllBytes(audio);
                exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                int piece = (slowRemoteMillis > 0) ? 1024 : bytes.length;
                try {
                    for (int i = 0; i < bytes.length; i += piece) {
                        out.write(bytes, i, Math.min(piece, bytes.length - i));
                        out.flush();
                        Thread.sleep(slowRemoteMillis);
                    }
                } catch (InterruptedException e) {
                    // The server stops
                }
                exchange.close();
            }
        });
        server.createContext("/live", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] bytes = Files.readAllBytes(audio);
                synchronized (MediaServer.this) {
                    currentListeners++;
                    peakListeners = Math.max(peakListeners, currentListeners);
                    uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
                }
                exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                long end = System.currentTimeMillis() + 60000;
                try {
                    while (System.currentTimeMillis() < end) {
                        out.write(bytes);
                        out.flush();
                        Thread.sleep(500);
                    }
                } catch (IOException | InterruptedException e) {
                    // The listener went away or the server stops
                } finally {
                    synchronized (MediaServer.this) {
                        currentListeners--;
                    }
                    exchange.close();
                }
            }
        });
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] page = statusPage().getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        server.start();
    }

    /** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
    synchronized String statusPage() {
        // The stream status is fixed at 1, so this stub always reports the stream as online,
        // unlike a SHOUTcast server, which reports 0 while no source is connected.
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + maxListeners + ","
            + uniqueListeners.size() + "," + bitrate + "," + songTitle + "</body></html>";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Runs the server until killed: [port [audio file]]. */
    public static void main(String[] args) throws IOException {
        MediaServer mediaServer = new MediaServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        if (args.length > 1) {
            mediaServer.audio = Paths.get(args[1]);
        }
        mediaServer.start();
        System.out.println("Media server on http://localhost:" + mediaServer.port + "/");
    }
}
