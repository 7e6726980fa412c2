/*
 * Checks the resource pack task: downloading the urlPaths into resourcepacks, enabling and
 * reloading them, extracting them, merging them into CustomPack, and holding off until frequency
 * minutes have passed since lastf.txt. Each test builds its pack.json with packs, serves the
 * archives through Game.serve and waits for the task's reload line or for lastf.txt. The waits
 * allow up to 120 seconds because the task only starts a minute after initialization.
 */
package com.alvodor.rpdl;

import static com.alvodor.rpdl.DownloadTest.array;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.Test;

/** The pack task first runs a minute after the mod initializes, so each of these takes a minute. */
class ResourcePackTest {

    /**
     * Turns redownloadrp on, since the Game.pack default of false would leave the task with
     * nothing to download.
     */
    private static JsonObject packs(boolean folder, String... urls) {
        JsonObject pack = Game.pack();
        pack.add("urlPaths", array(urls));
        pack.addProperty("redownloadrp", true);
        pack.addProperty("folder", folder);
        return pack;
    }

    @Test
    void packsAreDownloadedEnabledAndReloadedOnce() throws Exception {
        String plain = Game.serve("/packs/plain.zip", Game.zip("pack.mcmeta", "plain"));
        // Served with dl=1 while the pack lists the same address with dl=0; the server looks
        // bodies up by the full request path with its query, so this pack is found only if the
        // game asks for dl=1.
        Game.serve("/dropbox/shared.zip?rlkey=1&dl=1", Game.zip("pack.mcmeta", "shared"));
        try (Game game = Game.start(Game.folder(packs(false, plain, plain.replace("/packs/plain.zip", "/dropbox/shared.zip?rlkey=1&dl=0"))))) {
            assertTrue(game.waitFor("reload resources", 120), game.output());
            // With two URLs the files are DLPack11.zip and DLPack21.zip, while the single URL in
            // the next test gives DLPack1.zip.
            assertTrue(game.output().contains("reload resources: [file/DLPack11.zip, file/DLPack21.zip]"), game.output());
            assertTrue(game.output().contains("toast: Resource packs have been successfully downloaded"));
            Path resourcepacks = game.dir.resolve("resourcepacks");
            assertTrue(Files.exists(resourcepacks.resolve("DLPack11.zip")) && Files.exists(resourcepacks.resolve("DLPack21.zip")));
            // With folder off, the archive content such as pack.mcmeta is not extracted next to
            // the zips.
            assertFalse(Files.exists(resourcepacks.resolve("pack.mcmeta")));
            // Waits up to 10 seconds, since the reload line may be printed before the game writes
            // redownloadrp back as false.
            game.waitUntil(() -> !game.packJson().get("redownloadrp").getAsBoolean(), 10);
            assertFalse(game.packJson().get("redownloadrp").getAsBoolean());
            // The task records when it last ran here; the frequency test seeds this file to hold
            // off a run.
            assertTrue(Files.exists(game.dir.resolve("config/rpdl/lastf.txt")));
        }
    }

    @Test
    void withFolderOnEachPackIsAlsoExtracted() throws Exception {
        String url = Game.serve("/packs/extracted.zip", Game.zip("assets/minecraft/lang.json", "extracted"));
        JsonObject pack = packs(true, url);
        // A modpack list without "load" leaves the pack task in place.
        pack.add("modpack", array());
        try (Game game = Game.start(Game.folder(pack))) {
            assertTrue(game.waitFor("reload resources: [file/DLPack1.zip]", 120), game.output());
            // The entry is extracted straight into resourcepacks, keeping its own path, and the
            // zip is kept too.
            assertEquals("extracted", Files.readString(game.dir.resolve("resourcepacks/assets/minecraft/lang.json")));
            assertTrue(Files.exists(game.dir.resolve("resourcepacks/DLPack1.zip")));
        }
    }

    @Test
    void noDownloadBeforeFrequencyMinutesHavePassed() throws Exception {
        Path dir = Game.folder(packs(false, Game.serve("/packs/early.zip", Game.zip("pack.mcmeta", "early"))));
        // lastf.txt holds the current time in epoch milliseconds; with the Game.pack frequency of
        // 60 minutes, no run falls within the 75 seconds waited, so redownloadrp also stays true.
        Files.writeString(dir.resolve("config/rpdl/lastf.txt"), String.valueOf(System.currentTimeMillis()));
        try (Game game = Game.start(dir)) {
            assertFalse(game.waitFor("reload resources", 75));
            assertTrue(game.packJson().get("redownloadrp").getAsBoolean());
        }
    }

    @Test
    void hashCheckMergesThePackIntoCustomPack() throws Exception {
        // Three entries: same.txt matches the file already in CustomPack, changed.txt differs from
        // it, and added.txt is new.
        JsonObject pack = packs(false, Game.serve("/packs/merged.zip", Game.zip("same.txt", "same", "changed.txt", "new", "added.txt", "added")));
        pack.addProperty("hashcheck", true);
        Path dir = Game.folder(pack);
        Path customPack = Files.createDirectories(dir.resolve("resourcepacks/CustomPack"));
        Files.writeString(customPack.resolve("changed.txt"), "old");
        // An old modification time of 1e12 milliseconds on the unchanged file proves it is not
        // rewritten, while changed.txt must be replaced and added.txt created.
        FileTime old = FileTime.fromMillis(1_000_000_000_000L);
        Files.setLastModifiedTime(Files.writeString(customPack.resolve("same.txt"), "same"), old);
        try (Game game = Game.start(dir)) {
            // A written lastf.txt marks that the task ran, since this run prints no reload line to
            // wait for.
            game.waitUntil(() -> Files.exists(dir.resolve("config/rpdl/lastf.txt")), 120);
            assertEquals("new", Files.readString(customPack.resolve("changed.txt")));
            assertEquals("added", Files.readString(customPack.resolve("added.txt")));
            assertEquals(old, Files.getLastModifiedTime(customPack.resolve("same.txt")));
            assertFalse(game.output().contains("reload resources"));
        }
    }
}
