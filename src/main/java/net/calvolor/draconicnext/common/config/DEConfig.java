/*
 * loads, validates and writes the mod's json settings. The top record groups three nested records
 * declared here with two imported settings types, and each field declared here is read as optional
 * and falls back to the matching DEFAULTS value, so a partial file is filled in from the defaults.
 * load resolves the file in a directory and writes the defaults when it is absent; otherwise it
 * hands the text to parse, which runs Gson and then CODEC. write encodes a config and inserts
 * _comment arrays before pretty printing. the compact constructors repeat the range checks, so
 * configs built in code are checked as well as decoded ones.
 */
package net.calvolor.draconicnext.common.config;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.calvolor.draconicnext.common.armor.ArmorSettings;
import net.calvolor.draconicnext.common.guardian.GuardianConfig;
import net.calvolor.draconicnext.common.machines.MachinesConfig;
import net.calvolor.draconicnext.common.tools.ToolStatsConfig;
import net.calvolor.draconicnext.common.transport.TransportConfig;
import net.calvolor.draconicnext.common.world.scar.BlastScarConfig;

/** declarative json configuration stored as draconicnext.json in the given config directory. */
public record DEConfig(Tweaks tweaks, EnergyNet energyNet, World world, ToolStatsConfig toolStats, ArmorSettings armor) {
    /**
     * load resolves this name against the directory it is given, so the file always sits directly
     * inside that directory.
     */
    public static final String FILE_NAME = "draconicnext.json";

