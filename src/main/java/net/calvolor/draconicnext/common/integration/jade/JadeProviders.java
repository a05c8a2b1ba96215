/*
 * Builds Jade hover tooltips for the mod's machine blocks. Each Provider has two steps. A write
 * step copies selected block-entity fields into a CompoundTag, and a show step turns that tag into
 * gray, translated tooltip lines. On the server, appendServerData runs collect and files the tag
 * under the provider's uid. On the client, appendTooltip reads that entry back and passes it to
 * show. If no entry exists and no server is connected, it collects straight from the client's own
 * block entity instead. Static helpers format energy, percentages and tiers, and ALL lists the
 * fourteen providers.
 */
package net.calvolor.draconicnext.common.integration.jade;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.calvolor.draconicnext.api.crystal.WirelessCrystalController;
import net.calvolor.draconicnext.api.energy.EnergyCoreController;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.api.fusion.FusionController;
import net.calvolor.draconicnext.api.machines.MachineRules;
import net.calvolor.draconicnext.api.reactor.ReactorPhase;
import net.calvolor.draconicnext.api.reactor.ReactorState;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.block.CrystalBlockEntity;
import net.calvolor.draconicnext.common.block.CrystalRelayBlock;
import net.calvolor.draconicnext.common.block.EnergyCoreBlockEntity;
import net.calvolor.draconicnext.common.block.EnergyInfuserBlock;
import net.calvolor.draconicnext.common.block.EnergyInfuserBlockEntity;
import net.calvolor.draconicnext.common.block.EnergyPylonBlockEntity;
import net.calvolor.draconicnext.common.block.EnergyStabilizerBlockEntity;
import net.calvolor.draconicnext.common.block.EnergyStructureBlock;
import net.calvolor.draconicnext.common.block.FlowGateBlock;
import net.calvolor.draconicnext.common.block.FlowGateBlockEntity;
import net.calvolor.draconicnext.common.block.FusionBlock;
import net.calvolor.draconicnext.common.block.FusionCoreBlockEntity;
import net.calvolor.draconicnext.common.block.FusionInjectorBlockEntity;
import net.calvolor.draconicnext.common.block.GeneratorBlock;
import net.calvolor.draconicnext.common.block.GeneratorBlockEntity;
import net.calvolor.draconicnext.common.block.GrinderBlock;
import net.calvolor.draconicnext.common.block.GrinderBlockEntity;
import net.calvolor.draconicnext.common.item.EnergyItem;
import net.calvolor.draconicnext.common.machines.CelestialManipulatorBlock;
import net.calvolor.draconicnext.common.machines.CelestialManipulatorBlockEntity;
import net.calvolor.draconicnext.common.machines.DraconiumChestBlock;
import net.calvolor.draconicnext.common.machines.DraconiumChestBlockEntity;
import net.calvolor.draconicnext.common.machines.EntityDetectorBlock;
import net.calvolor.draconicnext.common.machines.EntityDetectorBlockEntity;
import net.calvolor.draconicnext.common.machines.StabilizedSpawnerBlock;
import net.calvolor.draconicnext.common.machines.StabilizedSpawnerBlockEntity;
import net.calvolor.draconicnext.common.reactor.ReactorComponentBlock;
import net.calvolor.draconicnext.common.reactor.ReactorComponentBlockEntity;
import net.calvolor.draconicnext.common.reactor.ReactorCoreBlock;
import net.calvolor.draconicnext.common.reactor.ReactorCoreBlockEntity;
import net.calvolor.draconicnext.common.tools.ToolTooltips;
import net.calvolor.draconicnext.common.transport.DislocatorReceptacleBlock;
import net.calvolor.draconicnext.common.transport.DislocatorReceptacleBlockEntity;
import net.calvolor.draconicnext.common.wireless.WirelessCrystalBlock;
import net.calvolor.draconicnext.common.wireless.WirelessCrystalBlockEntity;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/**
 * Hover readouts for DraconicNext machines.
 * <p>
 * Each provider captures its block entity's state into a compact
 * {@link CompoundTag} during
 * {@link IServerDataProvider#appendServerData(CompoundTag, BlockAccessor)} and
 * renders it during the client-side tooltip stage. When no server data is
 * available and the server is not connected, the provider reads the client's
 * block entity directly.
 */
final class JadeProviders {

    /**
     * Holds only static providers and helpers, so it is never instantiated.
     */
    private JadeProviders() {}

    /**
     * One machine's hover readout: the fields to capture server-side, and how to
     * render them client-side.
     */
    abstract static class Provider implements IBlockComponentProvider, IServerDataProvider<BlockAccessor> {
        /**
         * Built once from the path given to the constructor. It serves both as the Jade identifier
         * and as the key of this provider's entry inside the shared server-data tag. Because
         * appendServerData and appendTooltip both key off it, the two sides always agree on where
         * the readout lives.
         */
        private final Identifier uid;
        /**
         * Block entity classes whose state is captured server-side. The list is stored as passed
         * in, and nothing in this class checks it against what write actually accepts.
         */
        private final List<Class<?>> serverTargets;
        /**
         * Block classes the client tooltip applies to. Several providers can share a block class
         * (FUSION and INJECTOR both name FusionBlock), and each write rejects block entities it
         * does not handle.
         */
        private final List<Class<? extends Block>> blocks;

        /**
         * The lists are kept as given, so callers should pass immutable lists such as the List.of
         * values used by every provider below.
         */
        Provider(String path, List<Class<?>> serverTargets, List<Class<? extends Block>> blocks) {
            this.uid = DraconicNext.id(path);
            this.serverTargets = serverTargets;
            this.blocks = blocks;
        }

        /**
         * Jade reads this identifier, and the same value keys the captured data.
         */
        @Override
        public final Identifier getUid() {
            return uid;
        }

        /** The block entity classes whose state this provider captures. */
        final List<Class<?>> serverTargets() {
            return serverTargets;
        }

