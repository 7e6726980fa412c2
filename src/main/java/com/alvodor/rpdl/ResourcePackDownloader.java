/*
 * Downloads resource pack zips from URLs into the resourcepacks folder under the working directory
 * and enables them, or merges a downloaded pack's files into resourcepacks/CustomPack.
 * downloadResourcePacks stages each download in resourcepacks/workingdirectory, optionally
 * extracts it into resourcepacks, moves the zip up into resourcepacks and notifies through
 * RPDLNMixin. After the loop it passes the collected file/ names to enableAllResourcePacks, which
 * deletes the staging folder afterwards. handlehashcheck instead downloads into a fresh temp
 * folder, extracts it there and copies changed files, or moves all files, into CustomPack. Methods
 * catch and print their exceptions rather than propagating them.
 */
package com.alvodor.rpdl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.class_310;
import net.minecraft.class_3283;

public class ResourcePackDownloader {

    /**
     * Copies the currently enabled list from method_29210, appends the new names without filtering
     * ones already present, and hands the result to method_14447 before calling method_1521.
     * Cleanup runs only if none of these calls threw.
     */
    private static void enableAllResourcePacks(List<String> packNames) {

        try {
            class_310 minecraft = class_310.method_1551();
            class_3283 resourcePackManager = minecraft.method_1520();

            List<String> enabledPackList = new ArrayList<>(resourcePackManager.method_29210());
            enabledPackList.addAll(packNames);
            resourcePackManager.method_14447(enabledPackList);
            minecraft.method_1521();
            cleanupAfterResourcePacks();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the whole staging folder, including workingdirectory itself; downloadResourcePacks
     * recreates it on its next call. If the folder is absent, the walk's IOException is printed.
     */
    private static void cleanupAfterResourcePacks() {

        Path workingDirectory = Paths.get(System.getProperty("user.dir")).resolve("resourcepacks").resolve("workingdirectory");
        Path dlPack = workingDirectory.resolve("DLPack1.zip");

        try {
            // Delete the leftover DLPack1.zip if it exists
            Files.deleteIfExists(dlPack);

            // Use Files.walkFileTree to delete files and folders
            Files.walkFileTree(workingDirectory, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    // Runs after all of the directory's children were deleted in visitFile, so the
                    // directory is empty here; exc is ignored.
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * For each .zip in the staging folder, a zip with any directory entry contributes one file/
     * name per entry and stays in place, while any other zip is recorded as file/<name> and moved
     * up into resourcepacks, replacing a same-named file.
     */
    private static List<String> getDownloadedResourcePacks() {

        List<String> downloadedPacks = new ArrayList<>();
        Path workingDirectory = Paths.get(System.getProperty("user.dir")).resolve("resourcepacks").resolve("workingdirectory");

        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(workingDirectory)) {
            for (Path path : directoryStream) {
                if (Files.isRegularFile(path) && path.toString().endsWith(".zip")) {
                    boolean isFolder = isFolderZip(path);

                    if (isFolder) {
                        List<String> folderContents = getFolderContents(path);
                        downloadedPacks.addAll(folderContents);
                    } else {
                        downloadedPacks.add("file/" + path.getFileName().toString());
                        Path destination = workingDirectory.getParent().resolve(path.getFileName());
                        Files.move(path, destination, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return downloadedPacks;
    }

    /**
     * Returns true at the first directory entry found; a zip that lists only file paths such as
     * a/b.png, or one that cannot be opened, yields false.
     */
    private static boolean isFolderZip(Path zipFilePath) {

        try (ZipFile zipFile = new ZipFile(zipFilePath.toFile())) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();

                if (entry.isDirectory()) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Zip directory names already end in a slash, so an entry named assets/ becomes file/assets//
     * here.
     */
    private static List<String> getFolderContents(Path zipFilePath) {

        List<String> contents = new ArrayList<>();

        try (ZipFile zipFile = new ZipFile(zipFilePath.toFile())) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();

                if (!entry.isDirectory()) {
                    contents.add("file/" + entryName);
                } else {
                    contents.add("file/" + entryName + "/");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return contents;
    }

    public static void downloadResourcePacks(List<String> resourcePackUrls, boolean extractContents) {

        try {
            Path resourcepacksFolder = Paths.get(System.getProperty("user.dir")).resolve("resourcepacks");

            if (!Files.exists(resourcepacksFolder)) {
                Files.createDirectories(resourcepacksFolder);
            }

            Path workingDirectory = resourcepacksFolder.resolve("workingdirectory");

            if (!Files.exists(workingDirectory)) {
                Files.createDirectories(workingDirectory);
            }

            List<String> enabledPacks = new ArrayList<>();

            for (int i = 0; i < resourcePackUrls.size(); i++) {
                String resourcePackUrl = resourcePackUrls.get(i);

                // Only the &dl=0 form is rewritten: a link ending in ?dl=0 is left unchanged.
                if (resourcePackUrl.contains("dropbox") && resourcePackUrl.contains("&dl=0")) {
                    resourcePackUrl = resourcePackUrl.replace("&dl=0", "&dl=1");
                }

                if(resourcePackUrl.contains("drive.google.com")){
                    resourcePackUrl = convertGoogleDriveURL(resourcePackUrl);
                }

                String fileName;

                // Without extraction, the name combines the list position and a counter, so the
                // first URL tries DLPack11.zip and then DLPack12.zip if that file already sits in
                // staging. Each zip is moved out later in the same iteration, so only leftovers
                // from earlier runs are seen. With extraction, DLPack1.zip is simply overwritten.
                if(!extractContents) {
                    int counter = 1;
                    String baseFileName = "DLPack" + (i + 1);
                    String fileExtension = ".zip";
                    do {
                        fileName = baseFileName + counter + fileExtension;
                        Path dlPackZip = workingDirectory.resolve(fileName);
                        if (!Files.exists(dlPackZip)) {
                            break;
                        }
                        counter++;
                    } while (true);
                } else {
                    fileName = "DLPack" + (i + 1) + ".zip";
                }

                Path dlPackZip = workingDirectory.resolve(fileName);

                // Any failure here, such as a bad URL or a network error, jumps to the outer
                // catch, skipping the remaining URLs and the enabling step.
                try (InputStream in = new URL(resourcePackUrl).openStream()) {
                    Files.copy(in, dlPackZip, StandardCopyOption.REPLACE_EXISTING);
                }

                // The zip's name is recorded even when its contents are extracted.
                enabledPacks.add("file/" + dlPackZip.getFileName().toString());

                if(extractContents) {
                    // Entries are unpacked straight into resourcepacks, next to the other packs,
                    // not into a subfolder.
                    extractZip(dlPackZip, resourcepacksFolder);
                }
                Path destinationPath = resourcepacksFolder.resolve(dlPackZip.getFileName());
                Files.move(dlPackZip, destinationPath, StandardCopyOption.REPLACE_EXISTING);
                RPDLNMixin.onRPComplete();
            }
            enableAllResourcePacks(enabledPacks);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each URL gets its own temp directory and is opened as given, without the Dropbox or Google
     * Drive rewriting used in downloadResourcePacks.
     */
    public static void handlehashcheck(List<String> resourcePackUrls, boolean extractContents) {
        try {
            for (int i = 0; i < resourcePackUrls.size(); i++) {
                Path tempDir = Files.createTempDirectory("hashcheck");
                String resourcePackUrl = resourcePackUrls.get(i);
                String fileName = "DLPack" + (i + 1) + ".zip";
                Path dlPackZip = tempDir.resolve(fileName);

                try (InputStream in = new URL(resourcePackUrl).openStream()) {
                    Files.copy(in, dlPackZip, StandardCopyOption.REPLACE_EXISTING);
                }
                // The zip is extracted next to itself, so the walk in the following step also sees
                // DLPack<n>.zip as a regular file.
                extractZip(dlPackZip, tempDir);

                Path customPackFolder = Paths.get(System.getProperty("user.dir"), "resourcepacks", "CustomPack");

                // An existing CustomPack is merged file by file; otherwise every file is moved in,
                // creating the folder through its parents.
                if (Files.exists(customPackFolder)) {
                    updateCustomPackContents(customPackFolder, tempDir);
                } else {
                    moveContents(tempDir, customPackFolder);
                }
                // Removes whatever the merge left behind, such as files identical to those already
                // in CustomPack.
                deleteDirectory(tempDir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each entry's target is normalized and kept only if it stays under the destination, so an
     * entry like ../x.txt is skipped. Existing files are truncated and rewritten in 1 KB chunks.
     * An IOException stops the remaining entries.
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
                    // If it's a directory, create it in the destination folder
                    Files.createDirectories(entryDestination);
                } else {
                    // If it's a file, extract it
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

    /**
     * A file present in both places is copied over only when its bytes differ and is then deleted
     * from temp. Identical files stay in temp for deleteDirectory. Missing files are moved in with
     * their folders. Files found only in CustomPack are never removed.
     */
    private static void updateCustomPackContents(Path customPackFolder, Path tempDir) {
        try (Stream<Path> walk = Files.walk(tempDir)) {
            walk.filter(Files::isRegularFile).forEach(tempFile -> {
                Path relativePath = tempDir.relativize(tempFile);
                Path customPackFile = customPackFolder.resolve(relativePath);

                if (Files.exists(customPackFile)) {
                    if (!haveSameContent(tempFile, customPackFile)) {
                        try {
                            Files.copy(tempFile, customPackFile, StandardCopyOption.REPLACE_EXISTING);
                            Files.delete(tempFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        Files.createDirectories(customPackFile.getParent());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        Files.move(tempFile, customPackFile, StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both files are read fully into memory and compared byte for byte; a read error returns
     * false, which makes the caller overwrite the target.
     */
    private static boolean haveSameContent(Path file1, Path file2) {

        try {
            byte[] content1 = Files.readAllBytes(file1);
            byte[] content2 = Files.readAllBytes(file2);
            return MessageDigest.isEqual(content1, content2);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Keeps each file's path relative to source; empty directories are not carried over.
     */
    private static void moveContents(Path source, Path destination) {

        try (Stream<Path> walk = Files.walk(source)) {
            walk.filter(Files::isRegularFile).forEach(sourceFile -> {
                Path relativePath = source.relativize(sourceFile);
                Path destinationFile = destination.resolve(relativePath);

                try {
                    Files.createDirectories(destinationFile.getParent());
                    try {
                        Files.move(sourceFile, destinationFile, StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void deleteDirectory(Path directory) {

        // Reverse path order puts children before their parents, so each directory is already
        // empty when File.delete reaches it; a failed delete returns false without any report.
        try (Stream<Path> walk = Files.walk(directory)) {
            walk
                    .sorted(Comparator.reverseOrder())
                    .map(Path::toFile)
                    .forEach(File::delete);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String convertGoogleDriveURL(String originalUrl) {

        String fileId = originalUrl.split("/")[5];
        return "https://drive.google.com/uc?id=" + fileId;
    }
}
