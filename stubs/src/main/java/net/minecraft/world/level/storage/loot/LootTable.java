// Stand-in for Minecraft's LootTable (not served here): a data pack's loot table in its plainest form, covering what the
// block tables in use name: minecraft:item and minecraft:alternatives entries; the conditions survives_explosion and
// match_tool (enchantments on the tool); the functions explosion_decay, copy_components (from the block entity) and
// the types registered in Registries.LOOT_FUNCTION_TYPE (read through their codecs). Anything else is refused on reading.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Predicate;

public class LootTable {
    private final List<Pool> pools;

    private LootTable(List<Pool> pools) {
        this.pools = pools;
    }

    /** A pool: its entries rolled `rolls` times when its conditions pass (each pool in use holds one entry). */
    private record Pool(int rolls, List<Predicate<LootContext>> conditions, List<Entry> entries) {}

    /** Adds what the entry gives when its conditions pass, and says whether they did (alternatives take the first). */
    private interface Entry {
        boolean expand(LootContext context, List<ItemStack> drops);
    }

    /** The stacks one roll of the table gives. */
    public List<ItemStack> getRandomItems(LootParams params) {
        LootContext context = new LootContext(params, params.getLevel().getRandom());
        List<ItemStack> drops = new ArrayList<>();
        for (Pool pool : pools) {
            if (!pool.conditions().stream().allMatch(condition -> condition.test(context))) continue;
            for (int roll = 0; roll < pool.rolls(); roll++) pool.entries().forEach(entry -> entry.expand(context, drops));
        }
        // Each stack stays whole here. Minecraft's loot table splits a stack larger than its
        // item's maximum stack size into several stacks.
        drops.removeIf(ItemStack::isEmpty);
        return drops;
    }

    /** The table in a data pack's loot_table/<path>.json. */
    public static LootTable read(JsonObject json) {
        List<Pool> pools = new ArrayList<>();
        for (JsonElement element : array(json, "pools")) {
            JsonObject pool = element.getAsJsonObject();
            List<Entry> entries = new ArrayList<>();
            for (JsonElement entry : array(pool, "entries")) entries.add(entry(entry.getAsJsonObject()));
            // rolls is read as a fixed integer, and bonus_rolls is ignored. Minecraft's pools take
            // a number provider for rolls, such as a uniform range, plus bonus_rolls scaled by
            // luck.
            pools.add(new Pool(pool.get("rolls").getAsInt(), conditions(pool), entries));
        }
        return new LootTable(pools);
    }

    private static Entry entry(JsonObject json) {
        List<Predicate<LootContext>> conditions = conditions(json);
        String type = json.get("type").getAsString();
        switch (type) {
            case "minecraft:item" -> {
                Identifier id = Identifier.parse(json.get("name").getAsString());
                if (!BuiltInRegistries.ITEM.containsKey(id)) throw new IllegalArgumentException("Unknown item " + id);
                Item item = BuiltInRegistries.ITEM.getValue(id);
                List<BiFunction<ItemStack, LootContext, ItemStack>> functions = new ArrayList<>();
                for (JsonElement function : array(json, "functions")) functions.add(function(function.getAsJsonObject()));
                return (context, drops) -> {
                    if (!conditions.stream().allMatch(condition -> condition.test(context))) return false;
                    ItemStack stack = new ItemStack(item);
                    for (var function : functions) stack = function.apply(stack, context);
                    drops.add(stack);
                    return true;
                };
            }
            case "minecraft:alternatives" -> {
                List<Entry> children = new ArrayList<>();
                for (JsonElement child : array(json, "children")) children.add(entry(child.getAsJsonObject()));
                return (context, drops) -> conditions.stream().allMatch(condition -> condition.test(context))
                        && children.stream().anyMatch(child -> child.expand(context, drops));
            }
            default -> throw new IllegalArgumentException("Unknown loot entry type " + type);
        }
    }

