// Stand-in for Minecraft's TagValueOutput (not served here): a ValueOutput over a JSON object tree; values stored with
// a codec are encoded through JsonOps (a value that fails to encode is logged and skipped). buildResult() hands the tree over as a CompoundTag.
package net.minecraft.world.level.storage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.LinkedHashMap;
import java.util.Map;

public class TagValueOutput implements ValueOutput {
    private static final Logger LOGGER = LoggerFactory.getLogger(TagValueOutput.class);
    private final HolderLookup.Provider lookup;
    private final JsonObject root;

    private TagValueOutput(HolderLookup.Provider lookup, JsonObject root) {
        this.lookup = lookup;
        this.root = root;
    }

    /**
     * Minecraft's createWithContext and createWithoutContext also take a ProblemReporter, which
     * receives values that fail to encode. This stub takes none and only logs them.
     */
    public static TagValueOutput createWithContext(HolderLookup.Provider lookup) {
        return new TagValueOutput(lookup, new JsonObject());
    }

    public static TagValueOutput createWithoutContext() {
        return new TagValueOutput(null, new JsonObject());
    }

    /** The saved values as a tag. */
    public CompoundTag buildResult() {
        return TagValueInput.toTag(root);
    }

    /** The saved values as the JSON tree they are kept in (live, not a copy). */
    public JsonObject json() {
        return root;
    }

    public HolderLookup.Provider lookup() {
        return lookup;
    }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        DataResult<JsonElement> encoded = codec.encodeStart(JsonOps.INSTANCE, value);
        if (encoded.isError()) LOGGER.warn("Failed to store {}: {}", key, encoded.error().orElseThrow().message());
        else root.add(key, encoded.getOrThrow());
    }

    @Override
    public <T> void storeNullable(String key, Codec<T> codec, T value) {
        if (value != null) store(key, codec, value);
    }

    @Override
    public <T> void store(MapCodec<T> codec, T value) {
        Map<String, JsonElement> fields = new LinkedHashMap<>();
        DataResult<Map<String, JsonElement>> encoded = codec.encode(value, JsonOps.INSTANCE, fields);
        if (encoded.isError()) LOGGER.warn("Failed to store fields: {}", encoded.error().orElseThrow().message());
        else fields.forEach(root::add);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        root.addProperty(key, value);
    }

    @Override
    public void putByte(String key, byte value) {
        root.addProperty(key, value);
    }

    @Override
    public void putShort(String key, short value) {
        root.addProperty(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        root.addProperty(key, value);
    }

    @Override
    public void putLong(String key, long value) {
        root.addProperty(key, value);
    }

    @Override
    public void putFloat(String key, float value) {
        root.addProperty(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        root.addProperty(key, value);
    }

    @Override
    public void putString(String key, String value) {
        root.addProperty(key, value);
    }

    @Override
    public void putIntArray(String key, int[] value) {
        JsonArray array = new JsonArray();
        for (int i : value) array.add(new JsonPrimitive(i));
        root.add(key, array);
    }

    @Override
    public ValueOutput child(String key) {
        JsonObject child = new JsonObject();
        root.add(key, child);
        return new TagValueOutput(lookup, child);
    }

    @Override
    public ValueOutputList childrenList(String key) {
        JsonArray array = new JsonArray();
        root.add(key, array);
        return new ValueOutputList() {
            @Override
            public ValueOutput addChild() {
                JsonObject child = new JsonObject();
                array.add(child);
                return new TagValueOutput(lookup, child);
            }

            @Override
            public void discardLast() {
                if (!array.isEmpty()) array.remove(array.size() - 1);
            }

            @Override
            public boolean isEmpty() {
                return array.isEmpty();
            }
        };
    }

    @Override
    public <T> TypedOutputList<T> list(String key, Codec<T> codec) {
        JsonArray array = new JsonArray();
        root.add(key, array);
        return new TypedOutputList<>() {
            @Override
            public void add(T value) {
                DataResult<JsonElement> encoded = codec.encodeStart(JsonOps.INSTANCE, value);
                if (encoded.isError()) LOGGER.warn("Failed to store in {}: {}", key, encoded.error().orElseThrow().message());
                else array.add(encoded.getOrThrow());
            }

            @Override
            public boolean isEmpty() {
                return array.isEmpty();
            }
        };
    }

    @Override
    public void discard(String key) {
        root.remove(key);
    }

    @Override
    public boolean isEmpty() {
        return root.isEmpty();
    }

    @Override
    public String toString() {
        return root.toString();
    }
}
