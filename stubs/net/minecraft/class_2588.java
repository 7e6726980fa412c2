// Stand-in for Minecraft's TranslatableText: the en_us string of its key from the lang files
// on the class path (assets/*/lang/en_us.json), else the key itself, with what is appended.
package net.minecraft;

import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class class_2588 implements class_2561 {
    private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static Map<String, String> translations;
    private final StringBuilder string = new StringBuilder();

    public class_2588(String key) {
        string.append(translate(key));
    }

    public class_2588 method_27692(class_124 formatting) {
        return this;
    }

    public class_2588 method_27693(String text) {
        string.append(text);
        return this;
    }

    public class_2588 method_10852(class_2561 text) {
        string.append(text.getString());
        return this;
    }

    @Override
    public String getString() {
        return string.toString();
    }

    private static synchronized String translate(String key) {
        if (translations == null) {
            translations = new HashMap<>();
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
                try {
                    readLangFiles(Path.of(entry));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return translations.getOrDefault(key, key);
    }

    private static void readLangFiles(Path entry) throws IOException {
        if (Files.isDirectory(entry.resolve("assets"))) {
            try (var files = Files.walk(entry.resolve("assets"))) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    if (LANG_FILE.matcher(entry.relativize(file).toString().replace(File.separatorChar, '/')).matches()) {
                        readLangFile(new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8));
                    }
                }
            }
        } else if (entry.toString().endsWith(".jar") && Files.isRegularFile(entry)) {
            try (ZipFile jar = new ZipFile(entry.toFile())) {
                for (ZipEntry file : Collections.list(jar.entries())) {
                    if (LANG_FILE.matcher(file.getName()).matches()) {
                        readLangFile(new InputStreamReader(jar.getInputStream(file), StandardCharsets.UTF_8));
                    }
                }
            }
        }
    }

    private static void readLangFile(InputStreamReader reader) throws IOException {
        try (reader) {
            JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                    .forEach(entry -> translations.put(entry.getKey(), entry.getValue().getAsString()));
        }
    }
}