    private static List<Predicate<LootContext>> conditions(JsonObject json) {
        List<Predicate<LootContext>> conditions = new ArrayList<>();
        for (JsonElement element : array(json, "conditions")) {
            JsonObject condition = element.getAsJsonObject();
            String type = condition.get("condition").getAsString();
            conditions.add(switch (type) {
                // Broken by an explosion with drop decay (given its radius r), a drop survives with chance 1/r.
                case "minecraft:survives_explosion" -> context -> {
                    Float radius = context.getOptionalParameter(LootContextParams.EXPLOSION_RADIUS);
                    return radius == null || context.getRandom().nextFloat() <= 1.0F / radius;
                };
                case "minecraft:match_tool" -> matchTool(condition.getAsJsonObject("predicate"));
                default -> throw new IllegalArgumentException("Unknown loot condition " + type);
            });
        }
        return conditions;
    }

    /** A tool predicate of enchantments: each listed one on the tool at a level within its levels' min and max. */
    private static Predicate<LootContext> matchTool(JsonObject predicate) {
        JsonObject predicates = predicate.getAsJsonObject("predicates");
        // Minecraft's match_tool takes a full item predicate, which can test items, count and
        // components. Here only a predicate made up solely of minecraft:enchantments is accepted.
        if (predicate.size() != 1 || predicates == null || predicates.size() != 1 || !predicates.has("minecraft:enchantments")) {
            throw new IllegalArgumentException("Unsupported tool predicate " + predicate);
        }
        List<Predicate<LootContext>> required = new ArrayList<>();
        for (JsonElement element : predicates.getAsJsonArray("minecraft:enchantments")) {
            JsonObject enchantment = element.getAsJsonObject();
            ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT,
                    Identifier.parse(enchantment.get("enchantments").getAsString()));
            JsonObject levels = enchantment.has("levels") ? enchantment.getAsJsonObject("levels") : new JsonObject();
            int min = levels.has("min") ? levels.get("min").getAsInt() : 1;
            int max = levels.has("max") ? levels.get("max").getAsInt() : Integer.MAX_VALUE;
            required.add(context -> {
                ItemInstance tool = context.getOptionalParameter(LootContextParams.TOOL);
                int level = tool == null ? 0 : EnchantmentHelper.getItemEnchantmentLevel(context.getLevel().registryAccess()
                        .lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(key), tool);
                return level >= min && level <= max;
            });
        }
        return context -> required.stream().allMatch(condition -> condition.test(context));
    }

    private static BiFunction<ItemStack, LootContext, ItemStack> function(JsonObject json) {
        String type = json.get("function").getAsString();
        return switch (type) {
            // Broken by an explosion with drop decay (given its radius r), each item is kept with chance 1/r.
            case "minecraft:explosion_decay" -> (stack, context) -> {
                Float radius = context.getOptionalParameter(LootContextParams.EXPLOSION_RADIUS);
                if (radius == null) return stack;
                int kept = 0;
                for (int item = 0; item < stack.getCount(); item++) if (context.getRandom().nextFloat() <= 1.0F / radius) kept++;
                stack.setCount(kept);
                return stack;
            };
            case "minecraft:copy_components" -> copyComponents(json);
            default -> {
                var codec = BuiltInRegistries.LOOT_FUNCTION_TYPE.getValue(Identifier.parse(type));
                if (codec == null) throw new IllegalArgumentException("Unknown loot function " + type);
                yield codec.codec().parse(JsonOps.INSTANCE, json).getOrThrow();
            }
        };
    }

    /** Copies the included components from those the block entity gives its item (collectComponents) onto the stack. */
    private static BiFunction<ItemStack, LootContext, ItemStack> copyComponents(JsonObject json) {
        if (!json.get("source").getAsString().equals("block_entity")) {
            throw new IllegalArgumentException("Unsupported copy_components source " + json.get("source"));
        }
        List<DataComponentType<?>> include = new ArrayList<>();
        for (JsonElement id : array(json, "include")) {
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(Identifier.parse(id.getAsString()));
            if (type == null) throw new IllegalArgumentException("Unknown component type " + id);
            include.add(type);
        }
        return (stack, context) -> {
            BlockEntity entity = context.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
            if (entity != null) {
                DataComponentMap components = entity.collectComponents();
                for (DataComponentType<?> type : include) copy(type, components, stack);
            }
            return stack;
        };
    }

    private static <T> void copy(DataComponentType<T> type, DataComponentMap from, ItemStack to) {
        T value = from.get(type);
        if (value != null) to.set(type, value);
    }

    private static Iterable<JsonElement> array(JsonObject json, String name) {
        return json.has(name) ? json.getAsJsonArray(name) : List.of();
    }
}
