/*
 * Builds the reactor screen's container menu: 27 main-inventory slots, 9 hotbar slots, 6 fuel
 * display slots and 59 synced data slots. On the server, open passes the live core and component
 * to a FuelSlots view and to a ContainerData that packs phase, flags, signal and fourteen 64-bit
 * values into 16-bit parts. The client constructor uses blank local storage that the sync fills,
 * and the getters unpack it. Menu buttons run reactor actions. Clicks on the fuel slots deposit or
 * withdraw fuel and chaos by item unit, on the server and only while the reactor is COLD.
 */
package net.calvolor.draconicnext.common.reactor;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.reactor.ReactorController;
import net.calvolor.draconicnext.api.reactor.ReactorPhase;
import net.calvolor.draconicnext.api.reactor.ReactorSignal;
import net.calvolor.draconicnext.api.reactor.ReactorState;
import net.calvolor.draconicnext.common.DraconicNext;

/**
 * Reactor interface state and slot behaviour. Inventory and fuel slots are only active while the
 * reactor is cold; reactor values are synced as 16-bit data slots.
 */
public final class ReactorMenu extends AbstractContainerMenu {
  /** Action ids, also used as menu button ids. */
  public static final int CHARGE = 0, ACTIVATE = 1, SHUTDOWN = 2, FAIL_SAFE = 3;

  /**
   * SIGNAL is a base id: buttons SIGNAL through SIGNAL plus the signal count minus one each select
   * one ReactorSignal by ordinal.
   */
  public static final int DRIVE_DOWN = 4, DRIVE_UP = 5, DRIVE_DOWN_BIG = 6, DRIVE_UP_BIG = 7,
      SIGNAL = 10;

  /**
   * Fuel units per large, medium and small item; 1296 is 9 × 144 and 144 is 9 × 16, and the order
   * matches slot % 3 and the item name arrays.
   */
  static final int[] UNITS = {1296, 144, 16};
  /**
   * Data layout: index 0 is the phase, 1 the flag bits, 2 the signal, then four 16-bit parts for
   * each long, so 3 + 14 × 4 = 59.
   */
  private static final int LONGS = 14, DATA = 3 + LONGS * 4;

  private final ContainerData data;
  private final ReactorCoreBlockEntity core;
  private final ReactorComponentBlockEntity component;

  /** Client-side constructor; the reactor state arrives through the synced data slots. */
  public ReactorMenu(int id, Inventory inventory) {
    // With a null core and component, clickMenuButton and the fuel-slot branch of clicked do
    // nothing on this side; the six-slot SimpleContainer only holds what the server sends.
    this(id, inventory, null, null, new SimpleContainer(6), new SimpleContainerData(DATA));
  }

  private ReactorMenu(int id, Inventory inventory, ReactorCoreBlockEntity core,
      ReactorComponentBlockEntity component, Container fuel, ContainerData data) {
    super(DraconicNext.content().reactor.menu.get(), id);
    this.core = core;
    this.component = component;
    this.data = data;
    // Menu slot indices come out as 0–26 main inventory (inventory slots 9–35), 27–35 hotbar,
    // 36–41 fuel; clicked relies on these ranges.
    for (int row = 0; row < 3; row++)
      for (int column = 0; column < 9; column++)
        addSlot(new ColdSlot(inventory, 9 + column + row * 9, 13 + column * 18, 140 + row * 18));
    for (int column = 0; column < 9; column++)
      addSlot(new ColdSlot(inventory, column, 13 + column * 18, 198));
    // Slots 0–2 show fuel at y 149 and slots 3–5 show chaos at y 180; vanilla placing and pickup
    // are refused, so clicked handles these slots itself.
    for (int slot = 0; slot < 6; slot++)
      addSlot(new ColdSlot(fuel, slot, 183 + slot % 3 * 18, slot < 3 ? 149 : 180) {
        public boolean mayPlace(ItemStack stack) {
          return false;
        }

        public boolean mayPickup(Player player) {
          return false;
        }
      });
    addDataSlots(data);
  }

  /**
   * Visibility depends on the synced phase, so both sides hide and show the player slots together.
   */
  private class ColdSlot extends Slot {
    ColdSlot(Container container, int index, int x, int y) {
      super(container, index, x, y);
    }

    public boolean isActive() {
      return phase() == ReactorPhase.COLD;
    }
  }

