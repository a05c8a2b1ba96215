// Stand-in host: NeoForge's mod discovery (FML's mod file scanning, not served here): reads every
// META-INF/neoforge.mods.toml on the class path (its [[mods]] ids and [[mixins]] configs), and scans the class-path
// root that holds it for the classes annotated @Mod, and for the plug-in classes that JEI and Jade find by their
// annotations (@JeiPlugin, @WailaPlugin), with ASM, without loading them.
package net.neoforged.fml.standin;

import net.neoforged.api.distmarker.Dist;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public final class StandinModFiles {
    public static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD_DESCRIPTOR = "Lnet/neoforged/fml/common/Mod;";

    public static final String JEI_PLUGIN = "Lmezz/jei/api/JeiPlugin;";
    public static final String WAILA_PLUGIN = "Lsnownee/jade/api/WailaPlugin;";

    /**
     * A mod file: its mod ids, mixin configs, its @Mod classes (name, mod id, sides) in name order, and the names of
     * its classes annotated @JeiPlugin / @WailaPlugin (by annotation descriptor).
     */
    public record ModFile(List<String> modIds, List<String> mixinConfigs, List<ModClass> modClasses,
            Map<String, List<String>> plugins) {
    }

    public record ModClass(String className, String modId, Set<Dist> dists) {
    }

    private StandinModFiles() {
    }

    /** The mixin configs of every mod file, for the agent (no class scanning). */
    public static List<String> mixinConfigs() throws IOException {
        List<String> configs = new ArrayList<>();
        for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources(MODS_TOML))) {
            configs.addAll(readToml(url).get("mixins.config"));
        }
        return configs;
    }

    /** Every mod file on the class path. */
    public static List<ModFile> discover() throws IOException {
        List<ModFile> files = new ArrayList<>();
        Enumeration<URL> urls = ClassLoader.getSystemClassLoader().getResources(MODS_TOML);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            Map<String, List<String>> toml = readToml(url);
            Map<String, List<String>> plugins = Map.of(JEI_PLUGIN, new ArrayList<>(), WAILA_PLUGIN, new ArrayList<>());
            files.add(new ModFile(toml.get("mods.modId"), toml.get("mixins.config"), scan(url, plugins), plugins));
        }
        return files;
    }

    /**
     * The values of the keys under [[mods]] and [[mixins]] tables, as "table.key" (only the plain `key = "value"` lines
     * that these tables use).
     */
    private static Map<String, List<String>> readToml(URL url) throws IOException {
        Map<String, List<String>> values = Map.of("mods.modId", new ArrayList<>(), "mixins.config", new ArrayList<>());
        String table = "";
        try (InputStream in = url.openStream()) {
            for (String raw : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String line = raw.strip();
                if (line.startsWith("[")) {
                    table = line.replace("[", "").replace("]", "").strip();
                    continue;
                }
                int eq = line.indexOf('=');
                if (line.startsWith("#") || eq < 0) continue;
                List<String> list = values.get(table + "." + line.substring(0, eq).strip());
                String value = line.substring(eq + 1).strip();
                if (list != null && value.startsWith("\"") && value.lastIndexOf('"') > 0) {
                    list.add(value.substring(1, value.lastIndexOf('"')));
                }
            }
        }
        return values;
    }

    /** The @Mod classes under the class-path root (directory or jar) that holds the mods.toml. */
    private static List<ModClass> scan(URL toml, Map<String, List<String>> plugins) throws IOException {
        List<ModClass> found = new ArrayList<>();
        try {
            if (toml.getProtocol().equals("jar")) {
                String jar = toml.getPath().substring("file:".length(), toml.getPath().indexOf("!/"));
                try (FileSystem fs = FileSystems.newFileSystem(Path.of(jar))) {
                    scanTree(fs.getPath("/"), found, plugins);
                }
            } else {
                scanTree(Path.of(toml.toURI()).getParent().getParent(), found, plugins);
            }
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        found.sort((a, b) -> a.className().compareTo(b.className()));
        plugins.values().forEach(names -> names.sort(null));
        return found;
    }

    private static void scanTree(Path root, List<ModClass> found, Map<String, List<String>> plugins) throws IOException {
        try (Stream<Path> paths = Files.walk(root)) {
            paths.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
                try {
                    ModClass modClass = read(Files.readAllBytes(p), plugins);
                    if (modClass != null) found.add(modClass);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
    }

    private static ModClass read(byte[] bytes, Map<String, List<String>> plugins) {
        String[] name = new String[1];
        String[] modId = new String[1];
        Set<Dist> dists = EnumSet.noneOf(Dist.class);
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public void visit(int version, int access, String className, String signature, String superName, String[] interfaces) {
                name[0] = className.replace('/', '.');
            }

            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (plugins.containsKey(descriptor)) plugins.get(descriptor).add(name[0]);
                if (!descriptor.equals(MOD_DESCRIPTOR)) return null;
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String key, Object value) {
                        if (key.equals("value")) modId[0] = (String) value;
                    }

                    @Override
                    public AnnotationVisitor visitArray(String key) {
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visitEnum(String k, String descriptor, String value) {
                                dists.add(Dist.valueOf(value));
                            }
                        };
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        if (modId[0] == null) return null;
        return new ModClass(name[0], modId[0], dists.isEmpty() ? EnumSet.allOf(Dist.class) : dists);
    }
}
