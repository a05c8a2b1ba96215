/*
 * Declares the services the common code needs from the underlying mod loader: a config directory,
 * registration of registry entries and creative tabs, energy transfer between an EnergyStore and
 * blocks or item slots, a server-side player for a level, menu-type creation and custom-payload
 * networking. Implementations supply each behaviour, and callers see only this contract. register
 * takes a Supplier and returns a Supplier, so the entry is produced and read lazily rather than at
 * the call.
 */
package net.calvolor.draconicnext.common.platform;

import java.nio.file.Path;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.calvolor.draconicnext.api.energy.EnergyStore;

public interface Platform {
    Path configDirectory();

    <T, S extends T> Supplier<S> register(ResourceKey<? extends Registry<T>> registry, Identifier id, Supplier<S> value);

    /**
     * entries receives a sink, and the callback calls it once for each stack to add to the tab.
     */
    void registerCreativeTab(Identifier id, Component title, Supplier<ItemStack> icon, Consumer<Consumer<ItemStack>> entries);

    /**
     * Block-side pair with pullEnergy: push sends energy from store toward the neighbour at pos
     * through direction, and pull draws it back into store; both take a requested amount and
     * return a long.
     */
    long pushEnergy(Level level, BlockPos pos, Direction direction, EnergyStore store, long amount);

    long pullEnergy(Level level, BlockPos pos, Direction direction, EnergyStore store, long amount);

    /**
     * Item-slot counterparts of the block transfers, where the stack in slot of host takes the
     * neighbour's place.
     */
    long pushItemEnergy(Container host, int slot, EnergyStore store, long amount);

    long pullItemEnergy(Container host, int slot, EnergyStore store, long amount);

    /** Whether energy can be extracted from the given item stack. */
    boolean canExtractItemEnergy(ItemStack stack);

    ServerPlayer grinderPlayer(ServerLevel level);

    <T extends AbstractContainerMenu> MenuType<T> createMenuType(BiFunction<Integer, Inventory, T> factory);

    /** Send one of our packets from the client to the server. */
    void sendToServer(CustomPacketPayload payload);

    /** Send one of our packets from the server to a single player. */
    void sendToPlayer(ServerPlayer player, CustomPacketPayload payload);
}
