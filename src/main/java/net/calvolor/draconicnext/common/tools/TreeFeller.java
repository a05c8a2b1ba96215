package net.calvolor.draconicnext.common.tools;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.calvolor.draconicnext.common.particle.CustomParticleOptions;

/**
 * The axe's tree felling: right-click a log and hold. The connected logs of the same kind are found up
 * front, up to the tier's harvest limit, then broken a few per tick while the use button stays held, each
 * paid for like a mined block. The drops are gathered to the player like an area break's.
 */
final class TreeFeller {

    /** Marker particles shown at most for this many logs. */
    private static final int MAX_INDICATORS = 256;

    /** The felling in progress per player; weak, so a player who leaves takes theirs along. */
    private static final Map<LivingEntity, Felling> JOBS = new WeakHashMap<>();

    /** What is left to fell: the logs in breaking order, of one kind, in one dimension. */
    private record Felling(ResourceKey<Level> dimension, Block log, Deque<BlockPos> logs) {
    }

    // Utility class
    private TreeFeller() {
    }

    /**
     * Starts felling the tree the axe was used on. Only a log starts it, only from the main hand, and only
     * while the axe holds enough energy for a block (or the player is in creative). Both sides start the
     * use animation; the server also plans the tree.
     */
    static InteractionResult start(ToolItem tool, UseOnContext context) {
        Player player = context.getPlayer();
        // Main hand only. tick drops the job as soon as the stack is no longer in the main hand.
        if (player == null || context.getHand() != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }

        Level level = context.getLevel();
        ItemStack stack = context.getItemInHand();
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);
        if (!state.is(BlockTags.LOGS)) {
            return InteractionResult.PASS;
        }
        // Creative players skip the energy check, here and in tick.
        if (!player.getAbilities().instabuild && !tool.powered(stack)) {
            return InteractionResult.PASS;
        }
        if (!player.mayUseItemAt(pos, context.getClickedFace(), stack) || !level.mayInteract(player, pos)) {
            return InteractionResult.PASS;
        }

        // Only the server plans the tree. The client just starts the use animation.
        if (player instanceof ServerPlayer server && level instanceof ServerLevel serverLevel) {
            List<BlockPos> logs = connectedLogs(serverLevel, pos, state.getBlock(), ToolItem.rules().treeHarvestLimit(tool.tier()));
            // A new start replaces any felling this player already had.
            JOBS.put(server, new Felling(serverLevel.dimension(), state.getBlock(), new ArrayDeque<>(logs)));
            if (ConfigurableItem.flag(stack, "showHarvestIndicator")) {
                indicate(serverLevel, server, logs);
            }
        }

