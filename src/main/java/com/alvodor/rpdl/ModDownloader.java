/*
 * Downloads mods into a "mods" folder under the working directory and keeps a record of what was
 * fetched in a text file. downloadMods loads that record as a map from source URL to file name and
 * passes it through the plain-URL and JSON-list download paths, which add entries as files land,
 * and then writes it back. Each path resolves its target name inside the mods folder and skips
 * names that normalize outside it. checkSha1 and calculateFileSha1 decide whether a recorded file
 * can be kept. Failures are printed per item, so one bad source does not stop the others.
 */
package com.alvodor.rpdl;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ModDownloader
{
    /**
     * Relative path, so it resolves against the process working directory; each line has the form
     * "url: fileName".
     */
    private static final String DOWNLOADED_MODS_FILE = "config/downloadedmods.txt";

    public static void downloadMods(List<String> modUrls, List<String> customModJsonUrls, boolean redownloadMods) {
        try {
            Path modsFolder = Path.of(System.getProperty("user.dir")).resolve("mods");
            if (!Files.exists(modsFolder)) {
                Files.createDirectories(modsFolder);
            }

            // Loaded before any download so that URLs already in the record can be skipped; the
            // same map is saved at the end even when nothing was fetched.
            Map<String, String> downloadedMods = loadDownloadedMods();

            // Downloads run only when this flag is true; otherwise the record is read and written
            // back with no change.
            if (redownloadMods) {
                if (modUrls != null && !modUrls.isEmpty()) {
                    downloadModsFromUrls(modUrls, downloadedMods, modsFolder);
                }
                if (customModJsonUrls != null && !customModJsonUrls.isEmpty()) {
                    downloadModsFromCustomJsonUrls(customModJsonUrls, downloadedMods, modsFolder, redownloadMods);
                }
            }

            saveDownloadedMods(downloadedMods);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each JSON URL must return a top-level array of objects carrying "id", "url" and "sha1";
     * objects without "url" are skipped. An exception anywhere in one array, such as a missing
     * "id", abandons the rest of that array but not the later JSON URLs.
     */
    static void downloadModsFromCustomJsonUrls(List<String> customModJsonUrls, Map<String, String> downloadedMods, Path modsFolder, boolean redownloadMods) {
        for (String customModJsonUrl : customModJsonUrls) {
            try {
                // A failed fetch returns an empty string, which does not parse as an array and
                // lands in the catch below.
                String customJsonContent = downloadContent(customModJsonUrl);
                JsonArray customModsArray = JsonParser.parseString(customJsonContent).getAsJsonArray();

                for (int i = 0; i < customModsArray.size(); i++) {
                    JsonObject customModObject = customModsArray.get(i).getAsJsonObject();
                    if (customModObject.has("url")) {
                        String id = customModObject.get("id").getAsString();
                        String downloadUrl = customModObject.get("url").getAsString();
                        String sha1 = customModObject.get("sha1").getAsString();

                        // Fetches when the URL is not recorded, or when "<id>.jar" is missing or
                        // its hash differs from the listed sha1.
                        if (!downloadedMods.containsKey(downloadUrl) || !checkSha1(id + ".jar", sha1, modsFolder)) {
                            downloadAndRecordMod(downloadUrl, id, downloadedMods, modsFolder, redownloadMods);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Derives a local file name from each URL's path, falling back to a position-based name, then
     * downloads into the mods folder.
     */
    static void downloadModsFromUrls(List<String> modUrls, Map<String, String> downloadedMods, Path modsFolder) {
        for (int i = 0; i < modUrls.size(); i++) {
            String modUrl = modUrls.get(i);
            String fileName;

            try {
                URI uri = new URI(modUrl);
                String path = uri.getPath();

                String[] pathParts = Paths.get(path).getFileName().toString().split("\\.");

                if (pathParts.length > 1) {
                    String extension = pathParts[pathParts.length - 1];

                    // Continuing the example, the last ".jar" in the full URL and the slash before
                    // it bound "foo.bar", giving the name "foo.bar.jar" with the query dropped.
                    int lastDotIndex = modUrl.lastIndexOf("." + extension);
                    int lastSlashIndex = modUrl.lastIndexOf("/", lastDotIndex);

                    if (lastDotIndex > 0 && lastSlashIndex > 0) {
                        fileName = modUrl.substring(lastSlashIndex + 1, lastDotIndex) + "." + extension;
                    } else {
                        // Fallback names use the 1-based list position, so the third URL becomes
                        // "Mod3.<extension>".
                        fileName = "Mod" + (i + 1) + "." + extension;
                    }
                } else {
                    // A final path segment with no dot, such as "/download", gives "ModN.jar".
                    fileName = "Mod" + (i + 1) + ".jar";
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
                fileName = "Mod" + (i + 1) + ".jar";
            }

            Path modFile = modsFolder.resolve(fileName).normalize();

            // Rejects names that normalize to a location outside the mods folder.
            if (!modFile.startsWith(modsFolder.normalize())) {
                System.err.println("Skipping mod with invalid file name: " + modUrl);
                continue;
            }

            try {
                // Fetches when the URL is not recorded or checkSha1 reports a mismatch, a missing
                // file or an error.
                if (!downloadedMods.containsKey(modUrl) || !checkSha1(fileName, modUrl, modsFolder)) {
                    try (InputStream in = new URL(modUrl).openStream()) {
                        Files.copy(in, modFile, StandardCopyOption.REPLACE_EXISTING);

                        // Zip archives are unpacked into the mods folder and then deleted; the
                        // record still maps the URL to the ".zip" name.
                        if (fileName.endsWith(".zip")) {
                            extractZip(modFile, modsFolder);
                            Files.delete(modFile);
                        }

                        // Recorded only after the copy, and any extraction, finish without an
                        // IOException.
                        downloadedMods.put(modUrl, fileName);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the response body as text, with 5-second connect and read timeouts. Lines are joined
     * without separators. A non-200 status gives an empty string, and an IOException gives
     * whatever was read before it.
     */
    static String downloadContent(String url) {
        StringBuilder content = new StringBuilder();

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        content.append(line);
                    }
                }
            } else {
                System.err.println("Failed to download content from URL. HTTP response code: " + responseCode);
            }
        } catch (IOException e) {
            System.err.println("Error downloading content from URL: " + url);
            e.printStackTrace();
        }

        return content.toString();
    }

    /**
     * Writes the mod as "<id>.jar", and only when redownloadMods is true. After each successful
     * copy it records the URL and calls RPDLNMixin.onModDownloadComplete once.
     */
    static void downloadAndRecordMod(String downloadUrl, String id, Map<String, String> downloadedMods, Path modsFolder, boolean redownloadMods) {
        String fileName = id + ".jar";
        Path modFile = modsFolder.resolve(fileName).normalize();

        if (!modFile.startsWith(modsFolder.normalize())) {
            System.err.println("Skipping mod with invalid id: " + id);
            return;
        }

        if (redownloadMods) {
            try (InputStream in = new URL(downloadUrl).openStream()) {
                Files.copy(in, modFile, StandardCopyOption.REPLACE_EXISTING);
                downloadedMods.put(downloadUrl, fileName);
                RPDLNMixin.onModDownloadComplete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false for an escaping name, a missing file or a hashing error, so callers treat each
     * of these as a reason to download again.
     */
    private static boolean checkSha1(String fileName, String expectedSha1, Path modsFolder) {
        try {
            Path filePath = modsFolder.resolve(fileName).normalize();

            if (!filePath.startsWith(modsFolder.normalize()) || !Files.exists(filePath)) {
                return false;
            }

            String actualSha1 = calculateFileSha1(filePath);
            return actualSha1.equals(expectedSha1);
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the whole file into memory and renders the digest as lowercase hex, two digits per
     * byte, giving 40 characters.
     */
    static String calculateFileSha1(Path filePath) throws NoSuchAlgorithmException, IOException {
        try (InputStream inputStream = Files.newInputStream(filePath)) {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(inputStream.readAllBytes());

            StringBuilder sb = new StringBuilder();
            try (Formatter formatter = new Formatter(sb)) {
                for (byte b : digest) {
                    // A negative byte prints unsigned, so -1 becomes "ff" and 10 becomes "0a".
                    formatter.format("%02x", b);
                }
            }
            return sb.toString();
        }
    }

    static Map<String, String> loadDownloadedMods() {
        Map<String, String> downloadedMods = new HashMap<>();
        try {
            Path downloadedModsFile = Path.of(DOWNLOADED_MODS_FILE);
            if (Files.exists(downloadedModsFile)) {
                List<String> lines = Files.readAllLines(downloadedModsFile);
                for (String line : lines) {
                    String[] parts = line.split(": ");
                    if (parts.length == 2) {
                        downloadedMods.put(parts[0], parts[1]);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return downloadedMods;
    }

    private static void saveDownloadedMods(Map<String, String> downloadedMods) {
        try {
            Path downloadedModsFile = Path.of(DOWNLOADED_MODS_FILE);
            // FileWriter truncates and rewrites the whole file. If the config folder does not
            // exist, the open fails and the error is only printed.
            BufferedWriter writer = new BufferedWriter(new FileWriter(downloadedModsFile.toFile()));

            for (Map.Entry<String, String> entry : downloadedMods.entrySet()) {
                writer.write(entry.getKey() + ": " + entry.getValue());
                writer.newLine();
            }

            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each entry into the destination with a 1 KB buffer; existing files at the same path
     * are overwritten.
     */
    private static void extractZip(Path zipFilePath, Path destinationFolder) {
        try (ZipFile zipFile = new ZipFile(zipFilePath.toFile())) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                Path entryDestination = destinationFolder.resolve(entry.getName()).normalize();

                // Skip entries that would land outside the destination folder
                if (!entryDestination.startsWith(destinationFolder.normalize())) {
                    continue;
                }

                if (entry.isDirectory()) {
                    Files.createDirectories(entryDestination);
                } else {
                    // Parent folders are created here because an archive may list files without
                    // separate directory entries.
                    Files.createDirectories(entryDestination.getParent());

                    try (InputStream entryInputStream = zipFile.getInputStream(entry);
                         OutputStream entryOutputStream = Files.newOutputStream(entryDestination)) {
                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        while ((bytesRead = entryInputStream.read(buffer)) != -1) {
                            entryOutputStream.write(buffer, 0, bytesRead);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
