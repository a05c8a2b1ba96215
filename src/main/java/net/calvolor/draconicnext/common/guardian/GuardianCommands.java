package net.calvolor.draconicnext.common.guardian;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

/**
 * The guardian admin commands.
 *
 * <ul>
 * <li>{@code /de_guardian [pos]} arms a fight at your position (or a chosen spot),
 * unless a fight already exists nearby.</li>
 * <li>{@code /de_killguardian} kills a guardian near the player: its fight's crystals
 * are destroyed, its shield is dropped and its death sequence begins.</li>
 * </ul>
 */
public final class GuardianCommands {
    /** How far, in blocks, {@code /de_killguardian} searches for a guardian. */
    private static final int SEARCH_RANGE = 512;

    private GuardianCommands() {
    }

    public static void register(
            CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context) {
        // Without an argument the fight is armed at the block containing the source's position, so
        // an x of -0.5 becomes block -1.
        dispatcher.register(Commands.literal("de_guardian")
                .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                .executes(ctx -> createFight(ctx.getSource(), BlockPos.containing(ctx.getSource()
                        .getPosition())))
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes(ctx -> createFight(
                                ctx.getSource(), BlockPosArgument.getBlockPos(ctx, "pos")))));

        dispatcher.register(Commands.literal("de_killguardian")
                .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                .executes(ctx -> killGuardian(ctx.getSource())));
    }

    private static int createFight(CommandSourceStack source, BlockPos origin) {
        ServerLevel level = source.getLevel();
        // Any fight findNear reports within 16 of the origin refuses the command, and a return of
        // 0 tells Brigadier it failed.
        var existing = GuardianFights.findNear(level, origin, 16);
        if (existing != null) {
            source.sendFailure(Component.translatable(
                    "command.draconicnext.guardian.exists", existing.origin().toShortString()));
            return 0;
        }
        var manager = GuardianFights.create(level, origin);
        // The true flag also broadcasts the result to other operators.
        source.sendSuccess(() -> Component.translatable(
                "command.draconicnext.guardian.armed",
                manager.origin().toShortString(),
                DraconicGuardian.rules().summonTriggerRadius()), true);
        return 1;
    }

    private static int killGuardian(CommandSourceStack source) throws CommandSyntaxException {
        // Throws for a source that isn't a player, so the console can't use this command.
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel level = source.getLevel();
        // The box is the player's block grown by 512 on every side: a cube 1025 blocks across, not
        // a sphere.
        List<DraconicGuardian> guardians = level.getEntitiesOfClass(
                DraconicGuardian.class, new AABB(player.blockPosition()).inflate(SEARCH_RANGE));
        if (guardians.isEmpty()) {
            source.sendFailure(Component.translatable(
                    "command.draconicnext.guardian.none", SEARCH_RANGE));
            return 0;
        }
        // Only one guardian is killed: the first the level returns, which need not be the nearest.
        DraconicGuardian guardian = guardians.getFirst();

        // Destroy the fight's crystals before killing the guardian.
        var fight = guardian.fight();
        if (fight != null) {
            for (var crystal : fight.crystals()) {
                crystal.setInvulnerable(false);
                crystal.killCrystal();
            }
        }
        guardian.setShieldPower(0);
        guardian.beginDeathSequence(player);

        source.sendSuccess(() -> Component.translatable(
                "command.draconicnext.guardian.killed",
                player.getName(),
                // The kill is counted when the death sequence ends; report the total with it.
                GuardianFights.data(level).guardiansKilled() + (fight != null ? 1 : 0)), true);
        return 1;
    }
}
