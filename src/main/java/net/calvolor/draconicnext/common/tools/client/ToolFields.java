package net.calvolor.draconicnext.common.tools.client;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.calvolor.draconicnext.api.tools.ToolType;
import net.calvolor.draconicnext.common.client.ui.Fmt;
import net.calvolor.draconicnext.common.tools.ConfigurableItem;
import net.calvolor.draconicnext.common.tools.ToolField;
import net.calvolor.draconicnext.common.tools.ToolItem;
import net.calvolor.draconicnext.common.tools.ToolsContent;

/**
 * How the configuration screen presents a tool's fields and enchantments.
 */
public final class ToolFields {

    private ToolFields() {}

    /** What kind of widget an entry becomes. */
    public enum Control { SLIDER, CHOICE, SWITCH }

    /**
     * One entry in the field list. An entry with neither a field nor an enchantment is the
     * junk filter button, which opens {@link net.calvolor.draconicnext.common.tools.JunkFilterMenu}
     * instead of taking a value.
     */
    public record Row(String key, ToolField field, Holder<Enchantment> enchantment, int level, ToolFields.Control control) {
        public boolean opensFilter() {
            return field == null && enchantment == null;
        }
    }

    /** Every entry: the item's fields, then its enchantments ordered by id. */
    public static List<Row> rows(ItemStack stack) {
        List<Row> out = new ArrayList<>();
        if (!(stack.getItem() instanceof ConfigurableItem config)) return out;

        boolean junkFilter = stack.getItem() instanceof ToolItem tool && tool.hasJunkFilter();
        for (ToolField field : config.fields(stack)) {
            // The filter button row goes just before the enableJunkFilter field, and only on tools
            // that have a junk filter.
            if (junkFilter && field.key().equals("enableJunkFilter")) {
                out.add(new Row("junkFilter", null, null, 0, ToolFields.Control.SWITCH));
            }
            ToolFields.Control control = switch (field.kind()) {
                case BOOLEAN -> ToolFields.Control.SWITCH;
                case AOE -> ToolFields.Control.CHOICE;
                case INTEGER, DECIMAL -> ToolFields.Control.SLIDER;
            };
            out.add(new Row(field.key(), field, null, 0, control));
        }

        // Hoes and items that are not ToolItems get fields but no enchantment rows.
        if (!(stack.getItem() instanceof ToolItem tool) || tool.type() == ToolType.HOE) return out;

        // One row per enchantment the tool carries or has set aside, merged and ordered by
        // id; an active level takes precedence over a disabled one.
        Map<Holder<Enchantment>, Integer> enchantments = new LinkedHashMap<>();
        // Active enchantments are read before disabled ones, so putIfAbsent keeps the active level
        // when an enchantment appears in both.
        for (ItemEnchantments list : List.of(
                stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY),
                stack.getOrDefault(ToolsContent.get().disabledEnchantments.get(), ItemEnchantments.EMPTY))) {
            for (Object2IntMap.Entry<Holder<Enchantment>> entry : list.entrySet()) {
                enchantments.putIfAbsent(entry.getKey(), entry.getIntValue());
            }
        }
        enchantments.entrySet().stream()
                .sorted(Comparator.comparing(e -> id(e.getKey())))
                .forEach(e -> out.add(new Row(id(e.getKey()), null, e.getKey(), e.getValue(), Control.SWITCH)));
        return out;
    }

    public static String id(Holder<Enchantment> enchantment) {
        // A holder with no registry key gets the id "", which sorts ahead of every other
        // enchantment.
        return enchantment.unwrapKey().map(key -> key.identifier().toString()).orElse("");
    }

    public static String name(Row row) {
        if (row.enchantment() != null) return Enchantment.getFullname(row.enchantment(), row.level()).getString();
        return Fmt.tr("config.field." + row.key() + ".entry");
    }

    public static String descriptionKey(Row row) {
        return row.enchantment() != null
                ? "config.field.toggleEnchant.description"
                : "config.field." + row.key() + ".description";
    }

    /** The current value of the row; enchantments read 1 when active and 0 otherwise. */
    public static double value(Row row, ItemStack stack) {
        if (row.enchantment() != null) {
            ItemEnchantments list = stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
            // Only the active list is checked, so a set-aside enchantment reads 0 even though it
            // has a row.
            return list.getLevel(row.enchantment()) > 0 ? 1.0 : 0.0;
        }
        return row.field() == null ? 0.0 : ConfigurableItem.value(stack, row.key());
    }

    public static String text(Row row, ItemStack stack) {
        if (row.opensFilter()) return Fmt.tr("config.field.junkFilter.button");
        double value = value(row, stack);
        if (row.enchantment() != null || row.field().kind() == ToolField.Kind.BOOLEAN) {
            return Fmt.tr(value != 0 ? "config.field.on.state" : "config.field.off.state");
        }
        return switch (row.field().kind()) {
            case AOE -> area((int) value);
            case INTEGER, DECIMAL -> {
                String number = row.field().kind() == ToolField.Kind.INTEGER
                        ? Long.toString(Math.round(value)) : Fmt.decimal(value, 2);
                yield decorate(row, number, true);
            }
            // This case cannot be reached because BOOLEAN returned above; it is here only so the
            // switch covers every kind.
            case BOOLEAN -> throw new AssertionError();
        };
    }

    /** Where a slider position stands in the field's own units, stepped and clamped. */
    public static double valueAt(Row row, double position) {
        ToolField field = row.field();
        // Example: with min 0, max 10 and step 2, position 0.37 gives raw 3.7; 3.7 / 2 = 1.85
        // rounds to 2, giving 4.
        double raw = field.min() + Math.clamp(position, 0.0, 1.0) * (field.max() - field.min());
        // A step of zero or less is treated as 1.
        double step = field.step() > 0 ? field.step() : 1.0;
        // Rounding to a step can land past max. With min 0, max 5 and step 2, position 1 gives 6,
        // so the result is clamped again.
        return field.clamp(field.min() + Math.round((raw - field.min()) / step) * step);
    }

    /** What the slider reads while it is held, before anything is committed. */
    public static String previewAt(Row row, double position) {
        double value = valueAt(row, position);
        String number = row.field().kind() == ToolField.Kind.INTEGER
                ? Long.toString(Math.round(value)) : Fmt.decimal(value, 2);
        return decorate(row, number, false);
    }

    public static double position(Row row, ItemStack stack) {
        ToolField field = row.field();
        // A zero-width range returns 0 rather than dividing by zero.
        return field.max() == field.min() ? 0 : (value(row, stack) - field.min()) / (field.max() - field.min());
    }

    /** Every AOE radius the field allows, labelled by the side length of its square. */
    public static Map<Integer, String> choices(Row row) {
        Map<Integer, String> out = new LinkedHashMap<>();
        // Every radius from min to max is listed, both ends included; fractional bounds are
        // truncated by the int cast.
        for (int radius = (int) row.field().min(); radius <= (int) row.field().max(); radius++) {
            out.put(radius, area(radius));
        }
        return out;
    }

    private static String area(int radius) {
        // A radius of 2 covers 2 * 2 + 1 = 5 blocks, so it reads "5x5".
        int side = radius * 2 + 1;
        return side + "x" + side;
    }

    /** Keys shown as signed percentages; digSpeed is shown as a plain percentage. */
    private static final Set<String> SIGNED_PERCENT = Set.of(
            "armorFSpeedModifier", "armorSpeedModifier", "armorJumpModifier", "bowArrowSpeedModifier");

    private static String decorate(Row row, String number, boolean withSign) {
        boolean signed = SIGNED_PERCENT.contains(row.key());
        // Previews pass withSign false, so the "+" appears only on the committed value; digSpeed
        // gets "%" but never "+".
        return (signed && withSign ? "+" : "") + number
                + ((signed || row.key().equals("digSpeed")) ? "%" : "");
    }
}
