package net.calvolor.draconicnext.common.tools;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.calvolor.draconicnext.common.DraconicNext;

/**
 * Client to server request to change a tool. {@link Action#SET_FIELD} writes one configuration entry and the rest change profiles or
 * toggle enchants.
 * <p>
 * A {@link #slot} of {@value #HELD} targets whichever tool the player holds in either hand; any other slot targets that inventory slot.
 */
public record ToolActionPayload(Action action, int slot, String key, double value) implements CustomPacketPayload {

    /** Sentinel slot meaning "the tool in the player's hand". */
    public static final int HELD = -1;

    /**
     * Packets carry each action as its ordinal, so reordering or inserting constants changes what
     * an already encoded number means. Adding new constants at the end keeps existing numbers
     * stable.
     */
    public enum Action {
        SET_FIELD,
        NEXT_PROFILE,
        RENAME_PROFILE,
        TOGGLE_ENCHANT,
        OPEN_JUNK_FILTER,
        CYCLE_DIG_AOE,
        CYCLE_ATTACK_AOE
    }

    public static final Type<ToolActionPayload> TYPE = new Type<>(DraconicNext.id("tool_action"));

    /**
     * Wire layout in order: action ordinal, slot as a varint, key of at most 64 characters, and
     * value as a double. A decoded index outside the enum makes decoding fail.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ToolActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.idMapper(index -> Action.values()[index], Action::ordinal), ToolActionPayload::action,
            ByteBufCodecs.VAR_INT, ToolActionPayload::slot,
            ByteBufCodecs.stringUtf8(64), ToolActionPayload::key,
            ByteBufCodecs.DOUBLE, ToolActionPayload::value,
            ToolActionPayload::new);

    /**
     * Targets the held tool (HELD).
     */
    public ToolActionPayload(Action action, String key, double value) {
        this(action, HELD, key, value);
    }

    /**
     * Sends an empty key and a value of 0. For CYCLE_DIG_AOE a value of 0 selects the mining area
     * rather than the depth.
     */
    public ToolActionPayload(Action action) {
        this(action, HELD, "", 0);
    }

    @Override
    public Type<ToolActionPayload> type() {
        return TYPE;
    }

    /**
     * Resolves which stack the action edits. This method never returns null; a slot that cannot be
     * resolved gives ItemStack.EMPTY.
     */
    private ItemStack target(ServerPlayer player) {
        // AOE cycling always applies to the main hand tool, whatever slot the packet carries.
        if (action == Action.CYCLE_DIG_AOE || action == Action.CYCLE_ATTACK_AOE) {
            return player.getMainHandItem();
        } else if (slot == HELD) {
            // A non-empty main hand wins even when it is not configurable. The offhand is only
            // tried when the main hand is empty.
            return player.getMainHandItem().isEmpty() ? player.getOffhandItem() : player.getMainHandItem();
        }

        Inventory inventory = player.getInventory();
        // Negative slots other than HELD, and slots at or past the container size, resolve to an
        // empty stack.
        return slot >= 0 && slot < inventory.getContainerSize() ? inventory.getItem(slot) : ItemStack.EMPTY;
    }

