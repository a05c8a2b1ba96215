/*
 * Registers the mod's operator commands with Brigadier and hands the blast scar command to its own
 * registrar. `/de_island` finds the nearest Chaos Island from the world seed and the caller's
 * position and offers a clickable teleport. `/de_reload_custom_fusion` reloads resources using the
 * currently selected packs. `/de_upgrade` reads and edits upgrade levels on the item in the
 * player's main hand. Every `/de_upgrade` path first goes through `upgradable`, and listing,
 * suggestions and validation all share the ordinal-sorted list from `valid`.
 */
package net.calvolor.draconicnext.common.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.tools.ToolUpgrade;
import net.calvolor.draconicnext.common.tools.UpgradableItem;
import net.calvolor.draconicnext.common.world.ChaosIslandHooks;
import net.calvolor.draconicnext.common.world.scar.BlastScarCommand;

public final class DECommands {

    /**
     * Thrown through `create()` as a CommandSyntaxException, which Brigadier reports to the caller
     * as a failed command; the translatable keys are resolved on the client.
     */
    private static final SimpleCommandExceptionType NO_ITEM =
            new SimpleCommandExceptionType(Component.translatable("commands.draconicnext.upgrade.no_item"));
    private static final SimpleCommandExceptionType NOT_UPGRADABLE =
            new SimpleCommandExceptionType(Component.translatable("commands.draconicnext.upgrade.not_upgradable"));
    private static final SimpleCommandExceptionType INVALID_UPGRADE =
            new SimpleCommandExceptionType(Component.translatable("commands.draconicnext.upgrade.invalid"));

    private DECommands() {
    }

    /**
     * The permission levels rise with the risk of the command: teleport hints need gamemaster
     * level 2, a resource reload needs admin level 3, and editing item upgrades needs owner level
     * 4.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext ctx) {
        dispatcher.register(Commands.literal("de_island")
                  .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                  .executes(c -> island(c.getSource())));
        BlastScarCommand.register(dispatcher);
        dispatcher.register(Commands.literal("de_reload_custom_fusion")
                  .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                  .executes(c -> reloadFusion(c.getSource())));
        // Brigadier prefers a matching literal over an argument node, so "clear" and "list" reach
        // their own handlers and are never parsed as upgrade ids.
        dispatcher.register(Commands.literal("de_upgrade")
                  .requires(Commands.hasPermission(Commands.LEVEL_OWNERS))
                  .executes(c -> usage(c.getSource()))
                  .then(Commands.literal("clear")
                      .executes(c -> clear(c.getSource())))
                  .then(Commands.literal("list")
                      .executes(c -> list(c.getSource())))
                  .then(Commands.argument("upgrade", StringArgumentType.word())
                      .suggests((c, b) -> {
                          // Suggestions are built while the player types, so a missing player or
                          // an unsuitable held item gives an empty suggestion list instead of an
                          // error.
                          try {
                              ItemStack stack = upgradable(c.getSource());

                              return SharedSuggestionProvider.suggest(valid(stack).stream().map(ToolUpgrade::id), b);
                             } catch (CommandSyntaxException e) {
                                 return b.buildFuture();
                             }
                        })
                  .then(Commands.argument("level", IntegerArgumentType.integer(0, 15))
                      .executes(c -> set(c.getSource(),
                              StringArgumentType.getString(c, "upgrade"),
                              IntegerArgumentType.getInteger(c, "level"))))));
    }

    private static int island(CommandSourceStack source) {
        Vec3 origin = source.getPosition();
        // Flooring keeps negative coordinates correct: x = -0.5 becomes -1, where a plain cast
        // would give 0.
        BlockPos pos = ChaosIslandHooks.nearestIsland(source.getLevel().getSeed(),
                (int) Math.floor(origin.x), (int) Math.floor(origin.z));

        if (pos == null) {
            source.sendFailure(Component.literal("No Chaos Island found near this position"));

            return 0;
        }

        // The teleport target is 40 blocks above the crystal, so a crystal at y 80 gives y 120. It
        // is wrapped in `execute in` because the island lies in the End, whatever dimension the
        // caller is in.
        String tp = "/execute in minecraft:the_end run tp @s " + pos.getX() + " " + (pos.getY() + 40) + " " + pos.getZ();

        source.sendSuccess(() -> Component.literal("Nearest Chaos Island crystal (End): "
            + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " [click to teleport above]")
            .withStyle(style -> style.withClickEvent(new ClickEvent.SuggestCommand(tp))
              .withColor(ChatFormatting.LIGHT_PURPLE)), false);

        return 1;
    }

    private static int reloadFusion(CommandSourceStack source) {
        MinecraftServer server = source.getServer();

        // The message is sent, and broadcast to operators, before the reload has finished. The
        // method returns 1 at once, and a failure is reported later only through `exceptionally`.
        source.sendSuccess(() -> Component.translatable("commands.draconicnext.reload_custom_fusion"), true);
        server.reloadResources(server.getPackRepository().getSelectedIds())
               .exceptionally(e -> {
                   source.sendFailure(Component.translatable("commands.draconicnext.reload_custom_fusion.failure"));

                   return null;
               });

        return 1;
    }

    private static int usage(CommandSourceStack source) {
        for (String line : new String[]{
             "/de_upgrade clear",
             "/de_upgrade list",
             "/de_upgrade <upgrade> <level>"}) {

            source.sendSuccess(() -> Component.literal(line), false);
        }

        return 1;
    }

    /**
     * `getPlayerOrException` throws when the command comes from the console or another non-player
     * source. The emptiness check comes before the type check, so an empty hand gets its own
     * message.
     */
    private static ItemStack upgradable(CommandSourceStack source) throws CommandSyntaxException {
        ItemStack stack = source.getPlayerOrException().getMainHandItem();

        if (stack.isEmpty()) {
            throw NO_ITEM.create();
        }

        if (!(stack.getItem() instanceof UpgradableItem)) {
            throw NOT_UPGRADABLE.create();
        }

        return stack;
    }