        /** The block classes this provider applies to. */
        final List<Class<? extends Block>> blocks() {
            return blocks;
        }

        /** Capture this block entity's readout fields into {@code out}; true when there is something to show. */
        abstract boolean write(BlockEntity blockEntity, CompoundTag out);

        /** Render a captured readout into tooltip lines. */
        abstract void show(CompoundTag data, Consumer<Component> lines);

        /**
         * Runs on the server side of the data exchange.
         */
        @Override
        public final void appendServerData(CompoundTag data, BlockAccessor accessor) {
            // collect returns null when there is no block entity or write finds nothing to show.
            // In that case no entry is put, and the client later finds this uid missing.
            CompoundTag captured = collect(accessor.getBlockEntity());
            if (captured != null) data.put(uid.toString(), captured);
        }

        /**
         * Client-side rendering step. It runs after any server data for the looked-at block has
         * arrived.
         */
        @Override
        public final void appendTooltip(ITooltip tooltip,
                                        BlockAccessor accessor,
                                        IPluginConfig config) {
            // A missing or non-compound entry becomes null through the Optional, which lets the
            // fallback below take over.
            CompoundTag state = accessor.getServerData().getCompound(uid.toString()).orElse(null);
            // The local block entity is read only when the server is not connected. When a
            // connected server sent no entry, nothing is shown rather than guessing from client
            // state.
            if (state == null && !accessor.isServerConnected()) {
                state = collect(accessor.getBlockEntity()); // no server data: read the client copy
            }
            // A null state means there is nothing to display, so no lines are added.
            if (state != null) show(state, tooltip::add);
        }

        /**
         * Shared by the server and fallback paths, so write may run on either side. That is why
         * FUSION and INJECTOR check isClientSide inside write.
         */
        private CompoundTag collect(BlockEntity blockEntity) {
            // The level check must come first, because several write methods call getLevel() for
            // neighbor signals or isClientSide and would otherwise fail.
            if (blockEntity == null || blockEntity.getLevel() == null) return null;
            // A fresh tag per call, so nothing leaks between blocks.
            var result = new CompoundTag();
            // A false from write discards the partly filled tag entirely. For example, FUSION on
            // the client while idle returns false, so that block shows no lines at all.
            return write(blockEntity, result) ? result : null;
        }
    }

    // --- shared tooltip helpers ------------------------------------------------

    static MutableComponent line(String key, Object... args) {
        // Prefixes every key, so line("paused") looks up "jade.draconicnext.paused", with args
        // filling the translation's placeholders. Gray is only the default, and callers restyle
        // the whole line with a later withStyle, as the red paused lines do.
        return Component.translatable("jade.draconicnext." + key, args)
                        .withStyle(ChatFormatting.GRAY);
    }

    /**
     * Negative amounts are shown as zero, for example -40 becomes formatNumber(0).
     */
    static String energy(long fe) {
        return ToolTooltips.formatNumber(Math.max(0, fe));
    }

    /**
     * The fraction is clamped to 0..1 and scaled to a percentage. Values strictly between 0 and 10
     * keep one decimal: 0.0456 gives "4.6%", 0.456 gives "46%", 0 gives "0%" and 1.5 gives "100%".
     * Locale.ROOT keeps the decimal point independent of the player's locale.
     */
    static String percent(double fraction) {
        double value = Math.clamp(fraction, 0.0, 1.0) * 100.0;
        // One decimal below 10%.
        return String.format(Locale.ROOT, value > 0 && value < 10 ? "%.1f%%" : "%.0f%%", value);
    }

    /**
     * A capacity of zero or less yields "0%" instead of dividing by zero. Otherwise the ratio goes
     * through percent, so 250 of 1000 gives "25%".
     */
    static String percent(long amount, long capacity) {
        return capacity <= 0 ? "0%" : percent(amount / (double) capacity);
    }

    /**
     * String.valueOf lets numbers and strings share this helper, for example value(12, WHITE)
     * becomes a white literal "12".
     */
    static Component value(Object text, ChatFormatting colour) {
        return Component.literal(String.valueOf(text)).withStyle(colour);
    }

    /**
     * The block entity at {@code pos} only when the position is set, its chunk
     * is loaded and the block entity there has the expected type; otherwise null.
     */
    private static <T extends BlockEntity> BlockEntity at(Level level, BlockPos pos, Class<T> type) {
        // Checks run left to right: a null position, then an unloaded chunk, then a type mismatch
        // each yield null before the entity is returned. The result is typed as BlockEntity, so
        // callers still narrow it with instanceof.
        return pos != null && level.hasChunkAt(pos) && type.isInstance(level.getBlockEntity(pos))
               ? level.getBlockEntity(pos) : null;
    }

    // --- the machines ----------------------------------------------------------

    static final Provider GENERATOR = new Provider("generator",
            List.of(GeneratorBlockEntity.class), List.of(GeneratorBlock.class)) {
        // Called by collect on server or client with a non-null block entity that has a level.
        @Override
        boolean write(BlockEntity be, CompoundTag d) {
            if (!(be instanceof GeneratorBlockEntity gen)) return false;
            // The last output reading is stored raw, and the energy helper clamps it when shown.
            d.putLong("output", gen.lastOutput());
            d.putInt("fuel", gen.fuelProgress());
            d.putInt("heat", gen.heat());
            // Paused means a redstone signal reaches the block from any neighbor, read live from
            // the level rather than from the generator itself.
            d.putBoolean("paused", gen.getLevel().hasNeighborSignal(gen.getBlockPos()));
            return true;
        }

        @Override
        void show(CompoundTag d, Consumer<Component> l) {
            // The paused warning comes first so it heads the tooltip.
            if (d.getBooleanOr("paused", false)) {
                l.accept(line("paused").withStyle(ChatFormatting.RED));
            }
            // Output is always shown, and a missing key reads as 0.
            l.accept(line("generator.output", value(energy(d.getLongOr("output", 0)), ChatFormatting.WHITE)));
            int fuel = d.getIntOr("fuel", 0);
            // Fuel is shown only while positive. Both fuel and heat are treated as thousandths:
            // fuel 375 becomes percent(0.375), giving "38%", and heat 50 becomes "5.0%".
            if (fuel > 0) {
                l.accept(line("generator.fuel", value(percent(fuel / 1000.0), ChatFormatting.WHITE)));
            }
            // Heat is always shown, even at "0%".
            l.accept(line("generator.heat", value(percent(d.getIntOr("heat", 0) / 1000.0), ChatFormatting.GOLD)));
        }
    };

