/*
 * Checks the notice shown at the first start, how accepting it is stored in notice.json and
 * notice.dat, and the default pack.json written on first initialization. Most of these tests start
 * the game in a bare temporary folder instead of one from Game.folder, so no accepted notice is
 * present. Clicks aim just inside the widgets the screen prints, as 86 191 falls inside the button
 * at 85,190 that is 150 by 20.
 */
package com.alvodor.rpdl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class NoticeTest {
    @Test
    void gameLoadsTheModWhichShowsTheNoticeWithTheWarning() throws Exception {
        try (Game game = Game.start(Files.createTempDirectory("rpdl-game"))) {
            String screen = game.send("wait 0.1");
            assertTrue(screen.startsWith("screen: Resource Downloader\n"), screen);
            assertTrue(screen.contains("checkbox 60,160 200x20 [ ] I understand"), screen);
            assertTrue(screen.contains("button 85,190 150x20 Proceed"), screen);
            assertTrue(screen.contains(Game.WARNING), screen);
            assertTrue(Files.isDirectory(game.dir.resolve("mods")));
        }
    }

    @Test
    void acceptanceIsStoredEncryptedAndAnEditedFileBringsTheNoticeBack() throws Exception {
        Path dir = Files.createTempDirectory("rpdl-game");
        Path notice = dir.resolve("config/rpdl/notice.json");
        try (Game game = Game.start(dir)) {
            // Proceed without the checkbox keeps the notice open and writes no show_notice yet.
            assertTrue(game.send("click 86 191").startsWith("screen: Resource Downloader\n"));
            assertFalse(Files.readString(notice).contains("show_notice"));
            game.send("click 61 161");
            // 61 161 ticks the checkbox at 60,160; only after that does Proceed lead to the title
            // screen.
            assertTrue(game.send("click 86 191").startsWith("screen: Minecraft\n"));
        }
        String stored = Files.readString(notice);
        // Requires exactly these four fields in this order, with show_notice and has_proceeded
        // each carrying an enc: prefix.
        assertTrue(stored.matches("\\{\"show_notice\":\"enc:[^\"]+\",\"n_k\":\"[^\"]+\",\"hash\":\"[^\"]+\",\"has_proceeded\":\"enc:[^\"]+\"}"), stored);
        // The value of n_k must equal the whole content of notice.dat.
        assertEquals(Files.readString(dir.resolve("config/rpdl/notice.dat")), stored.replaceAll(".*\"n_k\":\"([^\"]+)\".*", "$1"));
        // The run that accepts the notice writes no pack.json; the next start does.
        assertFalse(Files.exists(dir.resolve("config/rpdl/pack.json")));

        try (Game game = Game.start(dir)) {
            assertTrue(game.send("wait 0.1").startsWith("screen: Minecraft\n"));
            assertTrue(Files.exists(dir.resolve("config/rpdl/pack.json")));
        }

        // An edited hash, a file that is no JSON and one without show_notice each bring the notice back.
        String key = Files.readString(dir.resolve("config/rpdl/notice.dat"));
        for (String edited : new String[] {stored.replaceAll("\"hash\":\"[^\"]+\"", "\"hash\":\"edited\""), "{",
                stored.replaceAll("\"show_notice\":\"[^\"]+\",", "")}) {
            Files.writeString(notice, edited);
            // The key is written back each round, so the rounds differ only in the edited
            // notice.json.
            Files.writeString(dir.resolve("config/rpdl/notice.dat"), key);
            try (Game game = Game.start(dir)) {
                assertTrue(game.send("wait 0.1").startsWith("screen: Resource Downloader\n"), edited);
            }
        }
    }

    @Test
    void firstInitializationWritesTheDefaultSettings() throws Exception {
        Path dir = Game.folder(Game.pack());
        // The folder keeps the accepted notice files but loses pack.json, so the game has to
        // create it.
        Files.delete(dir.resolve("config/rpdl/pack.json"));
        try (Game game = Game.start(dir)) {
            // Compared as text, so field order counts; unlike Game.pack, the defaults hold two
            // empty URLs, redownloadrp and folder true, and an enableResourcePacks field.
            assertEquals("{\"urlPaths\":[\"\",\"\"],\"redownloadrp\":true,\"enableResourcePacks\":false,\"folder\":true,"
                    + "\"frequency\":60,\"hashcheck\":false,\"modURLs\":[\"\",\"\"],\"redownloadmods\":false,\"remoteconf\":[\"\"],"
                    + "\"checkconfiginterval\":0,\"show_notifs\":true,\"version\":1}", game.packJson().toString());
        }
    }
}
