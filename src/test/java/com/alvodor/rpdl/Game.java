package com.alvodor.rpdl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts the stand-in game in its own folder, as the README does, and drives it as a player would:
 * each command gives back what the game printed for it.
 */
class Game implements AutoCloseable {
    static final String WARNING = "text 5,5 #ff0000 Resource Downloader is running in an unsafe mode";
    private static final Map<String, byte[]> SERVED = new ConcurrentHashMap<>();
    private static HttpServer server;
    private static Path acceptedNotice;

    final Path dir;
    private final Process process;
    private final Writer input;
    private final StringBuffer output = new StringBuffer();
    private int frames;

    Game(Path dir, List<String> prefix, Map<String, String> environment) throws Exception {
        this.dir = dir;
        List<String> command = new ArrayList<>(prefix);
        command.addAll(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.Main"));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile())
                .redirectError(dir.resolve("game.err").toFile());
        builder.environment().putAll(environment);
        process = builder.start();
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                    synchronized (this) {
                        output.append(line).append('\n');
                        frames += line.isEmpty() ? 1 : 0;
                        notifyAll();
                    }
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        awaitFrames(1);
    }

    /** Starts the game in the folder. */
    static Game start(Path dir) throws Exception {
        return new Game(dir, List.of(), Map.of());
    }

    /** A new game folder whose notice was accepted, with this pack.json. */
    static Path folder(JsonObject pack) throws Exception {
        Path dir = Files.createTempDirectory("rpdl-game");
        Files.createDirectories(dir.resolve("config/rpdl"));
        for (String file : new String[] {"notice.json", "notice.dat"}) {
            Files.copy(acceptedNotice().resolve("config/rpdl").resolve(file), dir.resolve("config/rpdl").resolve(file));
        }
        Files.writeString(dir.resolve("config/rpdl/pack.json"), pack.toString());
        return dir;
    }

    /** A pack.json that asks for nothing: no downloads and no remote settings. */
    static JsonObject pack() {
        return JsonParser.parseString("{\"urlPaths\":[],\"redownloadrp\":false,\"folder\":false,\"frequency\":60,"
                + "\"hashcheck\":false,\"modURLs\":[],\"redownloadmods\":false,\"remoteconf\":[],"
                + "\"checkconfiginterval\":0,\"show_notifs\":true,\"version\":1}").getAsJsonObject();
    }

    /** Accepts the notice once, as a player does at the first start; later folders copy its files. */
    private static synchronized Path acceptedNotice() throws Exception {
        if (acceptedNotice == null) {
            Path dir = Files.createTempDirectory("rpdl-notice");
            try (Game game = start(dir)) {
                game.send("click 61 161");
                assertTrue(game.send("click 86 191").contains("screen: Minecraft"));
            }
            acceptedNotice = dir;
        }
        return acceptedNotice;
    }

    /** Sends one command and gives back what the game printed until its next screen. */
    String send(String command) throws Exception {
        int start;
        int awaited;
        synchronized (this) {
            start = output.length();
            awaited = frames + 1;
        }
        input.write(command + "\n");
        input.flush();
        awaitFrames(awaited);
        return output.substring(start);
    }

    /** Waits, a second at a time, until the condition holds. */
    boolean waitUntil(Callable<Boolean> condition, int seconds) throws Exception {
        for (int i = 0; i < seconds && !condition.call(); i++) {
            send("wait 1");
        }
        return condition.call();
    }

    /** Waits, a second at a time, until the game has printed the text. */
    boolean waitFor(String text, int seconds) throws Exception {
        return waitUntil(() -> output().contains(text), seconds);
    }

    String output() {
        return output.toString();
    }

    /** How many of the game's open files are the named file, as /proc lists them. */
    long openHandles(String name) throws IOException {
        try (Stream<Path> handles = Files.list(Path.of("/proc", String.valueOf(process.pid()), "fd"))) {
            return handles.filter(handle -> {
                try {
                    return Files.readSymbolicLink(handle).endsWith(name);
                } catch (IOException closedMeanwhile) {
                    return false;
                }
            }).count();
        }
    }

    JsonObject packJson() throws IOException {
        return JsonParser.parseString(Files.readString(dir.resolve("config/rpdl/pack.json"))).getAsJsonObject();
    }

    private synchronized void awaitFrames(int count) throws Exception {
        long end = System.currentTimeMillis() + 120_000;
        while (frames < count && process.isAlive() && System.currentTimeMillis() < end) {
            wait(1000);
        }
        assertTrue(frames >= count, "the game printed no screen:\n" + output + Files.readString(dir.resolve("game.err")));
    }

    @Override
    public void close() throws Exception {
        if (process.isAlive()) {
            input.write("quit\n");
            input.flush();
        }
        process.waitFor();
    }

    /** Serves the bytes at the path (with its query) from 127.0.0.1, and gives back their address. */
    static synchronized String serve(String path, byte[] content) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                byte[] body = SERVED.get(exchange.getRequestURI().toString());
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            server.start();
        }
        SERVED.put(path, content);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static void unserve(String path) {
        SERVED.remove(path);
    }

    /** A zip of the named files and their text. */
    static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }
}
