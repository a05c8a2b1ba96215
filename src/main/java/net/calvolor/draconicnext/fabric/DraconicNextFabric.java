/*
 * Adapts the shared Draconic core to Fabric, both as the mod entry point and as the Platform
 * implementation that common code calls for registration, networking and energy transfer.
 * onInitialize first hands this object to DraconicNext.initialize, then reads the resulting
 * content suppliers to attach sided energy, fluid and item providers to block entities. It also
 * wires commands, tick and chunk listeners, payload types, an attack hook and ore features. The
 * energy methods first use the Team Reborn integration when that mod is loaded; otherwise they
 * fall back to the ENERGY lookup or EnergyItem stacks and move energy through the core's
 * transferEnergy.
 */
package net.calvolor.draconicnext.fabric;

import java.nio.file.Path;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.lookup.v1.block.BlockApiLookup;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ContainerStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemStorage;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.calvolor.draconicnext.api.CoreFactories;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.block.EnergyEndpoints;
import net.calvolor.draconicnext.common.block.EnergyOwner;
import net.calvolor.draconicnext.common.block.GrinderBlockEntity;
import net.calvolor.draconicnext.common.commands.DECommands;
import net.calvolor.draconicnext.common.guardian.GuardianCommands;
import net.calvolor.draconicnext.common.guardian.GuardianContent;
import net.calvolor.draconicnext.common.guardian.GuardianFights;
import net.calvolor.draconicnext.common.item.DislocatorItem;
import net.calvolor.draconicnext.common.item.EnergyItem;
import net.calvolor.draconicnext.common.network.DEPayloads;
import net.calvolor.draconicnext.common.platform.Platform;
import net.calvolor.draconicnext.common.recipe.FusionRecipesPayload;
import net.calvolor.draconicnext.common.world.WorldTasks;
import net.calvolor.draconicnext.common.world.scar.BlastScars;
import net.calvolor.draconicnext.fabric.world.FabricWorldgen;

public final class DraconicNextFabric implements ModInitializer, Platform {

    /**
     * Block lookup keyed by the id "long_energy" and queried with a side Direction; providers are
     * attached in onInitialize and queried by pushEnergy and pullEnergy.
     */
    public static final BlockApiLookup<EnergyStore, Direction> ENERGY =
            BlockApiLookup.get(DraconicNext.id("long_energy"), EnergyStore.class, Direction.class);

