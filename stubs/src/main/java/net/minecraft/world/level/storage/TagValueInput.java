// Stand-in for Minecraft's TagValueInput (not served here): a ValueInput over a JSON object tree; values read with a
// codec are decoded through JsonOps (a value that fails to decode reads as absent). A CompoundTag is read through it.
package net.minecraft.world.level.storage;

import com.google.common.collect.MapMaker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public class TagValueInput implements ValueInput {
    // The JSON tree behind each tag made by TagValueOutput.buildResult, by identity: the tag holds the numbers, strings,
    // booleans and nested objects; lists and arrays (which CompoundTag does not hold) are kept only here.
    private static final Map<CompoundTag, JsonObject> TREES = new MapMaker().weakKeys().makeMap();

    private final HolderLookup.Provider lookup;
    private final JsonObject root;

    private TagValueInput(HolderLookup.Provider lookup, JsonObject root) {
        this.lookup = lookup;
        this.root = root;
    }

    /** Reads the tag as it is now (values put on it after it was built are seen too). */
    public static ValueInput create(HolderLookup.Provider lookup, CompoundTag tag) {
        // A tag not made by TagValueOutput.buildResult has no tree in TREES, so its lists and int
        // arrays read as absent here. Minecraft's TagValueInput reads them from the tag itself.
        JsonObject tree = TREES.get(tag);
        return new TagValueInput(lookup, fromTag(tag, tree == null ? new JsonObject() : tree));
    }

    public static ValueInput create(HolderLookup.Provider lookup, JsonObject json) {
        return new TagValueInput(lookup, json);
    }

    static CompoundTag toTag(JsonObject json) {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            String key = entry.getKey();
            if (entry.getValue() instanceof JsonObject object) {
                tag.put(key, toTag(object));
            } else if (entry.getValue() instanceof JsonPrimitive primitive) {
                if (primitive.isBoolean()) tag.putBoolean(key, primitive.getAsBoolean());
                else if (primitive.isString()) tag.putString(key, primitive.getAsString());
                else switch (primitive.getAsNumber()) {
                    case Integer i -> tag.putInt(key, i);
                    case Long l -> tag.putLong(key, l);
                    case Short sh -> tag.putShort(key, sh);
                    case Byte b -> tag.putByte(key, b);
                    case Float f -> tag.putFloat(key, f);
                    case Double d -> tag.putDouble(key, d);
                    default -> {
                        double d = primitive.getAsDouble();
                        if (d == Math.rint(d) && Math.abs(d) < 9.0E15) tag.putLong(key, primitive.getAsLong());
                        else tag.putDouble(key, d);
                    }
                }
            }
        }
        TREES.put(tag, json.deepCopy());
        return tag;
    }

    /** The tag's values over the tree it was built from (lists and arrays come from the tree). */
    private static JsonObject fromTag(CompoundTag tag, JsonObject tree) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : tree.entrySet()) {
            if (entry.getValue() instanceof JsonArray array && !tag.contains(entry.getKey())) out.add(entry.getKey(), array.deepCopy());
        }
        for (String key : tag.keySet()) {
            JsonElement before = tree.get(key);
            Optional<CompoundTag> compound = tag.getCompound(key);
            Optional<String> string = tag.getString(key);
            if (compound.isPresent()) {
                out.add(key, fromTag(compound.get(), before instanceof JsonObject object ? object : new JsonObject()));
            } else if (string.isPresent()) {
                out.addProperty(key, string.get());
            } else if (tag.getLong(key).isPresent()) {
                long l = tag.getLong(key).get();
                double d = tag.getDouble(key).get();
                boolean integral = before instanceof JsonPrimitive p && p.isNumber()
                        ? p.getAsDouble() == Math.rint(p.getAsDouble()) : d == (double) l;
                if (before instanceof JsonPrimitive p && p.isBoolean()) out.addProperty(key, l != 0);
                else if (integral) out.addProperty(key, l);
                else out.addProperty(key, d);
            }
        }
        return out;
    }

    private Optional<JsonPrimitive> number(String key) {
        return root.get(key) instanceof JsonPrimitive primitive && (primitive.isNumber() || primitive.isBoolean())
                ? Optional.of(primitive) : Optional.empty();
    }

    private static Number asNumber(JsonPrimitive primitive) {
        return primitive.isBoolean() ? (primitive.getAsBoolean() ? 1 : 0) : primitive.getAsNumber();
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        JsonElement value = root.get(key);
        if (value == null) return Optional.empty();
        return codec.parse(JsonOps.INSTANCE, value).result();
    }

    @Override
    public <T> Optional<T> read(MapCodec<T> codec) {
        Map<String, JsonElement> fields = new LinkedHashMap<>();
        root.entrySet().forEach(entry -> fields.put(entry.getKey(), entry.getValue()));
        return codec.decode(JsonOps.INSTANCE, fields).result();
    }

    @Override
    public Optional<ValueInput> child(String key) {
        return root.get(key) instanceof JsonObject child ? Optional.of(new TagValueInput(lookup, child)) : Optional.empty();
    }

    @Override
    public ValueInput childOrEmpty(String key) {
        return child(key).orElseGet(() -> new TagValueInput(lookup, new JsonObject()));
    }

    @Override
    public Optional<ValueInputList> childrenList(String key) {
        if (!(root.get(key) instanceof JsonArray array)) return Optional.empty();
        List<ValueInput> children = new ArrayList<>();
        for (JsonElement element : array) {
            if (element instanceof JsonObject child) children.add(new TagValueInput(lookup, child));
        }
        return Optional.of(new ValueInputList() {
            @Override
            public boolean isEmpty() {
                return children.isEmpty();
            }

            @Override
            public Stream<ValueInput> stream() {
                return children.stream();
            }

            @Override
            public Iterator<ValueInput> iterator() {
                return children.iterator();
            }
        });
    }

    @Override
    public ValueInputList childrenListOrEmpty(String key) {
        return childrenList(key).orElseGet(() -> new ValueInputList() {
            @Override
            public boolean isEmpty() {
                return true;
            }

            @Override
            public Stream<ValueInput> stream() {
                return Stream.empty();
            }

            @Override
            public Iterator<ValueInput> iterator() {
                return List.<ValueInput>of().iterator();
            }
        });
    }

    @Override
    public <T> Optional<TypedInputList<T>> list(String key, Codec<T> codec) {
        if (!(root.get(key) instanceof JsonArray array)) return Optional.empty();
        List<T> values = new ArrayList<>();
        for (JsonElement element : array) codec.parse(JsonOps.INSTANCE, element).result().ifPresent(values::add);
        return Optional.of(typed(values));
    }

    @Override
    public <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec) {
        return list(key, codec).orElseGet(() -> typed(List.of()));
    }

    private static <T> TypedInputList<T> typed(List<T> values) {
        return new TypedInputList<>() {
            @Override
            public boolean isEmpty() {
                return values.isEmpty();
            }

            @Override
            public Stream<T> stream() {
                return values.stream();
            }

            @Override
            public Iterator<T> iterator() {
                return values.iterator();
            }
        };
    }

    @Override
    public boolean getBooleanOr(String key, boolean defaultValue) {
        return number(key).map(p -> p.isBoolean() ? p.getAsBoolean() : p.getAsNumber().byteValue() != 0).orElse(defaultValue);
    }

    @Override
    public byte getByteOr(String key, byte defaultValue) {
        return number(key).map(p -> asNumber(p).byteValue()).orElse(defaultValue);
    }

    @Override
    public int getShortOr(String key, short defaultValue) {
        return number(key).map(p -> (int) asNumber(p).shortValue()).orElse((int) defaultValue);
    }

    @Override
    public Optional<Integer> getInt(String key) {
        return number(key).map(p -> asNumber(p).intValue());
    }

    @Override
    public int getIntOr(String key, int defaultValue) {
        return number(key).map(p -> asNumber(p).intValue()).orElse(defaultValue);
    }

    @Override
    public Optional<Long> getLong(String key) {
        return number(key).map(p -> asNumber(p).longValue());
    }

    @Override
    public long getLongOr(String key, long defaultValue) {
        return number(key).map(p -> asNumber(p).longValue()).orElse(defaultValue);
    }

    @Override
    public float getFloatOr(String key, float defaultValue) {
        return number(key).map(p -> asNumber(p).floatValue()).orElse(defaultValue);
    }

    @Override
    public double getDoubleOr(String key, double defaultValue) {
        return number(key).map(p -> asNumber(p).doubleValue()).orElse(defaultValue);
    }

    @Override
    public Optional<String> getString(String key) {
        return root.get(key) instanceof JsonPrimitive primitive && primitive.isString()
                ? Optional.of(primitive.getAsString()) : Optional.empty();
    }

    @Override
    public String getStringOr(String key, String defaultValue) {
        return getString(key).orElse(defaultValue);
    }

    @Override
    public Optional<int[]> getIntArray(String key) {
        if (!(root.get(key) instanceof JsonArray array)) return Optional.empty();
        int[] values = new int[array.size()];
        for (int i = 0; i < values.length; i++) {
            if (!(array.get(i) instanceof JsonPrimitive primitive) || !primitive.isNumber()) return Optional.empty();
            values[i] = primitive.getAsInt();
        }
        return Optional.of(values);
    }

    @Override
    public HolderLookup.Provider lookup() {
        return lookup;
    }

    @Override
    public String toString() {
        return root.toString();
    }
}
