// Stand-in host: the server's data-pack loading (Minecraft's server resource reload, not served here): reads the
// data/<namespace>/... files on the class path, then those of the world's data packs (the game directory's
// world/datapacks/<pack>/ folders and .zip files, in name order), in the vanilla data-pack layout, plainly (no pack
// system; a later file of the same id replaces an earlier one): the data-driven registries at server start; the tags,
// the recipes and the loot tables at start and again on each reload.
package net.fabricmc.loader.impl.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.storage.loot.LootTable;
import org.slf4j.Logger;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

public final class StandinDataPacks {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** A data-driven registry: its folder is its registry path (e.g. damage_type, worldgen/biome). */
    private record DataRegistry<T>(ResourceKey<? extends Registry<T>> key, Codec<T> codec) {}

    /** The data-driven registries read at server start (the stand-in values whose JSON a codec reads). */
    private static final List<DataRegistry<?>> DATA_REGISTRIES = List.of(
            new DataRegistry<>(Registries.DAMAGE_TYPE, DamageType.DIRECT_CODEC),
            new DataRegistry<>(Registries.ENCHANTMENT, Enchantment.DIRECT_CODEC),
            new DataRegistry<>(Registries.JUKEBOX_SONG, JukeboxSong.DIRECT_CODEC),
            new DataRegistry<>(Registries.BIOME, Biome.DIRECT_CODEC));

    static {
        // The vanilla recipe kind read here besides the mods' own.
        Registry.register(BuiltInRegistries.RECIPE_SERIALIZER, Identifier.withDefaultNamespace("smelting"), SmeltingRecipe.SERIALIZER);
    }

    private final RegistryAccess registryAccess;
    private final RecipeManager recipes;
    private final Map<Identifier, LootTable> lootTables;
    /** The world's data packs: the game directory's world/datapacks/. */
    private final Path worldPacks;
    /** The tags the last load bound, per registry (a reload empties those no longer in the data). */
    private final Map<Registry<?>, Set<TagKey<?>>> boundTags = new HashMap<>();

    public StandinDataPacks(MinecraftServer server, Path gameDir) {
        this.registryAccess = server.registryAccess();
        this.recipes = server.getRecipeManager();
        this.lootTables = server.lootTables();
        this.worldPacks = gameDir.resolve("world").resolve("datapacks");
    }

    /** Server start: the data-driven registries, then the tags, the recipes and the loot tables. */
    public void loadAtStart() {
        for (DataRegistry<?> registry : DATA_REGISTRIES) loadRegistry(registry);
        reload();
    }

    /** A reload (reloadResources): the tags, the recipes and the loot tables, read anew. The registries stay as at start. */
    public void reload() {
        List<Registry<?>> registries = new ArrayList<>();
        for (Registry<?> builtIn : BuiltInRegistries.REGISTRY) registries.add(builtIn);
        for (DataRegistry<?> data : DATA_REGISTRIES) registries.add(registryAccess.lookupOrThrow(data.key()));
        for (Registry<?> registry : registries) loadTags(registry);
        loadRecipes();
        LOGGER.info("Loaded {} recipes", recipes.getRecipes().size());
        Map<Identifier, LootTable> tables = new HashMap<>();
        forEachFile("loot_table", (id, json) -> tables.put(id, LootTable.read(json.getAsJsonObject())));
        lootTables.clear();
        lootTables.putAll(tables);
    }

    // ---- registries

    private <T> void loadRegistry(DataRegistry<T> data) {
        WritableRegistry<T> registry = (WritableRegistry<T>) registryAccess.<T>lookupOrThrow(data.key());
        forEachFile(folder(data.key().identifier()), (id, json) -> {
            // An id already in the registry is skipped, so when several files give one id the
            // first one read stays, whereas Minecraft lets a later pack's file for an id override
            // an earlier one.
            if (registry.containsKey(id)) return;
            DataResult<T> value = data.codec().parse(JsonOps.INSTANCE, json);
            if (value.isError()) {
                LOGGER.error("Couldn't parse {} {}: {}", data.key().identifier(), id, value.error().orElseThrow().message());
            } else {
                registry.register(ResourceKey.create(data.key(), id), value.getOrThrow());
            }
        });
    }

