/*
 * Connects the shared mod core to NeoForge. The constructor wires listeners for commands, server
 * level ticks, chunk loads, entity attributes, dislocator attacks, datapack sync and network
 * payloads, then hands itself to the core as its Platform. Registrations go through
 * DeferredRegisters created lazily, one per registry key. Capability registration exposes block
 * entities and items as NeoForge energy, fluid or item handlers. The energy transfer methods
 * bridge the core's EnergyStore and NeoForge's transaction API: simulate on the store, act on the
 * native handler inside a root transaction, apply the same amount to the store, and restore the
 * store if any step fails.
 */
package net.calvolor.draconicnext.neoforge;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;
import net.neoforged.neoforge.transfer.item.WorldlyContainerWrapper;
import net.neoforged.neoforge.transfer.transaction.Transaction;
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

@Mod("draconicnext")
public final class DraconicNextNeoForge implements Platform {
    /**
     * One DeferredRegister per registry key, created on the first register call for that key and
     * attached to the mod bus at that moment, so every such call must come before the bus fires
     * its registration events.
     */
    private final Map<ResourceKey<?>, DeferredRegister<?>> registers = new HashMap<>();
    private final IEventBus bus;
    /**
     * Id of the most recently registered creative tab, used to place each new tab after the
     * previous one.
     */
    private Identifier previousTab;