  public ReactorPhase phase() {
    // floorMod wraps any synced value, including a negative one, into a valid ordinal instead of
    // throwing.
    return ReactorPhase.values()[Math.floorMod(data.get(0), ReactorPhase.values().length)];
  }

  /**
   * Bit 0 fail-safe, 1 can charge, 2 can activate, 3 can stop, 4 component present; bits 5–7 hold
   * the stability ordinal, as packed by data().get(1).
   */
  private boolean flag(int bit) {
    return (data.get(1) & (1 << bit)) != 0;
  }

  public boolean failSafe() {
    return flag(0);
  }

  public boolean canCharge() {
    return flag(1);
  }

  public boolean canActivate() {
    return flag(2);
  }

  public boolean canStop() {
    return flag(3);
  }

  public boolean hasComponent() {
    return flag(4);
  }

  /**
   * For example a flags value of 67 (binary 1000011) shifts to 2, and the 3-bit mask gives
   * stability ordinal 2.
   */
  public ReactorController.Stability stability() {
    return ReactorController.Stability.values()[Math.floorMod(data.get(1) >> 5 & 7,
        ReactorController.Stability.values().length)];
  }

  public ReactorSignal signal() {
    return ReactorSignal.values()[Math.floorMod(data.get(2), ReactorSignal.values().length)];
  }

  /**
   * Part p of value i is at index 3 + 4i + p, lowest part first; the 0xFFFF mask drops any sign
   * bits in the int read, so a part read as -1 adds 0xFFFF.
   */
  private long longValue(int index) {
    long value = 0;
    for (int part = 0; part < 4; part++)
      value |= ((long) data.get(3 + index * 4 + part) & 0xFFFF) << part * 16;
    return value;
  }

  /**
   * Reinterprets the bits the server produced with doubleToLongBits, so the double arrives
   * exactly.
   */
  private double doubleValue(int index) {
    return Double.longBitsToDouble(longValue(index));
  }

  public double temperature() {
    return doubleValue(0);
  }

  public double containment() {
    return doubleValue(1);
  }

  public double maxContainment() {
    return doubleValue(2);
  }

  public long reservoir() {
    return longValue(3);
  }

  public long maxReservoir() {
    return longValue(4);
  }

  public double fuel() {
    return doubleValue(5);
  }

  public double chaos() {
    return doubleValue(6);
  }

  public double generationRate() {
    return doubleValue(7);
  }

  public double containmentUpkeep() {
    return doubleValue(8);
  }

  public double fuelBurnRate() {
    return doubleValue(9);
  }

  /**
   * The countdown is sent as a long in group 10 and narrowed back to int here.
   */
  public int explosionCountdown() {
    return (int) longValue(10);
  }

  public double flux() {
    return doubleValue(11);
  }

  public double drive() {
    return doubleValue(12);
  }

  public double stress() {
    return doubleValue(13);
  }

  /** Valid while the core exists and the player is within 32 blocks of it. */
  public boolean stillValid(Player player) {
    return core != null
        && !core.isRemoved()
        && player.distanceToSqr(Vec3.atCenterOf(core.getBlockPos())) <= 1024.0;
  }

  /** Runs an action button on the server if the player may build at the core. */
  public boolean clickMenuButton(Player player, int button) {
    // Client-side calls fail the ServerPlayer check, so actions only ever run on the server, and
    // they also need building rights and world permission at the core position.
    if (core == null
        || !(player instanceof ServerPlayer)
        || !stillValid(player)
        || !player.mayBuild()
        || !core.getLevel().mayInteract(player, core.getBlockPos())) return false;
    // For example, button 11 selects the signal with ordinal 1; this needs a live component.
    if (button >= SIGNAL && button < SIGNAL + ReactorSignal.values().length) {
      if (component == null || component.isRemoved()) return false;
      component.setSignal(ReactorSignal.values()[button - SIGNAL]);
      return true;
    }
    // Charge, activate and shutdown report the core's own result; the fail-safe toggle and the
    // drive steps of ±0.05 and ±0.25 always report true.
    return switch (button) {
      case CHARGE -> core.charge();
      case ACTIVATE -> core.activate();
      case SHUTDOWN -> core.shutdown();
      case FAIL_SAFE -> {
        core.toggleFailSafe();
        yield true;
      }
      case DRIVE_DOWN -> {
        core.adjustDrive(-0.05);
        yield true;
      }
      case DRIVE_UP -> {
        core.adjustDrive(0.05);
        yield true;
      }
      case DRIVE_DOWN_BIG -> {
        core.adjustDrive(-0.25);
        yield true;
      }
      case DRIVE_UP_BIG -> {
        core.adjustDrive(0.25);
        yield true;
      }
      default -> false;
    };
  }