    // ---- tags

    /** One tag file's entries: an id or #tag, and whether it must resolve. */
    private record TagEntry(Identifier id, boolean tag, boolean required) {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    private <T> void loadTags(Registry<T> registry) {
        Map<Identifier, List<TagEntry>> files = new LinkedHashMap<>();
        forEachFile("tags/" + folder(registry.key().identifier()), (id, json) -> {
            JsonObject object = json.getAsJsonObject();
            List<TagEntry> entries = files.computeIfAbsent(id, k -> new ArrayList<>());
            if (object.has("replace") && object.get("replace").getAsBoolean()) entries.clear();
            for (JsonElement value : object.getAsJsonArray("values")) {
                String text = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                boolean required = !value.isJsonObject() || !value.getAsJsonObject().has("required")
                        || value.getAsJsonObject().get("required").getAsBoolean();
                boolean tag = text.startsWith("#");
                entries.add(new TagEntry(Identifier.parse(tag ? text.substring(1) : text), tag, required));
            }
        });
        Set<TagKey<?>> previous = boundTags.getOrDefault(registry, Set.of());
        if (files.isEmpty() && previous.isEmpty()) return;
        WritableRegistry<T> writable = (WritableRegistry<T>) registry;
        Set<TagKey<?>> bound = new HashSet<>();
        for (Identifier id : files.keySet()) {
            TagKey<T> key = TagKey.create(registry.key(), id);
            writable.bindTag(key, List.copyOf(resolve(registry, id, files, new HashSet<>())));
            bound.add(key);
        }
        for (TagKey<?> old : previous) if (!bound.contains(old)) writable.bindTag((TagKey) old, List.of());
        boundTags.put(registry, bound);
    }

    private <T> Set<Holder<T>> resolve(Registry<T> registry, Identifier tagId, Map<Identifier, List<TagEntry>> files, Set<Identifier> visiting) {
        Set<Holder<T>> members = new LinkedHashSet<>();
        if (!visiting.add(tagId)) {
            LOGGER.error("Tag {} of {} refers to itself", tagId, registry.key().identifier());
            return members;
        }
        // A required entry or #tag that is missing is only logged here, and the tag still binds
        // with the members that were found; Minecraft instead treats the whole tag as unloadable
        // and leaves it out.
        for (TagEntry entry : files.getOrDefault(tagId, List.of())) {
            if (entry.tag()) {
                if (files.containsKey(entry.id())) members.addAll(resolve(registry, entry.id(), files, visiting));
                else if (entry.required()) LOGGER.warn("Tag {} of {}: missing tag #{}", tagId, registry.key().identifier(), entry.id());
            } else {
                var holder = registry.get(entry.id());
                if (holder.isPresent()) members.add(holder.get());
                else if (entry.required()) LOGGER.warn("Tag {} of {}: missing entry {}", tagId, registry.key().identifier(), entry.id());
            }
        }
        visiting.remove(tagId);
        return members;
    }

    // ---- recipes

