/*
 * Carries one client request to the server as an action plus a slot, key and number, and each
 * action reads these three differently. On the wire it is the action ordinal, the slot, a key of
 * at most 64 characters and a double. handle runs on the server with the sending player. It
 * toggles shields through ArmorHandler, moves every worn configurable armor piece to its next
 * profile and reports this in the action bar, writes one named value into the item in a slot, or
 * sets the selected profile index.
 */
package net.calvolor.draconicnext.common.armor;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.tools.ConfigurableItem;
import net.calvolor.draconicnext.common.tools.ToolData;
import net.calvolor.draconicnext.common.tools.ToolsContent;

/**
 * Serverbound armor actions: shield toggling, profile cycling, item configuration and profile
 * selection.
 */
public record ArmorActionPayload(Action action, EquipmentSlot slot, String key, double value)
    implements CustomPacketPayload {
  public static final CustomPacketPayload.Type<ArmorActionPayload> TYPE =
      new CustomPacketPayload.Type<>(DraconicNext.id("armor_action"));

  public static final StreamCodec<RegistryFriendlyByteBuf, ArmorActionPayload> STREAM_CODEC =
      StreamCodec.of(ArmorActionPayload::write, ArmorActionPayload::read);

  /**
   * handle does not read slot, key or value for TOGGLE_SHIELDS or CYCLE_ARMOR_PROFILES, so these
   * defaults are only written to the wire.
   */
  public static ArmorActionPayload of(final Action action) {
    return new ArmorActionPayload(action, EquipmentSlot.MAINHAND, "", 0D);
  }

  private static void write(final RegistryFriendlyByteBuf buf, final ArmorActionPayload payload) {
    // The action travels as its ordinal, so the order of the Action constants is part of the
    // packet format.
    buf.writeVarInt(payload.action.ordinal());
    EquipmentSlot.STREAM_CODEC.encode(buf, payload.slot);
    // The 64-character limit matches the one in read, so a longer key fails while encoding instead
    // of on the server.
    buf.writeUtf(payload.key, 64);
    buf.writeDouble(payload.value);
  }

  private static ArmorActionPayload read(final RegistryFriendlyByteBuf buf) {
    final int action = buf.readVarInt();

    // Rejects ordinals a client could send outside the enum before it indexes values().
    if (action < 0 || action >= Action.values().length) {
      throw new IllegalArgumentException("Invalid armor action");
    }

    return new ArmorActionPayload(
        Action.values()[action],
        EquipmentSlot.STREAM_CODEC.decode(buf),
        buf.readUtf(64),
        buf.readDouble());
  }

  @Override
  public Type<ArmorActionPayload> type() {
    return TYPE;
  }

  public void handle(final ServerPlayer player) {
    switch (action) {
      case TOGGLE_SHIELDS -> ArmorHandler.toggleShields(player);
      case CYCLE_ARMOR_PROFILES -> cycleArmorProfiles(player);
      case CONFIGURE -> {
        final ItemStack stack = player.getItemBySlot(slot);

        // BODY and SADDLE are excluded, and NaN or infinite values are dropped, so only finite
        // numbers reach ConfigurableItem.set.
        if (slot != EquipmentSlot.BODY && slot != EquipmentSlot.SADDLE && Double.isFinite(value)) {
          ConfigurableItem.set(stack, key, value);
        }
      }
      case SELECT_PROFILE -> {
        final ItemStack stack = player.getItemBySlot(slot);
        // The cast truncates toward zero: 2.9 selects profile 2, and -0.5 becomes 0 and is
        // accepted. Results outside 0 to PROFILES - 1 are ignored.
        final int profile = (int) value;

        if (stack.getItem() instanceof ConfigurableItem && profile >= 0 && profile < ToolData.PROFILES) {
          // Keeps the stored profiles and replaces only the selected index.
          stack.set(
              ToolsContent.get().config.get(),
              new ToolData.Config(profile, ConfigurableItem.config(stack).profiles()));
        }
      }
    }
  }

  /**
   * Walks HEAD, CHEST, LEGS and FEET, skips any stack that is not a ConfigurableItem, and advances
   * the others with (selected + 1) % PROFILES, so the last index wraps back to 0.
   */
  private static void cycleArmorProfiles(final ServerPlayer player) {
    MutableComponent message = Component.empty();
    // names is indexed in step with slots, so each slot builds its own translation key for its
    // part of the message.
    final String[] names = {"0", "1", "2", "3"};
    final var slots =
        new EquipmentSlot[] {
          EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
        };
    boolean any = false;

    for (int i = 0; i < slots.length; i++) {
      final ItemStack stack = player.getItemBySlot(slots[i]);

      if (!(stack.getItem() instanceof ConfigurableItem)) {
        continue;
      }

      final ToolData.Config current = ConfigurableItem.config(stack);
      final ToolData.Config next =
          new ToolData.Config((current.selected() + 1) % ToolData.PROFILES, current.profiles());
      stack.set(ToolsContent.get().config.get(), next);

      // Two spaces go before every entry except the first.
      if (any) {
        message = message.append("  ");
      }

      message =
          message
              .append(Component.translatable("config.de.armor_profile_" + names[i] + ".msg"))
              .append(" " + next.name(next.selected()));
      any = true;
    }

    // Nothing is sent when no worn piece was cycled; true shows the message in the action bar
    // instead of chat.
    if (any) {
      player.sendSystemMessage(message, true);
    }
  }

  /**
   * Constants are sent by ordinal, so changing their order changes what existing packets mean.
   */
  public enum Action {
    TOGGLE_SHIELDS,
    CYCLE_ARMOR_PROFILES,
    CONFIGURE,
    SELECT_PROFILE
  }
}
