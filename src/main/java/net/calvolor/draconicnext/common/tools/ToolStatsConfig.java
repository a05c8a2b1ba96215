/*
 * Holds numeric tool and energy settings keyed by name and turns them into ToolStats. The table
 * built by defaults() is the base for everything: CODEC starts each decode from a copy of it and
 * overlays only known keys that pass range checks, and get falls back to it for any key missing
 * from values. stats maps a tool id to a type, a tier index and a key prefix. tool then reads that
 * prefix's MineSpeed, Damage and AttackSpeed, plus the tier's three energy values.
 */
package net.calvolor.draconicnext.common.tools;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.calvolor.draconicnext.api.tools.ToolStats;
import net.calvolor.draconicnext.api.tools.ToolType;

/** Configurable tool and energy values; unknown keys are ignored and missing keys fall back to the defaults. */
public record ToolStatsConfig(Map<String, Double> values) {
    /**
     * Must stay declared before DEFAULTS and CODEC, because static fields initialize in order and
     * the DEFAULTS constructor copies this map, which would still be null if declared later.
     */
    private static final Map<String, Double> DEFAULT_VALUES = defaults();
    public static final ToolStatsConfig DEFAULTS = new ToolStatsConfig(DEFAULT_VALUES);
    /**
     * Decoding fails as a whole on the first known entry that is non-finite or out of range, and
     * unknown keys are dropped. Encoding writes values as is, so every default key is written too.
     * Example: {wyvernPickDamage: 9, foo: 1} decodes to the defaults with wyvernPickDamage set to
     * 9.
     */
    public static final Codec<ToolStatsConfig> CODEC = Codec.unboundedMap(Codec.STRING, Codec.DOUBLE)
            .comapFlatMap(raw -> {
                Map<String, Double> clean = new LinkedHashMap<>(DEFAULT_VALUES);
                for (var entry : raw.entrySet()) {
                    if (!DEFAULT_VALUES.containsKey(entry.getKey())) continue;
                    double value = entry.getValue();
                    String key = entry.getKey();
                    if (!Double.isFinite(value)) return DataResult.error(() -> key + " must be finite");
                    // The allowed range is chosen by the key's suffix. The 9.0E18 cap on Capacity
                    // and Receive keeps them below Long.MAX_VALUE when capacity and receive cast
                    // them to long.
                    if (key.endsWith("Capacity") || key.endsWith("Receive")) {
                        if (value < 0 || value > 9.0E18) return DataResult.error(() -> key + " is out of range");
                    } else if (key.endsWith("EnergyPerOperation")) {
                        if (value < 1 || value > 1.0E12) return DataResult.error(() -> key + " is out of range");
                    } else if ((key.endsWith("MineSpeed") || key.endsWith("Damage"))
                            && (value < 0 || value > 10000)) return DataResult.error(() -> key + " is out of range");
                    else if (key.endsWith("AttackSpeed") && (value < -4 || value > 20))
                        return DataResult.error(() -> key + " is out of range");
                    clean.put(entry.getKey(), value);
                }
                return DataResult.success(new ToolStatsConfig(clean));
            }, ToolStatsConfig::values);

    /**
     * Copies the given map into an unmodifiable LinkedHashMap, so later changes to the caller's
     * map do not reach this record and key order is kept.
     */
    public ToolStatsConfig { values = Collections.unmodifiableMap(new LinkedHashMap<>(values)); }
    /**
     * Looks in values first, then in the defaults, then returns 0.0, so a config built directly
     * from a partial map still returns default numbers.
     */
    public double get(String key) { return values.getOrDefault(key, DEFAULT_VALUES.getOrDefault(key, 0.0)); }
    /**
     * The cast truncates toward zero, so 4_000_000.9 becomes 4_000_000.
     */
    public long capacity(String tier) { return (long) get(tier + "BaseCapacity"); }
    public long receive(String tier) { return (long) get(tier + "MaxReceive"); }
    /**
     * A value that truncates below 1, such as 0.5, still yields a cost of 1.
     */
    public long operationCost(String tier) { return Math.max(1L, (long) get(tier + "EnergyPerOperation")); }