    public DraconicNextNeoForge(IEventBus bus) {
        this.bus = bus;
        NeoForgeNativeJournals.register(bus);
        // The core calls back into register and the other Platform methods from here, so the bus
        // field must already be set on the line above.
        DraconicNext.initialize(CoreFactories.load(), this);
        bus.addListener(this::registerCapabilities);
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> DECommands.register(event.getDispatcher(), event.getBuildContext()));
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> GuardianCommands.register(event.getDispatcher(), event.getBuildContext()));
        // Runs after each level tick, on server levels only; client levels reach none of these
        // tickers.
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post event) -> {
            if (event.getLevel() instanceof ServerLevel level) {
                GuardianFights.tick(level);
                WorldTasks.tick(level);
                BlastScars.tick(level);
            }
        });
        NeoForge.EVENT_BUS.addListener((ChunkEvent.Load event) -> {
            if (event.getLevel() instanceof ServerLevel level && event.getChunk() instanceof LevelChunk chunk) BlastScars.onChunkLoaded(level, chunk);
        });
        bus.addListener((EntityAttributeCreationEvent event) -> GuardianContent.get().registerAttributes(event::put));
        // Hitting an entity with a dislocator teleports it instead of attacking it.
        NeoForge.EVENT_BUS.addListener((AttackEntityEvent event) -> {
            Player player = event.getEntity();
            ItemStack stack = player.getMainHandItem();
            // The attack is cancelled for every player holding a dislocator in the main hand, on
            // either side and with or without build rights, so it never deals damage; the teleport
            // runs only for a server player who may build and may interact at the target's block
            // position.
            if (stack.getItem() instanceof DislocatorItem item) {
                if (player instanceof ServerPlayer user
                        && (player.mayBuild() && player.level().mayInteract(player, event.getTarget().blockPosition())))
                    item.teleport(stack, user, event.getTarget(),
                            InteractionHand.MAIN_HAND, true);
                event.setCanceled(true);
            }
        });
        // After datapacks sync, each player in the event is sent the current fusion recipes.
        NeoForge.EVENT_BUS.addListener((OnDatapackSyncEvent event) -> event.getRelevantPlayers().forEach(FusionRecipesPayload::send));
        bus.addListener((RegisterPayloadHandlersEvent event) -> {
            // Every payload below is registered under protocol version "1", serverbound ones from
            // SERVERBOUND and clientbound ones from CLIENTBOUND.
            var registrar = event.registrar("1");
            for (DEPayloads.Serverbound<?> payload : DEPayloads.SERVERBOUND) {
                registerServerbound(registrar, payload);
            }
            for (DEPayloads.Clientbound<?> payload : DEPayloads.CLIENTBOUND) {
                registerClientbound(registrar, payload);
            }
        });
    }

    @Override
    public Path configDirectory() {
        return FMLPaths.CONFIGDIR.get();
    }

    /**
     * The handler is queued with enqueueWork to run on the main thread instead of where the packet
     * arrives. The cast to ServerPlayer holds because playToServer handlers run on the server.
     */
    private static <T extends CustomPacketPayload> void registerServerbound(PayloadRegistrar registrar,
                                                                            DEPayloads.Serverbound<T> payload) {
        registrar.playToServer(payload.type(), payload.codec(),
                (value, context) -> context.enqueueWork(
                        () -> payload.handler().accept(value, (ServerPlayer) context.player())));
    }

    private static <T extends CustomPacketPayload> void registerClientbound(PayloadRegistrar registrar,
                                                                            DEPayloads.Clientbound<T> payload) {
        registrar.playToClient(payload.type(), payload.codec(),
                (value, context) -> context.enqueueWork(() -> payload.handler().accept(value)));
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T, S extends T> Supplier<S> register(ResourceKey<? extends Registry<T>> key, Identifier id,
                                                 Supplier<S> factory) {
        // The unchecked cast holds because each map entry was created with its own key, so its
        // type matches T. For example, two calls with Registries.ITEM share one register; only the
        // first creates it and attaches it to the bus. Only the path of id is used; the namespace
        // is always "draconicnext".
        var registry = (DeferredRegister<T>) registers.computeIfAbsent(key, ignored -> {
            var created = DeferredRegister.create(key, "draconicnext");
            created.register(bus);
            return created;
        });
        return registry.register(id.getPath(), factory);
    }

    /**
     * The store function is called once at lookup to decide whether the side has a capability at
     * all; a null result means none. The adapter then calls it again on each access through the
     * supplier, so a store that changes later is followed.
     */
    private static <T extends BlockEntity & EnergyOwner> void registerEndpoint(
            RegisterCapabilitiesEvent event,
            EnergyEndpoints.Endpoint<T> endpoint) {
        event.registerBlockEntity(Capabilities.Energy.BLOCK, endpoint.type().get(),
                (blockEntity, side) -> endpoint.store().apply(blockEntity, side) == null ? null
                        : NeoForgeEnergyAdapter.forBlock(blockEntity,
                                () -> endpoint.store().apply(blockEntity, side)));
    }

    private void registerCapabilities(RegisterCapabilitiesEvent event) {
        for (var endpoint : EnergyEndpoints.ALL)
            registerEndpoint(event, endpoint);
        // An energy flow gate answers only on its facing side and the opposite side; a fluid gate
        // answers only on the opposite side. Any other side, including null, gets no handler.
        event.registerBlockEntity(Capabilities.Energy.BLOCK, DraconicNext.content().flowGateEntity.get(),
                (gate, side) -> {
                    return !gate.fluid() && (side == gate.direction() || side == gate.direction().getOpposite())
                            ? new NeoForgeFluxGate(gate, side) : null;
                });
        event.registerBlockEntity(Capabilities.Fluid.BLOCK, DraconicNext.content().flowGateEntity.get(),
                (gate, side) -> {
                    return gate.fluid() && side == gate.direction().getOpposite() ? new NeoForgeFluidGate(gate, side) : null;
                });
        // Every registered item that is an EnergyItem gets an item energy handler bound to the
        // ItemAccess it was looked up through.
        for (var item : DraconicNext.content().items.values()) {
            if (item.get() instanceof EnergyItem) {
                event.registerItem(Capabilities.Energy.ITEM,
                        (stack, access) -> new NeoForgeItemEnergyAdapter(access), item.get());
            }
        }
        // The relay has a handler only on sides where externalEnergy is non-null at lookup time.
        event.registerBlockEntity(Capabilities.Energy.BLOCK, DraconicNext.content().relayEntity.get(),
                (owner, side) -> {
                    return owner.externalEnergy(side) == null ? null
                            : NeoForgeEnergyAdapter.forBlock(owner, () -> owner.externalEnergy(side));
                });
        event.registerBlockEntity(Capabilities.Energy.BLOCK,
                DraconicNext.content().fusionInjectorEntity.get(), (owner, side) -> {
                    return owner.acceptsEnergy(side)
                            ? NeoForgeEnergyAdapter.forBlock(owner, owner::energy) : null;
                });
        // Generator, infuser, pylon and creative source expose the same store on every side,
        // including null; the grinder exposes only its input store.
        event.registerBlockEntity(Capabilities.Energy.BLOCK, DraconicNext.content().generatorEntity.get(),
                (owner, side) -> {
                    return NeoForgeEnergyAdapter.forBlock(owner, owner::energy);
                });
        event.registerBlockEntity(Capabilities.Energy.BLOCK, DraconicNext.content().infuserEntity.get(),
                (owner, side) -> {
                    return NeoForgeEnergyAdapter.forBlock(owner, owner::energy);
                });
        event.registerBlockEntity(Capabilities.Energy.BLOCK, DraconicNext.content().grinderEntity.get(),
                (owner, side) -> {
                    return NeoForgeEnergyAdapter.forBlock(owner, owner::inputEnergy);
                });
        event.registerBlockEntity(Capabilities.Energy.BLOCK, DraconicNext.content().pylonEntity.get(),
                (owner, side) -> {
                    return NeoForgeEnergyAdapter.forBlock(owner, owner::energy);
                });
        event.registerBlockEntity(Capabilities.Energy.BLOCK,
                DraconicNext.content().creativeEnergyEntity.get(), (owner, side) -> {
                    return NeoForgeEnergyAdapter.forBlock(owner, owner::energy);
                });
        // Injector components expose no item handler; other components give the whole container
        // for a null side and a side-filtered view otherwise.
        event.registerBlockEntity(Capabilities.Item.BLOCK,
                DraconicNext.content().reactor.componentEntity.get(), (component, side) -> {
                    return component.injector()
                            ? null
                            : side == null ? VanillaContainerWrapper.of(component)
                                    : new WorldlyContainerWrapper(component, side);
                });
    }

    @Override
    public void registerCreativeTab(Identifier id, Component title, Supplier<ItemStack> icon,
                                    Consumer<Consumer<ItemStack>> contents) {
        // The builder lambda runs later, when the registry fills, by which time the field has
        // moved on, so the predecessor is copied here first. For example, registering tabs A then
        // B gives A no predecessor and B withTabsBefore(A).
        var after = previousTab;
        previousTab = id;
        register(Registries.CREATIVE_MODE_TAB, id, () -> {
            var builder = CreativeModeTab.builder().title(title).icon(icon)
                    .displayItems((parameters, output) -> contents.accept(output::accept));
            if (after != null)
                builder.withTabsBefore(ResourceKey.create(Registries.CREATIVE_MODE_TAB, after));
            return builder.build();
        });
    }

    @Override
    public long pushEnergy(Level level, BlockPos targetPos, Direction side, EnergyStore source, long limit) {
        if (limit < 0L)
            throw new IllegalArgumentException("Negative transfer limit");
        // A zero limit or an unloaded target chunk returns 0 without touching the target or
        // loading the chunk.
        if (limit == 0L || !level.hasChunkAt(targetPos))
            return 0L;
        var target = level.getCapability(Capabilities.Energy.BLOCK, targetPos, side);
        if (target == null)
            return 0L;
        // The native handler works in ints, so the offer is capped at Integer.MAX_VALUE; a limit
        // of 5,000,000,000 offers at most 2,147,483,647.
        int offered = (int) source.extract(Math.min(limit, Integer.MAX_VALUE), true);
        if (offered == 0)
            return 0L;
        // The snapshot is taken before any real change so a failure after the real extraction
        // below can still be undone.
        var snapshot = source.snapshot();
        boolean committed = false;
        try (var transaction = Transaction.openRoot()) {
            int accepted = target.insert(offered, transaction);
            // The target inserts inside the transaction, then the source extracts exactly that
            // amount for real; with 1000 offered and 600 accepted, extract(600) must return 600.
            // Any mismatch throws before commit, so closing the transaction undoes the native side
            // and the finally block restores the source.
            if (accepted < 0 || accepted > offered || source.extract(accepted, false) != accepted)
                throw new IllegalStateException("Inconsistent native energy transfer");
            transaction.commit();
            committed = true;
            return accepted;
        } finally {
            // Restore the source if the transfer did not go through.
            if (!committed)
                source.restore(snapshot);
        }
    }

    @Override
    public long pullEnergy(Level level, BlockPos sourcePos, Direction side, EnergyStore target, long limit) {
        if (limit < 0L)
            throw new IllegalArgumentException("Negative transfer limit");
        if (limit == 0L || !level.hasChunkAt(sourcePos))
            return 0L;
        var source = level.getCapability(Capabilities.Energy.BLOCK, sourcePos, side);
        if (source == null)
            return 0L;
        // The target's simulated insert gives how much room it has, capped at the int range; the
        // source is then asked for no more than that.
        int wanted = (int) target.insert(Math.min(limit, Integer.MAX_VALUE), true);
        if (wanted == 0)
            return 0L;
        // The target's rollback point is taken before the real insert so the finally block can
        // undo it when extraction or insertion disagree.
        var rollback = target.rollbackPoint();
        boolean committed = false;
        try (var transaction = Transaction.openRoot()) {
            int extracted = source.extract(wanted, transaction);
            if (extracted < 0 || extracted > wanted
                    || target.insert(extracted, false) != extracted)
                throw new IllegalStateException("Inconsistent native energy import");
            transaction.commit();
            committed = true;
            return extracted;
        } finally {
            if (!committed)
                rollback.run();
        }
    }

    @Override
    public long pushItemEnergy(Container inventory, int slot, EnergyStore source, long limit) {
        if (limit < 0L)
            throw new IllegalArgumentException("Negative transfer limit");
        if (limit == 0L || inventory.getItem(slot).isEmpty())
            return 0L;
        // The capability is looked up through slot access on the container so the native handler
        // writes its result back into that slot.
        var access = ItemAccess.forHandlerIndex(
                VanillaContainerWrapper.of(inventory), slot);
        var target = access.getCapability(Capabilities.Energy.ITEM);
        if (target == null)
            return 0L;
        int offered = (int) source.extract(Math.min(limit, Integer.MAX_VALUE), true);
        var snapshot = source.snapshot();
        boolean committed = false;
        try (var transaction = Transaction.openRoot()) {
            int accepted = target.insert(offered, transaction);
            if (accepted < 0 || accepted > offered || source.extract(accepted, false) != accepted)
                throw new IllegalStateException("Inconsistent item energy transfer");
            transaction.commit();
            committed = true;
            return accepted;
        } finally {
            if (!committed)
                source.restore(snapshot);
        }
    }

    @Override
    public <T extends AbstractContainerMenu> MenuType<T> createMenuType(
            BiFunction<Integer, Inventory, T> factory) {
        // The factory receives the window id and player inventory; the menu type is enabled under
        // the vanilla feature flag set.
        return new MenuType<>(factory::apply, FeatureFlags.VANILLA_SET);
    }

    @Override
    public ServerPlayer grinderPlayer(ServerLevel level) {
        // The fake player is obtained from FakePlayerFactory for this level and the grinder's
        // profile.
        return FakePlayerFactory.get(level, GrinderBlockEntity.PROFILE);
    }

    @Override
    public boolean canExtractItemEnergy(ItemStack stack) {
        // An empty stack returns false without a capability lookup.
        return !stack.isEmpty() && ItemAccess.forStack(stack)
                .getCapability(Capabilities.Energy.ITEM) != null;
    }

    @Override
    public long pullItemEnergy(Container inventory, int slot, EnergyStore target, long limit) {
        if (limit < 0L)
            throw new IllegalArgumentException("Negative transfer limit");
        if (limit == 0L || inventory.getItem(slot).isEmpty())
            return 0L;
        var access = ItemAccess.forHandlerIndex(
                VanillaContainerWrapper.of(inventory), slot);
        var source = access.getCapability(Capabilities.Energy.ITEM);
        if (source == null)
            return 0L;
        // The simulated insert sizes the request to the target's room; the snapshot below lets the
        // finally block undo the real insert if the item's extraction and the target disagree.
        int wanted = (int) target.insert(Math.min(limit, Integer.MAX_VALUE), true);
        var snapshot = target.snapshot();
        boolean committed = false;
        try (var transaction = Transaction.openRoot()) {
            int extracted = source.extract(wanted, transaction);
            if (extracted < 0 || extracted > wanted
                    || target.insert(extracted, false) != extracted)
                throw new IllegalStateException("Inconsistent item discharge");
            transaction.commit();
            committed = true;
            return extracted;
        } finally {
            if (!committed)
                target.restore(snapshot);
        }
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        // Sends through the client's connection, so it is meant to be called on the client side.
        ClientPacketDistributor.sendToServer(payload);
    }
}
