package net.calvolor.draconicnext.common.tools;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * A tool driven by a {@link ToolField} schema: its DataComponent config is the source of truth
 * every read goes through.
 */
public interface ConfigurableItem {
    /** The stack's settings schema. */
    List<ToolField> fields(ItemStack stack);

    static ToolData.Config config(ItemStack stack) {
        // A stack without the config component reads as the empty config.
        return stack.getOrDefault(ToolsContent.get().config.get(), ToolData.Config.EMPTY);
    }

    /**
     * A field's current value: the configured setting if set, else its declared default, clamped
     * to range. Unknown keys resolve to 0.
     */
    static double value(ItemStack stack, String key) {
        if (!(stack.getItem() instanceof ConfigurableItem item)) return 0;
        ToolField field = ToolField.find(item.fields(stack), key);
        if (field == null) return 0;
        // A stored value is clamped on read as well, so values outside the field's range are
        // pulled back into it.
        Double stored = config(stack).current().values().get(key);
        return field.clamp(stored != null ? stored : field.defaultValue());
    }

    /** Boolean reading of {@link #value}: nonzero means on. */
    static boolean flag(ItemStack stack, String key) {
        return value(stack, key) != 0;
    }

    /** Integer reading of {@link #value}. */
    static int integer(ItemStack stack, String key) {
        // The cast truncates toward zero, so 7.9 reads as 7.
        return (int) value(stack, key);
    }

    /**
     * Apply one setting through the schema: finds the field, clamps the value, and stores it in
     * the stack's current config. Returns false if the stack is not configurable or the
     * key is not a field.
     */
    static boolean set(ItemStack stack, String key, double value) {
        if (!(stack.getItem() instanceof ConfigurableItem item)) return false;
        ToolField field = ToolField.find(item.fields(stack), key);
        if (field == null) return false;
        ToolData.Config config = config(stack);
        // The stack gets a new config object with only the current settings changed.
        stack.set(ToolsContent.get().config.get(),
                config.withCurrent(config.current().with(key, field.clamp(value))));
        return true;
    }
}
