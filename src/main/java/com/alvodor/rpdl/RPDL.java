/*
 * Reads and maintains a JSON config at config/rpdl/pack.json under the working directory, writing
 * defaults when it is absent, and uses it to fetch mods and resource packs and to open modpack
 * download pages in a browser. initializeRPDL is the main path. It starts tasks that reread the
 * check interval each second and reschedule checkRemoteConfig, loads the config, and replaces it
 * with a downloaded copy of higher version. It then downloads mods through ModDownloader, clears
 * the redownloadmods flag on disk, and schedules a once-a-minute resource-pack download gated by a
 * timestamp file. The field jsonConfig is shared by that path, the scheduled remote check and
 * getJsonConfig, while static volatile flags publish the last check's outcome to other threads.
 */
package com.alvodor.rpdl;

import com.alvodor.rpdl.gui.RPDLNoticeScreen;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_310;

public class RPDL implements ModInitializer {
	/**
	 * Single-thread executor running checkRemoteConfig; stays null until an interval above 0 is
	 * seen, and is shut down and replaced whenever the interval changes.
	 */
	private ScheduledExecutorService remoteConfigScheduler;
	/**
	 * Interval in milliseconds that remoteConfigScheduler currently runs at, with 0 meaning no
	 * check task is running; compared once a second against the value reread from pack.json.
	 */
	private AtomicInteger scheduledIntervalValue;
	private static RPDL instance;

	/**
	 * Stores getLocalHash in the static previousHash, which also creates or refreshes
	 * localhash.txt, so the hash on disk moves to the current pack.json while previousHash keeps
	 * the earlier one.
	 */
	public RPDL() {
		previousHash = getLocalHash();
	}

	/**
	 * Written by checkRemoteConfig on scheduler threads and read through the static getters, hence
	 * volatile; stillInit stays true until the first check ends in one of the handled outcomes.
	 */
	private static volatile boolean remoteConfigChecked = false;
	private static volatile boolean updateAvailable = false;
	private static volatile boolean stillInit = true;
	/**
	 * Relative path, resolved against the process working directory rather than through user.dir
	 * as pack.json is.
	 */
	private static final String localHashFilePath = "config/rpdl/localhash.txt";

	/**
	 * Creates the instance lazily on first call; the constructor then runs getLocalHash, touching
	 * localhash.txt.
	 */
	public static RPDL getInstance() {
		if (instance == null) {
			instance = new RPDL();
		}
		return instance;
	}

	private boolean modpackLoaded = false;
	public static String previousHash;
	private static final String CUSTOM_MOD_JSON_PARAMETER = "customModJson";
	private static final String REDOWNLOAD_RP_PARAMETER = "redownloadrp";
	/**
	 * Evaluated once when the class is initialized, before initializeRPDL can create pack.json, so
	 * on a first run with no file it holds "Config hash check failed".
	 */
	public static String initialJsonHashString = initialJsonHash();
	/**
	 * Maps download URL to saved file name; filled through the ModDownloader calls, and read by
	 * the redownload loop that strips the extension to get a mod id.
	 */
	private final HashMap<String, String> downloadedMods = new HashMap<>();

	/**
	 * True only when "remoteconf" is an array with at least one element; the default config writes
	 * one empty entry, so it is true there as well.
	 */
	public boolean shouldUseRemoteConfig(JsonObject jsonConfig) {
		JsonArray remoteConfArray = jsonConfig.getAsJsonArray("remoteconf");
		return remoteConfArray != null && remoteConfArray.size() > 0;
	}

