/*
 * Serves the particle generator's settings to an editor screen that has no item slots. On the
 * server, forMachine's ContainerData reads the block's ParticleSettings and position live and
 * splits them into 16-bit data slots; on the client, settings and position rebuild them from those
 * slots. ready turns true once the final slot, which the server always sets to 1, has synced.
 */
package net.calvolor.draconicnext.common.menu;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.calvolor.draconicnext.api.machine.ParticleSettings;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.block.ParticleGeneratorBlockEntity;

/**
 * The particle generator editor. Editing needs no inventory, so the client rebuilds the settings
 * from the same {@link ContainerData} the server serves; each 32-bit value travels as two 16-bit
 * halves.
 */
public final class ParticleMenu extends AbstractContainerMenu {

    /**
     * The 66 slots are laid out as 14 ranges of four at 0 to 55 (base low and high half, then
     * random low and high half), delay at 56, type at 57, collision at 58, x, y and z as two
     * halves each at 59 to 64, and the ready flag at 65.
     */
    private static final int DATA_COUNT = 14 * 4 + 3 + 6 + 1;

    private final ParticleGeneratorBlockEntity machine;
    private final ContainerData data;

    public ParticleMenu(int containerId, Inventory inventory) {
        // Client constructor: there is no block, and every slot reads zero until the server syncs.
        this(containerId, null, new SimpleContainerData(DATA_COUNT));
    }

    private ParticleMenu(int containerId, ParticleGeneratorBlockEntity machine, ContainerData data) {
        super(DraconicNext.content().particleMenu.get(), containerId);
        this.machine = machine;
        this.data = data;
        addDataSlots(data);
    }

    /** The opening block; null on the client. */
    public ParticleGeneratorBlockEntity machine() {
        return machine;
    }

    public boolean ready() {
        // Stays false until the server's 1 for the last slot has arrived, so a screen can wait for
        // a full set.
        return data.get(DATA_COUNT - 1) == 1;
    }

    private int integer(int offset) {
        // The low half is masked to drop sign extension, and the high half's extra sign bits shift
        // out, so -1 sent as two 0xffff halves rejoins as -1.
        return data.get(offset) & 0xffff | (data.get(offset + 1) << 16);
    }

    public BlockPos position() {
        return new BlockPos(integer(14 * 4 + 3), integer(14 * 4 + 5), integer(14 * 4 + 7));
    }

    public ParticleSettings settings() {
        if (machine != null) {
            return machine.settings();
        }
        ArrayList<ParticleSettings.Range> ranges = new ArrayList<>();
        for (int i = 0; i < 14; i++) {
            // Values were scaled by 10000, so a base of 0.5 travels as 5000 and reads back as 0.5;
            // any detail below 0.0001 is lost to rounding.
            ranges.add(new ParticleSettings.Range(integer(i * 4) / 10_000.0D, integer(i * 4 + 2) / 10_000.0D));
        }
        // delay and type each travel in a single slot, so they keep only what fits in its 16 bits.
        return new ParticleSettings(ranges, data.get(56), data.get(57), data.get(58) == 1);
    }

    @Override
    public boolean stillValid(Player player) {
        // The client copy has no block to check, so it always stays valid.
        return machine == null || machine.stillValid(player);
    }

    /**
     * The menu has no slots, so shift-clicking never moves anything.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    public static ParticleMenu forMachine(int containerId, ParticleGeneratorBlockEntity machine) {
        ContainerData data = new ContainerData() {
            @Override
            public int get(int index) {
                ParticleSettings settings = machine.settings();
                if (index < 14 * 4) {
                    ParticleSettings.Range range = settings.ranges().get(index / 4);
                    // Parts 0 and 1 of each group carry the base and parts 2 and 3 the random
                    // spread; index % 2 picks the low or high half.
                    int value = (int) Math.round((index % 4 < 2 ? range.base() : range.random()) * 10_000.0D);
                    return value >>> ((index % 2) * 16) & 0xffff;
                }
                if (index == 14 * 4) {
                    return settings.delay();
                }
                if (index == 14 * 4 + 1) {
                    return settings.type();
                }
                if (index == 14 * 4 + 2) {
                    return settings.collision() ? 1 : 0;
                }
                if (index == DATA_COUNT - 1) {
                    return 1;
                }
                BlockPos pos = machine.getBlockPos();
                // Slots 59 and 60 hold x, 61 and 62 y, and 63 and 64 z; (index - 59) % 2 picks the
                // half, so index 62 sends the high half of y.
                int value = index < 14 * 4 + 5 ? pos.getX() : index < 14 * 4 + 7 ? pos.getY() : pos.getZ();
                return value >>> (((index - (14 * 4 + 3)) % 2) * 16) & 0xffff;
            }

            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                return DATA_COUNT;
            }
        };
        return new ParticleMenu(containerId, machine, data);
    }

    public static void open(ServerPlayer player, ParticleGeneratorBlockEntity machine) {
        player.openMenu(new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return Component.translatable("block.draconicnext.particle_generator");
            }

            @Override
            public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
                return forMachine(containerId, machine);
            }
        });
    }
}
