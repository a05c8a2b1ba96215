package net.calvolor.draconicnext.common.world;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.end.EnderDragonFight;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.EndPodiumFeature;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.DraconicNext;

/**
 * Ender dragon death extras: draconium dust paid out in waves during the
 * death animation, the dragon heart, and the optional egg respawn.
 */
public final class DragonTweaks {
    /**
     * Death-animation ticks at which each wave fires. The array length is also the number of
     * shares the dust is split into.
     */
    static final int[] DUST_WAVES = {20, 60, 100, 140};
    static final double FIRST_KILL_BONUS = 1.5;

    private DragonTweaks() {
    }

    /** Runs once per tick of the death animation. */
    public static void deathTick(ServerLevel level, EnderDragon dragon) {
        int time = dragon.dragonDeathTime;
        for (int i = 0; i < DUST_WAVES.length; i++) {
            if (time == DUST_WAVES[i]) {
                dustFountain(level, dragon, i);
            }
        }
        // Near the end of the death animation the heart spawns from the body.
        if (time == 199) {
            DragonHeartEntity.spawn(level, dragon.position());
        }
    }

    /**
     * One wave of the dust eruption: the total split evenly over the waves,
     * the remainder going to the first ones, thrown out in a ring above the
     * dragon. The first kill drops extra.
     */
    static void dustFountain(ServerLevel level, EnderDragon dragon, int wave) {
        Supplier<Item> dust = DraconicNext.content().items.get("draconium_dust");
        int total = DraconicNext.config().world().dragonDustDrop();
        if (dust == null || total <= 0) {
            return;
        }
        // A null fight gets no first-kill bonus.
        EnderDragonFight fight = dragon.getDragonFight();
        if (fight != null && !fight.hasPreviouslyKilledDragon()) {
            // Worked: 10 becomes 15, and 7 becomes 11 (10.5 rounded).
            total = (int) Math.round(total * FIRST_KILL_BONUS);
        }

        // Worked: 11 over 4 waves gives 2 each, plus 1 for waves 0 to 2 from the remainder of 3:
        // 3, 3, 3, 2.
        int count = total / DUST_WAVES.length + (wave < total % DUST_WAVES.length ? 1 : 0);
        RandomSource random = level.getRandom();
        Vec3 at = dragon.position().add(0.0, 1.5, 0.0);
        // A random starting angle so the rings of different waves do not line up.
        double turn = random.nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < count; i++) {
            // Evenly spaced with ±0.2 radian jitter. A count of 0 skips the loop, so nothing is
            // divided.
            double angle = turn + Math.PI * 2.0 * i / count + (random.nextDouble() - 0.5) * 0.4;
            double out = 0.18 + random.nextDouble() * 0.17;
            ItemEntity item = new ItemEntity(level, at.x, at.y, at.z, new ItemStack(dust.get()));
            item.setDeltaMovement(Math.cos(angle) * out, 0.4 + random.nextDouble() * 0.2, Math.sin(angle) * out);
            level.addFreshEntity(item);
        }
    }

    /** Places a dragon egg on top of the exit portal if the config allows it. */
    public static void respawnEgg(ServerLevel level, BlockPos fightOrigin) {
        if (!DraconicNext.config().world().dragonEggSpawnOverride()) {
            return;
        }
        // Placed on the highest motion-blocking block above the podium location.
        level.setBlockAndUpdate(
                level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, EndPodiumFeature.getLocation(fightOrigin)),
                Blocks.DRAGON_EGG.defaultBlockState());
    }
}
