/*
 * Holds the immutable records that make up a tool's stored state: applied upgrade tiers keyed by
 * upgrade id, and a configuration of exactly four profiles with one selected. Each record has a
 * Codec for saved data and a StreamCodec for network sync. The saved Config codec is lenient,
 * clamping the selection and trimming extra profiles, while the constructors reject out-of-range
 * input. Every change goes through a copy method such as with, named, withCurrent or next, which
 * returns a new record instead of mutating.
 */
package net.calvolor.draconicnext.common.tools;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.calvolor.draconicnext.api.tools.ToolUpgrade;

public final class ToolData {

    public static final int PROFILES = 4;
    /**
     * Saved data may list up to eight profiles and still decode; lenient then keeps only the first
     * four.
     */
    private static final int STORED_PROFILES_LIMIT = 8;

    private ToolData() {
    }

    /**
     * Applied upgrade tiers. Orthogonal to the profiles
     */
    public record Upgrades(Map<String, Integer> levels) {

        public static final Upgrades EMPTY = new Upgrades(Map.of());

        public static final Codec<Upgrades> CODEC = Codec.unboundedMap(
                Codec.STRING.validate(id -> {
                    try {
                        return DataResult.success(ToolUpgrade.byId(id).id());
                    } catch (IllegalArgumentException e) {
                        return DataResult.error(e::getMessage);
                    }
                }),
                Codec.intRange(0, 15)).xmap(Upgrades::new, Upgrades::levels);

        /**
         * The network form allows at most 16 entries with keys up to 32 characters, and does not
         * run the id check that CODEC does.
         */
        public static final StreamCodec<ByteBuf, Upgrades> STREAM_CODEC = ByteBufCodecs
                .map(HashMap::new, ByteBufCodecs.stringUtf8(32), ByteBufCodecs.VAR_INT, 16)
                .map(Upgrades::new, upgrades -> new HashMap<>(upgrades.levels()));

        public Upgrades {
            // Copying makes the map unmodifiable, so the record can be shared without being
            // changed.
            levels = Map.copyOf(levels);
        }

        public int level(ToolUpgrade upgrade) {
            return levels.getOrDefault(upgrade.id(), 0);
        }

        public Upgrades with(ToolUpgrade upgrade, int level) {
            Map<String, Integer> copy = new HashMap<>(levels);

            // A level of zero or below drops the entry, and level() then reports 0 through its
            // default.
            if (level <= 0) {
                copy.remove(upgrade.id());
            } else {
                copy.put(upgrade.id(), level);
            }

            return new Upgrades(copy);
        }

    }

    /**
     * One named set of tool values
     */
    public record Profile(String name, Map<String, Double> values) {

        /**
         * A missing name or values field decodes to an empty string or an empty map.
         */
        public static final Codec<Profile> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.string(0, 32).optionalFieldOf("name", "").forGetter(Profile::name),
                Codec.unboundedMap(Codec.STRING, Codec.DOUBLE).optionalFieldOf("values", Map.of()).forGetter(Profile::values)).apply(instance, Profile::new));

        public static final StreamCodec<ByteBuf, Profile> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(32), Profile::name,
                ByteBufCodecs.map(HashMap::new, ByteBufCodecs.stringUtf8(64), ByteBufCodecs.DOUBLE, 64), Profile::values,
                Profile::new);

        public static final Profile EMPTY = new Profile("", Map.of());

        public Profile {
            values = Map.copyOf(values);

            // This check also covers names passed through named, not just decoded ones.
            if (name.length() > 32) {
                throw new IllegalArgumentException("Profile name too long");
            }
        }

        public Profile with(String key, double value) {
            Map<String, Double> copy = new HashMap<>(values);
            copy.put(key, value);
            return new Profile(name, copy);
        }

        public Profile named(String newName) {
            return new Profile(newName, values);
        }

    }

    /**
     * All of the tool settings: four selectable profiles, of which one is active
     */
    public record Config(int selected, List<Profile> profiles) {

        public static final Config EMPTY = new Config(0, Collections.nCopies(PROFILES, Profile.EMPTY));

        public static final Codec<Config> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.optionalFieldOf("selected", 0).forGetter(Config::selected),
                Profile.CODEC.listOf(0, STORED_PROFILES_LIMIT).optionalFieldOf("profiles", List.of()).forGetter(Config::profiles)).apply(instance, Config::lenient));

        public static final StreamCodec<ByteBuf, Config> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Config::selected,
                Profile.STREAM_CODEC.apply(ByteBufCodecs.list(PROFILES)), Config::profiles, Config::new);

        public Config {
            // A selection outside 0 to 3, or more than four profiles, is rejected; fewer profiles
            // are padded with empty ones, so the list always holds four and current() and
            // name(0..3) never go out of bounds.
            if (selected < 0 || selected >= PROFILES || profiles.size() > PROFILES) {
                throw new IllegalArgumentException("Invalid tool configuration");
            }

            List<Profile> padded = new ArrayList<>(profiles);
            while (padded.size() < PROFILES) {
                padded.add(Profile.EMPTY);
            }

            profiles = List.copyOf(padded);
        }

        private static Config lenient(int selected, List<Profile> profiles) {
            // For example, a saved selection of 7 clamps to 3, and six stored profiles keep only
            // the first four.
            return new Config(Math.clamp(selected, 0, PROFILES - 1), profiles.size() > PROFILES ? profiles.subList(0, PROFILES) : profiles);
        }

        public Profile current() {
            return profiles.get(selected);
        }

        public String name(int profile) {
            String name = profiles.get(profile).name();
            // Unnamed profiles get a 1-based label, so index 2 shows "Profile 3".
            return name.isEmpty() ? "Profile " + (profile + 1) : name;
        }

        public Config withCurrent(Profile profile) {
            List<Profile> copy = new ArrayList<>(profiles);
            copy.set(selected, profile);

            return new Config(selected, copy);
        }

        public Config next() {
            // Wraps around, so selection 3 goes back to 0.
            return new Config((selected + 1) % PROFILES, profiles);
        }

    }

}