        // Holding use keeps tick running until release calls finish.
        player.startUsingItem(context.getHand());
        return InteractionResult.CONSUME;
    }

    /**
     * One tick of a held axe: breaks up to the tier's fell rate of the planned logs. Stops when the tree
     * is down, the axe runs dry or leaves the main hand.
     */
    static void tick(LivingEntity user, ItemStack stack) {
        Felling felling = JOBS.get(user);
        if (felling == null) {
            return;
        }
        // The job ends if the player changed dimension or the main hand no longer holds this exact
        // stack instance (compared by identity).
        if (!(user instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)
                || !(stack.getItem() instanceof ToolItem tool) || level.dimension() != felling.dimension()
                || player.getMainHandItem() != stack) {
            JOBS.remove(user);
            return;
        }

        boolean creative = player.getAbilities().instabuild;
        int rate = ToolItem.rules().treeFellRate(tool.tier());
        List<BlockPos> felled = new ArrayList<>();

        // Each break comes back through ToolItem.mineBlock, which pays for it but starts no area.
        ToolItem.breaking(ToolItem.Breaking.FELLING);
        try {
            // The rate counts only logs actually broken. Skipped positions do not use it up, so
            // one tick may poll more positions than the rate.
            while (felled.size() < rate && !felling.logs().isEmpty()) {
                if (!creative && !tool.powered(stack)) {
                    // Running out of energy empties the plan, so the job is removed below.
                    felling.logs().clear();
                    break;
                }
                BlockPos pos = felling.logs().poll();
                BlockState state = level.getBlockState(pos);
                // Anything changed since the tree was planned is left alone.
                if (!state.is(felling.log()) || !level.mayInteract(player, pos)) {
                    continue;
                }
                // Break particles show for about one log in four.
                if (level.getRandom().nextInt(4) == 0) {
                    level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(state));
                }
                // The break goes through the player's normal block breaking. A failed break is not
                // counted and gathers nothing.
                if (player.gameMode.destroyBlock(pos)) {
                    felled.add(pos);
                }
            }
        } finally {
            ToolItem.breaking(ToolItem.Breaking.NONE);
        }

        if (!felled.isEmpty()) {
            BlockPos first = felled.getFirst();
            // Bounding box of this tick's broken logs, grown by one block on every side. Example:
            // logs from (0,64,0) to (0,70,0) give x 0..1, y 64..71, which grows to x -1..2, y
            // 63..72.
            int minX = first.getX(), minY = first.getY(), minZ = first.getZ();
            int maxX = minX, maxY = minY, maxZ = minZ;
            for (BlockPos pos : felled) {
                minX = Math.min(minX, pos.getX());
                minY = Math.min(minY, pos.getY());
                minZ = Math.min(minZ, pos.getZ());
                maxX = Math.max(maxX, pos.getX());
                maxY = Math.max(maxY, pos.getY());
                maxZ = Math.max(maxZ, pos.getZ());
            }
            // Gather the drops on the next server tick, junk filter and all.
            AABB area = AABB.encapsulatingFullBlocks(new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ)).inflate(1.0D);
            // The junk filter and component flag are read from the stack now, not when the
            // scheduled task runs.
            List<ItemStack> junk = tool.junkFilter(stack);
            boolean componentSensitive = ConfigurableItem.flag(stack, "junkNbtSens");
            level.getServer().schedule(level.getServer().wrapRunnable(
                    () -> ToolItem.collectDrops(level, player, area, junk, componentSensitive)));
        }

        // The job ends once every planned log has been handled.
        if (felling.logs().isEmpty()) {
            JOBS.remove(user);
        }
    }

    /** Forgets the felling when the use button is let go. */
    static void finish(LivingEntity user) {
        JOBS.remove(user);
    }

    /**
     * The logs of one kind connected to the origin within the connection radius, nearest first by
     * search order, at most {@code limit} of them. Unloaded blocks end the search there.
     */
    private static List<BlockPos> connectedLogs(ServerLevel level, BlockPos origin, Block log, int limit) {
        // The radius is at least 1, so a configured 0 still reaches neighbours. Radius 1 scans the
        // 3x3x3 cube around each log.
        int radius = Math.max(1, ToolItem.rules().treeConnectionRadius());
        List<BlockPos> found = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        Deque<BlockPos> open = new ArrayDeque<>();
        open.add(origin);
        seen.add(origin);

        // Breadth-first. The origin is taken without a kind check, since the caller already
        // checked it. A limit of 0 or less returns an empty list.
        while (!open.isEmpty() && found.size() < limit) {
            BlockPos pos = open.poll();
            // Positions still queued when the limit is reached are never returned.
            found.add(pos);
            for (BlockPos cursor : BlockPos.betweenClosed(pos.offset(-radius, -radius, -radius), pos.offset(radius, radius, radius))) {
                BlockPos next = cursor.immutable(); // betweenClosed hands out a mutable cursor
                // Unloaded positions are skipped but not marked seen.
                if (seen.contains(next) || !level.isLoaded(next) || !level.getBlockState(next).is(log)) {
                    continue;
                }
                seen.add(next);
                open.add(next);
            }
        }
        return found;
    }

    /** Marks the planned logs for the feller alone. */
    private static void indicate(ServerLevel level, ServerPlayer player, List<BlockPos> logs) {
        CustomParticleOptions marker = CustomParticleOptions.effect(CustomParticleOptions.Kind.AXE_SELECTION,
                0xFFFFFFFF, 1.0F, 0.0D, 0.0D, 0.0D, 0);
        int shown = 0;
        for (BlockPos pos : logs) {
            // Markers stop after MAX_INDICATORS logs, even if more are planned.
            if (shown++ >= MAX_INDICATORS) {
                break;
            }
            // One marker particle at each log's centre, sent only to this player.
            level.sendParticles(player, marker, true, false, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }
}