    /**
     * Sorting by enum ordinal gives `list`, suggestions and validation a fixed order, whatever
     * order `validUpgrades` returns.
     */
    private static List<ToolUpgrade> valid(ItemStack stack) {
        return ((UpgradableItem) stack.getItem()).validUpgrades(stack).stream()
                 .sorted(Comparator.comparingInt(Enum::ordinal)).toList();
    }

    private static int clear(CommandSourceStack source) throws CommandSyntaxException {
        ItemStack stack = upgradable(source);
        // Every ToolUpgrade constant is reset to 0, including ones not valid for this item.
        for (ToolUpgrade upgrade : ToolUpgrade.values()) {
            UpgradableItem.setLevel(stack, upgrade, 0);
        }

        return 1;
    }

    private static int list(CommandSourceStack source) throws CommandSyntaxException {
        ItemStack stack = upgradable(source);
        for (ToolUpgrade upgrade : valid(stack)) {
            source.sendSuccess(() -> Component.literal(upgrade.id() + " (" + UpgradableItem.level(stack, upgrade) + ")"), false);
        }

        return 1;
    }

    private static int set(CommandSourceStack source, String id, int level) throws CommandSyntaxException {
        ItemStack stack = upgradable(source);
        ToolUpgrade upgrade;

        // An unknown id makes `byId` throw IllegalArgumentException, which is turned into the same
        // syntax error as an upgrade this item does not accept.
        try {
            upgrade = ToolUpgrade.byId(id);
        } catch (IllegalArgumentException e) {
            throw INVALID_UPGRADE.create();
        }

        if (!valid(stack).contains(upgrade)) {
            throw INVALID_UPGRADE.create();
        }

        // A requested level above the item's maximum is lowered to that maximum: asking for 15
        // where the maximum is 5 stores 5.
        UpgradableItem.setLevel(stack, upgrade, Math.min(level, ((UpgradableItem) stack.getItem()).maxUpgradeLevel(stack, upgrade)));

        return 1;
    }
}
