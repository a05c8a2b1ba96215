/*
 * Builds one container menu type shared by every machine Kind: machine slots first, then the
 * player inventory, then hidden slots that carry fusion preview stacks. Numeric state travels
 * through 32 data slots. On the server, forMachine's ContainerData splits each of eight long
 * values into four 16-bit parts, and on the client value joins them back together. On the server,
 * serverValue maps each long index to a machine reading, and broadcastChanges refreshes the cached
 * fusion and energy core state on every sixth call before the vanilla sync runs. Client actions
 * arrive as clickMenuButton ids or as a FlowSettingsPayload routed into configureFlow.
 */
package net.calvolor.draconicnext.common.menu;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.calvolor.draconicnext.api.energy.EnergyCoreController;
import net.calvolor.draconicnext.api.machine.FlowGateController;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.block.DisenchanterBlockEntity;
import net.calvolor.draconicnext.common.block.EnergyCoreBlockEntity;
import net.calvolor.draconicnext.common.block.EnergyInfuserBlockEntity;
import net.calvolor.draconicnext.common.block.EnergyOwner;
import net.calvolor.draconicnext.common.block.FlowGateBlockEntity;
import net.calvolor.draconicnext.common.block.FusionCoreBlockEntity;
import net.calvolor.draconicnext.common.block.GeneratorBlock;
import net.calvolor.draconicnext.common.block.GeneratorBlockEntity;
import net.calvolor.draconicnext.common.block.GrinderBlockEntity;
import net.calvolor.draconicnext.common.block.MachineInventory;

/**
 * Shared container menu for the machines. The flow gates expose no items; their settings
 * travel through the data slots and {@link FlowSettingsPayload}.
 */
public final class MachineMenu extends AbstractContainerMenu {

    /** ContainerData only carries 16 bits per slot, so each 64-bit value occupies four data slots. */
    public static final int LONGS = 8;
    /**
     * Eight longs at four parts each gives 32 data slots. Both constructors size their
     * ContainerData from this value, so adding a long index means raising LONGS as well.
     */
    public static final int DATA_COUNT = LONGS * 4;

    /** Fusion preview slots: the output followed by the ingredients. */
    public static final int FUSION_DISPLAY = 65;

    /** Long value indexes shared by every machine. */
    public static final int L_ENERGY = 0;
    public static final int L_CAPACITY = 1;
    public static final int L_PROGRESS = 2;
    public static final int L_ACTIVE = 3;

    /** Machine-specific long value indexes. */
    public static final int L_EXTRA = 4;
    public static final int L_EXTRA2 = 5;
    public static final int L_EXTRA3 = 6;
    public static final int L_EXTRA4 = 7;

    /** Energy core button that resets the colour to the default. */
    public static final int CORE_COLOUR_DEFAULT = 5;
    /** Energy core button flag; the low 24 bits carry the chosen colour. */
    public static final int CORE_COLOUR_FLAG = 16777216;

    /**
     * Each kind supplies its translation key suffix and its machine slot count. slotPositions must
     * return at least that many entries, and the count also sizes the client's SimpleContainer.
     */
    public enum Kind {
        GENERATOR("generator", 1),
        GRINDER("grinder", 1),
        FLUX_GATE("flux_gate", 0),
        FLUID_GATE("fluid_gate", 0),
        INFUSER("energy_infuser", 1),
        FUSION("fusion_crafting_core", 2),
        ENERGY_CORE("energy_storage_core", 0),
        DISENCHANTER("diss_enchanter", 3);

        public final String id;
        public final int slots;

        Kind(String id, int slots) {
            this.id = id;
            this.slots = slots;
        }

        /**
         * Screen coordinates for each machine slot, in slot index order; kinds with no machine
         * slots return an empty array.
         */
        int[][] slotPositions() {
            return switch (this) {
            case GENERATOR -> new int[][]{{64, 35}};
            case GRINDER -> new int[][]{{97, 36}};
            case INFUSER -> new int[][]{{80, 22}};
            case FUSION -> new int[][]{{82, 26}, {82, 70}};
            case DISENCHANTER -> new int[][]{{27, 23}, {76, 23}, {134, 23}};
            default -> new int[0][];
            };
        }