  @Override
  public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
    // Fuel slots never reach super.clicked; only a plain PICKUP click by a server player on a COLD
    // reactor changes anything.
    if (slotIndex >= 36 && slotIndex < 42) {
      if (input != ContainerInput.PICKUP
          || core == null
          || !(player instanceof ServerPlayer)
          || phase() != ReactorPhase.COLD) return;
      ReactorState state = core.controller().snapshot();
      // Rounding the stored total up counts a fractional remainder as used, so deposits never
      // exceed capacity.
      int free = ReactorController.FUEL_CAPACITY - (int) Math.ceil(state.fuel() + state.chaos());
      ItemStack held = getCarried();
      if (!held.isEmpty()) { // deposit stacked units, never a fractional item
        boolean chaos = false;
        int value;
        // Fuel items are tried first, then chaos fragments; a value of 0 from both means the item
        // is not fuel.
        if ((value = fuelValue(held.getItem(), false)) == 0) {
          value = fuelValue(held.getItem(), true);
          chaos = true;
        }
        if (value == 0) return;
        // Limited by the held count, by whole items that fit, and to 1 for button 1 or 64
        // otherwise; for example 10 ingots with 500 free gives min(10, 3, 64) = 3 ingots, or 432
        // units.
        int insert = Math.min(Math.min(held.getCount(), free / value), button == 1 ? 1 : 64);
        // The held stack shrinks only if addFuel accepts the amount, which goes to the fuel or the
        // chaos argument.
        if (insert > 0 && core.addFuel(chaos ? 0 : (double) insert * value,
            chaos ? (double) insert * value : 0)) held.shrink(insert);
        if (held.isEmpty()) setCarried(ItemStack.EMPTY);
      } else { // withdraw the whole stack shown in the slot
        // The shown stack is computed from the stored amount, so the copy is what gets handed out;
        // slots 39–41 are chaos, e.g. slot 40 showing 5 removes 5 × 144 = 720 chaos.
        ItemStack stack = slots.get(slotIndex).getItem().copy();
        if (stack.isEmpty()) return;
        boolean chaos = slotIndex - 36 >= 3;
        double value = (double) stack.getCount() * UNITS[(slotIndex - 36) % 3];
        if (core.addFuel(chaos ? 0 : -value, chaos ? -value : 0)) setCarried(stack);
      }
      // Pushes the changed slots and data to the client at once.
      broadcastChanges();
      return;
    }
    // Player inventory clicks are ignored outside COLD, matching the hidden slots.
    if (slotIndex >= 0 && slotIndex < 36 && phase() != ReactorPhase.COLD) return;
    super.clicked(slotIndex, button, input, player);
  }

  /** Chaos fragment item for the given unit index (large, medium, small). */
  static Item chaosItem(int unit) {
    return DraconicNext.content().items.get(
        (new String[] {"chaos_fragment_large", "chaos_fragment_medium", "chaos_fragment_small"})[unit]).get();
  }

  /**
   * Compares the item by identity with the three registered items, e.g. awakened_nugget yields 16;
   * any other item yields 0.
   */
  static int fuelValue(Item item, boolean chaos) {
    Map<String, Supplier<Item>> content = DraconicNext.content().items;
    var names = chaos
        ? new String[] {"chaos_fragment_large", "chaos_fragment_medium", "chaos_fragment_small"}
        : new String[] {"draconic_block", "draconic_ingot", "awakened_nugget"};
    for (int unit = 0; unit < 3; unit++) if (content.get(names[unit]).get() == item) return UNITS[unit];
    return 0;
  }

  @Override
  public ItemStack quickMoveStack(Player player, int index) {
    // Shift-clicking moves nothing in this menu.
    return ItemStack.EMPTY;
  }

  public static void open(
      ServerPlayer player, ReactorCoreBlockEntity core, ReactorComponentBlockEntity component) {
    player.openMenu(new MenuProvider() {
      public Component getDisplayName() {
        return Component.translatable("gui.reactor.draconicReactor.txt");
      }

      public AbstractContainerMenu createMenu(int id, Inventory inventory, Player opener) {
        // The server menu gets live views of the core instead of copied values.
        return new ReactorMenu(id, inventory, core, component, new FuelSlots(core), data(core, component));
      }
    });
  }

  /** Read-only view of the stored fuel and chaos as item stacks. */
  private record FuelSlots(ReactorCoreBlockEntity core) implements Container {
    public int getContainerSize() {
      return 6;
    }

    public boolean isEmpty() {
      ReactorState state = core.controller().snapshot();
      // 16 is the smallest unit; below it getItem returns empty for every slot.
      return state.fuel() + state.chaos() < 16.0;
    }

    public ItemStack getItem(int slot) {
      ReactorState state = core.controller().snapshot();
      // Example: 1500 fuel shows 1 block (1296), then 204 left gives 1 ingot (144), then 60 left
      // gives 3 nuggets (48); the last 12 units are not shown.
      int fuel = (int) Math.floor(slot < 3 ? state.fuel() : state.chaos());
      int unit = slot % 3;
      int count = unit == 0 ? fuel / UNITS[0] : unit == 1 ? fuel % UNITS[0] / UNITS[1] : fuel % UNITS[0] % UNITS[1] / UNITS[2];
      if (count == 0) return ItemStack.EMPTY;
      String name = slot < 3 ? (new String[] {"draconic_block", "draconic_ingot", "awakened_nugget"})[unit]
          : (new String[] {"chaos_fragment_large", "chaos_fragment_medium", "chaos_fragment_small"})[unit];
      return new ItemStack(DraconicNext.content().items.get(name).get(), count);
    }

    /**
     * Removal and writes do nothing here; stored amounts change only through clicked and addFuel.
     */
    public ItemStack removeItem(int slot, int count) {
      return ItemStack.EMPTY;
    }

    public ItemStack removeItemNoUpdate(int slot) {
      return ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
    }

    public int getMaxStackSize() {
      return 64;
    }

    public void setChanged() {
      core.setChanged();
    }

    public boolean stillValid(Player player) {
      return !core.isRemoved();
    }

    public void clearContent() {
    }
  }

  private static ContainerData data(
      ReactorCoreBlockEntity core, ReactorComponentBlockEntity component) {
    return new ContainerData() {
      public int get(int index) {
        // Each call takes a fresh snapshot, so the synced value follows the live reactor state.
        ReactorController controller = core.controller();
        ReactorState state = controller.snapshot();
        if (index == 0) return state.phase().ordinal();
        if (index == 1)
          return (state.failSafe() ? 1 : 0) | (controller.canCharge() ? 2 : 0)
              | (controller.canActivate() ? 4 : 0) | (controller.canStop() ? 8 : 0)
              | (component != null && !component.isRemoved() ? 16 : 0)
              | controller.stability().ordinal() << 5;
        if (index == 2) return component == null ? 0 : component.signal().ordinal();
        // Each 64-bit value is split into four 16-bit parts.
        int group = (index - 3) / 4, part = (index - 3) % 4;
        ReactorController.Rates rates = core.rates();
        long value = switch (group) {
          case 0 -> Double.doubleToLongBits(state.temperature());
          case 1 -> Double.doubleToLongBits(state.containment());
          case 2 -> Double.doubleToLongBits(state.maxContainment());
          case 3 -> state.reservoir();
          case 4 -> state.maxReservoir();
          case 5 -> Double.doubleToLongBits(state.fuel());
          case 6 -> Double.doubleToLongBits(state.chaos());
          case 7 -> Double.doubleToLongBits(rates.generation());
          case 8 -> Double.doubleToLongBits(rates.containmentUpkeep());
          case 9 -> Double.doubleToLongBits(rates.fuelBurn());
          case 10 -> core.explosionCountdown();
          case 11 -> Double.doubleToLongBits(state.flux());
          case 12 -> Double.doubleToLongBits(state.drive());
          default -> Double.doubleToLongBits(state.stress());
        };
        // The unsigned shift and mask keep each part within 0..65535.
        return (int) (value >>> part * 16) & 0xFFFF;
      }

      // Server values come only from the core; writes during sync go to the client's
      // SimpleContainerData.
      public void set(int index, int value) {
      }

      public int getCount() {
        return DATA;
      }
    };
  }
}