    private void loadRecipes() {
        Map<Identifier, RecipeHolder<?>> loaded = new LinkedHashMap<>();
        forEachFile("recipe", (id, json) -> {
            DataResult<? extends Recipe<?>> recipe = decodeRecipe(json);
            if (recipe.isError()) {
                LOGGER.error("Parsing error loading recipe {}: {}", id, recipe.error().orElseThrow().message());
            } else {
                loaded.put(id, new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, id), recipe.getOrThrow()));
            }
        });
        recipes.replaceRecipes(loaded.values());
    }

    private static DataResult<? extends Recipe<?>> decodeRecipe(JsonElement json) {
        if (!json.isJsonObject() || !json.getAsJsonObject().has("type")) return DataResult.error(() -> "No key type in " + json);
        String type = json.getAsJsonObject().get("type").getAsString();
        Identifier typeId = Identifier.tryParse(type);
        RecipeSerializer<?> serializer = typeId == null ? null : BuiltInRegistries.RECIPE_SERIALIZER.getValue(typeId);
        if (serializer == null) return DataResult.error(() -> "Unknown recipe type " + type);
        return serializer.codec().codec().parse(JsonOps.INSTANCE, json);
    }

    // ---- the files

    /** A registry's folder: its path for minecraft registries, else namespace/path. */
    private static String folder(Identifier registry) {
        return registry.getNamespace().equals("minecraft") ? registry.getPath() : registry.getNamespace() + "/" + registry.getPath();
    }

    /**
     * Each data/<namespace>/<folder>/<path>.json on the class path (directories and jars, in class-path order), then in
     * the world's data packs (folders and .zip files, in name order), with its id namespace:path and its JSON; a file
     * that isn't JSON is logged and skipped.
     */
    private void forEachFile(String folder, BiConsumer<Identifier, JsonElement> action) {
        try {
            List<URL> roots = Collections.list(StandinDataPacks.class.getClassLoader().getResources("data"));
            for (URL url : roots) {
                if (url.getProtocol().equals("jar")) {
                    walkZip(Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI()), folder, action);
                } else if (url.getProtocol().equals("file")) {
                    walk(Path.of(url.toURI()), folder, action);
                }
            }
            if (Files.isDirectory(worldPacks)) {
                List<Path> packs;
                try (Stream<Path> list = Files.list(worldPacks)) {
                    packs = list.sorted().toList();
                }
                for (Path pack : packs) {
                    if (Files.isDirectory(pack)) walk(pack.resolve("data"), folder, action);
                    else if (pack.getFileName().toString().endsWith(".zip")) walkZip(pack, folder, action);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void walkZip(Path zip, String folder, BiConsumer<Identifier, JsonElement> action) throws IOException {
        try (FileSystem fs = FileSystems.newFileSystem(zip)) {
            walk(fs.getPath("/data"), folder, action);
        }
    }

    private static void walk(Path data, String folder, BiConsumer<Identifier, JsonElement> action) throws IOException {
        if (!Files.isDirectory(data)) return;
        List<Path> namespaces;
        try (Stream<Path> list = Files.list(data)) {
            namespaces = list.filter(Files::isDirectory).sorted().toList();
        }
        for (Path namespace : namespaces) {
            String ns = namespace.getFileName().toString().replace("/", "");
            Path dir = namespace.resolve(folder);
            if (!Files.isDirectory(dir)) continue;
            List<Path> files;
            try (Stream<Path> walk = Files.walk(dir)) {
                files = walk.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(".json")).sorted().toList();
            }
            for (Path file : files) {
                String relative = dir.relativize(file).toString().replace('\\', '/');
                String path = relative.substring(0, relative.length() - ".json".length());
                Identifier id = Identifier.isValidNamespace(ns) && Identifier.isValidPath(path) ? Identifier.fromNamespaceAndPath(ns, path) : null;
                if (id == null) {
                    LOGGER.error("Invalid data file name {}", file);
                    continue;
                }
                JsonElement json;
                try (Reader reader = Files.newBufferedReader(file)) {
                    json = JsonParser.parseReader(reader);
                } catch (RuntimeException e) {
                    LOGGER.error("Couldn't read data file {}: {}", file, e.getMessage());
                    continue;
                }
                try {
                    action.accept(id, json);
                } catch (RuntimeException e) {
                    LOGGER.error("Couldn't load data file {} ({}): {}", file, id, e.toString());
                }
            }
        }
    }
}