        /** Top-left corner of the player inventory, or null when the screen shows none. */
        int[] playerSlots() {
            // The switch has no default, so adding a Kind forces a new case here.
            return switch (this) {
            case GENERATOR, GRINDER -> new int[]{8, 80};
            case FLUX_GATE, FLUID_GATE -> null;
            case INFUSER -> new int[]{8, 58};
            case FUSION -> new int[]{10, 116};
            case ENERGY_CORE -> new int[]{10, 126};
            case DISENCHANTER -> new int[]{8, 60};
            };
        }
    }

    private final Kind kind;
    private final Container container;
    private final ContainerData data;
    private final SimpleContainer display;
    /**
     * Index one past the last player inventory slot; quickMoveStack bounds itself with it so the
     * hidden display slots are never a shift-click source or target.
     */
    private final int playerEnd;
    /**
     * Fusion preview cached by broadcastChanges; serverValue reads it, so the data slots and the
     * display stacks come from the same snapshot.
     */
    private FusionCoreBlockEntity.Preview preview = FusionCoreBlockEntity.Preview.NONE;
    private boolean stabilizersValid;
    /**
     * Cached result of firstInvalidBlock, null when the core reports none; its position and block
     * id feed L_EXTRA3 and L_EXTRA4.
     */
    private Map.Entry<BlockPos, BlockState> invalidBlock;
    /**
     * Countdown for broadcastChanges. Starting at 0 makes the first broadcast refresh the caches,
     * and clickMenuButton resets it to 0 to force a refresh after an energy core action.
     */
    private int refresh;

    /**
     * Client-side constructor: the machine slots and data are local SimpleContainer and
     * SimpleContainerData objects filled by the server's sync packets.
     */
    public MachineMenu(Kind kind, int containerId, Inventory player) {
        this(kind, containerId, player, new SimpleContainer(kind.slots), new SimpleContainerData(DATA_COUNT));
    }

