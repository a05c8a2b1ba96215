/*
 * Turns the admin command into calls on the scar store of the source's own level. The tree is
 * gated once at its root, so every branch needs gamemaster permission. Listing reads the level's
 * scar data directly, expiring hands a predicate to the scar manager, and creating first resolves
 * its durations against the current config. Each branch returns a count or a scar id as its
 * command result, and 0 on failure.
 */
package net.calvolor.draconicnext.common.world.scar;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * The blast scar admin command, acting on the scars of the source's dimension.
 *
 * <ul>
 * <li>{@code /de_blast_scar [list]} lists the scars: id, origin, radius, phase, recorded cells and time left.</li>
 * <li>{@code /de_blast_scar expire all|here|<id>} ends scars early: all of them, those whose footprint holds the
 * source position, or one by id. Their biomes revert through the regular sweep.</li>
 * <li>{@code /de_blast_scar create <radius> [<ticks> [<fireTicks>]]} scars the area around the source position, for
 * testing; without durations the configured ones are used.</li>
 * </ul>
 */
public final class BlastScarCommand {
    private BlastScarCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Bare and list forms share one handler. A -1 duration passed to create means the
        // configured value is used. The radius argument's upper bound of 1024 matches the range
        // the scar codec accepts.
        dispatcher.register(Commands.literal("de_blast_scar")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(c -> list(c.getSource()))
                .then(Commands.literal("list")
                        .executes(c -> list(c.getSource())))
                .then(Commands.literal("expire")
                        .then(Commands.literal("all")
                                .executes(c -> expire(c.getSource(), scar -> true, null)))
                        .then(Commands.literal("here")
                                .executes(c -> {
                                    // The position is read once, when the command runs.
                                    // containsColumn tests only the biome column, so the source's
                                    // height never excludes a scar.
                                    Vec3 at = c.getSource().getPosition();
                                    return expire(c.getSource(), scar -> scar.containsColumn(at.x, at.z), null);
                                }))
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                .executes(c -> {
                                    // The id is passed on as well as filtered on, so a miss
                                    // reports this id as unknown rather than giving the generic
                                    // no-active-scars message.
                                    int id = IntegerArgumentType.getInteger(c, "id");
                                    return expire(c.getSource(), scar -> scar.id == id, id);
                                })))
                .then(Commands.literal("create")
                        .then(Commands.argument("radius", IntegerArgumentType.integer(BlastScars.MIN_RADIUS, 1024))
                                .executes(c -> create(c.getSource(),
                                        IntegerArgumentType.getInteger(c, "radius"), -1, -1))
                                .then(Commands.argument("ticks", IntegerArgumentType.integer(1))
                                        .executes(c -> create(c.getSource(),
                                                IntegerArgumentType.getInteger(c, "radius"),
                                                IntegerArgumentType.getInteger(c, "ticks"), -1))
                                        .then(Commands.argument("fireTicks", IntegerArgumentType.integer(0))
                                                .executes(c -> create(c.getSource(),
                                                        IntegerArgumentType.getInteger(c, "radius"),
                                                        IntegerArgumentType.getInteger(c, "ticks"),
                                                        IntegerArgumentType.getInteger(c, "fireTicks"))))))));
    }

    private static int list(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        BlastScarData data = BlastScarData.get(level);
        // Returning 0 here keeps the result equal to the number of scars listed.
        if (data.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("commands.draconicnext.blast_scar.none"), false);
            return 0;
        }

        // Game time is read once so every line's phase and time left agree with each other.
        long now = level.getGameTime();
        // Count and cell total are copied into locals because the message lambda needs effectively
        // final values.
        int count = data.scars().size();
        long cells = data.trackedCells();
        source.sendSuccess(() -> Component.translatable("commands.draconicnext.blast_scar.header", count, cells), false);
        for (BlastScar scar : data.scars()) {
            BlastScar.Phase phase = scar.phase(now);
            // The teleport text is only suggested on click, never run, so the user can edit it
            // before sending.
            String tp = "/tp @s " + scar.x + " " + scar.y + " " + scar.z;
            // Colour follows the phase: red while burning, gold once scarred, gray once expired.
            // An expired scar still listed while its cells revert shows 0 ticks left, because
            // remaining returns 0 for that phase.
            Component line = Component.translatable("commands.draconicnext.blast_scar.entry",
                            scar.id,
                            scar.x + " " + scar.y + " " + scar.z,
                            scar.radius,
                            Component.translatable("commands.draconicnext.blast_scar.phase."
                                    + phase.name().toLowerCase(Locale.ROOT)),
                            scar.cells(),
                            scar.remaining(now))
                    .withStyle(style -> style.withClickEvent(new ClickEvent.SuggestCommand(tp))
                            .withColor(phase == BlastScar.Phase.FIRE ? ChatFormatting.RED
                                    : phase == BlastScar.Phase.SCARRED ? ChatFormatting.GOLD : ChatFormatting.GRAY));
            // Passing false keeps the listing to the caller and off other operators' chat.
            source.sendSuccess(() -> line, false);
        }
        return count;
    }

    /** Expires the matching scars; {@code id} names the single scar asked for, for the failure message. */
    private static int expire(CommandSourceStack source, Predicate<BlastScar> filter, Integer id) {
        // The manager returns how many scars matched, and that number becomes the command result.
        int expired = BlastScars.expire(source.getLevel(), filter);
        if (expired == 0) {
            source.sendFailure(id != null
                    ? Component.translatable("commands.draconicnext.blast_scar.unknown", id)
                    : Component.translatable("commands.draconicnext.blast_scar.none_active"));
            return 0;
        }
        // Passing true tells other operators, since expiring changes the world for everyone.
        source.sendSuccess(() -> Component.translatable("commands.draconicnext.blast_scar.expired", expired), true);
        return expired;
    }

    /** Negative durations take the configured ones; without a fire duration the configured one is capped by the life. */
    private static int create(CommandSourceStack source, int radius, long ticks, long fireTicks) {
        ServerLevel level = source.getLevel();
        BlastScarConfig config = BlastScarConfig.current();
        // Only a positive explicit duration overrides the config. With the -1 default and a
        // configured life of 0 or less, creation is refused as disabled.
        long total = ticks > 0 ? ticks : config.totalTicks();
        if (total <= 0) {
            source.sendFailure(Component.translatable("commands.draconicnext.blast_scar.disabled"));
            return 0;
        }
        // Any fire duration, explicit or configured, is capped by the life: ticks 100 with
        // fireTicks 300 gives fire 100.
        long fire = Math.min(total, fireTicks >= 0 ? fireTicks : config.fireTicks());

        // The origin is the block containing the source position, so fractional coordinates round
        // down.
        BlockPos origin = BlockPos.containing(source.getPosition());
        BlastScar scar = BlastScars.create(level, origin, radius, level.getGameTime(), fire, total);
        if (scar == null) {
            source.sendFailure(Component.translatable("commands.draconicnext.blast_scar.failed"));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("commands.draconicnext.blast_scar.created",
                scar.id, origin.toShortString(), scar.radius), true);
        // The new scar's id is returned as the result, so a later expire by id can use it.
        return scar.id;
    }
}