	/**
	 * Any failure (network, bad JSON, a top-level value that is not an object) is printed and
	 * turned into null, which every caller treats as no remote config.
	 */
	public JsonObject downloadRemoteConfig(String remoteConfigUrl) {
		try {
			String remoteConfigContent = ModDownloader.downloadContent(remoteConfigUrl);
			return JsonParser.parseString(remoteConfigContent).getAsJsonObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Only the first URL in "remoteconf" is used.
	 */
	private void handleRemoteConfig(JsonObject localConfig, Path jsonFilePath) {
		if (shouldUseRemoteConfig(localConfig)) {
			String remoteConfigUrl = localConfig.getAsJsonArray("remoteconf").get(0).getAsString();
			JsonObject remoteConfig = downloadRemoteConfig(remoteConfigUrl);

			if (remoteConfig != null) {
				updateLocalConfigWithRemote(remoteConfig, jsonFilePath);
			}
		}
	}

	/**
	 * Compares against the field jsonConfig, not the file, and overwrites only on a strictly
	 * higher version: remote 3 over local 2 writes, equal or lower leaves the file alone. The file
	 * is reread so the field matches what was written.
	 */
	private void updateLocalConfigWithRemote(JsonObject remoteConfig, Path jsonFilePath) {
		try {
			int remoteVersion = remoteConfig.get("version").getAsInt();
			int localVersion = jsonConfig.get("version").getAsInt();

			if (remoteVersion > localVersion) {
				Files.writeString(jsonFilePath, remoteConfig.toString());
				jsonConfig = JsonParser.parseString(Files.readString(jsonFilePath)).getAsJsonObject();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null on a fresh instance until initializeRPDL or updateLocalConfigWithRemote assigns it.
	 */
	public JsonObject jsonConfig;

	@Override
	public void onInitialize() {
		// The notice check is posted for later execution; the full setup runs only when
		// isShowNotice reports false, after which the check is posted again.
		checkAndShowNotice();

		RPDLNoticeScreen noticeScreen = new RPDLNoticeScreen();
		boolean showNotice = noticeScreen.isShowNotice(jsonConfig);

		if (!showNotice) {
			initializeRPDL();
			checkAndShowNotice();
		}
	}

	public void initializeRPDL() {
		Path configFolder = Path.of(System.getProperty("user.dir"), "config", "rpdl");
		Path modsFolder = Path.of(System.getProperty("user.dir"), "mods");
		Path jsonFilePath = configFolder.resolve("pack.json");
		// Holds the epoch milliseconds of the last resource-pack download, read by shouldDownload.
		String lastFrequencyFilePath = configFolder.resolve("lastf.txt").toString();

		try {
			// One AtomicInteger is shared between the per-second reloader below and the updater
			// inside startRemoteConfigCheckTask, so an edited checkconfiginterval takes effect
			// within about two seconds; a missing pack.json reads as 0.
			AtomicInteger loadedInterval = new AtomicInteger(loadCheckConfigInterval());
			startRemoteConfigCheckTask(loadedInterval);

			ScheduledExecutorService intervalChecker = Executors.newScheduledThreadPool(1);
			intervalChecker.scheduleAtFixedRate(() -> {
				try {
					loadedInterval.getAndSet(loadCheckConfigInterval());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}, 0, 1, TimeUnit.SECONDS);

			// Must precede loadConfig, which writes the default pack.json into this folder when
			// none exists.
			Files.createDirectories(configFolder);

			jsonConfig = loadConfig(jsonFilePath);

			handleRemoteConfig(jsonConfig, jsonFilePath);

			// Reparsed from disk so the field reflects any remote overwrite made just above.
			jsonConfig = JsonParser.parseString(Files.readString(jsonFilePath)).getAsJsonObject();

			JsonArray urlPaths = jsonConfig.getAsJsonArray("urlPaths");
			boolean redownloadMods = jsonConfig.has("redownloadmods") && jsonConfig.get("redownloadmods").getAsBoolean();
			// Held in a one-element array because the scheduled lambda below must change it, and
			// captured locals must be effectively final.
			boolean[] redownloadResourcePacks = { jsonConfig.has(REDOWNLOAD_RP_PARAMETER)
					&& jsonConfig.get(REDOWNLOAD_RP_PARAMETER).getAsBoolean() };

			// handleRemoteConfig here receives the downloaded object, so any further fetch follows
			// that document's own first remoteconf URL before the version comparison is applied.
			if (shouldUseRemoteConfig(jsonConfig)) {
				String remoteConfigUrl = jsonConfig.getAsJsonArray("remoteconf").get(0).getAsString();
				JsonObject remoteConfig = downloadRemoteConfig(remoteConfigUrl);

				if (remoteConfig != null) {
					handleRemoteConfig(remoteConfig, jsonFilePath);
					updateLocalConfigWithRemote(remoteConfig, jsonFilePath);
				}
			}

			JsonArray modUrls = jsonConfig.getAsJsonArray("modURLs");
			List<String> modUrlsList = new ArrayList<>();

			if (modUrls != null) {
				for (int i = 0; i < modUrls.size(); i++) {
					modUrlsList.add(modUrls.get(i).getAsString());
				}
			}

			// The plain URL list is fetched in bulk only when it is non-empty and redownloadmods
			// is true.
			if (modUrls != null && !modUrls.isEmpty() && redownloadMods) {
				ModDownloader.downloadModsFromUrls(modUrlsList, downloadedMods, modsFolder);
			}

			JsonArray customModJsonUrls = jsonConfig.getAsJsonArray(CUSTOM_MOD_JSON_PARAMETER);
			List<String> customModJsonUrlsList = new ArrayList<>();

			if (customModJsonUrls != null) {
				for (JsonElement element : customModJsonUrls) {
					customModJsonUrlsList.add(element.getAsString());
				}

				// Runs whenever the key exists, whatever redownloadmods holds; the flag is passed
				// on to ModDownloader.
				ModDownloader.downloadModsFromCustomJsonUrls(customModJsonUrlsList, downloadedMods, modsFolder, redownloadMods);
			}

			// Each recorded download yields an id by cutting at the last dot, e.g. "foo-1.2.jar"
			// gives "foo-1.2"; a name without a dot makes substring throw, which the outer catch
			// prints, ending the rest of initialization.
			if (redownloadMods) {
				for (String downloadUrl : downloadedMods.keySet()) {
					String fileName = downloadedMods.get(downloadUrl);
					String id = fileName.substring(0, fileName.lastIndexOf('.'));
					// Empty when id + ".jar" is missing or hashing fails.
					String sha1 = getSha1ForMod(id, modsFolder);

					// A .zip was extracted into the mods folder and deleted, so it is not fetched again as a jar.
					if (!fileName.endsWith(".zip") && (!Files.exists(modsFolder.resolve(fileName)) || !sha1.equals(getSha1ForMod(id, modsFolder)))) {
						ModDownloader.downloadAndRecordMod(downloadUrl, id, downloadedMods, modsFolder, redownloadMods);
					}
				}
			}

			ModDownloader.downloadMods(modUrlsList, new ArrayList<>(), redownloadMods);

			if (customModJsonUrls != null) {
				for (int i = 0; i < customModJsonUrls.size(); i++) {
					customModJsonUrlsList.add(customModJsonUrls.get(i).getAsString());
				}
			}

			// Runs even without the customModJson key, in which case the list is empty.
			ModDownloader.downloadModsFromCustomJsonUrls(customModJsonUrlsList, downloadedMods, modsFolder, redownloadMods);

			// Clears redownloadmods on disk so the next start skips forced mod downloads; the
			// in-memory jsonConfig keeps the old value.
			updateRedownloadModsValue(jsonFilePath);

			// Missing keys fall back to folder false, a frequency of 60 minutes and hashcheck
			// false, which differ from the folder default that loadConfig writes.
			boolean extractContents = jsonConfig.has("folder") && jsonConfig.get("folder").getAsBoolean();
			int frequency = jsonConfig.has("frequency") ? jsonConfig.get("frequency").getAsInt() : 60;
			boolean hashcheck = jsonConfig.has("hashcheck") && jsonConfig.get("hashcheck").getAsBoolean();
			List<String> resourcePackUrls = new ArrayList<>();

			// A config without "urlPaths" makes urlPaths null and this loop throw into the outer
			// catch.
			for (int i = 0; i < urlPaths.size(); i++) {
				resourcePackUrls.add(urlPaths.get(i).getAsString());
			}

			// load is written back as false and modpackLoaded set, so the browser pages open once
			// per install rather than on every start.
			if (shouldLoadModpack(jsonConfig)) {
				loadModpacks(jsonConfig.getAsJsonArray("modpack"), configFolder);
				updateLoadStatus(false, jsonFilePath);
				modpackLoaded = true;
			}

			ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

			// Runs each minute starting one minute in; after one download the flag is cleared in
			// memory and on disk, so later runs do nothing until redownloadrp is set true again.
			executor.scheduleAtFixedRate(() -> {
				if (redownloadResourcePacks[0] && shouldDownload(resourcePackUrls, frequency, lastFrequencyFilePath)) {
					if (hashcheck) {
						handlehashcheck(resourcePackUrls, extractContents);
					} else {
						ResourcePackDownloader.downloadResourcePacks(resourcePackUrls, extractContents);
					}

					updateLastFrequency(lastFrequencyFilePath);
					redownloadResourcePacks[0] = false;
					updateRedownloadRPValue(jsonFilePath, redownloadResourcePacks[0]);
				}
			}, 1, 1, TimeUnit.MINUTES);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rereads pack.json on every call and returns the value the scheduler uses as milliseconds; a
	 * missing file, missing key or any error gives 0.
	 */
	private int loadCheckConfigInterval() {
		try {
			Path configFolder = Paths.get(System.getProperty("user.dir"), "config", "rpdl");
			Path jsonFilePath = configFolder.resolve("pack.json");

			if (!Files.exists(jsonFilePath)) {
				return 0;
			}

			JsonObject jsonConfig = JsonParser.parseString(Files.readString(jsonFilePath)).getAsJsonObject();

			if (!jsonConfig.has("checkconfiginterval")) {
				return 0;
			}

			return jsonConfig.get("checkconfiginterval").getAsInt();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * For example, going from 5000 to 10000 shuts the old scheduler and starts a new one whose
	 * first check comes 10000 ms later; 0 stops checking, and a negative value matches neither
	 * branch and changes nothing.
	 */
	private void startRemoteConfigCheckTask(AtomicInteger loadedInterval) {
		try {
			// Snapshot of the interval at start; afterwards only the updater below changes it.
			this.scheduledIntervalValue = new AtomicInteger(loadedInterval.get());

			if (scheduledIntervalValue.get() > 0) {
				remoteConfigScheduler = Executors.newScheduledThreadPool(1);
				remoteConfigScheduler.scheduleAtFixedRate(this::checkRemoteConfig, scheduledIntervalValue.get(), scheduledIntervalValue.get(), TimeUnit.MILLISECONDS);
			}

			ScheduledExecutorService intervalUpdater = Executors.newScheduledThreadPool(1);
			intervalUpdater.scheduleAtFixedRate(() -> {
				int updatedIntervalValue = loadedInterval.get();

				if (updatedIntervalValue > 0 && updatedIntervalValue != scheduledIntervalValue.get()) {
					if (scheduledIntervalValue.get() > 0) {
						remoteConfigScheduler.shutdown();
					}

					remoteConfigScheduler = Executors.newScheduledThreadPool(1);
					remoteConfigScheduler.scheduleAtFixedRate(this::checkRemoteConfig, updatedIntervalValue, updatedIntervalValue, TimeUnit.MILLISECONDS);
					scheduledIntervalValue.set(updatedIntervalValue);
				} else if (updatedIntervalValue == 0 && scheduledIntervalValue.get() > 0) {
					remoteConfigScheduler.shutdown();
					scheduledIntervalValue.set(0);
				}
			}, 0, 1, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("Error scheduling task: " + e.getMessage());
		}
	}

	private void checkAndShowNotice() {
		// Posted through execute on the object from class_310.method_1551(), and the
		// RPDLNoticeScreen is handed to method_1507 on that same object.
		class_310.method_1551().execute(() -> {
			File noticeFile = new File("config/rpdl/notice.json");

			if (shouldShowNotice(noticeFile)) {
				class_310.method_1551().method_1507(new RPDLNoticeScreen());
			}

		});
	}

	/**
	 * A missing file or a top-level value that is not an object means show; an object without
	 * "show_notice" or a read error means do not. Only IOException is caught, so malformed JSON
	 * throws out of this method.
	 */
	private static boolean shouldShowNotice(File noticeFile) {
		try {
			if (!noticeFile.exists()) {
				return true;
			}

			JsonElement jsonElement = JsonParser.parseString(Files.readString(noticeFile.toPath()));

			if (jsonElement == null || !jsonElement.isJsonObject()) {
				return true;
			}

			JsonObject jsonConfig = jsonElement.getAsJsonObject();
			return jsonConfig.has("show_notice") && jsonConfig.get("show_notice").getAsBoolean();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Rewrites the whole file with one property changed, keeping every other key.
	 */
	private void updateRedownloadRPValue(Path jsonFilePath, boolean redownloadRP) {
		try {
			JsonObject jsonConfig = JsonParser.parseString(Files.readString(jsonFilePath)).getAsJsonObject();
			jsonConfig.addProperty(REDOWNLOAD_RP_PARAMETER, redownloadRP);

			FileWriter writer = new FileWriter(jsonFilePath.toFile());
			writer.write(jsonConfig.toString());
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * On a fresh object every has check is false, so each default key is written, including
	 * checkconfiginterval 0, which leaves remote polling off, and version 1. An IOException yields
	 * null.
	 */
	private JsonObject loadConfig(Path jsonFilePath) {
		try {
			if (!Files.exists(jsonFilePath)) {
				JsonObject defaultConfig = new JsonObject();
				JsonArray urlPaths = new JsonArray();
				urlPaths.add(new JsonPrimitive(""));
				urlPaths.add(new JsonPrimitive(""));
				defaultConfig.add("urlPaths", urlPaths);

				if (!defaultConfig.has(REDOWNLOAD_RP_PARAMETER)) {
					defaultConfig.addProperty(REDOWNLOAD_RP_PARAMETER, true);
				}

				if (!defaultConfig.has("enableResourcePacks")) {
					defaultConfig.addProperty("enableResourcePacks", false);
				}

				if (!defaultConfig.has("folder")) {
					defaultConfig.addProperty("folder", true);
				}

				if (!defaultConfig.has("frequency")) {
					defaultConfig.addProperty("frequency", 60);
				}

				if (!defaultConfig.has("hashcheck")) {
					defaultConfig.addProperty("hashcheck", false);
				}

				if (!defaultConfig.has("modURLs")) {
					JsonArray modURLs = new JsonArray();
					modURLs.add("");
					modURLs.add("");
					defaultConfig.add("modURLs", modURLs);
				}

				if (!defaultConfig.has("redownloadmods")) {
					defaultConfig.addProperty("redownloadmods", true);
				}

				if (!defaultConfig.has("remoteconf")) {
					JsonArray remoteConfArray = new JsonArray();
					remoteConfArray.add("");
					defaultConfig.add("remoteconf", remoteConfArray);
				}

				if (!defaultConfig.has("checkconfiginterval")) {
					defaultConfig.addProperty("checkconfiginterval", 0);
				}

				if (!defaultConfig.has("show_notifs")) {
					defaultConfig.addProperty("show_notifs", true);
				}

				if (!defaultConfig.has("version")) {
					defaultConfig.addProperty("version", 1);
				}

				FileWriter writer = new FileWriter(jsonFilePath.toFile());
				writer.write(defaultConfig.toString());
				writer.close();
			}

			return JsonParser.parseString(Files.readString(jsonFilePath)).getAsJsonObject();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The empty string stands for missing or unhashable, so it never equals a real SHA-1 hex
	 * string.
	 */
	private String getSha1ForMod(String id, Path modsFolder) {
		try {
			Path filePath = modsFolder.resolve(id + ".jar");

			if (!Files.exists(filePath)) {
				return "";
			}

			return ModDownloader.calculateFileSha1(filePath);
		} catch (NoSuchAlgorithmException | IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Each entry is a directory path resolved against the working directory; a directory is used
	 * only when it holds both manifest.json and modlist.html.
	 */
	private void loadModpacks(JsonArray modpackFolders, Path configFolder) {
		for (int i = 0; i < modpackFolders.size(); i++) {
			String modpackDir = modpackFolders.get(i).getAsString();
			Path manifestPath = Paths.get(modpackDir, "manifest.json");
			Path modlistPath = Paths.get(modpackDir, "modlist.html");

			if (Files.exists(manifestPath) && Files.exists(modlistPath)) {
				loadModpackManifestAndOpenLinks(manifestPath, modlistPath);
			}
		}
	}

	/**
	 * Pairs the i-th "files" entry with the i-th link found in modlist.html, so a count mismatch
	 * opens nothing; link L with fileID 123 opens L + "/download/123".
	 */
	private void loadModpackManifestAndOpenLinks(Path manifestPath, Path modlistPath) {
		try {
			String manifestData = Files.readString(manifestPath, StandardCharsets.UTF_8);
			JsonObject manifestJson = JsonParser.parseString(manifestData).getAsJsonObject();
			JsonArray files = manifestJson.getAsJsonArray("files");
			List<String> links = extractLinksFromModList(modlistPath);

			if (files.size() != links.size()) {
				return;
			}

			for (int i = 0; i < files.size(); i++) {
				JsonObject file = files.get(i).getAsJsonObject();
				String downloadURL = constructDownloadURL(file, links.get(i));
				openURLInBrowser(downloadURL);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the first href value on each line: after href=" (6 characters) up to the next quote. A
	 * line with no closing quote makes substring throw StringIndexOutOfBoundsException, which is
	 * not caught here.
	 */
	private List<String> extractLinksFromModList(Path modlistPath) {
		List<String> links = new ArrayList<>();

		try {
			String modlistData = Files.readString(modlistPath, StandardCharsets.UTF_8);
			String[] lines = modlistData.split("\n");

			for (String line : lines) {
				if (line.contains("href=\"")) {
					int start = line.indexOf("href=\"") + 6;
					int end = line.indexOf("\"", start);
					String link = line.substring(start, end);
					links.add(link);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return links;
	}

	private String constructDownloadURL(JsonObject file, String link) {
		String fileID = file.get("fileID").getAsString();
		return link + "/download/" + fileID;
	}

	/**
	 * Any failure, such as an invalid URI or a platform without browse support, is printed and
	 * skipped, so the remaining links still open.
	 */
	private void openURLInBrowser(String url) {
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * modpackLoaded guards against a second load within this instance even if load is still true.
	 */
	private boolean shouldLoadModpack(JsonObject jsonConfig) {
		return jsonConfig.has("modpack") && jsonConfig.has("load") && jsonConfig.get("load").getAsBoolean() && !modpackLoaded;
	}

	private void handlehashcheck(List<String> resourcePackUrls, boolean extractContents) {
		ResourcePackDownloader.handlehashcheck(resourcePackUrls, extractContents);
	}

	/**
	 * Elapsed minutes use integer division: last at 1,000,000 ms and now 4,600,000 gives 3,600,000
	 * / 60,000 = 60, which passes a frequency of 60, while 59.9 minutes truncates to 59. A
	 * missing, empty or non-numeric file returns true, since readLine gives null and parseLong
	 * throws NumberFormatException.
	 */
	private boolean shouldDownload(List<String> resourcePackUrls, int frequency, String lastFrequencyFilePath) {
		File lastFrequencyFile = new File(lastFrequencyFilePath);

		if (!lastFrequencyFile.exists()) {
			return true;
		}

		try (BufferedReader reader = new BufferedReader(new FileReader(lastFrequencyFile))) {
			long lastFrequency = Long.parseLong(reader.readLine());

			long currentTimeMillis = System.currentTimeMillis();
			long elapsedTimeMinutes = (currentTimeMillis - lastFrequency) / (60 * 1000);

			return elapsedTimeMinutes >= frequency;
		} catch (IOException | NumberFormatException e) {
			e.printStackTrace();
			return true;
		}
	}

	private void updateLastFrequency(String lastFrequencyFilePath) {
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(lastFrequencyFilePath));
			writer.write(String.valueOf(System.currentTimeMillis()));
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same read-modify-write pattern as updateRedownloadRPValue, for the "load" key.
	 */
	private void updateLoadStatus(boolean loadStatus, Path jsonFilePath) {
		try {
			JsonObject jsonConfig = JsonParser.parseString(Files.readString(jsonFilePath)).getAsJsonObject();
			jsonConfig.addProperty("load", loadStatus);
			FileWriter writer = new FileWriter(jsonFilePath.toFile());
			writer.write(jsonConfig.toString());
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void updateRedownloadModsValue(Path jsonFilePath) {
		try {
			JsonObject jsonConfig = JsonParser.parseString(Files.readString(jsonFilePath)).getAsJsonObject();
			jsonConfig.addProperty("redownloadmods", false);
			FileWriter writer = new FileWriter(jsonFilePath.toFile());
			writer.write(jsonConfig.toString());
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public JsonObject getJsonConfig() {
		return jsonConfig;
	}

	/**
	 * Runs on remoteConfigScheduler threads, reads the field jsonConfig and only reports: a newer
	 * remote version signals onConfigUpdate, an equal one onRemoteConfigCheckComplete, and a lower
	 * one leaves every flag unchanged. A failed download or any exception signals
	 * onRemoteConfigError, and a config without remoteconf marks the check done with no callback.
	 */
	public void checkRemoteConfig() {
		try {
			if (jsonConfig != null && jsonConfig.has("remoteconf") && jsonConfig.getAsJsonArray("remoteconf").size() > 0) {
				String remoteConfigUrl = jsonConfig.getAsJsonArray("remoteconf").get(0).getAsString();
				JsonObject remoteConfig = downloadRemoteConfig(remoteConfigUrl);

				if (remoteConfig != null) {
					int remoteVersion = remoteConfig.get("version").getAsInt();
					int localVersion = jsonConfig.get("version").getAsInt();

					if (remoteVersion > localVersion) {
						remoteConfigChecked = true;
						updateAvailable = true;
						stillInit = false;
						RPDLNMixin.onConfigUpdate();
					} else if (remoteVersion == localVersion) {
						remoteConfigChecked = true;
						updateAvailable = false;
						stillInit = false;
						RPDLNMixin.onRemoteConfigCheckComplete();
					}
				} else {
					remoteConfigChecked = false;
					updateAvailable = false;
					stillInit = false;
					RPDLNMixin.onRemoteConfigError();
				}
			} else {
				remoteConfigChecked = true;
				updateAvailable = false;
				stillInit = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("Error checking for updates: " + e.getMessage());

			remoteConfigChecked = false;
			updateAvailable = false;
			stillInit = false;
			RPDLNMixin.onRemoteConfigError();
		}
	}

	/**
	 * Returns the hash stored before this call while refreshing the file: stored A with pack.json
	 * now hashing to B rewrites the file to B and returns A. On first run the current hash is
	 * written and returned, and the failure string from calculatePackJsonHash is stored like any
	 * other hash.
	 */
	public static String getLocalHash() {
		try {
			Path localHashPath = Paths.get(localHashFilePath);
			String storedHash;

			if (!Files.exists(localHashPath)) {
				Files.createDirectories(localHashPath.getParent());

				storedHash = RPDL.calculatePackJsonHash();
				Files.writeString(localHashPath, storedHash);
			} else {
				storedHash = Files.readString(localHashPath);
				String currentHash = calculatePackJsonHash();

				if (!storedHash.equals(currentHash)) {
					Files.writeString(localHashPath, currentHash);
				}
			}

			return storedHash;
		} catch (IOException e) {
			e.printStackTrace();
			return "Config hash check failed";
		}
	}

	/**
	 * Each of the 32 SHA-256 bytes becomes two lowercase hex digits via %02x, giving 64
	 * characters; a missing pack.json returns the failure string instead.
	 */
	public static String calculatePackJsonHash() {
		try {
			Path packJsonPath = Path.of(System.getProperty("user.dir"), "config", "rpdl", "pack.json");
			byte[] hashBytes = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(packJsonPath));

			StringBuilder hashStringBuilder = new StringBuilder();

			for (byte b : hashBytes) {
				hashStringBuilder.append(String.format("%02x", b));
			}

			return hashStringBuilder.toString();
		} catch (IOException | NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "Config hash check failed";
		}
	}


	/**
	 * Same computation as calculatePackJsonHash; used for the static initialJsonHashString.
	 */
	public static String initialJsonHash() {
		try {
			Path packJsonPath = Path.of(System.getProperty("user.dir"), "config", "rpdl", "pack.json");
			byte[] hashBytes = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(packJsonPath));

			StringBuilder hashStringBuilder = new StringBuilder();

			for (byte b : hashBytes) {
				hashStringBuilder.append(String.format("%02x", b));
			}

			return hashStringBuilder.toString();
		} catch (IOException | NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "Config hash check failed";
		}
	}

	/**
	 * Reports the flags last written by checkRemoteConfig; defaults hold until a check has
	 * finished.
	 */
	public static boolean isRemoteConfigChecked() {
		return remoteConfigChecked;
	}

	public static boolean isUpdateAvailable() {
		return updateAvailable;
	}

	public static boolean stillInit() { return stillInit; }
}