    /**
     * Throws IllegalArgumentException for any id outside these thirteen cases. Example:
     * draconic_staff_of_power uses tier 2, whose prefix TIERS[2] is staff, so it reads
     * staffMineSpeed 60 and staffBaseCapacity 48_000_000 from the defaults.
     */
    public ToolStats stats(String id) {
        return switch (id) {
            case "wyvern_pick" -> tool(ToolType.PICKAXE, 0, "wyvernPick");
            case "wyvern_shovel" -> tool(ToolType.SHOVEL, 0, "wyvernShovel");
            case "wyvern_axe" -> tool(ToolType.AXE, 0, "wyvernAxe");
            case "wyvern_sword" -> tool(ToolType.SWORD, 0, "wyvernSword");
            case "draconic_pick" -> tool(ToolType.PICKAXE, 1, "draconicPick");
            case "draconic_shovel" -> tool(ToolType.SHOVEL, 1, "draconicShovel");
            case "draconic_axe" -> tool(ToolType.AXE, 1, "draconicAxe");
            case "draconic_sword" -> tool(ToolType.SWORD, 1, "draconicSword");
            case "draconic_hoe" -> tool(ToolType.HOE, 1, "draconicHoe");
            case "draconic_staff_of_power" -> tool(ToolType.STAFF, 2, "staff");
            case "wyvern_spear" -> tool(ToolType.SPEAR, 0, "wyvernSpear");
            case "draconic_spear" -> tool(ToolType.SPEAR, 1, "draconicSpear");
            case "draconic_mace" -> tool(ToolType.MACE, 1, "draconicMace");
            default -> throw new IllegalArgumentException("Unknown tool " + id);
        };
    }

    /** Maps the integer tool tier to its energy key prefix. */
    private static final String[] TIERS = {"wyvern", "draconic", "staff"};

    /**
     * tier must be 0, 1 or 2 to index TIERS. Energy values come from the tier prefix, while mining
     * and combat values come from the tool's own key.
     */
    private ToolStats tool(ToolType type, int tier, String key) {
        String t = TIERS[tier];
        return new ToolStats(type, tier, get(key + "MineSpeed"), get(key + "Damage"),
                get(key + "AttackSpeed"), capacity(t), receive(t), operationCost(t));
    }

    /**
     * Each tier adds three energy keys and each tool three stat keys, and the codec's range checks
     * depend on these suffixes.
     */
    private static Map<String, Double> defaults() {
        Map<String, Double> v = new LinkedHashMap<>();
        tier(v, "wyvern", 4_000_000D, 512_000D, 1024D);
        tier(v, "draconic", 16_000_000D, 8_000_000D, 1024D);
        tier(v, "staff", 48_000_000D, 16_000_000D, 1024D);
        put(v, "wyvernPick", 12D, 7D, -2.8D);
        put(v, "wyvernShovel", 12D, 6.5D, -3D);
        put(v, "wyvernAxe", 12D, 13D, -3.1D);
        put(v, "wyvernSword", 20D, 12D, -2.3D);
        put(v, "draconicPick", 18D, 11D, -2.7D);
        put(v, "draconicShovel", 18D, 10D, -2.9D);
        put(v, "draconicAxe", 18D, 20D, -3D);
        put(v, "draconicSword", 20D, 22D, -2.1D);
        put(v, "draconicHoe", 18D, 8D, -1D);
        put(v, "staff", 60D, 34D, -2.8D);
        put(v, "wyvernSpear", 0D, 10D, -3.05D);
        put(v, "draconicSpear", 0D, 18D, -2.95D);
        put(v, "draconicMace", 0D, 16D, -3.2D);
        return Collections.unmodifiableMap(v);
    }

    private static void tier(Map<String, Double> v, String id, double capacity, double receive, double operation) {
        v.put(id + "BaseCapacity", capacity);
        v.put(id + "MaxReceive", receive);
        v.put(id + "EnergyPerOperation", operation);
    }

    private static void put(Map<String, Double> v, String id, double speed, double damage, double attackSpeed) {
        v.put(id + "MineSpeed", speed);
        v.put(id + "Damage", damage);
        v.put(id + "AttackSpeed", attackSpeed);
    }
}
