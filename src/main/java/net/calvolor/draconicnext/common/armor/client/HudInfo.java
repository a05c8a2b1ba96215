/*
 * Builds the text lines of the info HUD from what the player is looking at or holding, keeping no
 * state between calls. lines() first picks the block within REACH; if it is a crystal, crystal()
 * both recognises it and appends its energy, links and IO mode, and those lines are returned
 * alone. Otherwise the main-hand item is used, or the offhand item when the main hand holds
 * nothing describes() accepts, and item() appends its readout. placeholder() gives fixed sample
 * text for the HUD config screen.
 */
package net.calvolor.draconicnext.common.armor.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.calvolor.draconicnext.api.crystal.CrystalController;
import net.calvolor.draconicnext.api.crystal.WirelessCrystalController;
import net.calvolor.draconicnext.common.armor.BowShot;
import net.calvolor.draconicnext.common.armor.DraconicBowItem;
import net.calvolor.draconicnext.common.block.CrystalBlockEntity;
import net.calvolor.draconicnext.common.block.CrystalRelayBlock;
import net.calvolor.draconicnext.common.client.ui.Fmt;
import net.calvolor.draconicnext.common.tools.ConfigurableItem;
import net.calvolor.draconicnext.common.tools.CreativeExchangerItem;
import net.calvolor.draconicnext.common.tools.ToolData;
import net.calvolor.draconicnext.common.tools.ToolItem;
import net.calvolor.draconicnext.common.tools.ToolsContent;
import net.calvolor.draconicnext.common.tools.client.ToolFields;
import net.calvolor.draconicnext.common.transport.AdvancedDislocatorData;
import net.calvolor.draconicnext.common.transport.AdvancedDislocatorItem;
import net.calvolor.draconicnext.common.wireless.WirelessCrystalBlockEntity;

/** What the info HUD shows for whatever the player is looking at or holding. */
final class HudInfo {

    /** Targeted-block reach. */
    private static final double REACH = 5.0;

    private HudInfo() {}

    /** Lines for the HUD: the targeted crystal wins over a held item. */
    static List<String> lines(Player player) {
        List<String> lines = new ArrayList<>();
        // The last argument leaves fluids out of the pick. A miss still comes back as a
        // BlockHitResult with type MISS, so the type check is needed as well as the instanceof.
        HitResult hit = player.pick(REACH, 0.0F, false);
        if (hit instanceof BlockHitResult block
                && hit.getType() == HitResult.Type.BLOCK
                && crystal(player.level(), block.getBlockPos(), lines)) {
            return lines;
        }
        ItemStack stack = player.getMainHandItem();
        // The main hand wins; the offhand is read only when the main hand is not describable. When
        // neither hand qualifies, the list comes back empty.
        if (!describes(stack)) stack = player.getOffhandItem();
        if (describes(stack)) item(stack, player, lines);
        return lines;
    }

    /** Placeholder lines for the HUD config screen. */
    static List<String> placeholder() {
        // The list is immutable. The three empty strings give the placeholder five rows, with the
        // two translated texts first and last.
        return List.of(
                Fmt.tr("info.de.hudDisplayConfigTxt1.txt"),
                "",
                "",
                "",
                Fmt.tr("info.de.hudDisplayConfigTxt3.txt"));
    }

