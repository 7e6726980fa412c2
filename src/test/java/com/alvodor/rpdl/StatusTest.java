/*
 * Checks the status line the game prints at y 216 and the toasts that report the settings and
 * remote checks. The line's colour and text change from orange while starting, to red after an
 * outside edit of pack.json, and to green, yellow or red after a remote check. For the remote
 * cases, checkedEvery300Milliseconds serves a copy of the local settings at their own remoteconf
 * address, and each test then changes what is served and waits for the game's next check.
 */
package com.alvodor.rpdl;

import static com.alvodor.rpdl.DownloadTest.array;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class StatusTest {

    @Test
    void statusLineShowsStartingThenModifiedSettings() throws Exception {
        try (Game game = Game.start(Game.folder(Game.pack()))) {
            // The first screen after start still shows the orange starting state.
            assertTrue(game.send("wait 0.1").contains(",216 #ffa500 Resource Downloader: still starting"), game.output());
            JsonObject edited = game.packJson();
            edited.addProperty("frequency", 30);
            // Editing pack.json from outside the game, after start, turns the line red.
            Files.writeString(game.dir.resolve("config/rpdl/pack.json"), edited.toString());
            assertTrue(game.send("wait 0.1").contains(",216 #ff0000 Resource Downloader: the settings were modified"), game.output());
        }
        // Once the start itself changed pack.json (redownloadmods set back), a later change is told.
        JsonObject pack = Game.pack();
        pack.addProperty("redownloadmods", true);
        try (Game game = Game.start(Game.folder(pack))) {
            JsonObject edited = game.packJson();
            edited.addProperty("frequency", 30);
            Files.writeString(game.dir.resolve("config/rpdl/pack.json"), edited.toString());
            // Here start-up itself rewrote pack.json by clearing redownloadmods, and the outside
            // edit after that shows up as a toast instead.
            assertTrue(game.send("wait 0.1").contains("toast: The config has been modified | A restart may be required to apply the downloaded content"), game.output());
        }
    }

    /** A pack.json checked every 300 milliseconds against the same settings served at the path. */
    private static Game checkedEvery300Milliseconds(String path, boolean showNotifications) throws Exception {
        JsonObject pack = Game.pack();
        // Empty bytes are served first to learn the address, which must be inside the settings
        // before they are served at the same path below.
        pack.add("remoteconf", array(Game.serve(path, new byte[0])));
        // 300 is taken as milliseconds, matching the 900000 that ScreensTest reads as 15 minutes.
        pack.addProperty("checkconfiginterval", 300);
        pack.addProperty("show_notifs", showNotifications);
        Game.serve(path, pack.toString().getBytes(StandardCharsets.UTF_8));
        return Game.start(Game.folder(pack));
    }

    @Test
    void remoteCheckReportsEachOutcomeInNotificationAndStatusLine() throws Exception {
        String path = "/remote/status.json";
        try (Game game = checkedEvery300Milliseconds(path, true)) {
            // Served and local settings share version 1, so the check finds them up to date.
            assertTrue(game.waitFor("toast: No new updates | The config is up-to-date", 30), game.output());
            assertTrue(game.send("wait 0.1").contains(",216 #00ff00 Resource Downloader: the settings are up to date"));

            JsonObject newer = game.packJson();
            // Version 2 is higher than the local 1, so the next check reports an update.
            newer.addProperty("version", 2);
            Game.serve(path, newer.toString().getBytes(StandardCharsets.UTF_8));
            assertTrue(game.waitFor("toast: A configuration update is available", 30), game.output());
            assertTrue(game.send("wait 0.1").contains(",216 #ffff00 Resource Downloader: a settings update is available"));

            // Without served bytes the server answers 404, which the check reports as an error.
            Game.unserve(path);
            assertTrue(game.waitFor("toast: Error checking remote config", 30), game.output());
            assertTrue(game.send("wait 0.1").contains(",216 #ff0000 Resource Downloader: the remote settings were not checked"));
        }
    }

    @Test
    void noNotificationWhileShowNotifsIsOff() throws Exception {
        try (Game game = checkedEvery300Milliseconds("/remote/quiet.json", false)) {
            assertTrue(game.waitFor("#00ff00 Resource Downloader: the settings are up to date", 30), game.output());
            // Gives the game one more second of checks before concluding that no toast line was
            // printed.
            game.send("wait 1");
            assertFalse(game.output().contains("toast:"), game.output());
        }
    }
}