    static final Provider GRINDER = new Provider("grinder",
            List.of(GrinderBlockEntity.class), List.of(GrinderBlock.class)) {
        @Override
        boolean write(BlockEntity be, CompoundTag d) {
            if (!(be instanceof GrinderBlockEntity grinder)) return false;
            // Same redstone-pause rule as the generator.
            d.putBoolean("paused", grinder.getLevel().hasNeighborSignal(grinder.getBlockPos()));
            d.putBoolean("active", grinder.active());
            d.putInt("kills", grinder.lastKills());
            return true;
        }

        @Override
        void show(CompoundTag d, Consumer<Component> l) {
            // Paused takes precedence: an unpowered but inactive grinder shows the yellow idle
            // line instead, and an active one shows neither.
            if (d.getBooleanOr("paused", false)) {
                l.accept(line("paused").withStyle(ChatFormatting.RED));
            } else if (!d.getBooleanOr("active", false)) {
                l.accept(line("grinder.idle").withStyle(ChatFormatting.YELLOW));
            }
            // The kill count is always shown, defaulting to 0.
            l.accept(line("grinder.kills", value(d.getIntOr("kills", 0), ChatFormatting.WHITE)));
        }
    };

    static final Provider INFUSER = new Provider("energy_infuser",
            List.of(EnergyInfuserBlockEntity.class), List.of(EnergyInfuserBlock.class)) {
        @Override
        boolean write(BlockEntity be, CompoundTag d) {
            if (!(be instanceof EnergyInfuserBlockEntity infuser)) return false;
            // Charging state and rate are always written, whatever is in the slot.
            d.putBoolean("charging", infuser.charging());
            d.putLong("rate", infuser.lastRate());
            // Only slot 0 is inspected. Its energy is written only when the item is an EnergyItem,
            // so other items leave both keys absent.
            var stack = infuser.getItem(0);
            if (stack.getItem() instanceof EnergyItem item) {
                // Reads the item's energy through detachedEnergy, then copies its amount and
                // capacity.
                EnergyStore store = item.detachedEnergy(stack);
                d.putLong("item", store.amount());
                d.putLong("item_capacity", store.limits().capacity());
            }
            return true;
        }

        @Override
        void show(CompoundTag d, Consumer<Component> l) {
            // The rate line replaces the generic idle line while charging.
            if (d.getBooleanOr("charging", false)) {
                l.accept(line("infuser.charging", value(energy(d.getLongOr("rate", 0)), ChatFormatting.WHITE)));
            } else {
                l.accept(line("idle"));
            }
            // Missing keys default to 0, so cap > 0 hides the item line when no energy item was
            // captured. Example: stored 250 of 1000 shows "25%" plus both formatted amounts.
            long cap = d.getLongOr("item_capacity", 0);
            long stored = d.getLongOr("item", 0);
            if (cap > 0) {
                l.accept(line("infuser.item", value(percent(stored, cap), ChatFormatting.AQUA),
                        energy(stored), energy(cap)));
            }
        }
    };

    // The fusion core reports the whole fusion; an injector reports only its own
    // tier, mode and charge.