    /** grinder, disenchanter and reactor tweaks plus the machine, transport and guardian settings. */
    public record Tweaks(int grinderEnergyPerHeart, double disenchanterCostMultiplier,
                         double reactorOutputMultiplier, double reactorFuelUsageMultiplier,
                         boolean disableLargeReactorBoom, double reactorExplosionScale,
                         int reactorCollapseSkyRadius, MachinesConfig machines,
                         TransportConfig transport, GuardianConfig guardian) {
        /**
         * the checks run on every construction, including the codec's, so an out-of-range Tweaks
         * can never exist; a failure throws IllegalArgumentException, which load wraps like any
         * other parse error.
         */
        public Tweaks {
            if (grinderEnergyPerHeart < 0) {
                throw new IllegalArgumentException("grinderEnergyPerHeart must not be negative");
            }
            // both bounds are inclusive: 0 and 1000000 pass, while -1 or 1000001 throws.
            if (reactorCollapseSkyRadius < 0 || reactorCollapseSkyRadius > 1_000_000) {
                throw new IllegalArgumentException("reactorCollapseSkyRadius must be 0..1000000");
            }
            // isFinite rejects NaN and both infinities, so a multiplier of 1.5 passes while NaN
            // fails before the sign test is reached.
            for (double value : new double[] {disenchanterCostMultiplier, reactorOutputMultiplier,
                    reactorFuelUsageMultiplier, reactorExplosionScale}) {
                if (!Double.isFinite(value) || value < 0) {
                    throw new IllegalArgumentException("Multipliers must be finite and non-negative");
                }
            }
        }

        /**
         * the argument order follows the record components: grinder 150, the four multipliers at
         * 1.0, large boom not disabled, sky radius 10000, then the nested defaults.
         */
        static final Tweaks DEFAULTS = new Tweaks(
                150, 1.0, 1.0, 1.0, false, 1.0, 10_000,
                MachinesConfig.DEFAULTS, TransportConfig.DEFAULTS, GuardianConfig.DEFAULTS);

        /**
         * each scalar field is read with optionalFieldOf and mapped with orElse to the default,
         * and Optional::of on the way back means write always emits every key. the disenchanter
         * multiplier is stored under the key "dissenchnaterCostMultiplier", not under the
         * component name, and the COMMENTS text uses that same key. the codec ranges can be
         * tighter than the constructor: reactorExplosionScale is capped at 10 here, while the
         * constructor only requires a finite, non-negative value.
         */
        static final Codec<Tweaks> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("grinderEnergyPerHeart")
                        .xmap(value -> value.orElse(DEFAULTS.grinderEnergyPerHeart), Optional::of)
                        .forGetter(Tweaks::grinderEnergyPerHeart),
                Codec.doubleRange(0, 1_000_000).optionalFieldOf("dissenchnaterCostMultiplier")
                        .xmap(value -> value.orElse(DEFAULTS.disenchanterCostMultiplier), Optional::of)
                        .forGetter(Tweaks::disenchanterCostMultiplier),
                Codec.doubleRange(0, 1_000_000).optionalFieldOf("reactorOutputMultiplier")
                        .xmap(value -> value.orElse(DEFAULTS.reactorOutputMultiplier), Optional::of)
                        .forGetter(Tweaks::reactorOutputMultiplier),
                Codec.doubleRange(0, 1_000_000).optionalFieldOf("reactorFuelUsageMultiplier")
                        .xmap(value -> value.orElse(DEFAULTS.reactorFuelUsageMultiplier), Optional::of)
                        .forGetter(Tweaks::reactorFuelUsageMultiplier),
                Codec.BOOL.optionalFieldOf("disableLargeReactorBoom")
                        .xmap(value -> value.orElse(DEFAULTS.disableLargeReactorBoom), Optional::of)
                        .forGetter(Tweaks::disableLargeReactorBoom),
                Codec.doubleRange(0, 10).optionalFieldOf("reactorExplosionScale")
                        .xmap(value -> value.orElse(DEFAULTS.reactorExplosionScale), Optional::of)
                        .forGetter(Tweaks::reactorExplosionScale),
                Codec.intRange(0, 1_000_000).optionalFieldOf("reactorCollapseSkyRadius")
                        .xmap(value -> value.orElse(DEFAULTS.reactorCollapseSkyRadius), Optional::of)
                        .forGetter(Tweaks::reactorCollapseSkyRadius),
                MachinesConfig.MAP_CODEC.forGetter(Tweaks::machines),
                TransportConfig.MAP_CODEC.forGetter(Tweaks::transport),
                GuardianConfig.MAP_CODEC.forGetter(Tweaks::guardian)
        ).apply(instance, Tweaks::new));
    }

    /** wireless transfer rates and crystal capacities. */
    public record EnergyNet(long basicWirelessMaxTransfer, long wyvernWirelessMaxTransfer,
                            long draconicWirelessMaxTransfer, long chaoticWirelessMaxTransfer,
                            List<Long> crystalCapacities) {
        /**
         * the checks cover the four wireless rates and each capacity; because the codec reads
         * these as plain longs with no range, a negative value in the file is rejected here rather
         * than by the codec.
         */
        public EnergyNet {
            for (long value : new long[] {basicWirelessMaxTransfer, wyvernWirelessMaxTransfer,
                    draconicWirelessMaxTransfer, chaoticWirelessMaxTransfer}) {
                if (value < 0) {
                    throw new IllegalArgumentException("Wireless transfer rates must not be negative");
                }
            }
            // the copy is made before the checks, so the size and sign tests and the stored field
            // all see the same unmodifiable list; List.copyOf also throws on a null list or a null
            // element.
            crystalCapacities = List.copyOf(crystalCapacities);
            if (crystalCapacities.size() != 4) {
                throw new IllegalArgumentException("crystalCapacities requires 4 entries");
            }
            for (long capacity : crystalCapacities) {
                if (capacity < 0) {
                    throw new IllegalArgumentException("Crystal capacities must not be negative");
                }
            }
        }

        /** the wireless transfer rate for a crystal tier; unknown tiers use the draconic rate. */
        public long wirelessMaxTransfer(int tier) {
            // tier 2 and every tier outside 0..3 fall through to the draconic rate. for example,
            // tier 7 returns draconicWirelessMaxTransfer rather than failing.
            return switch (tier) {
                case 0 -> basicWirelessMaxTransfer;
                case 1 -> wyvernWirelessMaxTransfer;
                case 3 -> chaoticWirelessMaxTransfer;
                default -> draconicWirelessMaxTransfer;
            };
        }

        /**
         * unlike wirelessMaxTransfer, there is no fallback here: the list always has four entries,
         * so any tier outside 0..3 throws IndexOutOfBoundsException.
         */
        public long crystalCapacity(int tier) {
            return crystalCapacities.get(tier);
        }

        /**
         * the capacities are given in tier order, basic, wyvern, draconic, chaotic, matching the
         * indices used by crystalCapacity.
         */
        static final EnergyNet DEFAULTS = new EnergyNet(40_000, 300_000, 2_000_000, 12_000_000,
                List.of(5_000_000L, 30_000_000L, 180_000_000L, 1_000_000_000L));

        /**
         * a missing crystalCapacities key falls back to the whole default list; a list that is
         * present but does not have exactly four entries reaches the constructor and is rejected
         * there.
         */
        static final Codec<EnergyNet> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.LONG.optionalFieldOf("basicWirelessMaxTransfer")
                        .xmap(value -> value.orElse(DEFAULTS.basicWirelessMaxTransfer), Optional::of)
                        .forGetter(EnergyNet::basicWirelessMaxTransfer),
                Codec.LONG.optionalFieldOf("wyvernWirelessMaxTransfer")
                        .xmap(value -> value.orElse(DEFAULTS.wyvernWirelessMaxTransfer), Optional::of)
                        .forGetter(EnergyNet::wyvernWirelessMaxTransfer),
                Codec.LONG.optionalFieldOf("draconicWirelessMaxTransfer")
                        .xmap(value -> value.orElse(DEFAULTS.draconicWirelessMaxTransfer), Optional::of)
                        .forGetter(EnergyNet::draconicWirelessMaxTransfer),
                Codec.LONG.optionalFieldOf("chaoticWirelessMaxTransfer")
                        .xmap(value -> value.orElse(DEFAULTS.chaoticWirelessMaxTransfer), Optional::of)
                        .forGetter(EnergyNet::chaoticWirelessMaxTransfer),
                Codec.LONG.listOf().optionalFieldOf("crystalCapacities")
                        .xmap(value -> value.orElse(DEFAULTS.crystalCapacities), Optional::of)
                        .forGetter(EnergyNet::crystalCapacities)
        ).apply(instance, EnergyNet::new));
    }

    /** ore generation, comets, chaos islands and the dragon fight. */
    public record World(boolean worldGenEnabled, boolean disableOreSpawnOverworld,
                        boolean disableOreSpawnEnd, boolean disableOreSpawnNether,
                        boolean generateEnderComets, boolean generateChaosIslands,
                        boolean chaosIslandVoidMode, int cometRarity, int chaosIslandSeparation,
                        int chaosIslandYOffset, int chaosIslandSize, boolean disableChaosIslandExplosion,
                        boolean dragonEggSpawnOverride, int dragonDustDrop, BlastScarConfig blastScar) {
        /**
         * these bounds match the intRange limits in CODEC, so a decoded value can only fail here
         * if it was built in code. dragonDustDrop is the exception: the codec caps it at 10000,
         * while the constructor only forbids negatives.
         */
        public World {
            if (cometRarity < 500 || cometRarity > 1_000_000) {
                throw new IllegalArgumentException("cometRarity must be 500..1000000");
            }
            if (chaosIslandSeparation < 500 || chaosIslandSeparation > 1_000_000) {
                throw new IllegalArgumentException("chaosIslandSeparation must be 500..1000000");
            }
            if (chaosIslandYOffset < -50 || chaosIslandYOffset > 150) {
                throw new IllegalArgumentException("chaosIslandYOffset must be -50..150");
            }
            if (chaosIslandSize < 40 || chaosIslandSize > 320) {
                throw new IllegalArgumentException("chaosIslandSize must be 40..320");
            }
            if (dragonDustDrop < 0) {
                throw new IllegalArgumentException("dragonDustDrop must not be negative");
            }
        }

        /**
         * the defaults give comet rarity 4000, island separation 10000, Y offset 0, island size
         * 200 and 24 dragon dust, with world generation, comets, islands and the egg override on.
         */
        static final World DEFAULTS = new World(true, false, false, false, true, true, false,
                4000, 10_000, 0, 200, false, true, 24, BlastScarConfig.DEFAULTS);

        /**
         * fields are decoded in component order; BlastScarConfig contributes its own map codec,
         * whose keys are read from this same "world" object rather than from a nested one.
         */
        static final Codec<World> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.BOOL.optionalFieldOf("worldGenEnabled")
                        .xmap(value -> value.orElse(DEFAULTS.worldGenEnabled), Optional::of)
                        .forGetter(World::worldGenEnabled),
                Codec.BOOL.optionalFieldOf("disableOreSpawnOverworld")
                        .xmap(value -> value.orElse(DEFAULTS.disableOreSpawnOverworld), Optional::of)
                        .forGetter(World::disableOreSpawnOverworld),
                Codec.BOOL.optionalFieldOf("disableOreSpawnEnd")
                        .xmap(value -> value.orElse(DEFAULTS.disableOreSpawnEnd), Optional::of)
                        .forGetter(World::disableOreSpawnEnd),
                Codec.BOOL.optionalFieldOf("disableOreSpawnNether")
                        .xmap(value -> value.orElse(DEFAULTS.disableOreSpawnNether), Optional::of)
                        .forGetter(World::disableOreSpawnNether),
                Codec.BOOL.optionalFieldOf("generateEnderComets")
                        .xmap(value -> value.orElse(DEFAULTS.generateEnderComets), Optional::of)
                        .forGetter(World::generateEnderComets),
                Codec.BOOL.optionalFieldOf("generateChaosIslands")
                        .xmap(value -> value.orElse(DEFAULTS.generateChaosIslands), Optional::of)
                        .forGetter(World::generateChaosIslands),
                Codec.BOOL.optionalFieldOf("chaosIslandVoidMode")
                        .xmap(value -> value.orElse(DEFAULTS.chaosIslandVoidMode), Optional::of)
                        .forGetter(World::chaosIslandVoidMode),
                Codec.intRange(500, 1_000_000).optionalFieldOf("cometRarity")
                        .xmap(value -> value.orElse(DEFAULTS.cometRarity), Optional::of)
                        .forGetter(World::cometRarity),
                Codec.intRange(500, 1_000_000).optionalFieldOf("chaosIslandSeparation")
                        .xmap(value -> value.orElse(DEFAULTS.chaosIslandSeparation), Optional::of)
                        .forGetter(World::chaosIslandSeparation),
                Codec.intRange(-50, 150).optionalFieldOf("chaosIslandYOffset")
                        .xmap(value -> value.orElse(DEFAULTS.chaosIslandYOffset), Optional::of)
                        .forGetter(World::chaosIslandYOffset),
                Codec.intRange(40, 320).optionalFieldOf("chaosIslandSize")
                        .xmap(value -> value.orElse(DEFAULTS.chaosIslandSize), Optional::of)
                        .forGetter(World::chaosIslandSize),
                Codec.BOOL.optionalFieldOf("disableChaosIslandExplosion")
                        .xmap(value -> value.orElse(DEFAULTS.disableChaosIslandExplosion), Optional::of)
                        .forGetter(World::disableChaosIslandExplosion),
                Codec.BOOL.optionalFieldOf("dragonEggSpawnOverride")
                        .xmap(value -> value.orElse(DEFAULTS.dragonEggSpawnOverride), Optional::of)
                        .forGetter(World::dragonEggSpawnOverride),
                Codec.intRange(0, 10_000).optionalFieldOf("dragonDustDrop")
                        .xmap(value -> value.orElse(DEFAULTS.dragonDustDrop), Optional::of)
                        .forGetter(World::dragonDustDrop),
                BlastScarConfig.MAP_CODEC.forGetter(World::blastScar)
        ).apply(instance, World::new));
    }

    /**
     * load returns this instance directly when it creates the file, so a fresh install does not
     * parse the text it has just written.
     */
    public static final DEConfig DEFAULTS = new DEConfig(
            Tweaks.DEFAULTS, EnergyNet.DEFAULTS, World.DEFAULTS, ToolStatsConfig.DEFAULTS, ArmorSettings.DEFAULTS);

    /**
     * each section is optional as a whole: a file without "energyNet", for example, gets
     * EnergyNet.DEFAULTS, and an empty json object decodes to a config equal to DEFAULTS.
     */
    public static final Codec<DEConfig> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Tweaks.CODEC.optionalFieldOf("tweaks")
                    .xmap(value -> value.orElse(Tweaks.DEFAULTS), Optional::of).forGetter(DEConfig::tweaks),
            EnergyNet.CODEC.optionalFieldOf("energyNet")
                    .xmap(value -> value.orElse(EnergyNet.DEFAULTS), Optional::of).forGetter(DEConfig::energyNet),
            World.CODEC.optionalFieldOf("world")
                    .xmap(value -> value.orElse(World.DEFAULTS), Optional::of).forGetter(DEConfig::world),
            ToolStatsConfig.CODEC.optionalFieldOf("toolStats")
                    .xmap(value -> value.orElse(ToolStatsConfig.DEFAULTS), Optional::of).forGetter(DEConfig::toolStats),
            ArmorSettings.CODEC.optionalFieldOf("armor")
                    .xmap(value -> value.orElse(ArmorSettings.DEFAULTS), Optional::of).forGetter(DEConfig::armor)
    ).apply(instance, DEConfig::new));

    /**
     * these lines describe only the Tweaks fields declared in this file; write appends the lines
     * from the machine, transport and guardian settings after them.
     */
    private static final String[] COMMENTS = {
            "grinderEnergyPerHeart: grinder energy per heart (2 health) of the target, added to a fixed cost per kill.",
            "dissenchnaterCostMultiplier: multiplies the disenchanter level cost.",
            "reactorOutputMultiplier / reactorFuelUsageMultiplier: reactor generation and fuel conversion rates.",
            "disableLargeReactorBoom: replace the large reactor explosion with a small lava burst.",
            "reactorExplosionScale: scales the large reactor explosion radius (0 to 10).",
            "reactorCollapseSkyRadius: blocks around a collapsing reactor (its last 20 seconds) within which players of the same dimension see the sky distort and flash white at detonation, fading with distance (0 to 1000000, 0 disables; default 10000)."
    };

    /**
     * a syntax error from Gson and a codec error both come out as IllegalArgumentException, which
     * is the type load catches.
     */
    public static DEConfig parse(String json) {
        JsonElement element;
        try {
            element = JsonParser.parseString(json);
        } catch (JsonParseException exception) {
            throw new IllegalArgumentException("Malformed JSON: " + exception.getMessage(), exception);
        }
        // getOrThrow turns the codec's error message into the exception, so a value out of range,
        // such as a cometRarity of 100, is reported with that message rather than replaced by the
        // default.
        return CODEC.parse(JsonOps.INSTANCE, element).getOrThrow(IllegalArgumentException::new);
    }

    /** the file content: codec json plus _comment arrays documenting each section. */
    public static String write(DEConfig config) {
        // encoding always yields an object, because CODEC is a record codec; the cast to
        // JsonObject relies on that so that the comment arrays can be inserted by section name.
        JsonObject json = CODEC.encodeStart(JsonOps.INSTANCE, config)
                .getOrThrow(IllegalStateException::new)
                .getAsJsonObject();
        // the lines are added in the same order as the Tweaks components: this file's own fields
        // first, then machines, transport and guardian.
        JsonArray tweaksComment = new JsonArray();
        for (String line : COMMENTS) {
            tweaksComment.add(line);
        }
        for (String line : MachinesConfig.COMMENTS) {
            tweaksComment.add(line);
        }
        for (String line : TransportConfig.COMMENTS) {
            tweaksComment.add(line);
        }
        for (String line : GuardianConfig.COMMENTS) {
            tweaksComment.add(line);
        }
        comment(json, "tweaks", tweaksComment);
        JsonArray energyComment = new JsonArray();
        energyComment.add("*WirelessMaxTransfer: maximum energy per wireless receiver per tick for each wireless crystal tier.");
        energyComment.add("crystalCapacities: energy capacity of basic, wyvern, draconic and chaotic crystals (4 entries).");
        comment(json, "energyNet", energyComment);
        JsonArray worldComment = new JsonArray();
        worldComment.add("worldGenEnabled: false disables ALL Draconic Next world generation.");
        worldComment.add("disableOreSpawnOverworld / disableOreSpawnEnd / disableOreSpawnNether: disable draconium ore per dimension.");
        worldComment.add("generateEnderComets / cometRarity: Ender Comets have a 1 in cometRarity chance per End chunk (500 to 1000000); their heads point toward the nearest Chaos Island.");
        worldComment.add("generateChaosIslands / chaosIslandSeparation: Chaos Islands sit on a grid at every multiple of this many blocks on X and Z (e.g. 10000, 0 / 10000, 10000); none at the origin (500 to 1000000).");
        worldComment.add("chaosIslandVoidMode: only the chaos crystal and guardian fight spawn; no island blocks are placed.");
        worldComment.add("chaosIslandYOffset (-50 to 150; the chaos crystal sits at Y 88 + offset) / chaosIslandSize (island radius in blocks, 40 to 320).");
        worldComment.add("disableChaosIslandExplosion: breaking the chaos crystal no longer destroys the island.");
        worldComment.add("dragonEggSpawnOverride: a dragon egg spawns every time the dragon is killed, not only the first time.");
        worldComment.add("dragonDustDrop: draconium dust the Ender Dragon sheds in four fountains while dying (0 to 10000; the first kill of a world sheds 50% more).");
        // the blast scar lines come last, matching that config's position as the last World
        // component.
        for (String line : BlastScarConfig.COMMENTS) {
            worldComment.add(line);
        }
        comment(json, "world", worldComment);
        // the armor section is commented from ArmorSettings' own lines; toolStats gets no _comment
        // array.
        JsonArray armorComment = new JsonArray();
        for (String line : ArmorSettings.COMMENTS) {
            armorComment.add(line);
        }
        comment(json, "armor", armorComment);
        // the trailing line separator ends the file with a newline; the codecs read only the keys
        // they name, so the _comment arrays are not read back when parse decodes the file.
        return new GsonBuilder().setPrettyPrinting().create().toJson(json) + System.lineSeparator();
    }

    /**
     * the instanceof test skips any section that did not encode to a json object, so a missing or
     * non-object section gets no comment instead of failing.
     */
    private static void comment(JsonObject json, String section, JsonArray lines) {
        if (json.get(section) instanceof JsonObject object) {
            object.add("_comment", lines);
        }
    }

    /**
     * every failure, whether missing permissions, bad json or an out-of-range value, becomes an
     * IllegalStateException naming the absolute file path, so the caller handles only one
     * exception type.
     */
    public static DEConfig load(Path directory) {
        Path file = directory.resolve(FILE_NAME);
        try {
            // createDirectories does nothing if the directory already exists, and it is needed
            // before writeString when the config directory has not been created yet.
            if (Files.notExists(file)) {
                Files.createDirectories(directory);
                Files.writeString(file, write(DEFAULTS), StandardCharsets.UTF_8);
                return DEFAULTS;
            }
            // an existing file is never rewritten, so keys the user left out stay absent from the
            // file and are filled from the defaults only in memory.
            return parse(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException | IllegalArgumentException exception) {
            throw new IllegalStateException("Invalid Draconic Next configuration " + file.toAbsolutePath() + ": " + exception.getMessage(), exception);
        }
    }
}
