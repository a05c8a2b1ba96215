// Stand-in host: the java agent that stands in for Fabric Loader's class transformation: at start it reads every
// fabric.mod.json on the class path, hands the mixin configs they name to the Mixin library (net.fabricmc:sponge-mixin)
// and then passes each application class through Mixin's transformer as it loads.
package net.fabricmc.loader.impl.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public final class StandinAgent implements ClassFileTransformer {
    /** The system property that picks the side: "client" or "server" (the default). */
    public static final String SIDE_PROPERTY = "fabric.side";
    /** The system property that picks the loader whose mixin configs apply: "fabric" (the default) or "neoforge". */
    public static final String LOADER_PROPERTY = "standin.loader";

    private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
            "org/objectweb/asm/", "net/fabricmc/loader/impl/standin/", "net/neoforged/fml/standin/", "com/google/", "org/junit/", "org/opentest4j/",
            "org/apache/maven/", "it/unimi/", "io/netty/", "org/slf4j/", "org/joml/", "org/lwjgl/"};
    private static final List<String> CONFIGS = new ArrayList<>();
    private static final List<String> FAILURES = Collections.synchronizedList(new ArrayList<>());
    private static volatile IMixinTransformer transformer;

    private StandinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) {
        try {
            boolean client = isClient();
            MixinBootstrap.init();
            boolean neoForge = "neoforge".equalsIgnoreCase(System.getProperty(LOADER_PROPERTY, "fabric"));
            for (String config : neoForge ? net.neoforged.fml.standin.StandinModFiles.mixinConfigs() : mixinConfigs(client)) {
                Mixins.addConfiguration(config);
                CONFIGS.add(config);
            }
            MixinEnvironment.getDefaultEnvironment().setSide(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            transformer = ((StandinMixinService) MixinService.getService()).createTransformer();
            instrumentation.addTransformer(new StandinAgent());
        } catch (ReflectiveOperationException | IOException | RuntimeException | Error e) {
            System.err.println("Stand-in host: the mixins could not be set up");
            e.printStackTrace();
            throw new IllegalStateException("Mixin bootstrap failed", e);
        }
    }

    public static boolean isClient() {
        return "client".equalsIgnoreCase(System.getProperty(SIDE_PROPERTY, "server"));
    }

    /** True once premain has run (the JVM was started with -javaagent on the stand-in jar). */
    public static boolean active() {
        return transformer != null;
    }

    /** The mixin configs handed to Mixin. */
    public static List<String> configs() {
        return List.copyOf(CONFIGS);
    }

    /** Every class whose mixins failed to apply so far, with the reason. */
    public static List<String> failures() {
        synchronized (FAILURES) {
            return List.copyOf(FAILURES);
        }
    }

    /** Loads every class that a mixin of this side targets and not yet loaded (Mixin's audit); returns the failures. */
    public static List<String> audit() {
        transformer.audit(MixinEnvironment.getCurrentEnvironment());
        return failures();
    }

    /** The "mixins" of every fabric.mod.json on the class path: names, or {"config", "environment"} objects. */
    private static List<String> mixinConfigs(boolean client) throws IOException {
        List<String> configs = new ArrayList<>();
        Enumeration<URL> mods = ClassLoader.getSystemClassLoader().getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                if (!mod.has("mixins")) continue;
                for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                    if (entry.isJsonPrimitive()) {
                        configs.add(entry.getAsString());
                        continue;
                    }
                    JsonObject object = entry.getAsJsonObject();
                    String environment = object.has("environment") ? object.get("environment").getAsString() : "*";
                    if (environment.equals("*") || environment.equals(client ? "client" : "server")) {
                        configs.add(object.get("config").getAsString());
                    }
                }
            }
        }
        return configs;
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader != ClassLoader.getSystemClassLoader() || name == null || redefined != null) return null;
        for (String prefix : SKIPPED) {
            if (name.startsWith(prefix)) return null;
        }
        try {
            byte[] result = transformer.transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes);
            return result == bytes ? null : result;
        } catch (Throwable t) {
            // The JVM drops what a transformer throws (the class loads untransformed): record and print it instead.
            Throwable cause = t;
            while (cause.getCause() != null) cause = cause.getCause();
            FAILURES.add(name.replace('/', '.') + ": " + cause);
            System.err.println("Stand-in host: mixins failed on " + name.replace('/', '.'));
            t.printStackTrace();
            return null;
        }
    }
}
