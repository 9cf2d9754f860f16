// Stand-in for the tracks' web host and the live stream's station, outside servers that can't be
// had here. It serves the files of a folder under /files/, streams them in a loop as the station
// at /stream, and answers the station's status page /7.html from its own state:
// current listeners,status,peak,max,unique listeners,bitrate,song title.
// Run it with: java -cp target/classes host.StandInHost [port] [folder]
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class StandInHost {
    public static final int PORT = 8642;
    /**
     * Only reported as the fourth status field: unlike a station's limit, nothing enforces it, and
     * stream() admits any number of listeners.
     */
    private static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final File folder;
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private int listeners;
    private int peakListeners;
    private volatile String songTitle = "";
    private volatile int bitrate;

    public StandInHost(int port, File folder) throws IOException {
        this.folder = folder;
        File[] songs = songs();
        if (songs.length > 0) {
            onAir(songs[0]);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/files/", this::serveFile);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private File[] songs() {
        File[] songs = folder.listFiles(File::isFile);
        songs = songs != null ? songs : new File[0];
        Arrays.sort(songs);
        return songs;
    }

    // A WAV file's header holds its byte rate at offset 28, little-endian
    private static int byteRate(byte[] wav) {
        return (wav[28] & 0xff) | (wav[29] & 0xff) << 8 | (wav[30] & 0xff) << 16 | (wav[31] & 0xff) << 24;
    }

    private byte[] onAir(File song) throws IOException {
        byte[] bytes = Files.readAllBytes(song.toPath());
        String name = song.getName();
        songTitle = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        // Reports the rate of the uncompressed WAV being sent, in kbit/s, rather than an encoder
        // setting: a byte rate of 176400 gives 176400 * 8 / 1000 = 1411.
        bitrate = byteRate(bytes) * 8 / 1000;
        return bytes;
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(folder, name);
        // Only files directly in the folder are served; a name with a slash in it, that is a
        // subfolder path, gets 404 even when the file exists.
        if (name.contains("/") || !file.isFile()) {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
            exchange.close();
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    /**
     * Plays the folder's files in a loop, in real time, until the listener hangs up.
     */
    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            peakListeners = Math.max(peakListeners, ++listeners);
        }
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (songs().length > 0) {
                for (File song : songs()) {
                    byte[] bytes = onAir(song);
                    int chunk = Math.max(1, byteRate(bytes) / 4);
                    for (int offset = 0; offset < bytes.length; offset += chunk) {
                        out.write(bytes, offset, Math.min(chunk, bytes.length - offset));
                        out.flush();
                        Thread.sleep(250);
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener hung up
        } finally {
            synchronized (this) {
                listeners--;
            }
            exchange.close();
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            line = listeners + "," + (songs().length > 0 ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                    + uniqueListeners.size() + "," + bitrate + "," + songTitle;
        }
        byte[] page = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        File folder = new File(args.length > 1 ? args[1] : "stubs/www");
        new StandInHost(port, folder);
        System.out.println("Serving " + folder + " on http://localhost:" + port + "/files/, /stream and /7.html");
    }
}