    @Override
    public Path configDirectory() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public void onInitialize() {
        // Runs first because every later line that reads DraconicNext.content() depends on the
        // entries created during this initialization.
        DraconicNext.initialize(CoreFactories.load(), this);
        FabricWorldgen.register();
        // Both command sets register on every dispatcher rebuild; the environment argument is
        // ignored, so they exist on dedicated and integrated servers alike.
        CommandRegistrationCallback.EVENT.register((dispatcher, context, environment) -> DECommands.register(dispatcher, context));
        CommandRegistrationCallback.EVENT.register((dispatcher, context, environment) -> GuardianCommands.register(dispatcher, context));
        // These three handlers run at the end of each server level's tick and receive that
        // ServerLevel.
        ServerTickEvents.END_LEVEL_TICK.register(GuardianFights::tick);
        ServerTickEvents.END_LEVEL_TICK.register(WorldTasks::tick);
        ServerTickEvents.END_LEVEL_TICK.register(BlastScars::tick);
        // Chunk loads are also reported to BlastScars, so its per-chunk handling covers chunks
        // that load after the scars were recorded.
        ServerChunkEvents.CHUNK_LOAD.register(BlastScars::onChunkLoaded);
        GuardianContent.get().registerAttributes(FabricDefaultAttributeRegistry::register);
        // A flow gate in energy mode exposes a store only on its two axis faces, its facing side
        // and the opposite side. Fluid gates and the four lateral faces get null, so the lookup
        // finds nothing there.
        ENERGY.registerForBlockEntity((gate, side) ->
                        !gate.fluid() && (side == gate.direction() || side == gate.direction().getOpposite())
                                ? new FabricGateEnergyStore(gate, side) : null,
                DraconicNext.content().flowGateEntity.get());
        // A fluid-mode gate accepts fluid only on the face opposite its direction, which is the
        // input side that FabricFluidGate.supportsInsertion also checks.
        FluidStorage.SIDED.registerForBlockEntity((gate, side) ->
                        gate.fluid() && side == gate.direction().getOpposite() ? new FabricFluidGate(gate, side) : null,
                DraconicNext.content().flowGateEntity.get());
        // Each serverbound payload gets both a codec registration and a receiver; clientbound ones
        // only need their codec here, because the client side attaches the handlers.
        for (DEPayloads.Serverbound<?> payload : DEPayloads.SERVERBOUND) {
            registerServerbound(payload);
        }
        for (DEPayloads.Clientbound<?> payload : DEPayloads.CLIENTBOUND) {
            registerClientboundType(payload);
        }
        // Fires when a player joins and when datapacks are reloaded, so each player receives the
        // current fusion recipe set.
        ServerLifecycleEvents.SYNC_DATA_PACK_CONTENTS.register((player, joined) -> FusionRecipesPayload.send(player));
        // Holding a Dislocator turns a left-click on an entity into a teleport attempt instead of
        // an attack.
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.getItem() instanceof DislocatorItem item) {
                // Teleport runs only on the server copy of the player, and only when that player
                // may build and may interact at the target entity's block position.
                if (player instanceof ServerPlayer user && player.mayBuild() && world.mayInteract(player, entity.blockPosition())) {
                    item.teleport(stack, user, entity, hand, true);
                }
                // SUCCESS is returned even when the checks fail, so a Dislocator never deals
                // attack damage.
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.PASS;
        });
        // Relays choose per side and may return null. The fusion injector exposes its store only
        // on sides where acceptsEnergy holds, and the grinder exposes its input buffer. The
        // remaining entities expose the same store on every side.
        ENERGY.registerForBlockEntity((owner, side) -> owner.externalEnergy(side), DraconicNext.content().relayEntity.get());
        ENERGY.registerForBlockEntity((owner, side) -> owner.acceptsEnergy(side) ? owner.energy() : null, DraconicNext.content().fusionInjectorEntity.get());
        ENERGY.registerForBlockEntity((owner, side) -> owner.energy(), DraconicNext.content().generatorEntity.get());
        ENERGY.registerForBlockEntity((owner, side) -> owner.energy(), DraconicNext.content().infuserEntity.get());
        ENERGY.registerForBlockEntity((owner, side) -> owner.inputEnergy(), DraconicNext.content().grinderEntity.get());
        ENERGY.registerForBlockEntity((owner, side) -> owner.energy(), DraconicNext.content().pylonEntity.get());
        ENERGY.registerForBlockEntity((owner, side) -> owner.energy(), DraconicNext.content().creativeEnergyEntity.get());
        // Additional endpoint types come from EnergyEndpoints.ALL; each one supplies its own
        // per-side store function.
        for (EnergyEndpoints.Endpoint<?> endpoint : EnergyEndpoints.ALL) {
            registerEndpoint(endpoint);
        }
        // Reactor components give sided item access to their container, except injectors, which
        // expose no item storage at all.
        ItemStorage.SIDED.registerForBlockEntity((component, side) ->
                component.injector() ? null : ContainerStorage.of(component, side), DraconicNext.content().reactor.componentEntity.get());
        // The same mod-loaded check appears in each transfer method below, so when that mod is
        // present all block and item energy routing goes through TeamRebornEnergyIntegration
        // instead of ENERGY.
        if (FabricLoader.getInstance().isModLoaded("team_reborn_energy")) {
            TeamRebornEnergyIntegration.register();
        }
        // Adds draconium ore placed features to the underground-ores step of every overworld,
        // nether and end biome; these placed-feature ids must be defined in data.
        BiomeModifications.addFeature(BiomeSelectors.foundInOverworld(), GenerationStep.Decoration.UNDERGROUND_ORES,
                ResourceKey.create(Registries.PLACED_FEATURE, DraconicNext.id("draconium_overworld")));
        BiomeModifications.addFeature(BiomeSelectors.foundInTheNether(), GenerationStep.Decoration.UNDERGROUND_ORES,
                ResourceKey.create(Registries.PLACED_FEATURE, DraconicNext.id("draconium_nether")));
        BiomeModifications.addFeature(BiomeSelectors.foundInTheEnd(), GenerationStep.Decoration.UNDERGROUND_ORES,
                ResourceKey.create(Registries.PLACED_FEATURE, DraconicNext.id("draconium_end")));
    }

    private static <T extends CustomPacketPayload> void registerServerbound(DEPayloads.Serverbound<T> payload) {
        PayloadTypeRegistry.serverboundPlay().register(payload.type(), payload.codec());
        // The receiver hands the decoded payload and sending player to the handler through
        // context.server().execute, so the handler runs as a server task.
        ServerPlayNetworking.registerGlobalReceiver(payload.type(), (value, context) ->
                context.server().execute(() -> payload.handler().accept(value, context.player())));
    }

    private static <T extends CustomPacketPayload> void registerClientboundType(DEPayloads.Clientbound<T> payload) {
        PayloadTypeRegistry.clientboundPlay().register(payload.type(), payload.codec());
    }

    /**
     * This generic helper binds the wildcard Endpoint<?> to one concrete T, so the store function
     * and the block entity type type-check together.
     */
    private static <T extends BlockEntity & EnergyOwner> void registerEndpoint(EnergyEndpoints.Endpoint<T> endpoint) {
        ENERGY.registerForBlockEntity((owner, side) -> endpoint.store().apply(owner, side), endpoint.type().get());
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        ServerPlayNetworking.send(player, payload);
    }

    @Override
    public <T, S extends T> Supplier<S> register(ResourceKey<? extends Registry<T>> key, Identifier id, Supplier<S> factory) {
        // The root registry is searched by the key's identifier; the cast is unchecked and relies
        // on the key naming a registry of T.
        Registry<T> registry = (Registry<T>) BuiltInRegistries.REGISTRY.getValue(key.identifier());
        if (registry == null) {
            throw new IllegalArgumentException("Unknown registry " + key);
        }
        // The factory is called at once and its result is registered immediately. The returned
        // supplier always yields that same instance, so nothing is deferred.
        S registered = Registry.register(registry, id, factory.get());
        return () -> registered;
    }

    @Override
    public void registerCreativeTab(
            Identifier id,
            Component title,
            Supplier<ItemStack> icon,
            Consumer<Consumer<ItemStack>> contents
    ) {
        // Creative tabs go through the same eager register path; displayItems passes the output's
        // accept as a plain Consumer to the common contents callback.
        register(Registries.CREATIVE_MODE_TAB, id, () -> FabricCreativeModeTab.builder()
                .title(title)
                .icon(icon)
                .displayItems((parameters, output) -> contents.accept(output::accept))
                .build());
    }

    @Override
    public long pushEnergy(Level level, BlockPos pos, Direction side, EnergyStore source, long limit) {
        if (limit < 0L) {
            throw new IllegalArgumentException("Negative transfer limit");
        }
        // A zero limit or a position without a loaded chunk returns 0 before any lookup or block
        // entity access.
        if (limit == 0L || !level.hasChunkAt(pos)) {
            return 0L;
        }
        if (FabricLoader.getInstance().isModLoaded("team_reborn_energy")) {
            return TeamRebornEnergyIntegration.push(level, pos, side, source, limit);
        }
        // The neighbour's store is found for the given side; if no provider exists there, or a
        // provider returns null, nothing moves.
        EnergyStore target = ENERGY.find(level, pos, side);
        if (target == null) {
            return 0L;
        }
        long moved = DraconicNext.core().transferEnergy(source, target, limit);
        // Only the target block entity is marked changed, and only when energy actually moved. The
        // source store is left to its own owner.
        if (moved > 0L && level.getBlockEntity(pos) instanceof EnergyOwner owner) {
            owner.setChanged();
        }
        return moved;
    }

    @Override
    public long pullEnergy(Level level, BlockPos pos, Direction side, EnergyStore target, long limit) {
        if (limit < 0L) {
            throw new IllegalArgumentException("Negative transfer limit");
        }
        if (limit == 0L || !level.hasChunkAt(pos)) {
            return 0L;
        }
        if (FabricLoader.getInstance().isModLoaded("team_reborn_energy")) {
            return TeamRebornEnergyIntegration.pull(level, pos, side, target, limit);
        }
        // Mirror of pushEnergy: here the block at pos is the source and the caller's store is the
        // target. The block entity is marked changed after a nonzero move.
        EnergyStore source = ENERGY.find(level, pos, side);
        if (source == null) {
            return 0L;
        }
        long moved = DraconicNext.core().transferEnergy(source, target, limit);
        if (moved > 0L && level.getBlockEntity(pos) instanceof EnergyOwner owner) {
            owner.setChanged();
        }
        return moved;
    }

    @Override
    public long pushItemEnergy(Container inventory, int slot, EnergyStore source, long limit) {
        if (limit < 0L) {
            throw new IllegalArgumentException("Negative transfer limit");
        }
        // The stack is read before the integration check, so an empty slot returns 0 on both
        // paths.
        ItemStack stack = inventory.getItem(slot);
        if (stack.isEmpty() || limit == 0L) {
            return 0L;
        }
        if (FabricLoader.getInstance().isModLoaded("team_reborn_energy")) {
            return TeamRebornEnergyIntegration.pushItem(inventory, slot, source, limit);
        }
        // Without the integration, only EnergyItem stacks are charged, through the store that
        // capacitor.energy builds for the stack. Any other item yields 0.
        if (stack.getItem() instanceof EnergyItem capacitor) {
            long moved = DraconicNext.core().transferEnergy(source, capacitor.energy(stack), limit);
            if (moved > 0L) {
                inventory.setChanged();
            }
            return moved;
        }
        return 0L;
    }

    @Override
    public ServerPlayer grinderPlayer(ServerLevel level) {
        // Returns the FakePlayer for this level and the grinder's fixed profile.
        return FakePlayer.get(level, GrinderBlockEntity.PROFILE);
    }

    @Override
    public boolean canExtractItemEnergy(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // When the integration is loaded, the result is entirely its decision; otherwise any
        // EnergyItem counts, whatever its current charge.
        if (FabricLoader.getInstance().isModLoaded("team_reborn_energy")) {
            return TeamRebornEnergyIntegration.canExtractItem(stack);
        }
        return stack.getItem() instanceof EnergyItem;
    }

    @Override
    public long pullItemEnergy(Container inventory, int slot, EnergyStore target, long limit) {
        if (limit < 0L) {
            throw new IllegalArgumentException("Negative transfer limit");
        }
        ItemStack stack = inventory.getItem(slot);
        if (stack.isEmpty() || limit == 0L) {
            return 0L;
        }
        if (FabricLoader.getInstance().isModLoaded("team_reborn_energy")) {
            return TeamRebornEnergyIntegration.pullItem(inventory, slot, target, limit);
        }
        // Drains the stack's store into target. The container, not the stack, is marked changed
        // when something moved.
        if (stack.getItem() instanceof EnergyItem capacitor) {
            long moved = DraconicNext.core().transferEnergy(capacitor.energy(stack), target, limit);
            if (moved > 0L) {
                inventory.setChanged();
            }
            return moved;
        }
        return 0L;
    }

    @Override
    public <T extends AbstractContainerMenu> MenuType<T> createMenuType(BiFunction<Integer, Inventory, T> factory) {
        // Adapts the two-argument factory to MenuType's constructor and enables the menu under the
        // vanilla feature set.
        return new MenuType<>(factory::apply, FeatureFlags.VANILLA_SET);
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        ClientPlayNetworking.send(payload);
    }
}