    public void handle(ServerPlayer player) {
        ItemStack stack = target(player);

        // Spectators never change tool settings.
        if (!(stack.getItem() instanceof ConfigurableItem configurable) || player.isSpectator()) {
            return;
        }

        switch (action) {
            case SET_FIELD -> ConfigurableItem.set(stack, key, value);
            case NEXT_PROFILE -> {
                // Wraps around after the last profile, so profile 3 goes to profile 0.
                ToolData.Config config = ConfigurableItem.config(stack).next();
                stack.set(ToolsContent.get().config.get(), config);
                // An unnamed profile shows its fallback label, for example "Profile 2".
                player.sendOverlayMessage(Component.literal(config.name(config.selected())));
            }
            case RENAME_PROFILE -> {
                String name = key.strip();
                // The 32-character limit matches Profile's constructor, which throws on longer
                // names. Checking after strip means surrounding whitespace does not count. An
                // empty name is accepted and brings back the "Profile N" label.
                if (name.length() > 32 || name.chars().anyMatch(Character::isISOControl)) {
                    return;
                }
                ToolData.Config config = ConfigurableItem.config(stack);
                stack.set(ToolsContent.get().config.get(), config.withCurrent(config.current().named(name)));
            }
            case CYCLE_DIG_AOE -> {
                if (!(stack.getItem() instanceof ToolItem tool) || !tool.type().mining()) {
                    return;
                }

                // A non-zero value cycles mining depth instead of mining area.
                String digField = value != 0 ? "digDepth" : "digAOE";
                ToolField definition = ToolField.find(configurable.fields(stack), digField);

                // A tool whose fields lack this entry is left unchanged.
                if (definition == null) {
                    return;
                }

                // Cycles the current integer within the field's own min and max, truncated to int.
                int next = ToolItem.rules().cycle(ConfigurableItem.integer(stack, digField), (int) definition.min(), (int) definition.max());
                ConfigurableItem.set(stack, digField, next);
                player.sendOverlayMessage(Component.translatable("config.field." + digField + ".entry")
                        .append(": " + definition.display(next)));
            }
            case CYCLE_ATTACK_AOE -> {
                if (!(stack.getItem() instanceof ToolItem tool) || !tool.type().sweeps()) {
                    return;
                }

                double next = ToolItem.rules().cycleAttackRadius(ConfigurableItem.value(stack, "attackAOE"), tool.maxAttackRadius(stack), value != 0);
                ConfigurableItem.set(stack, "attackAOE", next);
                player.sendOverlayMessage(Component.translatable("config.field.attackAOE.entry")
                        .append(": " + ToolField.find(configurable.fields(stack), "attackAOE").display(next)));
            }
            case OPEN_JUNK_FILTER -> {
                if (stack.getItem() instanceof ToolItem tool && tool.hasJunkFilter()) {
                    JunkFilterMenu.open(player, stack, tool);
                }
            }
            case TOGGLE_ENCHANT -> toggleEnchant(stack);
        }
    }

    /**
     * Toggles an enchant on or off. Enabled enchants sit in {@link ItemEnchantments} (applied). Disabled enchants are removed from there but their level is
     * kept in a parallel disabled-enchants component, so they can be re-enabled at the same level.
     */
    private void toggleEnchant(ItemStack stack) {
        if (!(stack.getItem() instanceof ToolItem)) {
            return;
        }

        // A key that cannot be parsed as an identifier leaves the stack unchanged.
        Identifier id = Identifier.tryParse(key);
        if (id == null) {
            return;
        }

        DataComponentType<ItemEnchantments> disabled = ToolsContent.get().disabledEnchantments.get();
        ItemEnchantments enchantments = stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        ItemEnchantments isolated = stack.getOrDefault(disabled, ItemEnchantments.EMPTY);

        // Whichever side currently holds the enchant is the one it moves out of; both components are updated as a pair so the level carries across.
        for (boolean fromEnabled : new boolean[] { true, false }) {
            ItemEnchantments source = fromEnabled ? enchantments : isolated;

            for (Holder<Enchantment> holder : source.keySet()) {
                // Matches on the registry identifier. A holder without a registry key never
                // matches.
                if (holder.unwrapKey().map(key -> key.identifier().equals(id)).orElse(false)) {
                    int level = source.getLevel(holder);

                    ItemEnchantments.Mutable from = new ItemEnchantments.Mutable(source);
                    ItemEnchantments.Mutable to = new ItemEnchantments.Mutable(fromEnabled ? isolated : enchantments);
                    // A level of 0 removes the enchant from the mutable copy.
                    from.set(holder, 0);
                    to.set(holder, level);

                    // Each component is written back according to the direction of the move:
                    // enabled to disabled, or disabled to enabled.
                    stack.set(DataComponents.ENCHANTMENTS, fromEnabled ? from.toImmutable() : to.toImmutable());
                    stack.set(disabled, fromEnabled ? to.toImmutable() : from.toImmutable());
                    // Returning after the first match means an enchant present on both sides only
                    // moves out of the enabled side.
                    return;
                }
            }
        }
    }

}
