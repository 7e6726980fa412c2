package com.alvodor.rpdl.gui;

import com.alvodor.rpdl.RPDL;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.class_124;
import net.minecraft.class_2588;
import net.minecraft.class_4185;
import net.minecraft.class_7065;

/**
 * The `RPDLNoticeScreen` class is a Minecraft screen that displays the
 * RPDL notice. It also saves and retrieves boolean configuration values
 * to track whether the notice should be shown and handles the
 * initialization of the RPDL class.
 */
public class RPDLNoticeScreen extends class_7065 {
    private static final File NOTICE_FILE = new File("config/rpdl/notice.json");
    private static final File UNIQUE_KEY_FILE = new File("config/rpdl/notice.dat");
    private boolean hasProceeded = false;
    private static final String SECRET_KEY = "rpdl-notice-key!";

    /**
     * Constructor for the `RPDLNoticeScreen` class.
     * Initializes the screen with a title, message, and a checkbox to proceed,
     * and initializes RPDL if the stored config says the notice is not to be shown.
     */
    public RPDLNoticeScreen() {
        super(new class_2588("rpdl.notice.header").method_27692(class_124.field_1067),
                new class_2588("rpdl.notice.message"),
                new class_2588("rpdl.notice.check"),
                new class_2588("rpdl.notice.header")
                        .method_27693("\n")
                        .method_10852(new class_2588("rpdl.notice.message")),
                null);

        // This call may delete and recreate both files, so it runs before the file is read for the
        // show check.
        hasProceeded = getConfigBoolean("has_proceeded", false);
        JsonObject jsonConfig = readJsonConfigFromFile(NOTICE_FILE);
        // RPDL starts only when the file parsed to an object and isShowNotice is false. A missing
        // or unreadable file gives null, and RPDL is not started.
        if (jsonConfig != null && !isShowNotice(jsonConfig)) {
            RPDL rpdlInstance = new RPDL();
            rpdlInstance.initializeRPDL();
        }
    }

    /**
     * Initializes the screen's widgets, such as the "Proceed" button.
     *
     * @param yOffset The vertical offset for the initial widget position.
     */
    protected void method_41160(int yOffset) {
        int centerX = field_22789 / 2;
        // The button is 150 wide, so starting at centerX minus 75 centers it. It sits 120 below
        // the offset.
        int buttonY = 120 + yOffset;

        method_37063(new class_4185(centerX - 75, buttonY, 150, 20, new class_2588("rpdl.notice.proceed"), (buttonWidget) -> {
            // Once a press has taken effect, later presses do nothing.
            if (!hasProceeded) {
                // Nothing is saved and the screen stays open unless this condition holds.
                if (field_37217.method_20372()) {
                    setConfigBoolean("show_notice", false);
                    setConfigBoolean("has_proceeded", true);
                    field_22787.method_1507(null);
                    // The flag is set after both writes, matching the stored has_proceeded value.
                    hasProceeded = true;
                }
            }
        }));
    }

    /**
     * Ticks the screen. In this case, it only calls the superclass's
     * tick method since no additional work is required.
     */
    @Override
    public void method_25393() {
        super.method_25393();
    }