    /**
     * Used by both sides. Slots sync by index, so the slot order built here (machine, player,
     * display) must come out identical on client and server.
     */
    private MachineMenu(Kind kind, int containerId, Inventory player, Container container, ContainerData data) {
        super(DraconicNext.content().menus.get(kind).get(), containerId);
        this.kind = kind;
        this.container = container;
        this.data = data;
        // Fails early if the container is smaller than the kind's slot count, which the slot loop
        // below relies on.
        checkContainerSize(container, kind.slots);
        checkContainerDataCount(data, DATA_COUNT);
        int[][] positions = kind.slotPositions();
        for (int i = 0; i < kind.slots; i++) {
            addSlot(new Slot(container, i, positions[i][0], positions[i][1]) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // Fusion slot 1 and Dis-Enchanter slot 2 refuse placement, and quickMoveStack
                    // also leaves them out when moving items in.
                    if (kind == Kind.FUSION && this.index == 1) {
                        return false;
                    }
                    if (kind == Kind.DISENCHANTER && this.index == 2) {
                        return false;
                    }
                    return this.container.canPlaceItem(this.index, stack);
                }

                @Override
                public boolean mayPickup(Player player) {
                    // The fusion core's input stays in place while the core is sealed.
                    if (container instanceof FusionCoreBlockEntity core && index == 0 && core.sealed()) {
                        return false;
                    }
                    return super.mayPickup(player);
                }
            });
        }
        int[] playerOrigin = kind.playerSlots();
        if (playerOrigin != null) {
            // Main inventory rows use player slots 9 to 35. The hotbar below uses slots 0 to 8 and
            // sits 58 pixels under the origin, which is 4 pixels below the end of the third row at
            // 54.
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 9; column++) {
                    addSlot(new Slot(player, column + row * 9 + 9, playerOrigin[0] + column * 18, playerOrigin[1] + row * 18));
                }
            }
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(player, column, playerOrigin[0] + column * 18, playerOrigin[1] + 58));
            }
        }
        this.playerEnd = slots.size();

        // Hidden, inactive slots that only carry the fusion preview stacks to the client.
        this.display = new SimpleContainer(kind == Kind.FUSION ? FUSION_DISPLAY : 0);
        for (int i = 0; i < this.display.getContainerSize(); i++) {
            // Placement and pickup are both refused, so the player cannot move these stacks.
            addSlot(new Slot(this.display, i, -10_000, -10_000) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return false;
                }

                @Override
                public boolean mayPickup(Player player) {
                    return false;
                }

                @Override
                public boolean isActive() {
                    return false;
                }
            });
        }
        // Registers all 32 parts. On the server, each sync reads them through the ContainerData
        // built in forMachine.
        addDataSlots(data);
    }

    public Kind kind() {
        return kind;
    }

    /** Reassemble one 64-bit value from the four 16-bit data slots backing it. */
    public long value(int index) {
        long value = 0;
        for (int part = 0; part < 4; part++) {
            // Parts are little-endian, with part 0 holding bits 0 to 15. The mask undoes any sign
            // extension from the 16-bit sync. For example, 70000 sent as parts 4464 and 1 rejoins
            // as 4464 | 1 << 16 = 70000, and four 0xffff parts give -1.
            value |= ((long) data.get(index * 4 + part) & 0xffffL) << (part * 16);
        }
        return value;
    }

    public long energy() {
        return value(L_ENERGY);
    }

    public long capacity() {
        return value(L_CAPACITY);
    }

    public int progress() {
        return (int) value(L_PROGRESS);
    }

    public boolean active() {
        return value(L_ACTIVE) != 0;
    }

    /** Dis-Enchanter cost multiplier, sent in thousandths. */
    public double disenchanterCostMultiplier() {
        // For example, 1250 thousandths gives 1.25.
        return value(L_EXTRA) / 1000.0D;
    }

    public int generatorHeat() {
        return (int) value(L_EXTRA);
    }

    public long generatorOutput() {
        return value(L_EXTRA2);
    }

    public long grinderStrikeCost() {
        return value(L_EXTRA);
    }

    public int grinderLastKills() {
        return (int) value(L_EXTRA2);
    }

    public long infuserRate() {
        return value(L_EXTRA);
    }

    public int infuserSpin() {
        return (int) value(L_EXTRA2);
    }

    public long flow() {
        return value(L_EXTRA);
    }

    public long transferRate() {
        return value(L_EXTRA);
    }

    /** Energy core status flags in the low byte, colour plus one in bits 8 to 32. */
    public int coreFlags() {
        // Bit 0 means the stabilizers are valid, bit 1 that no invalid block was found, bit 2 that
        // the build guide is on, and bit 3 that the core is forming, as packed by serverValue.
        return (int) value(L_EXTRA2) & 0xff;
    }

    public int coreColour() {
        // The colour is stored plus one so that the default of -1 travels as 0; a stored 0x00ff01
        // gives back 0x00ff00.
        return (int) (value(L_EXTRA2) >>> 8 & 0x1ff_ffffL) - 1;
    }

    public long invalidPos() {
        // A BlockPos packed with asLong; bit 1 of coreFlags tells whether an invalid block exists
        // at all.
        return value(L_EXTRA3);
    }

    public int expectedBlock() {
        // Block registry id of the invalid entry's state.
        return (int) value(L_EXTRA4);
    }

    public int fusionPhase() {
        // Fusion reuses the active slot to carry its phase ordinal.
        return (int) value(L_ACTIVE);
    }

    public int fusionStatus() {
        return (int) value(L_EXTRA);
    }

    public int fusionRecipeTier() {
        // Both tiers are packed as tier plus one in separate nibbles, so -1 travels as 0 and the
        // packing covers tiers -1 to 14.
        return (int) (value(L_EXTRA2) & 0xf) - 1;
    }

    public int fusionInjectorTier() {
        return (int) ((value(L_EXTRA2) >> 4) & 0xf) - 1;
    }

    public int fusionIngredients() {
        return (int) value(L_EXTRA3);
    }

    /** The fusion preview stack synchronised from the block. */
    public ItemStack displayStack(int index) {
        return display.getItem(index);
    }

    public boolean flowGate() {
        return kind == Kind.FLUX_GATE || kind == Kind.FLUID_GATE;
    }

    /**
     * Server-authoritative flow configuration. The menu has to still be open and the sender must
     * be allowed to build at the machine before anything is written.
     */
    public boolean configureFlow(ServerPlayer player, long low, long high) {
        // Keeps the gate's current response, so only the limits change.
        return container instanceof FlowGateBlockEntity gate
                && configureFlow(player, low, high, gate.controller().response());
    }

    public boolean configureFlow(ServerPlayer player, long low, long high, FlowGateController.Response response) {
        // Rejects a sender whose open menu is not this one, for whom the container's stillValid
        // fails, or who may not build.
        if (player.containerMenu != this || !stillValid(player) || !player.mayBuild()) {
            return false;
        }
        // The level match and mayInteract check the gate itself; gate.configure has the final say,
        // and its result is returned.
        return container instanceof FlowGateBlockEntity gate && gate.getLevel() == player.level()
                && player.level().mayInteract(player, gate.getBlockPos())
                && gate.configure(low, high, response);
    }

    public int flowResponse() {
        // Ordinal of FlowGateController.Response, the same index that FlowSettingsPayload sends
        // back.
        return (int) value(L_EXTRA2);
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }

    @Override
    public void broadcastChanges() {
        // The post-decrement makes the refresh run on one call in six: a count of 0 triggers it
        // and resets to 5, then the calls counting 5 down to 1 skip it.
        if (refresh-- <= 0) {
            refresh = 5;
            // The preview is read once per refresh, so serverValue and the display slots agree
            // until the next refresh.
            if (container instanceof FusionCoreBlockEntity core) {
                preview = core.preview();
                this.display.setItem(0, preview.output());
                for (int i = 1; i < FUSION_DISPLAY; i++) {
                    // Display slots past the end of the ingredient list are cleared to empty, and
                    // any ingredients beyond the 64th are not shown.
                    this.display.setItem(i, i - 1 < preview.ingredients().size() ? preview.ingredients().get(i - 1) : ItemStack.EMPTY);
                }
            }
            if (container instanceof EnergyCoreBlockEntity energyCore) {
                stabilizersValid = energyCore.stabilizersValid();
                invalidBlock = energyCore.firstInvalidBlock();
            }
        }
        // Runs after the caches update, so the vanilla sync sends values read from the fresh
        // snapshot.
        super.broadcastChanges();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Calls from a client-side player, from a player the container no longer accepts, or from
        // one who cannot build have no effect.
        if (!(player instanceof ServerPlayer) || !stillValid(player) || !player.mayBuild()) {
            return false;
        }
        if (container instanceof MachineInventory machine && !machine.getLevel().mayInteract(player, machine.getBlockPos())) {
            return false;
        }
        if (container instanceof DisenchanterBlockEntity disenchanter) {
            // The button id is passed unchanged to extract.
            return disenchanter.extract((ServerPlayer) player, id);
        }
        if (container instanceof EnergyCoreBlockEntity core) {
            // Forces the next broadcastChanges to refresh the stabilizer and invalid block state
            // after any core action.
            refresh = 0;
            // Button 0 toggles: any phase other than IDLE is deactivated, while IDLE tries to
            // activate.
            if (id == 0) {
                if (core.controller().phase() != EnergyCoreController.Phase.IDLE) {
                    core.deactivate(null);
                    return true;
                }
                return core.activate();
            }
            // Buttons 1 and 2 step the tier within 1 to 8; at a bound the click falls through
            // every check and returns false.
            if (id == 1 && core.controller().tier() > 1) {
                return core.selectTier(core.controller().tier() - 1);
            }
            if (id == 2 && core.controller().tier() < 8) {
                return core.selectTier(core.controller().tier() + 1);
            }
            if (id == 3) {
                return core.startAssembly((ServerPlayer) player);
            }
            if (id == 4) {
                return core.toggleBuildGuide();
            }
            if (id == CORE_COLOUR_DEFAULT) {
                return core.setColour(-1);
            }
            // Colour ids carry the flag in the top byte. Choosing 0x00ff00 sends 0x0100ff00, whose
            // top byte matches the flag and whose low 24 bits set the colour.
            if ((id & 0xff00_0000) == CORE_COLOUR_FLAG) {
                return core.setColour(id & 0x00ff_ffff);
            }
            return false;
        }
        // Of the remaining kinds, only fusion cores act, and only on button 0, which starts
        // crafting.
        return id == 0
                && container instanceof FusionCoreBlockEntity fusionCore
                && fusionCore.startCrafting();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Display slots lie at or past playerEnd, so they are never used as a shift-click source.
        if (index < 0 || index >= playerEnd) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack original = slot.getItem();
        ItemStack copy = original.copy();
        if (index < kind.slots) {
            // Moves items from a machine slot to the player inventory, filling from the end so the
            // hotbar is tried before the main rows.
            if (!moveItemStackTo(original, kind.slots, playerEnd, true)) {
                return ItemStack.EMPTY;
            }
        } else {
            // Output slots never receive shift-clicked items.
            int inputEnd = kind == Kind.FUSION ? 1
                    : kind == Kind.DISENCHANTER ? 2 : kind.slots;
            // Fusion accepts only slot 0 and the Dis-Enchanter only slots 0 and 1; other kinds
            // take all of their slots.
            if (!moveItemStackTo(original, 0, inputEnd, false)) {
                return ItemStack.EMPTY;
            }
        }
        // moveItemStackTo shrinks the original in place; an emptied slot is cleared, otherwise the
        // slot is marked changed.
        if (original.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        slot.onTake(player, original);
        // Returns the copy taken before the move to report what moved; the EMPTY returned on every
        // failure above ends the caller's repeat.
        return copy;
    }

    /** Open the menu for a machine. */
    public static void open(ServerPlayer player, MachineInventory machine, Kind kind) {
        // The title is translated from the kind id, and createMenu builds the menu on the server
        // with the player's inventory.
        player.openMenu(new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return Component.translatable("block.draconicnext." + kind.id);
            }

            @Override
            public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
                return forMachine(kind, containerId, inventory, machine);
            }
        });
    }

    public static MachineMenu forMachine(Kind kind, int containerId, Inventory player, MachineInventory machine) {
        // The one-element array lets the ContainerData below reach the menu it is passed to; get
        // answers 0 until the assignment has completed.
        final MachineMenu[] menu = new MachineMenu[1];
        menu[0] = new MachineMenu(kind, containerId, player, machine, new ContainerData() {
            @Override
            public int get(int index) {
                long value = menu[0] == null ? 0 : menu[0].serverValue(machine, index / 4);
                // Takes the long at index / 4 and the 16-bit part at index % 4, so index 6 reads
                // bits 32 to 47 of L_CAPACITY.
                return (int) (value >>> ((index % 4) * 16)) & 0xffff;
            }

            // Client writes are ignored; the values always come from the machine.
            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                return DATA_COUNT;
            }
        });
        // Seeds the energy core cache so that values read before the first refresh are already
        // filled.
        if (machine instanceof EnergyCoreBlockEntity energyCore) {
            menu[0].stabilizersValid = energyCore.stabilizersValid();
            menu[0].invalidBlock = energyCore.firstInvalidBlock();
        }
        return menu[0];
    }

    /** The long value the server reports for the given index. */
    private long serverValue(MachineInventory machine, int index) {
        // Flow gates reuse the energy and capacity indexes for their low and high limits.
        if (machine instanceof FlowGateBlockEntity gate) {
            return switch (index) {
            case L_ENERGY -> gate.controller().low();
            case L_CAPACITY -> gate.controller().high();
            case L_PROGRESS -> gate.signal();
            case L_EXTRA -> gate.currentLimit();
            case L_EXTRA2 -> gate.controller().response().ordinal();
            default -> 0;
            };
        }
        if (machine instanceof FusionCoreBlockEntity core) {
            return switch (index) {
            // Fusion values come from the cached preview, so they can lag the block by up to five
            // broadcasts.
            case L_ENERGY -> preview.charged();
            case L_CAPACITY -> preview.energy();
            case L_PROGRESS -> core.progressPermille();
            case L_ACTIVE -> core.phase().ordinal();
            case L_EXTRA -> preview.status();
            // Both tiers are sent plus one, the recipe tier in bits 0 to 3 and the injector tier
            // in bits 4 to 7, and fusionRecipeTier and fusionInjectorTier undo this.
            case L_EXTRA2 -> (long) (preview.recipeTier() + 1) | ((long) (preview.injectorTier() + 1) << 4);
            case L_EXTRA3 -> preview.ingredients().size();
            default -> 0;
            };
        }
        // From here on, energy and capacity come from any EnergyOwner and return before the
        // per-machine checks below.
        if (index == L_ENERGY) {
            return machine instanceof EnergyOwner owner ? owner.energy().amount() : 0;
        }
        if (index == L_CAPACITY) {
            return machine instanceof EnergyOwner owner ? owner.energy().limits().capacity() : 0;
        }
        if (machine instanceof DisenchanterBlockEntity) {
            // Sends the configured multiplier in thousandths, rounded, so 1.25 becomes 1250.
            return index == L_EXTRA ? Math.round(DraconicNext.config().tweaks().disenchanterCostMultiplier() * 1000.0D) : 0;
        }
        if (machine instanceof GeneratorBlockEntity generator) {
            return switch (index) {
            case L_PROGRESS -> generator.fuelProgress();
            case L_ACTIVE -> machine.getBlockState().getValue(GeneratorBlock.ACTIVE) ? 1 : 0;
            case L_EXTRA -> generator.heat();
            case L_EXTRA2 -> generator.lastOutput();
            default -> 0;
            };
        }
        if (machine instanceof GrinderBlockEntity grinder) {
            return switch (index) {
            case L_ACTIVE -> grinder.active() ? 1 : 0;
            case L_EXTRA -> grinder.controller().strikeCost(2.0F);
            case L_EXTRA2 -> grinder.lastKills();
            default -> 0;
            };
        }
        if (machine instanceof EnergyInfuserBlockEntity infuser) {
            return switch (index) {
            case L_ACTIVE -> infuser.charging() ? 1 : 0;
            case L_EXTRA -> infuser.lastRate();
            case L_EXTRA2 -> infuser.spin();
            default -> 0;
            };
        }
        if (machine instanceof EnergyCoreBlockEntity energyCore) {
            return switch (index) {
            case L_PROGRESS -> energyCore.controller().tier();
            case L_ACTIVE -> energyCore.controller().active() ? 1 : 0;
            case L_EXTRA -> energyCore.transferRate();
            // Packs the flags that coreFlags reads and the colour plus one that coreColour reads.
            case L_EXTRA2 -> (stabilizersValid ? 1 : 0)
                    | (invalidBlock == null ? 2 : 0)
                    | (energyCore.buildGuide() ? 4 : 0)
                    | (energyCore.controller().phase() == EnergyCoreController.Phase.FORMING ? 8 : 0)
                    | ((long) (energyCore.colour() + 1) << 8);
            case L_EXTRA3 -> invalidBlock == null ? 0 : invalidBlock.getKey().asLong();
            case L_EXTRA4 -> invalidBlock == null ? 0 : BuiltInRegistries.BLOCK.getId(invalidBlock.getValue().getBlock());
            default -> 0;
            };
        }
        // Machine types not matched above report 0 for every index.
        return 0;
    }
}
