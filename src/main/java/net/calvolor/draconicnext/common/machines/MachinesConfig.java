/*
 * Holds the machine tweak settings as an immutable record whose compact constructor validates
 * every value, so each instance, whether built directly, as DEFAULTS or decoded through MAP_CODEC,
 * meets the same ranges. MAP_CODEC treats every key as optional, fills a missing one from DEFAULTS
 * and passes the values to the constructor. The query methods read the stored lists at call time.
 * allowsEntity checks an entity's registry id against spawnerList, while doublingBlocked and
 * chestBlocked share one matcher that accepts plain item ids or '#'-prefixed item tags.
 */
package net.calvolor.draconicnext.common.machines;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

public record MachinesConfig(int soulDropChance, int passiveSoulDropChance, List<String> spawnerList,
                             boolean spawnerListWhiteList, boolean allowBossSouls, List<Integer> spawnerIntervals,
                             List<String> oreDoublingBlacklist, List<String> chestBlackList,
                             double entityDetectorPowerModifier, boolean disableLoudCelestialManipulator) {
    public MachinesConfig {
        // Both chances are read as 1 in N, so N must be at least 1; with the default 600 a roll
        // succeeds 1 time in 600.
        if (soulDropChance < 1 || passiveSoulDropChance < 1) {
            throw new IllegalArgumentException("Soul drop chances must be at least 1");
        }
        // Exactly four intervals, one per spawner tier in the order basic, wyvern, draconic,
        // chaotic; the defaults are 300, 200, 120 and 60.
        if (spawnerIntervals.size() != 4) {
            throw new IllegalArgumentException("spawnerIntervals needs four values: basic, wyvern, draconic and chaotic");
        }
        for (int interval : spawnerIntervals) {
            // Each interval must lie between 10 and Short.MAX_VALUE (32767); decoding uses a plain
            // int list, so this is the only range check these values get.
            if (interval < 10 || interval > Short.MAX_VALUE) {
                throw new IllegalArgumentException("spawnerIntervals must be between 10 and 32767");
            }
        }
        // NaN and infinities fail isFinite, while 0 is allowed; the codec also caps decoded values
        // at 1,000,000, but direct construction has no upper bound.
        if (!Double.isFinite(entityDetectorPowerModifier) || entityDetectorPowerModifier < 0) {
            throw new IllegalArgumentException("entityDetectorPowerModifier must be finite and non-negative");
        }
        // Each entry must parse as an identifier, so a malformed id fails when the config is
        // built.
        for (String id : spawnerList) {
            if (Identifier.tryParse(id) == null) {
                throw new IllegalArgumentException("Invalid spawnerList entity id: " + id);
            }
        }
        for (String id : oreDoublingBlacklist) {
            // A leading '#' marks a tag and is stripped before parsing, so '#minecraft:logs' is
            // checked as 'minecraft:logs'.
            if (Identifier.tryParse(id.startsWith("#") ? id.substring(1) : id) == null) {
                throw new IllegalArgumentException("Invalid oreDoublingBlacklist entry: " + id);
            }
        }
        for (String id : chestBlackList) {
            // Same '#'-tag rule as the ore doubling list.
            if (Identifier.tryParse(id.startsWith("#") ? id.substring(1) : id) == null) {
                throw new IllegalArgumentException("Invalid chestBlackList entry: " + id);
            }
        }
        // Copies are taken only after every check passes, leaving the record with unmodifiable
        // lists that later changes to the caller's lists cannot reach.
        spawnerList = List.copyOf(spawnerList);
        spawnerIntervals = List.copyOf(spawnerIntervals);
        oreDoublingBlacklist = List.copyOf(oreDoublingBlacklist);
        chestBlackList = List.copyOf(chestBlackList);
    }

    /**
     * MAP_CODEC falls back to these values field by field, so they must pass the constructor
     * checks themselves, which they do: four intervals, all within range.
     */
    public static final MachinesConfig DEFAULTS = new MachinesConfig(600, 900, List.of(), false, false,
        List.of(300, 200, 120, 60), List.of(), List.of(), 1, false);
    /**
     * Each field is an optionalFieldOf mapped through xmap. Decoding an absent key yields the
     * DEFAULTS value, and encoding wraps the value in Optional.of, so every field is always
     * written out, defaults included. Decoded values then go through the constructor, so an
     * invalid interval list or id is rejected by the constructor's exception rather than by the
     * codec's own result.
     */
    public static final MapCodec<MachinesConfig> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
        Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("soulDropChance")
            .xmap(value -> value.orElse(DEFAULTS.soulDropChance), Optional::of).forGetter(MachinesConfig::soulDropChance),
        Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("passiveSoulDropChance")
            .xmap(value -> value.orElse(DEFAULTS.passiveSoulDropChance), Optional::of)
            .forGetter(MachinesConfig::passiveSoulDropChance),
        Codec.STRING.listOf().optionalFieldOf("spawnerList")
            .xmap(value -> value.orElse(DEFAULTS.spawnerList), Optional::of).forGetter(MachinesConfig::spawnerList),
        Codec.BOOL.optionalFieldOf("spawnerListWhiteList")
            .xmap(value -> value.orElse(DEFAULTS.spawnerListWhiteList), Optional::of)
            .forGetter(MachinesConfig::spawnerListWhiteList),
        Codec.BOOL.optionalFieldOf("allowBossSouls")
            .xmap(value -> value.orElse(DEFAULTS.allowBossSouls), Optional::of).forGetter(MachinesConfig::allowBossSouls),
        Codec.INT.listOf().optionalFieldOf("spawnerIntervals")
            .xmap(value -> value.orElse(DEFAULTS.spawnerIntervals), Optional::of)
            .forGetter(MachinesConfig::spawnerIntervals),
        Codec.STRING.listOf().optionalFieldOf("oreDoublingBlacklist")
            .xmap(value -> value.orElse(DEFAULTS.oreDoublingBlacklist), Optional::of)
            .forGetter(MachinesConfig::oreDoublingBlacklist),
        Codec.STRING.listOf().optionalFieldOf("chestBlackList")
            .xmap(value -> value.orElse(DEFAULTS.chestBlackList), Optional::of)
            .forGetter(MachinesConfig::chestBlackList),
        Codec.doubleRange(0, 1_000_000).optionalFieldOf("entityDetectorPowerModifier")
            .xmap(value -> value.orElse(DEFAULTS.entityDetectorPowerModifier), Optional::of)
            .forGetter(MachinesConfig::entityDetectorPowerModifier),
        Codec.BOOL.optionalFieldOf("disableLoudCelestialManipulator")
            .xmap(value -> value.orElse(DEFAULTS.disableLoudCelestialManipulator), Optional::of)
            .forGetter(MachinesConfig::disableLoudCelestialManipulator)
    ).apply(instance, MachinesConfig::new));

    /**
     * One human-readable line per setting in record order; the first line covers both soul drop
     * chances, so there are nine lines for ten fields.
     */
    public static final String[] COMMENTS = {
        "soulDropChance / passiveSoulDropChance: each Reaper level rolls once with a 1 in {value} chance for mobs (animals) to drop a soul.",
        "spawnerList: entity ids (e.g. minecraft:wither) that never drop souls and are not spawned by the Stabilized Spawner.",
        "spawnerListWhiteList: treat spawnerList as a whitelist instead of a blacklist.",
        "allowBossSouls: allow boss souls to drop. Use with caution!",
        "spawnerIntervals: base ticks between batches for Basic, Wyvern, Draconic and Chaotic spawners (each delay varies by 20%).",
        "oreDoublingBlacklist: item ids or #tags that never get the Draconium Chest's bonus ore yield.",
        "chestBlackList: item ids or #tags that cannot be stored in the Draconium Chest.",
        "entityDetectorPowerModifier: multiplies the entity detector scan energy cost; 0 disables the cost.",
        "disableLoudCelestialManipulator: greatly reduce the range of the Celestial Manipulator's sound effects."
    };

    /**
     * List membership is compared with the mode flag. In blacklist mode (false), a listed id gives
     * true == false and is refused, while an unlisted id is allowed. In whitelist mode only listed
     * ids pass, and an empty whitelist allows nothing.
     */
    public boolean allowsEntity(EntityType<?> type) {
        // Ids are compared as full namespaced strings such as 'minecraft:wither'.
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
        return spawnerList.contains(id) == spawnerListWhiteList;
    }

    public boolean doublingBlocked(ItemStack stack) {
        return matches(oreDoublingBlacklist, stack);
    }

    public boolean chestBlocked(ItemStack stack) {
        return matches(chestBlackList, stack);
    }

    /**
     * Returns true on the first entry that matches, either by tag membership for '#' entries or by
     * exact string equality with the item's namespaced id, e.g. 'minecraft:iron_ore'.
     */
    private static boolean matches(List<String> entries, ItemStack stack) {
        // An empty list or an empty stack is never blocked, and this check also skips the registry
        // lookup.
        if (entries.isEmpty() || stack.isEmpty()) {
            return false;
        }
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        for (String entry : entries) {
            if (entry.startsWith("#")) {
                // The list stores raw strings, so the tag is parsed again here; a null result just
                // skips the entry.
                Identifier tag = Identifier.tryParse(entry.substring(1));
                if (tag != null && stack.is(TagKey.create(Registries.ITEM, tag))) {
                    return true;
                }
            } else if (entry.equals(id)) {
                return true;
            }
        }
        return false;
    }
}
