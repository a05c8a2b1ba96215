// Stand-in for Minecraft's Language (not served here): the loaded en_us translations that components read.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/** Every assets/<namespace>/lang/en_us.json on the class path (directories and jars), read once; a missing key reads as itself. */
public final class Language {
    /**
     * The instance is built once, when the class loads, and cannot be replaced, whereas
     * Minecraft's Language.inject swaps in the language the client has chosen.
     */
    private static final Language INSTANCE = new Language(load());
    private final Map<String, String> entries;

    private Language(Map<String, String> entries) {
        this.entries = entries;
    }

    public static Language getInstance() {
        return INSTANCE;
    }

    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }

    private static Map<String, String> load() {
        Map<String, String> out = new HashMap<>();
        try {
            List<URL> roots = Collections.list(Language.class.getClassLoader().getResources("assets"));
            for (URL url : roots) {
                if (url.getProtocol().equals("jar")) {
                    Path jar = Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI());
                    try (FileSystem fs = FileSystems.newFileSystem(jar)) {
                        read(fs.getPath("/assets"), out);
                    }
                } else if (url.getProtocol().equals("file")) {
                    read(Path.of(url.toURI()), out);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private static void read(Path assets, Map<String, String> out) throws IOException {
        List<Path> files;
        try (Stream<Path> list = Files.list(assets)) {
            files = list.map(namespace -> namespace.resolve("lang/en_us.json")).filter(Files::isRegularFile).sorted().toList();
        }
        for (Path file : files) {
            try (Reader reader = Files.newBufferedReader(file)) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                    out.put(e.getKey(), e.getValue().getAsString());
                }
            }
        }
    }
}
