package net.calvolor.draconicnext.common.guardian;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/**
 * The running guardian fights of each level. Fights are armed at a generated chaos island's
 * centre (once per island) or by {@code /de_guardian}, kept in the level's
 * {@link GuardianFightData} and ticked once per level tick.
 */
public final class GuardianFights {

    /** How close to an existing fight a generated island may be before it arms no fight of its own. */
    private static final int ARM_SPACING = 16;

    /** Saved fight data whose managers are bound to their level. Weak, so unloaded levels' data goes. */
    private static final Set<GuardianFightData> BOUND = Collections.newSetFromMap(new WeakHashMap<>());

    private GuardianFights() {
    }

    /**
     * A chaos island was generated: arm a fight at its centre, unless this island was armed before
     * (even if that fight has since ended) or a fight already exists there.
     */
    public static void start(ServerLevel level, BlockPos centre) {
        if (GuardianContent.getOrNull() == null) {
            return;
        }
        if (data(level).isArmed(centre) || findNear(level, centre, ARM_SPACING) != null) {
            return;
        }
        create(level, centre);
    }

    /** Arms a new, dormant fight at {@code origin}. */
    public static GuardianFightManager create(ServerLevel level, BlockPos origin) {
        GuardianFightManager manager = GuardianFightManager.create(origin);
        data(level).add(level, manager);
        manager.logState();
        return manager;
    }

    /** The level's fight data, its managers bound to the level. */
    public static GuardianFightData data(ServerLevel level) {
        GuardianFightData data = level.getDataStorage().computeIfAbsent(GuardianFightData.TYPE);
        if (BOUND.add(data)) {
            // Managers decoded from disk are inert until bound.
            data.bind(level);
        }
        return data;
    }

    /** The nearest running fight whose origin is within {@code radius} blocks of {@code pos}. */
    public static @Nullable GuardianFightManager findNear(ServerLevel level, BlockPos pos, int radius) {
        double limit = (double) radius * radius;
        GuardianFightManager nearest = null;
        double best = Double.MAX_VALUE;
        for (GuardianFightManager manager : data(level).managers()) {
            if (manager.isRemoved()) {
                continue;
            }
            double distance = manager.origin().distSqr(pos);
            if (distance <= limit && distance < best) {
                best = distance;
                nearest = manager;
            }
        }
        return nearest;
    }

    /** The fight that owns the guardian with this UUID. */
    public static @Nullable GuardianFightManager findForGuardian(ServerLevel level, UUID guardianId) {
        for (GuardianFightManager manager : data(level).managers()) {
            if (!manager.isRemoved() && guardianId.equals(manager.guardianId())) {
                return manager;
            }
        }
        return null;
    }

    /** The fight with this manager id; asked by every crystal every tick. */
    public static @Nullable GuardianFightManager manager(ServerLevel level, UUID managerId) {
        for (GuardianFightManager manager : data(level).managers()) {
            if (!manager.isRemoved() && managerId.equals(manager.id())) {
                return manager;
            }
        }
        return null;
    }

    /** Ticks the level's fights and devourer summons; registered by the loaders as a level tick. */
    public static void tick(ServerLevel level) {
        if (GuardianContent.getOrNull() == null) {
            return;
        }
        GuardianFightData data = data(level);
        long now = level.getGameTime();
        if (data.lastTick == now) {
            // Already ticked during this game tick.
            return;
        }
        data.lastTick = now;
        data.tick();
    }
}
