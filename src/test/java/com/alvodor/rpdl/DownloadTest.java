/*
 * Runs the game end to end for the mod download paths and checks the files and the rewritten
 * pack.json that result. Each test builds a pack.json from Game.pack, serves files from the local
 * HTTP server through Game.serve, and starts the game in a fresh folder from Game.folder.
 * Game.start returns only once the first screen is printed, and the first tests check right after
 * it, so they expect the mod downloads to be done by then. The served content is kept in one
 * static map shared by all tests, so each test serves under its own paths.
 */
package com.alvodor.rpdl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DownloadTest {

    @Test
    void modsAreDownloadedZipsExtractedAndRecorded() throws Exception {
        String jar = Game.serve("/mods/alpha.jar", "alpha".getBytes(StandardCharsets.UTF_8));
        // Game.zip gives an archive with one entry, inner.jar, holding the text inner; the test
        // expects that entry in mods and no copy of the archive.
        String zip = Game.serve("/mods/bundle.zip", Game.zip("inner.jar", "inner"));
        JsonObject pack = Game.pack();
        pack.add("modURLs", array(jar, zip));
        // Game.pack sets redownloadmods to false, and the second test shows that no download
        // happens then, so the flag must be switched on here.
        pack.addProperty("redownloadmods", true);
        try (Game game = Game.start(Game.folder(pack))) {
            Path mods = game.dir.resolve("mods");
            assertEquals("alpha", Files.readString(mods.resolve("alpha.jar")));
            assertEquals("inner", Files.readString(mods.resolve("inner.jar")));
            // Checks that the archive is kept neither under its own name nor under a .jar name
            // once its entry is extracted.
            assertFalse(Files.exists(mods.resolve("bundle.zip")) || Files.exists(mods.resolve("bundle.jar")));
            String recorded = Files.readString(game.dir.resolve("config/downloadedmods.txt"));
            // Each address is recorded as "address: file name", and the zip is listed by its own
            // name, bundle.zip, not by the extracted inner.jar; on failure the message shows the
            // whole file.
            assertTrue(recorded.contains(jar + ": alpha.jar") && recorded.contains(zip + ": bundle.zip"), recorded);
            // The game turns the flag off after downloading, so the next start does not fetch the
            // mods again.
            assertFalse(game.packJson().get("redownloadmods").getAsBoolean());
        }
    }

    @Test
    void customModListsDownloadOnlyWhileRedownloadIsOn() throws Exception {
        byte[] mod = "example mod".getBytes(StandardCharsets.UTF_8);
        // The signum 1 makes the digest a positive number, and %040x pads it to 40 hex digits, so
        // a digest whose first byte is 0x0a prints as "0a..." rather than losing its leading zero.
        String sha1 = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(mod)));
        // The mod is served first so that its address can go into the list; each entry has an id,
        // a url and a sha1, and the id example gives the file name mods/example.jar checked below.
        String list = Game.serve("/lists/mods.json", ("[{\"id\": \"example\", \"url\": \"" + Game.serve("/mods/example", mod)
                + "\", \"sha1\": \"" + sha1 + "\"}]").getBytes(StandardCharsets.UTF_8));
        // Each value gets its own fresh folder and game, while both rounds share the list and mod
        // already served.
        for (boolean redownload : new boolean[] {true, false}) {
            JsonObject pack = Game.pack();
            pack.add("customModJson", array(list));
            pack.addProperty("redownloadmods", redownload);
            try (Game game = Game.start(Game.folder(pack))) {
                Path example = game.dir.resolve("mods/example.jar");
                assertEquals(redownload, Files.exists(example));
                // The toast is printed only in the round that downloads.
                assertEquals(redownload, game.output().contains("toast: Finished downloading the mods"));
                if (redownload) {
                    assertEquals("example mod", Files.readString(example));
                }
            }
        }
    }

    @Test
    void remoteSettingsReplacePackJsonOnlyWhenTheirVersionIsHigher() throws Exception {
        String mod = Game.serve("/mods/remote.jar", "remote".getBytes(StandardCharsets.UTF_8));
        // Game.pack sets the local version to 1, so 2 is higher and 0 is lower.
        for (int remoteVersion : new int[] {2, 0}) {
            // Empty bytes are served first only to learn the address, because the remote settings
            // must name their own address in remoteconf; the real content replaces them at the
            // same path below.
            String address = Game.serve("/settings/" + remoteVersion + ".json", new byte[0]);
            JsonObject remote = Game.pack();
            remote.add("remoteconf", array(address));
            // A frequency of 5 differs from the local 60, so the comparison below tells which
            // settings ended up in pack.json.
            remote.addProperty("frequency", 5);
            remote.addProperty("version", remoteVersion);
            // Older settings are not used either: their mod is downloaded only with higher ones.
            remote.add("modURLs", array(mod));
            remote.addProperty("redownloadmods", true);
            Game.serve("/settings/" + remoteVersion + ".json", remote.toString().getBytes(StandardCharsets.UTF_8));
            JsonObject pack = Game.pack();
            pack.add("remoteconf", array(address));
            pack.addProperty("redownloadmods", true);
            try (Game game = Game.start(Game.folder(pack))) {
                // These edits come after the remote bytes were already served, so they only shape
                // the expected objects: the game writes redownloadmods back as false whichever
                // settings it keeps.
                remote.addProperty("redownloadmods", false);
                pack.addProperty("redownloadmods", false);
                // With version 2 the remote settings, own address included, replace pack.json;
                // with version 0 the local ones stay.
                assertEquals(remoteVersion > 1 ? remote : pack, game.packJson());
                assertEquals(remoteVersion > 1, Files.exists(game.dir.resolve("mods/remote.jar")));
            }
        }
    }

    @Test
    void modpackLinksOpenEachModsDownloadPageInTheBrowser() throws Exception {
        Path modpack = Files.createTempDirectory("rpdl-modpack");
        // Mods are paired with links by position: projectID 1 with fileID 42 and the alpha link,
        // projectID 2 with fileID 43 and the beta link.
        Files.writeString(modpack.resolve("manifest.json"), "{\"files\": [{\"projectID\": 1, \"fileID\": 42}, {\"projectID\": 2, \"fileID\": 43}]}");
        Files.writeString(modpack.resolve("modlist.html"), "<ul>\n<li><a href=\"https://mods.example/alpha\">Alpha</a></li>\n"
                + "<li><a href=\"https://mods.example/beta\">Beta</a></li>\n</ul>\n");
        JsonObject pack = Game.pack();
        pack.add("modpack", array(modpack.toString()));
        // The game clears load once the pages are opened, which is checked at the end.
        pack.addProperty("load", true);
        Path dir = Game.folder(pack);
        // The browser is a desktop entry, the handler of http and https links, that records each address.
        Path opened = dir.resolve("opened.txt");
        Files.createDirectories(dir.resolve("xdg-data/applications"));
        // sh -c runs the quoted script with sh as $0 and the address from %u as $1, appending one
        // line per opened link to opened.txt.
        Files.writeString(dir.resolve("xdg-data/applications/recorder.desktop"), "[Desktop Entry]\nType=Application\nName=Recorder\n"
                + "Exec=sh -c 'echo \"$1\" >> " + opened + "' sh %u\nMimeType=x-scheme-handler/http;x-scheme-handler/https;\n");
        // mimeapps.list in the folder that XDG_CONFIG_HOME points to makes the recorder the
        // default handler for both schemes.
        Files.writeString(dir.resolve("mimeapps.list"), "[Default Applications]\nx-scheme-handler/http=recorder.desktop\n"
                + "x-scheme-handler/https=recorder.desktop\n");
        // These variables point the desktop's link lookup at the files written above, inside this
        // test folder.
        Map<String, String> desktop = Map.of("XDG_CURRENT_DESKTOP", "GNOME", "XDG_CONFIG_HOME", dir.toString(),
                "XDG_DATA_HOME", dir.resolve("xdg-data").toString());
        // dbus-run-session gives the game a session bus and xvfb-run -a a virtual display on a
        // free server number; the java command is appended after this prefix.
        try (Game game = new Game(dir, List.of("dbus-run-session", "--", "xvfb-run", "-a"), desktop)) {
            // Sends up to 30 "wait 1" commands until both links are recorded.
            game.waitUntil(() -> Files.exists(opened) && Files.readAllLines(opened).size() == 2, 30);
            // Each address is the mod's link followed by /download/ and its fileID, as 42 follows
            // the alpha link.
            assertEquals(List.of("https://mods.example/alpha/download/42", "https://mods.example/beta/download/43"), Files.readAllLines(opened));
            assertFalse(game.packJson().get("load").getAsBoolean());
        }
    }

    /**
     * Shared by the other test classes; List.of throws NullPointerException on a null value, and a
     * call with no values gives an empty array.
     */
    static JsonArray array(String... values) {
        JsonArray array = new JsonArray();
        List.of(values).forEach(array::add);
        return array;
    }
}