    static final Provider FUSION = new Provider("fusion_core",
            List.of(FusionCoreBlockEntity.class), List.of(FusionBlock.class)) {
        @Override
        boolean write(BlockEntity be, CompoundTag d) {
            // Phase, progress and, when not idle, injector counts and tier are written on both
            // sides. The recipe preview is computed only on the server.
            if (!(be instanceof FusionCoreBlockEntity core)) return false;
            boolean client = core.getLevel().isClientSide();
            // The client copy uses its own synced phase accessor rather than the server-side one.
            FusionController.Phase phase = client ? core.clientPhase() : core.phase();
            d.putString("phase", phase.name());
            d.putInt("progress", core.progressPermille());
            if (phase != FusionController.Phase.IDLE) {
                d.putInt("injectors", core.participants().size());
                d.putInt("charged", core.chargedInjectors());
                // The tier is written only when a plan exists, so show's tier line can be absent
                // even mid-fusion.
                if (core.plan() != null) d.putInt("tier", core.plan().recipeTier());
            }
            // The client fallback stops before the preview. An idle client core returns false, so
            // it shows no lines.
            if (client) return phase != FusionController.Phase.IDLE;
            // An idle core with an empty input slot has nothing to preview.
            if (phase == FusionController.Phase.IDLE && core.getItem(0).isEmpty()) return true;
            var preview = core.preview();
            d.putInt("status", preview.status());
            // Status 0 stops before energy and output, so show prints only the no-recipe line.
            if (preview.status() == 0) return true;
            d.putLong("energy", preview.energy());
            d.putLong("charged_energy", preview.charged());
            if (!preview.output().isEmpty()) {
                // The output is stored by registry id so the client can rebuild the item and its
                // name.
                d.putString("output",
                        BuiltInRegistries.ITEM.getKey(preview.output().getItem()).toString());
            }
            return true;
        }

        @Override
        void show(CompoundTag d, Consumer<Component> l) {
            FusionController.Phase phase;
            // An unrecognised phase name falls back to IDLE instead of throwing.
            try {
                phase = FusionController.Phase.valueOf(d.getStringOr("phase", "IDLE"));
            } catch (IllegalArgumentException unknown) {
                phase = FusionController.Phase.IDLE;
            }
            int permille = d.getIntOr("progress", 0);
            // Progress is in thousandths: 640 gives percent(0.64), which is "64%".
            String progress = percent(permille / 1000.0);
            switch (phase) {
                case IDLE -> {
                    // Status codes map to lines as follows: 1 can craft (green), 0 no recipe, 2
                    // tier too low (red), 3 output obstructed (red). Any other value, including
                    // the -1 default, prints nothing.
                    int status = d.getIntOr("status", -1);
                    if (status == 1) {
                        l.accept(line("fusion.can_craft").withStyle(ChatFormatting.GREEN));
                    } else if (status == 0) {
                        l.accept(line("fusion.no_recipe"));
                    } else if (status == 2) {
                        l.accept(line("fusion.tier_low").withStyle(ChatFormatting.RED));
                    } else if (status == 3) {
                        l.accept(line("fusion.output_obstructed").withStyle(ChatFormatting.RED));
                    }
                }
                case CHARGING -> {
                    l.accept(line("fusion.charging", value(progress, ChatFormatting.GOLD)));
                    // The injector ratio appears only when a count was written and is positive.
                    int injectors = d.getIntOr("injectors", 0);
                    if (injectors > 0) {
                        l.accept(line("fusion.injectors_charged",
                                value(d.getIntOr("charged", 0), ChatFormatting.WHITE), injectors));
                    }
                }
                case FUSING, READY -> {
                    // READY always shows the last stage.
                    int stage = phase == FusionController.Phase.READY
                            ? 2
                            : FusionCoreBlockEntity.fusingStage(permille / 1000.0F);
                    l.accept(line("fusion.fusing_stage",
                            Component.translatable("jade.draconicnext.fusion.stage." + STAGES[stage])
                                    .withStyle(ChatFormatting.LIGHT_PURPLE),
                            value(progress, ChatFormatting.GOLD)));
                }
                default -> {
                }
            }
            // The tier line appears only for an active fusion whose plan supplied a tier.
            if (phase != FusionController.Phase.IDLE && d.contains("tier")) {
                l.accept(line("fusion.recipe_tier", tier(d.getIntOr("tier", 0))));
            }
            // A malformed id makes tryParse return null, which map turns into empty, and an
            // unknown id also gives empty, so no output line is shown.
            Optional<Item> output = d.getString("output")
                    .map(Identifier::tryParse)
                    .flatMap(BuiltInRegistries.ITEM::getOptional);
            output.ifPresent(item -> l.accept(line("fusion.output",
                    new ItemStack(item).getHoverName().copy().withStyle(ChatFormatting.WHITE))));
            // The energy line needs a positive cost, which only the server's preview writes.
            // Example: 500 charged of 2000 reads "25%".
            long cost = d.getLongOr("energy", 0);
            if (cost > 0) {
                long charged = d.getLongOr("charged_energy", 0);
                l.accept(line("fusion.energy", value(energy(charged), ChatFormatting.WHITE),
                        energy(cost), percent(charged, cost)));
            }
        }
    };

    /**
     * Stage words in order, indexed by the fusing stage number.
     */
    static final String[] STAGES = {"lift", "orbit", "converge"};
    /**
     * Tier words in order, indexed by tier number after clamping.
     */
    static final String[] TIERS = {"basic", "wyvern", "draconic", "chaotic"};

    /** A fusion or injector tier as a translated word. */
    static Component tier(int tier) {
        // Out-of-range tiers clamp to the ends, so -1 shows "basic" and 9 shows "chaotic".
        return Component.translatable("jade.draconicnext.fusion.tier."
                + TIERS[Math.clamp(tier, 0, TIERS.length - 1)]).withStyle(ChatFormatting.WHITE);
    }

