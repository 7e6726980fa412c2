/*
 * Drives the menus by clicks sent through Game.send and checks the printed widget lines, each
 * given as kind, x,y position, width x height and label. The first test walks from the title
 * screen through Options to the settings screen and checks that each screen prints the warning.
 * The second works through the three settings categories and reads back every change from
 * pack.json.
 */
package com.alvodor.rpdl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ScreensTest {
    @Test
    void optionsButtonOpensTheSettingsScreenAndEveryScreenWarns() throws Exception {
        try (Game game = Game.start(Game.folder(Game.pack()))) {
            String title = game.send("wait 0.1");
            assertTrue(title.startsWith("screen: Minecraft\n") && title.contains(Game.WARNING), title);
            String options = game.send("click 100 140");
            assertTrue(options.startsWith("screen: Options\n") && options.contains(Game.WARNING), options);
            assertTrue(options.contains("button 5,178 150x20 Resource Downloader..."), options);
            // 10 185 falls inside the Resource Downloader button at 5,178, which is 150 by 20.
            String settings = game.send("click 10 185");
            assertTrue(settings.startsWith("screen: Resource Downloader Settings\n") && settings.contains(Game.WARNING), settings);
            // A title screen made while notice.json holds no JSON object still opens.
            Files.writeString(game.dir.resolve("config/rpdl/notice.json"), "{");
            assertTrue(game.send("click 100 220").startsWith("screen: Minecraft\n"));
        }
    }

    @Test
    void settingsScreenWritesEachSettingToPackJson() throws Exception {
        try (Game game = Game.start(Game.folder(Game.pack()))) {
            game.send("click 100 140");
            String screen = game.send("click 10 185");
            assertTrue(screen.contains("button 60,40 200x20 Redownload Settings"), screen);
            // Both toggles start OFF because Game.pack sets both flags false; 10 75 and 170 75 hit
            // the buttons at 5,70 and 165,70.
            assertTrue(screen.contains("button 5,70 150x20 Redownload Mods: OFF") && screen.contains("button 165,70 150x20 Redownload Packs: OFF"), screen);
            assertFalse(screen.contains("textfield") || screen.contains("checkbox"), screen);

            screen = game.send("click 10 75");
            // Each toggle writes pack.json at once and prints a toast for it.
            assertTrue(screen.contains("Redownload Mods: ON") && screen.contains("toast: The config has been modified"), screen);
            assertTrue(game.send("click 170 75").contains("Redownload Packs: ON"));

            // The button at 60,40 cycles the categories, Redownload Settings to URLs to Remote
            // Info and back, as the clicks below on the same spot show.
            screen = game.send("click 100 45");
            assertTrue(screen.contains("button 60,40 200x20 URLs") && screen.contains("textfield 60,95 200x20"), screen);
            assertFalse(screen.contains("Redownload Mods"), screen);
            game.send("click 100 100");
            // Text goes into the field clicked just before; the comma-separated entries become two
            // array items without the space, as modURLs shows below, while the second field feeds
            // urlPaths.
            game.send("type http://a/m.jar, http://b/n.jar");
            game.send("click 100 150");
            game.send("type http://c/p.zip");

            screen = game.send("click 100 45");
            assertTrue(screen.contains("button 60,40 200x20 Remote Info") && screen.contains("checkbox 110,80 200x20 [x] Show Notifications"), screen);
            // OFF matches checkconfiginterval 0 from Game.pack; one click on the slider shows 15
            // minutes, stored as 900000, which is 15 times 60,000 milliseconds.
            assertTrue(screen.contains("slider 60,180 200x20 Check Config Interval: OFF") && screen.contains("Remote config version: 1"), screen);
            game.send("click 100 135");
            game.send("type http://r/c.json");
            // 115 85 falls inside the checkbox at 110,80, turning show_notifs from true to false.
            assertTrue(game.send("click 115 85").contains("[ ] Show Notifications"));
            assertTrue(game.send("click 110 185").contains("slider 60,180 200x20 Check Config Interval: 15 minutes"));

            JsonObject pack = game.packJson();
            assertTrue(pack.get("redownloadmods").getAsBoolean() && pack.get("redownloadrp").getAsBoolean());
            assertEquals(DownloadTest.array("http://a/m.jar", "http://b/n.jar"), pack.get("modURLs"));
            assertEquals(DownloadTest.array("http://c/p.zip"), pack.get("urlPaths"));
            assertEquals(DownloadTest.array("http://r/c.json"), pack.get("remoteconf"));
            assertFalse(pack.get("show_notifs").getAsBoolean());
            assertEquals(900000, pack.get("checkconfiginterval").getAsInt());

            assertTrue(game.send("click 100 45").contains("button 60,40 200x20 Redownload Settings"));
            // The slider stays with its category: a click where it was changes nothing here.
            game.send("click 210 185");
            assertEquals(900000, game.packJson().get("checkconfiginterval").getAsInt());
            assertTrue(game.send("click 100 220").startsWith("screen: Minecraft\n"));
            // openHandles counts the game's file descriptors in /proc whose link ends in
            // pack.json; waitUntil allows about 2 seconds for the count to reach zero after
            // leaving the screens.
            assertTrue(game.waitUntil(() -> game.openHandles("pack.json") == 0, 2), "pack.json is left open");
        }
    }
}