    /** Energy, links and IO of a crystal the player is looking at. */
    private static boolean crystal(Level level, BlockPos pos, List<String> lines) {
        BlockState state = level.getBlockState(pos);
        CrystalController controller;
        BlockEntity entity = level.getBlockEntity(pos);
        // A CrystalBlockEntity counts only when its block is a CrystalRelayBlock. Any other block
        // with that entity returns false and appends nothing.
        if (entity instanceof CrystalBlockEntity crystal
                && state.getBlock() instanceof CrystalRelayBlock) {
            controller = crystal.controller();
        } else if (entity instanceof WirelessCrystalBlockEntity wireless) {
            controller = wireless.controller();
        } else {
            return false;
        }
        long energy = controller.energy().amount();
        long capacity = controller.energy().limits().capacity();
        lines.add(Fmt.VALUE + state.getBlock().getName().getString());
        // Capacity of zero or less shows 0% instead of dividing by zero; for example, 250000 of
        // 1000000 RF gives 25.00%.
        lines.add(ChatFormatting.BLUE + Fmt.tr("eNet.de.hudCharge.info") + ": " + Fmt.compact(energy) + " / " + Fmt.compact(capacity) + " RF ["
                + Fmt.decimal(capacity <= 0L ? 0.0 : (double) energy / capacity * 100.0, 2) + "%]");
        lines.add(ChatFormatting.GREEN + Fmt.tr("eNet.de.hudLinks.info") + ": " + controller.links().size() + " / " + controller.maxLinks());
        // Wireless crystals and direct relays also show whether they output.
        Boolean output = null;
        // Wireless crystals add a receiver count, and they output when they are not in input mode.
        if (entity instanceof WirelessCrystalBlockEntity wireless) {
            WirelessCrystalController wirelessController = wireless.controller();
            lines.add(ChatFormatting.GREEN + Fmt.tr("eNet.de.hudWirelessLinks.info") + ": " + wirelessController.receivers().size() + " / " + wirelessController.maxReceivers());
            output = !wirelessController.inputMode();
        } else if (state.getBlock() instanceof CrystalRelayBlock relay && relay.direct()) {
            output = state.getValue(CrystalRelayBlock.OUTPUT);
        }
        if (output != null) {
            // The key is built from the boolean, giving eNet.de.IOOutput_true.info or
            // eNet.de.IOOutput_false.info. The colour code is passed as an argument: gold for
            // output, dark aqua for input.
            lines.add(Fmt.tr("eNet.de.IOOutput_" + output + ".info", (output ? ChatFormatting.GOLD : ChatFormatting.DARK_AQUA).toString()));
        }
        return true;
    }

    /** Items the HUD describes at all. */
    private static boolean describes(ItemStack stack) {
        Item item = stack.getItem();
        return item instanceof ToolItem
                || item instanceof DraconicBowItem
                || item instanceof CreativeExchangerItem
                || item instanceof AdvancedDislocatorItem;
    }

    /** Readout for a held dislocator, tool, exchanger or bow. */
    private static void item(ItemStack stack, Player player, List<String> lines) {
        // Dislocators return early and get no mode name or tool rows. The entry name appears only
        // when one is selected, but fuel is always shown.
        if (stack.getItem() instanceof AdvancedDislocatorItem) {
            AdvancedDislocatorData data = AdvancedDislocatorItem.data(stack);
            if (data.selectedEntry() != null) lines.add(data.selectedEntry().name());
            lines.add(Fmt.tr("info.teleporterInfFuel.txt") + " " + (data.fuel()));
            return;
        }
        // Tools, exchangers and bows all start with the name of the selected config.
        ToolData.Config config = ConfigurableItem.config(stack);
        lines.add(ChatFormatting.DARK_PURPLE + config.name(config.selected()));
        if (stack.getItem() instanceof CreativeExchangerItem) {
            // An exchanger with no stored block defaults to air, which is shown as Clear Mode.
            Block chosen =
                    stack.getOrDefault(ToolsContent.get().exchangerBlock.get(), Blocks.AIR.defaultBlockState()).getBlock();
            lines.add(chosen == Blocks.AIR
                    ? ChatFormatting.DARK_RED + "Clear Mode"
                    : ChatFormatting.GREEN + "Block: " + ChatFormatting.GOLD + chosen.getName().getString());
        }
        // Rows that open a filter are skipped. Every other row is shown as a label and its text
        // value.
        for (ToolFields.Row row : ToolFields.rows(stack))
            if (!row.opensFilter()) lines.add(Fmt.LABEL + ToolFields.name(row) + ": " + Fmt.VALUE + ToolFields.text(row, stack));
        // Bows also show shot cost, draw time and any reason they cannot fire.
        if (stack.getItem() instanceof DraconicBowItem) {
            BowShot shot = BowShot.of(stack);
            lines.add(Fmt.LABEL + Fmt.tr("gui.de.rfPerShot.txt") + ": " + Fmt.VALUE + Fmt.grouped(shot.energyCost()));
            // Draw time is converted from ticks to seconds at 20 ticks per second; for example, 30
            // ticks shows as 1.50s.
            lines.add(Fmt.LABEL + Fmt.tr("info.draconicnext.bow_draw") + ": " + Fmt.VALUE + Fmt.decimal(shot.drawTicks() / 20.0, 2) + "s");
            String problem = shot.cantFire(stack, player);
            // cantFire gives a translation key, or null when the bow can fire.
            if (problem != null) lines.add(ChatFormatting.DARK_RED + Fmt.tr(problem));
        }
    }
}