    static final Provider INJECTOR = new Provider("fusion_injector",
            List.of(FusionInjectorBlockEntity.class), List.of(FusionBlock.class)) {
        @Override
        boolean write(BlockEntity be, CompoundTag d) {
            // Tier and single-item mode are written on both sides.
            if (!(be instanceof FusionInjectorBlockEntity injector)) return false;
            boolean client = injector.getLevel().isClientSide();
            d.putInt("tier", injector.tier());
            d.putBoolean("single", injector.singleItem());
            // On the client the phase is forced to IDLE, so the fallback view shows only tier and
            // single-item lines.
            FusionController.Phase phase = client
                    ? FusionController.Phase.IDLE
                    : injector.ownerPhase();
            d.putString("phase", phase.name());
            // The charge fraction is scaled to thousandths and rounded, for example 0.4567 becomes
            // 457.
            d.putInt("charge", Math.round(
                    (client ? injector.clientCharge() : injector.chargeFraction()) * 1000));
            return true;
        }

        @Override
        void show(CompoundTag d, Consumer<Component> l) {
            // The tier line always appears and reuses the fusion tier words.
            l.accept(line("injector.tier", tier(d.getIntOr("tier", 0))));
            boolean single = d.getBooleanOr("single", false);
            // Single-item mode shows as an active (green) or inactive (white) word.
            l.accept(line("injector.single_item",
                    Component.translatable(single ? "jade.draconicnext.injector.active"
                                    : "jade.draconicnext.injector.inactive")
                            .withStyle(single ? ChatFormatting.GREEN : ChatFormatting.WHITE)));
            String phase = d.getStringOr("phase", "IDLE");
            int charge = d.getIntOr("charge", 0);
            // Phase names are compared as strings because the tag stores the enum name. A charge
            // of 1000 or more shows the green charged line instead of a percentage.
            if (phase.equals(FusionController.Phase.CHARGING.name())) {
                l.accept(charge >= 1000
                        ? line("injector.charged").withStyle(ChatFormatting.GREEN)
                        : line("injector.charging",
                                value(percent(charge / 1000.0), ChatFormatting.GOLD)));
            } else if (phase.equals(FusionController.Phase.FUSING.name())
                    || phase.equals(FusionController.Phase.READY.name())) {
                // FUSING and READY share a single fixed line.
                l.accept(line("injector.fusing").withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }
    };

    static final Provider ENERGY_CORE = new Provider("energy_core",
            List.of(EnergyCoreBlockEntity.class, EnergyStabilizerBlockEntity.class,
                    EnergyPylonBlockEntity.class),
            List.of(EnergyStructureBlock.class)) {
        @Override
        boolean write(BlockEntity be, CompoundTag d) {
            Level level = be.getLevel();
            // Resolves whichever energy-structure part is looked at to its core block entity, or
            // null when none is reachable.
            BlockEntity core = switch (be) {
                case EnergyCoreBlockEntity main -> main;
                case EnergyStabilizerBlockEntity stabilizer -> {
                    // A member stabilizer defers to the stabilizer at its controller position. The
                    // core is then whatever that root stabilizer's claimant points to, and each
                    // lookup goes through at, so unloaded chunks or wrong types end in null.
                    BlockEntity root = stabilizer.member()
                            ? at(level, stabilizer.controllerPos(), EnergyStabilizerBlockEntity.class)
                            : stabilizer;
                    yield root instanceof EnergyStabilizerBlockEntity claim
                            ? at(level, claim.claimant(), EnergyCoreBlockEntity.class) : null;
                }
                case EnergyPylonBlockEntity pylon -> {
                    // Pylon lines are written before the core is resolved, so they survive even
                    // when no core is connected.
                    d.putBoolean("pylon", true);
                    // Port direction is read from the block state.
                    d.putBoolean("output", pylon.getBlockState().getValue(EnergyStructureBlock.OUTPUT));
                    // A lens value of 0 is recorded as no lens.
                    d.putBoolean("lens", pylon.lens() != 0);
                    yield pylon.connectedCore();
                }
                // Any other block entity yields no core. A stabilizer with no core therefore
                // writes nothing and returns false below.
                default -> null;
            };
            if (core instanceof EnergyCoreBlockEntity main) {
                EnergyCoreController controller = main.controller();
                // "remote" = the looked-at block is not the core itself.
                d.putBoolean("remote", main != be);
                d.putInt("tier", controller.tier());
                d.putString("phase", controller.phase().name());
                d.putDouble("forming", controller.formingProgress());
                d.putLong("stored", controller.energy().amount());
                d.putLong("capacity", controller.energy().limits().capacity());
                // The rate comes from the core block entity, not the controller, and is signed.
                d.putLong("rate", main.transferRate());
                return true;
            }
            // A pylon with no reachable core still shows its own lines.
            return d.contains("pylon");
        }

        @Override
        void show(CompoundTag d, Consumer<Component> lines) {
            // Pylon lines come first: the input/output mode, then the missing-lens warning, which
            // takes priority over the missing-core warning.
            if (d.getBooleanOr("pylon", false)) {
                boolean output = d.getBooleanOr("output", false);
                lines.accept(line("pylon.mode",
                        Component.translatable(output ? "jade.draconicnext.output"
                                : "jade.draconicnext.input")
                                .withStyle(ChatFormatting.WHITE)));
                if (!d.getBooleanOr("lens", false)) {
                    lines.accept(line("pylon.no_lens").withStyle(ChatFormatting.RED));
                } else if (!d.contains("tier")) {
                    lines.accept(line("pylon.no_core").withStyle(ChatFormatting.RED));
                }
            }
            // Everything below needs core data. The "tier" key stands in for "a core was found".
            if (!d.contains("tier")) return;
            boolean remote = d.getBooleanOr("remote", false);
            // Tier defaults to 1 here, unlike the fusion helpers' 0.
            lines.accept(line("energy_core.tier", value(d.getIntOr("tier", 1), ChatFormatting.WHITE)));
            String phase = d.getStringOr("phase", "IDLE");
            // Forming shows its progress, given as a fraction. Every other phase name is ONLINE
            // (green) or reported as offline (red).
            if (phase.equals(EnergyCoreController.Phase.FORMING.name())) {
                lines.accept(line("energy_core.forming",
                        value(percent(d.getDoubleOr("forming", 0)), ChatFormatting.GOLD)));
            } else {
                boolean online = phase.equals(EnergyCoreController.Phase.ONLINE.name());
                lines.accept(line(online ? "energy_core.online" : "energy_core.offline")
                        .withStyle(online ? ChatFormatting.GREEN : ChatFormatting.RED));
            }
            long stored = d.getLongOr("stored", 0);
            long capacity = d.getLongOr("capacity", 0);
            // Stored energy is listed only for remote blocks that are not pylons.
            if (remote && !d.getBooleanOr("pylon", false)) {
                lines.accept(line("stored", value(energy(stored), ChatFormatting.WHITE),
                        energy(capacity), percent(stored, capacity)));
            }
            long rate = d.getLongOr("rate", 0);
            // A zero rate hides the line. Otherwise the sign is added by hand, so -1500 becomes
            // red "-" followed by energy(1500).
            if (rate != 0) {
                lines.accept(line("energy_core.rate",
                        value((rate > 0 ? "+" : "-") + energy(Math.abs(rate)),
                                rate > 0 ? ChatFormatting.GREEN : ChatFormatting.RED)));
            }
        }
    };

    static final Provider REACTOR = new Provider("reactor",
            List.of(ReactorCoreBlockEntity.class, ReactorComponentBlockEntity.class),
            List.of(ReactorCoreBlock.class, ReactorComponentBlock.class)) {
        @Override
        boolean write(BlockEntity be, CompoundTag d) {
            ReactorCoreBlockEntity core;
            // A component always records its redstone signal name in lower case, which later forms
            // the signal translation key.
            if (be instanceof ReactorComponentBlockEntity part) {
                d.putString("signal", part.signal().name().toLowerCase(Locale.ROOT));
                core = part.core();
                // An unlinked component returns true with only the signal and unlinked flag, so
                // its tooltip shows the warning and signal lines.
                if (core == null) {
                    d.putBoolean("unlinked", true);
                    return true;
                }
            } else if (be instanceof ReactorCoreBlockEntity self) {
                core = self;
            } else {
                return false;
            }

            // The state is read from one snapshot. Stability, rates and the countdown come from
            // separate calls.
            ReactorState state = core.controller().snapshot();
            d.putString("phase", state.phase().name());
            d.putString("stability", core.controller().stability().name());
            d.putDouble("temperature", state.temperature());
            // Containment is stored as a 0..1 ratio, with a zero or negative maximum giving 0.
            d.putDouble("containment", state.maxContainment() <= 0 ? 0
                    : state.containment() / state.maxContainment());
            d.putLong("reservoir", state.reservoir());
            d.putLong("max_reservoir", state.maxReservoir());
            // Burn-up is chaos over the fuel-plus-chaos total: fuel 3 and chaos 1 give 0.25. A
            // total of 0 or less stores 0.
            double fuelTotal = state.fuel() + state.chaos();
            d.putDouble("fuel", fuelTotal);
            d.putDouble("burn_up", fuelTotal <= 0 ? 0 : state.chaos() / fuelTotal);
            d.putDouble("generation", core.rates().generation());
            d.putBoolean("fail_safe", state.failSafe());
            // The countdown exists only in the BEYOND_HOPE phase, and its absence is what hides
            // the detonation line.
            if (state.phase() == ReactorPhase.BEYOND_HOPE) {
                d.putInt("countdown", core.explosionCountdown());
            }
            return true;
        }

        @Override
        void show(CompoundTag d, Consumer<Component> lines) {
            // Unlinked components skip the whole core section. A block with neither key shows at
            // most the signal line.
            if (d.getBooleanOr("unlinked", false)) {
                // A component with no linked core.
                lines.accept(line("reactor.unlinked").withStyle(ChatFormatting.RED));
            } else if (d.contains("phase")) {
                // The lower-cased enum name forms the status translation key, for example
                // "gui.draconicnext.reactor.status.running".
                String phase = d.getStringOr("phase", "INVALID").toLowerCase(Locale.ROOT);
                // Running, warming up and stopping count as online: they get green text and a
                // stability suffix.
                boolean online = phase.equals("running") || phase.equals("warming_up")
                        || phase.equals("stopping");
                net.minecraft.network.chat.MutableComponent status = Component.translatable(
                        "gui.draconicnext.reactor.status." + phase)
                        .withStyle(phase.equals("beyond_hope") ? ChatFormatting.DARK_RED
                                : online ? ChatFormatting.GREEN : ChatFormatting.WHITE);
                if (online) {
                    String stability = d.getStringOr("stability", "STABLE")
                            .toLowerCase(Locale.ROOT);
                    // The stability word is added in parentheses and colored green for stable,
                    // yellow for strained and red for anything else.
                    status.append(Component.literal(" (")
                            .append(Component.translatable("gui.draconicnext.reactor.stability." + stability))
                            .append(")")
                            .withStyle(stability.equals("stable") ? ChatFormatting.GREEN
                                    : stability.equals("strained") ? ChatFormatting.YELLOW
                                    : ChatFormatting.RED));
                }
                lines.accept(line("reactor.status", status));
                // -1 marks "no countdown". The value is divided by 20 with integer truncation, so
                // 59 shows 2.
                int countdown = d.getIntOr("countdown", -1);
                if (countdown >= 0) {
                    lines.accept(line("reactor.detonation",
                            value(countdown / 20, ChatFormatting.DARK_RED))
                            .withStyle(ChatFormatting.RED));
                }
                // Temperature is shown with grouping and no decimals, for example 8,450 in red.
                // Above 5000 is gold, and 8000 or below is white.
                double temperature = d.getDoubleOr("temperature", 20.0);
                lines.accept(line("reactor.temperature", value(
                        String.format(Locale.ROOT, "%,.0f", temperature),
                        temperature > 8000 ? ChatFormatting.RED
                                : temperature > 5000 ? ChatFormatting.GOLD
                                : ChatFormatting.WHITE)));
                double containment = d.getDoubleOr("containment", 0);
                // By operator precedence this reads (neither cold nor invalid) or containment
                // above zero. A cold reactor still shows any remaining containment. The color is
                // red below 0.25, gold below 0.5, otherwise aqua.
                if (!phase.equals("cold") && !phase.equals("invalid") || containment > 0) {
                    lines.accept(line("reactor.containment", value(percent(containment),
                            containment < 0.25 ? ChatFormatting.RED
                                    : containment < 0.5 ? ChatFormatting.GOLD : ChatFormatting.AQUA)));
                }
                long reservoir = d.getLongOr("reservoir", 0);
                long maxReservoir = d.getLongOr("max_reservoir", 0);
                // The reservoir line needs a positive maximum, so an empty-capacity reactor hides
                // it.
                if (maxReservoir > 0) {
                    lines.accept(line("reactor.reservoir", value(energy(reservoir), ChatFormatting.WHITE),
                            energy(maxReservoir), percent(reservoir, maxReservoir)));
                }
                double generation = d.getDoubleOr("generation", 0);
                // Generation is a double, rounded to a whole number before formatting, and shown
                // only while positive.
                if (generation > 0) {
                    lines.accept(line("reactor.generation", value(energy(Math.round(generation)),
                            ChatFormatting.WHITE)));
                }
                // Zero total fuel replaces the burn-up line with a yellow no-fuel warning.
                if (d.getDoubleOr("fuel", 0) > 0) {
                    lines.accept(line("reactor.burn_up",
                            value(percent(d.getDoubleOr("burn_up", 0)), ChatFormatting.WHITE)));
                } else {
                    lines.accept(line("reactor.no_fuel").withStyle(ChatFormatting.YELLOW));
                }
                if (d.getBooleanOr("fail_safe", false)) {
                    lines.accept(line("reactor.fail_safe"));
                }
            }
            // Added last, for components only. The key ends in ".btn", reusing the GUI button
            // text.
            d.getString("signal").ifPresent(name -> lines.accept(
                    line("reactor.signal", Component.translatable(
                            "gui.draconicnext.reactor.signal." + name + ".btn")
                            .withStyle(ChatFormatting.WHITE))));
        }
    };

    static final Provider FLOW_GATE = new Provider("flow_gate",
            List.of(FlowGateBlockEntity.class), List.of(FlowGateBlock.class)) {
        @Override
        boolean write(BlockEntity be, CompoundTag d) {
            if (!(be instanceof FlowGateBlockEntity gate)) return false;
            // The fluid flag switches only the unit suffix. Amounts go through the same energy
            // formatter either way.
            d.putBoolean("fluid", gate.fluid());
            d.putLong("limit", gate.currentLimit());
            d.putLong("low", gate.controller().low());
            d.putLong("high", gate.controller().high());
            // The response mode is stored in lower case to form its translation key suffix.
            d.putString("response", gate.controller().response().name().toLowerCase(Locale.ROOT));
            d.putInt("signal", gate.signal());
            return true;
        }

        @Override
        void show(CompoundTag d, Consumer<Component> l) {
            // Chosen once and appended to the limit and to both ends of the range.
            String unit = d.getBooleanOr("fluid", false) ? " mB/t" : " FE/t";
            l.accept(line("flow_gate.limit",
                    value(energy(d.getLongOr("limit", 0)) + unit, ChatFormatting.WHITE)));
            l.accept(line("flow_gate.range", energy(d.getLongOr("low", 0)) + unit,
                    energy(d.getLongOr("high", 0)) + unit));
            // The signal value is shown in red beside the translated response mode, which defaults
            // to "smooth".
            l.accept(line("flow_gate.signal", value(d.getIntOr("signal", 0), ChatFormatting.RED),
                    Component.translatable("gui.draconicnext.flow_gate.response."
                            + d.getStringOr("response", "smooth"))));
        }
    };

    static final Provider CRYSTAL = new Provider("crystal",
            List.of(CrystalBlockEntity.class, WirelessCrystalBlockEntity.class),
            List.of(CrystalRelayBlock.class, WirelessCrystalBlock.class)) {
        @Override
        boolean write(BlockEntity be, CompoundTag d) {
            // Relay crystals report links and, when direct, their output state from the block
            // state.
            if (be instanceof CrystalBlockEntity crystal) {
                d.putInt("links", crystal.controller().links().size());
                d.putInt("max_links", crystal.controller().maxLinks());
                // Only direct crystals report a mode.
                if (crystal.direct()) {
                    d.putBoolean("output", crystal.getBlockState().getValue(CrystalRelayBlock.OUTPUT));
                }
                return true;
            }
            // Wireless crystals also report receivers, and their output flag is the inverse of
            // input mode.
            if (be instanceof WirelessCrystalBlockEntity transmitter) {
                WirelessCrystalController controller = transmitter.controller();
                d.putInt("links", controller.links().size());
                d.putInt("max_links", controller.maxLinks());
                d.putInt("receivers", controller.receivers().size());
                d.putInt("max_receivers", controller.maxReceivers());
                d.putBoolean("output", !controller.inputMode());
                return true;
            }
            return false;
        }

        @Override
        void show(CompoundTag d, Consumer<Component> l) {
            l.accept(line("crystal.links", value(d.getIntOr("links", 0), ChatFormatting.WHITE),
                    d.getIntOr("max_links", 0)));
            // The receiver line appears only for wireless crystals, the only ones that write
            // "receivers".
            if (d.contains("receivers")) {
                l.accept(line("crystal.receivers", value(d.getIntOr("receivers", 0), ChatFormatting.WHITE),
                        d.getIntOr("max_receivers", 0)));
            }
            // The mode line appears only when "output" was written.
            d.getBoolean("output").ifPresent(output -> l.accept(
                    line("crystal.mode", Component.translatable(output
                            ? "jade.draconicnext.output"
                            : "jade.draconicnext.input").withStyle(ChatFormatting.WHITE))));
        }
    };

    static final Provider CHEST = new Provider("draconium_chest",
            List.of(DraconiumChestBlockEntity.class), List.of(DraconiumChestBlock.class)) {
        @Override
        boolean write(BlockEntity be, CompoundTag d) {
            if (!(be instanceof DraconiumChestBlockEntity chest)) return false;
            // The lower-cased mode name forms the chest mode translation key, defaulting to "off".
            d.putString("mode", chest.mode().name().toLowerCase(Locale.ROOT));
            d.putInt("heat", chest.heat());
            d.putDouble("progress", chest.smeltProgress());
            return true;
        }

        @Override
        void show(CompoundTag d, Consumer<Component> l) {
            l.accept(line("chest.mode", Component.translatable(
                    "jade.draconicnext.chest.mode." + d.getStringOr("mode", "off"))
                    .withStyle(ChatFormatting.WHITE)));
            int heat = d.getIntOr("heat", 0);
            // Heat is in thousandths (250 gives "25%") and hidden at 0.
            if (heat > 0) {
                l.accept(line("chest.heat", value(percent(heat / 1000.0), ChatFormatting.GOLD)));
            }
            double progress = d.getDoubleOr("progress", 0);
            // Progress is already a fraction, so 0.5 gives "50%". It is hidden at 0.
            if (progress > 0) {
                l.accept(line("chest.progress", value(percent(progress), ChatFormatting.WHITE)));
            }
        }
    };

    /** Shows the machine's work phase and redstone mode. */
    static final Provider CELESTIAL = new Provider("celestial_manipulator",
            List.of(CelestialManipulatorBlockEntity.class), List.of(CelestialManipulatorBlock.class)) {
        @Override
        boolean write(BlockEntity be, CompoundTag d) {
            if (!(be instanceof CelestialManipulatorBlockEntity manipulator)) return false;
            // The phase is stored in lower case, and show uses it directly as part of a line key.
            d.putString("phase", manipulator.phase().name().toLowerCase(Locale.ROOT));
            d.putInt("mode", manipulator.rsMode());
            return true;
        }

        @Override
        void show(CompoundTag d, Consumer<Component> l) {
            String phase = d.getStringOr("phase", "idle");
            // Idle adds no line. Any other phase looks up "jade.draconicnext.celestial." followed
            // by its name.
            if (!phase.equals("idle")) {
                l.accept(line("celestial." + phase).withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            // The mode is clamped to valid CelestialAction indexes, so a stored value past the end
            // shows the last entry and negatives show entry 0. Its text uses a "gui.de.celMod.rs."
            // key, not a Jade key.
            int index = Math.clamp(d.getIntOr("mode", 0), 0, MachineRules.CelestialAction.values().length - 1);
            l.accept(line("celestial.redstone", Component.translatable(
                    "gui.de.celMod.rs." + index)
                    .withStyle(ChatFormatting.WHITE)));
        }
    };

    static final Provider DETECTOR = new Provider("entity_detector",
            List.of(EntityDetectorBlockEntity.class), List.of(EntityDetectorBlock.class)) {
        @Override
        boolean write(BlockEntity be, CompoundTag d) {
            if (!(be instanceof EntityDetectorBlockEntity detector)) return false;
            // Range, interval and pulse mode come from the settings config. Output and scan cost
            // come from the detector itself.
            MachineRules.DetectorConfig config = detector.settings().config();
            d.putInt("output", detector.output());
            d.putInt("range", config.range());
            d.putInt("interval", config.scanInterval());
            // Only the advanced detector reports a mode.
            if (detector.advanced()) {
                d.putBoolean("pulse", config.pulseMode());
            }
            d.putLong("cost", detector.scanCost());
            return true;
        }

        @Override
        void show(CompoundTag d, Consumer<Component> l) {
            l.accept(line("detector.output", value(d.getIntOr("output", 0), ChatFormatting.RED)));
            l.accept(line("detector.range",
                    value(d.getIntOr("range", 0), ChatFormatting.WHITE),
                    value(String.format(Locale.ROOT, "%.1f", d.getIntOr("interval", 0) / 20.0),
                            ChatFormatting.WHITE)));
            d.getBoolean("pulse").ifPresent(pulse -> l.accept(line("detector.mode",
                    Component.translatable(pulse ? "jade.draconicnext.detector.pulse"
                            : "jade.draconicnext.detector.level")
                            .withStyle(ChatFormatting.WHITE))));
            l.accept(line("detector.cost", value(energy(d.getLongOr("cost", 0)), ChatFormatting.WHITE)));
        }
    };

    static final Provider SPAWNER = new Provider("stabilized_spawner",
            List.of(StabilizedSpawnerBlockEntity.class), List.of(StabilizedSpawnerBlock.class)) {
        @Override
        boolean write(BlockEntity be, CompoundTag d) {
            // Tier, active state and redstone power are always written. The mob id is written only
            // when an entity type is set.
            if (!(be instanceof StabilizedSpawnerBlockEntity spawner)) return false;
            d.putInt("tier", spawner.tier());
            spawner.entityType().ifPresent(type -> d.putString("mob",
                    BuiltInRegistries.ENTITY_TYPE.getKey(type).toString()));
            d.putBoolean("active", spawner.active());
            // Redstone power is read from the level's neighbor signal, like the generator's pause
            // check.
            d.putBoolean("powered", spawner.getLevel().hasNeighborSignal(spawner.getBlockPos()));
            return true;
        }

        @Override
        void show(CompoundTag d, Consumer<Component> l) {
            // A missing, malformed or unregistered id leaves type empty, which shows the yellow
            // empty line instead of a mob name.
            Optional<EntityType<?>> type = d.getString("mob")
                    .map(Identifier::tryParse)
                    .flatMap(BuiltInRegistries.ENTITY_TYPE::getOptional);
            l.accept(type
                    .map(found -> line("spawner.mob",
                            found.getDescription().copy().withStyle(ChatFormatting.WHITE)))
                    .orElseGet(() -> line("spawner.empty").withStyle(ChatFormatting.YELLOW)));
            // The tier is clamped to 0..3 before forming the "gui.draconicnext.spawner_tier." key.
            l.accept(line("spawner.tier", Component.translatable(
                    "gui.draconicnext.spawner_tier."
                            + Math.clamp(d.getIntOr("tier", 0), 0, 3))
                    .withStyle(ChatFormatting.WHITE)));
            // Power takes precedence. The inactive warning appears only when a mob is set and the
            // spawner is unpowered.
            if (d.getBooleanOr("powered", false)) {
                l.accept(line("paused").withStyle(ChatFormatting.RED));
            } else if (type.isPresent() && !d.getBooleanOr("active", false)) {
                l.accept(line("spawner.inactive").withStyle(ChatFormatting.YELLOW));
            }
        }
    };

    static final Provider RECEPTACLE = new Provider("dislocator_receptacle",
            List.of(DislocatorReceptacleBlockEntity.class), List.of(DislocatorReceptacleBlock.class)) {
        @Override
        boolean write(BlockEntity be, CompoundTag d) {
            if (!(be instanceof DislocatorReceptacleBlockEntity receptacle)) return false;
            // The receptacle's active state is stored as "open".
            d.putBoolean("open", receptacle.active());
            return true;
        }

        @Override
        void show(CompoundTag d, Consumer<Component> l) {
            // A single line: the open word in light purple or the closed word in gray.
            boolean open = d.getBooleanOr("open", false);
            l.accept(line(open ? "receptacle.open" : "receptacle.closed")
                    .withStyle(open ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GRAY));
        }
    };

    // --- the registry ----------------------------------------------------------

    /** Every provider. */
    static final List<Provider> ALL = List.of(
            GENERATOR,
            GRINDER,
            INFUSER,
            FUSION,
            INJECTOR,
            ENERGY_CORE,
            REACTOR,
            FLOW_GATE,
            CRYSTAL,
            CHEST,
            CELESTIAL,
            DETECTOR,
            SPAWNER,
            RECEPTACLE
    );
}