    /**
     * Retrieves a boolean configuration value from the configuration file.
     *
     * @param key The key of the configuration value.
     * @param defaultValue The default value to return if the key is not found.
     * @return The boolean configuration value.
     */
    private boolean getConfigBoolean(String key, boolean defaultValue) {
        try {
            // A missing file is created empty with no key file, and the default is returned
            // without any reset.
            if (!NOTICE_FILE.exists()) {
                createConfigFile();
                return defaultValue; // Return the default value for new file
            }

            try (FileReader fileReader = new FileReader(NOTICE_FILE)) {
                // An empty file is not parsed. It goes straight to the reset path.
                if (fileReader.ready()) {
                    JsonObject jsonConfig = JsonParser.parseReader(fileReader).getAsJsonObject();
                    // Every check must pass before a stored value is trusted. Any failure falls
                    // through to the reset below.
                    if (jsonConfig != null && isEncryptedObject(jsonConfig) && hasCorrectUniqueKey(jsonConfig)) {
                        String encryptedValue = jsonConfig.has(key) ? jsonConfig.get(key).getAsString() : null;
                        if (encryptedValue != null) {
                            String decryptedValue = decrypt(encryptedValue);
                            // Once a stored value decrypts, the result is true only for "true" in any
                            // letter case. Anything else gives false, not defaultValue.
                            return decryptedValue != null && Boolean.parseBoolean(decryptedValue);
                        }
                    }
                }
            } catch (JsonParseException | IllegalStateException e) {
                // A file that is no JSON object takes the reset path too.
                e.printStackTrace();
            }
            // Clear the notice file and recreate it if the key or existing key in file is invalid
            NOTICE_FILE.delete();
            UNIQUE_KEY_FILE.delete(); // Delete the unique key file as well
            createConfigFile();
            createUniqueKeyFile();
            return defaultValue;
        } catch (IOException e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Reads a JSON object from a file.
     *
     * @param file The file to read from.
     * @return The JSON object read from the file, or null if an error occurs.
     */
    private JsonObject readJsonConfigFromFile(File file) {
        try {
            // The reader is closed on every path. A missing file raises FileNotFoundException,
            // and a file that is no JSON object a parse exception; each is logged, and null is
            // returned.
            try (FileReader fileReader = new FileReader(file)) {
                if (fileReader.ready()) {
                    return JsonParser.parseReader(fileReader).getAsJsonObject();
                }
            }
        } catch (IOException | JsonParseException | IllegalStateException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sets a boolean configuration value in the configuration file.
     *
     * @param key The key of the configuration value to set.
     * @param value The new boolean value to set for the key.
     */
    private void setConfigBoolean(String key, boolean value) {
        try {
            JsonObject jsonConfig;
            if (NOTICE_FILE.exists()) {
                try {
                    // An unparseable file becomes an empty object, which then fails the key check
                    // and triggers the reset.
                    jsonConfig = JsonParser.parseString(Files.readString(NOTICE_FILE.toPath())).getAsJsonObject();
                } catch (Exception e) {
                    jsonConfig = new JsonObject();
                }

                // Check if the existing key in the file is valid
                if (!hasCorrectUniqueKey(jsonConfig)) {
                    // Clear the notice file and recreate it if the key is invalid
                    NOTICE_FILE.delete();
                    UNIQUE_KEY_FILE.delete(); // Delete the unique key file as well
                    createConfigFile();
                    createUniqueKeyFile();
                    jsonConfig = new JsonObject();
                }
            } else {
                createConfigFile();
                createUniqueKeyFile();
                jsonConfig = new JsonObject();
            }

            String encryptedValue = encrypt(Boolean.toString(value));
            // If encryption fails, the key and hash are left as they were, but the file is still
            // rewritten.
            if (encryptedValue != null) {
                jsonConfig.addProperty(key, encryptedValue);
                jsonConfig.addProperty("n_k", readUniqueKey());

                // Calculate a hash of the encrypted content and include it in the file
                jsonConfig.addProperty("hash", calculateHash(getEncryptedContent(jsonConfig)));
            }

            FileWriter writer = new FileWriter(NOTICE_FILE);
            writer.write(jsonConfig.toString());
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks if the provided JSON object has the correct unique key.
     *
     * @param jsonConfig The JSON object to check.
     * @return True if the JSON object has the correct unique key, false otherwise.
     */
    private boolean hasCorrectUniqueKey(JsonObject jsonConfig) {
        if (jsonConfig.has("n_k")) {
            String loadedUniqueKey = jsonConfig.get("n_k").getAsString();
            // readUniqueKey returns null when the key file is absent, and equals(null) is false.
            return loadedUniqueKey.equals(readUniqueKey());
        }
        return false;
    }

    /**
     * Calculates the SHA-256 hash of the provided content.
     *
     * @param content The content to calculate the hash for.
     * @return The Base64-encoded hash, or null if an error occurs.
     */
    private String calculateHash(String content) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // SHA-256 gives 32 bytes, which is 44 Base64 characters.
            byte[] hash = digest.digest(content.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hash);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Extracts the encrypted content from the provided JSON object.
     *
     * @param jsonObject The JSON object to extract the encrypted content from.
     * @return The encrypted content as a string.
     */
    private String getEncryptedContent(JsonObject jsonObject) {
        JsonObject contentObject = new JsonObject();
        // A missing show_notice is hashed as null rather than dereferenced.
        contentObject.add("show_notice", jsonObject.get("show_notice"));
        return contentObject.toString();
    }

    /**
     * Creates the configuration file if it doesn't exist.
     */
    private void createConfigFile() {
        try {
            // mkdirs creates config/rpdl relative to the working directory. createNewFile leaves
            // an existing file as it is.
            NOTICE_FILE.getParentFile().mkdirs();
            NOTICE_FILE.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the unique key file if it doesn't exist, and generates a new unique key.
     */
    private void createUniqueKeyFile() {
        try {
            UNIQUE_KEY_FILE.getParentFile().mkdirs();
            UNIQUE_KEY_FILE.createNewFile();
            // This always overwrites the key file with a new key, even if the file already
            // existed.
            writeUniqueKey(generateUniqueKey());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Generates a new unique key.
     *
     * @return The new unique key, Base64-encoded.
     */
    private String generateUniqueKey() {
        // 16 random bytes encode to 24 Base64 characters, ending in "==".
        byte[] keyBytes = new byte[16];
        new SecureRandom().nextBytes(keyBytes);
        return Base64.getEncoder().encodeToString(keyBytes);
    }

    /**
     * Reads the unique key from the unique key file.
     *
     * @return The unique key, or null if an error occurs.
     */
    private String readUniqueKey() {
        try {
            if (!UNIQUE_KEY_FILE.exists()) {
                return null;
            }

            FileReader reader = new FileReader(UNIQUE_KEY_FILE);
            // The key is read in a single call of up to 1024 characters, which is enough for the
            // 24-character key written here.
            char[] buffer = new char[1024];
            int charsRead = reader.read(buffer);
            reader.close();

            return new String(buffer, 0, charsRead);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the unique key to the unique key file.
     *
     * @param key The unique key to write.
     */
    private void writeUniqueKey(String key) {
        try {
            FileWriter writer = new FileWriter(UNIQUE_KEY_FILE);
            writer.write(key);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks if the provided JSON object is an encrypted object with a valid unique key and hash.
     *
     * @param jsonObject The JSON object to check.
     * @return True if the JSON object is an encrypted object with a valid unique key and hash, false otherwise.
     */
    private boolean isEncryptedObject(JsonObject jsonObject) {
        if (jsonObject.has("n_k") && jsonObject.has("hash")) {
            String loadedUniqueKey = jsonObject.get("n_k").getAsString();
            String storedHash = jsonObject.get("hash").getAsString();
            String content = getEncryptedContent(jsonObject);

            // Verify the integrity of the encrypted content by recalculating the hash
            return loadedUniqueKey.equals(readUniqueKey()) && verifyIntegrity(content, storedHash);
        }
        return false;
    }

    /**
     * Verifies the integrity of the provided content by recalculating the hash and comparing it to the stored hash.
     *
     * @param content The content to verify the integrity of.
     * @param storedHash The stored hash of the content.
     * @return True if the calculated hash matches the stored hash, false otherwise.
     */
    private boolean verifyIntegrity(String content, String storedHash) {
        String calculatedHash = calculateHash(content);
        return calculatedHash != null && calculatedHash.equals(storedHash);
    }

    /**
     * Encrypts the provided input string using AES encryption with a generated key.
     *
     * @param input The string to encrypt.
     * @return The encrypted string prefixed with "enc:", or null if an error occurs.
     */
    private String encrypt(String input) {
        try {
            Key key = generateKey();
            // Plain "AES" lets the provider choose mode and padding, and decrypt asks for the same
            // name so the two match. With the common default of ECB and PKCS5 padding, "true" or
            // "false" fills one 16-byte block, which is 24 Base64 characters after "enc:".
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);

            return "enc:" + Base64.getEncoder().encodeToString(cipher.doFinal(input.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decrypts the provided input string, assumed to be prefixed with "enc:", using AES decryption with a generated key.
     *
     * @param input The string to decrypt, which must be prefixed with "enc:".
     * @return The decrypted string, or null if an error occurs.
     */
    private String decrypt(String input) {
        try {
            // Values without the "enc:" prefix are rejected before any cipher work is done.
            if (input == null || !input.startsWith("enc:")) {
                return null;
            }

            Key key = generateKey();
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);

            // The 4 characters of "enc:" are stripped before Base64 decoding.
            byte[] decodedBytes = Base64.getDecoder().decode(input.substring(4));
            byte[] decryptedBytes = cipher.doFinal(decodedBytes);
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Generates a new AES key from the secret key.
     *
     * @return The generated key.
     */
    private Key generateKey() {
        // AES accepts only 16, 24 or 32 key bytes, so SECRET_KEY's UTF-8 form must have one of
        // those lengths. Otherwise init throws, and encrypt and decrypt catch it and return null.
        return new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "AES");
    }

    /**
     * Checks whether the notice should be shown based on the provided JSON object.
     *
     * @param jsonObject The JSON object to check.
     * @return True if the notice should be shown, false otherwise.
     */
    public boolean isShowNotice(JsonObject jsonObject) {
        if (jsonObject != null) {
            // A missing key reads as false here, so the notice is not shown. Only a null object
            // means it should be shown.
            return jsonObject.has("show_notice") && jsonObject.get("show_notice").getAsBoolean();
        }
        return true;
    }
}
