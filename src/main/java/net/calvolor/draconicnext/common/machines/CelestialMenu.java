/*
 * Container menu for the celestial manipulator that shows the player's inventory and syncs ten
 * integer data slots, from which energy, capacity, redstone mode and the two running flags are
 * read. On the server, open builds a ContainerData that reads the block entity live on each query.
 * On the client, the public constructor uses a plain SimpleContainerData that the sync fills in.
 * Button clicks are checked for player type, reach and permission before being passed to the block
 * entity's handle method.
 */
package net.calvolor.draconicnext.common.machines;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.machines.MachineRules;

/**
 * Menu for the celestial manipulator. Energy and capacity are each synced as four 16-bit data slots,
 * followed by the redstone mode and a flag slot for the running weather and time warp actions.
 */
public final class CelestialMenu extends AbstractContainerMenu {
    /**
     * Slots 0 to 3 hold energy, 4 to 7 capacity, 8 the redstone mode and 9 the flag bits.
     */
    private static final int DATA_COUNT = 10;
    private final CelestialManipulatorBlockEntity machine;
    private final ContainerData data;

    /**
     * With a null machine, stillValid always returns true and clickMenuButton always returns
     * false.
     */
    public CelestialMenu(int id, Inventory inventory) { this(id, inventory, null, new SimpleContainerData(DATA_COUNT)); }

    CelestialMenu(int id, Inventory inventory, CelestialManipulatorBlockEntity machine, ContainerData data) {
        super(MachinesContent.get().celestialMenu.get(), id);
        this.machine = machine;
        this.data = data;
        checkContainerDataCount(data, DATA_COUNT);
        // Hotbar indices 0 to 8 sit in the bottom row, and the three rows above take indices 9 to
        // 35.
        for (var column = 0; column < 9; column++) addSlot(new Slot(inventory, column, 10 + column * 18, 178));
        for (var row = 0; row < 3; row++) for (var column = 0; column < 9; column++)
            addSlot(new Slot(inventory, column + row * 9 + 9, 10 + column * 18, 120 + row * 18));
        addDataSlots(data);
    }

    public long energy() { return longData(0); }
    public long capacity() { return longData(4); }
    public int rsMode() { return data.get(8); }
    public boolean weatherRunning() { return (data.get(9) & 1) != 0; }
    public boolean timeWarpRunning() { return (data.get(9) & 2) != 0; }
    private long longData(int offset) {
        long value = 0L;
        // Each slot carries 16 bits, lowest first, and the 0xFFFFL mask stops sign extension;
        // slots 1, 2, 0, 0 give 1 | 2 << 16 = 131073.
        for (var i = 0; i < 4; i++) value |= (data.get(offset + i) & 0xFFFFL) << (i * 16);
        return value;
    }

    @Override public boolean stillValid(Player player) {
        // The limit of 64 is a squared distance, so the player must stay within 8 blocks of the
        // block centre.
        return machine == null || !machine.isRemoved() && player.distanceToSqr(Vec3.atCenterOf(machine.getBlockPos())) <= 64;
    }
    /**
     * Shift-clicking moves nothing, since no slot transfer is defined.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    @Override public boolean clickMenuButton(Player player, int button) {
        if (machine == null || !(player instanceof ServerPlayer server)
                || !(stillValid(player) && player.mayBuild() && machine.getLevel() == player.level() && player.level().mayInteract(player, machine.getBlockPos())))
            return false;
        // Valid buttons run from 0 up to FIRST_ACTION plus the number of celestial actions, minus
        // one.
        if (button < 0 || button >= CelestialManipulatorBlockEntity.FIRST_ACTION + MachineRules.CelestialAction.values().length) return false;
        machine.handle(button, server);
        return true;
    }

    public static void open(ServerPlayer player, CelestialManipulatorBlockEntity manipulator) {
        player.openMenu(new MenuProvider() {
            @Override public Component getDisplayName() {
                return Component.translatable("block.draconicnext.celestial_manipulator");
            }
            @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player openingPlayer) {
                return new CelestialMenu(id, inventory, manipulator, new ContainerData() {
                    @Override public int get(int index) {
                        if (index < 8) {
                            var value = index < 4 ? manipulator.energy().amount() : manipulator.energy().limits().capacity();
                            // index % 4 picks the 16-bit chunk, so for energy 131073, index 1
                            // shifts right by 16 and sends 2.
                            return (int) (value >>> ((index % 4) * 16)) & 0xFFFF;
                        }
                        // Index 9 packs weather as bit 1 and time warp as bit 2, which the two
                        // running getters test.
                        return index == 8 ? manipulator.rsMode()
                                : ((manipulator.weatherRunning() ? 1 : 0) | (manipulator.timeWarpRunning() ? 2 : 0));
                    }
                    // Writes are ignored, because every value is read from the block entity.
                    @Override public void set(int index, int value) {}
                    @Override public int getCount() { return DATA_COUNT; }
                });
            }
        });
    }
}
