/*
 * STAND-IN, not part of the app: a small HTTP server on localhost that stands in for the remote
 * host the app's url and live tracks come from. It serves the song files of stubs/server/songs at
 * /songs/<name>.ogg, streams them in a loop as a live stream at /live, and answers that stream's
 * SHOUTcast v1 status page /7.html from its own state. Tests start it on a free port; the
 * screens' arrays name it on port 8370 (java ... StubServer [port]).
 */
package com.NortaRa.SongsAsianGames2018Offline;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    /**
     * The most listeners /live takes at once; more are turned away with 503.
     */
    private static final int MAX_LISTENERS = 32;

    private final HttpServer server;

    private final ExecutorService executor;

    private final List<Song> songs = new ArrayList<>();

    private final long startMillis = System.currentTimeMillis();

    private final long loopMillis;

    private final int bytesPerSecond;

    private volatile boolean running = true;

    /**
     * Listener counts, guarded by this server.
     */
    private int currentListeners;

    private int peakListeners;

    private final Map<String, Integer> listenersByAddress = new HashMap<>();

    /**
     * Starts serving on localhost, on the port given, or on a free one for 0.
     */
    public StubServer(int port) throws IOException {
        File[] files = new File("stubs/server/songs").listFiles();
        Arrays.sort(files);
        long totalBytes = 0;
        long totalMillis = 0;
        for (File file : files) {
            Song song = new Song(file);
            songs.add(song);
            totalBytes += song.bytes.length;
            totalMillis += song.millis;
        }
        loopMillis = totalMillis;
        bytesPerSecond = (int) (totalBytes * 1000 / totalMillis);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
        server.createContext("/songs/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveSong(exchange);
            }
        });
        server.createContext("/live", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                streamLive(exchange);
            }
        });
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveStatus(exchange);
            }
        });
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "StubServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Stops serving and ends every live stream.
     */
    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer((args.length > 0) ? Integer.parseInt(args[0]) : 8370);
        System.out.println("Stub server on http://localhost:" + stub.getPort() + "/");
    }

    private void serveSong(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/songs/".length());
        for (Song song : songs) {
            if (song.name.equals(name)) {
                exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
                exchange.sendResponseHeaders(200, song.bytes.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(song.bytes);
                }
                return;
            }
        }
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }

    /**
     * The songs follow one another in a loop on the server's clock. A listener gets the song that
     * is on now from its start, then the next ones, at the stream's bit rate, until it hangs up
     * or the server stops.
     */
    private void streamLive(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (currentListeners >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenersByAddress.merge(address, 1, Integer::sum);
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(getBitrate()));
        try (OutputStream body = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            int chunk = Math.max(bytesPerSecond / 10, 1);
            for (int index = songs.indexOf(getSongOnAir()); running; index = (index + 1) % songs.size()) {
                byte[] bytes = songs.get(index).bytes;
                for (int offset = 0; running && (offset < bytes.length); offset += chunk) {
                    body.write(bytes, offset, Math.min(chunk, bytes.length - offset));
                    body.flush();
                    Thread.sleep(100);
                }
            }
        }
        catch (IOException | InterruptedException e) {
            // The listener hung up or the server stopped.
        }
        finally {
            synchronized (this) {
                currentListeners--;
                listenersByAddress.merge(address, -1, Integer::sum);
                listenersByAddress.remove(address, 0);
            }
            exchange.close();
        }
    }

    /**
     * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
     * (unique listeners: distinct addresses among the current ones).
     */
    private void serveStatus(HttpExchange exchange) throws IOException {
        String status;
        synchronized (this) {
            status = currentListeners + "," + (songs.isEmpty() ? 0 : 1) + "," + peakListeners + "," + MAX_LISTENERS
                    + "," + listenersByAddress.size() + "," + getBitrate() + "," + getSongOnAir().title;
        }
        byte[] page = ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(page);
        }
    }

    /**
     * The stream's bit rate in kbit/s: the songs' bytes over their playing time.
     */
    private int getBitrate() {
        return Math.round(bytesPerSecond * 8 / 1000f);
    }

    private Song getSongOnAir() {
        long position = (System.currentTimeMillis() - startMillis) % loopMillis;
        for (Song song : songs) {
            if (position < song.millis) {
                return song;
            }
            position -= song.millis;
        }
        return songs.get(0);
    }

    /**
     * An Ogg Vorbis file: its bytes, its playing time (the last page's granule position over the
     * sample rate) and the TITLE of its Vorbis comments.
     */
    private static final class Song {
        final String name;
        final byte[] bytes;
        final long millis;
        String title = "";

        Song(File file) throws IOException {
            name = file.getName();
            bytes = Files.readAllBytes(file.toPath());
            long sampleRate = readLittleEndian(indexOf("\u0001vorbis", 0) + 12, 4);
            millis = readLittleEndian(lastIndexOf("OggS") + 6, 8) * 1000 / sampleRate;
            int position = indexOf("\u0003vorbis", 0) + 7;
            position += 4 + (int) readLittleEndian(position, 4);
            long count = readLittleEndian(position, 4);
            position += 4;
            for (long comment = 0; comment < count; comment++) {
                int length = (int) readLittleEndian(position, 4);
                String text = new String(bytes, position + 4, length, StandardCharsets.UTF_8);
                if (text.regionMatches(true, 0, "TITLE=", 0, 6)) {
                    title = text.substring(6);
                }
                position += 4 + length;
            }
        }

        private int indexOf(String text, int from) {
            byte[] pattern = text.getBytes(StandardCharsets.ISO_8859_1);
            for (int index = from; index <= bytes.length - pattern.length; index++) {
                if (Arrays.equals(bytes, index, index + pattern.length, pattern, 0, pattern.length)) {
                    return index;
                }
            }
            return -1;
        }

        private int lastIndexOf(String text) {
            int last = -1;
            for (int index = indexOf(text, 0); index >= 0; index = indexOf(text, index + 1)) {
                last = index;
            }
            return last;
        }

        private long readLittleEndian(int position, int length) {
            long value = 0;
            for (int index = length - 1; index >= 0; index--) {
                value = (value << 8) | (bytes[position + index] & 0xff);
            }
            return value;
        }
    }
}
