/*
 * Kills an ender dragon in the server's End dimension and checks what its death leaves behind.
 * dyingDragon sets the End fight's previous-kill flag, spawns a dragon and sets its health to
 * zero. The server is then ticked through the death, and count sums the stack sizes of item
 * entities in a tall box around the spot. Both tests share the End fight state and the config hook
 * from DraconiumOreJobTest, so each resets what it touched before it returns.
 */
package net.calvolor.draconicnext.common.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.fabric.TestServer;
import org.junit.jupiter.api.Test;

/** Job 7: the dragon's death, which ends the End's fight — dust in waves during the death animation, the dragon heart, the egg put back. */
class DragonDeathJobTest {
    /**
     * Base x of this test's area. Each kill sits 100 blocks further along x, so the count boxes
     * (±40 in x) never overlap: X to X+41 and X+60 to X+141.
     */
    private static final int X = 1_003_000;

    @Test
    void dyingDragonThrowsDustInWavesAndLeavesAHeartThatLands() {
        ServerLevel end = end();
        BlockPos at = new BlockPos(X, 120, 0);
        // The block three below the death point is where the heart later sinks to and turns into
        // an item.
        end.setBlockAndUpdate(at.below(3), Blocks.OBSIDIAN.defaultBlockState());
        // Passing false marks this as the first kill, so the 1.5 dust bonus applies: 24 × 1.5 =
        // 36.
        EnderDragon dragon = dyingDragon(end, at, false);

        // Twenty-one ticks into the death is one wave in, so 36 / 4 = 9 dust is expected.
        TestServer.tick(21);
        int firstWave = count(end, at, "draconium_dust");
        assertEquals(9, firstWave, "first of four waves of 36 (24 x 1.5 on the first kill)");
        // This brings the total to 201 ticks, by which point the animation has ended, the dragon
        // is removed and all four waves (36 dust) are down.
        TestServer.tick(180);
        assertTrue(dragon.isRemoved());
        assertEquals(36, count(end, at, "draconium_dust"));
        List<DragonHeartEntity> hearts = end.getEntitiesOfClass(DragonHeartEntity.class, new AABB(at).inflate(8));
        assertEquals(1, hearts.size(), "the heart forms at the end of the death animation");

        // No player is near: the heart rises, then sinks onto the block below and becomes the item.
        for (int i = 0; i < 1200 && count(end, at, "dragon_heart") == 0; i++) TestServer.tick(1);
        // The loop above ticks at most 1200 times and stops as soon as a heart item exists, so a
        // slow fall does not fail the test early.
        assertEquals(1, count(end, at, "dragon_heart"));
        // The list captured before the loop still holds the heart entity, so its removal shows it
        // was swapped for the item.
        assertTrue(hearts.getFirst().isRemoved());
        clear(end, at);
        end.setBlockAndUpdate(at.below(3), Blocks.AIR.defaultBlockState());
    }

    /** Every kill ends the End's fight: the configured dust (no first-kill bonus) and the egg back on the portal. */
    @Test
    void laterKillsDropTheConfiguredDustAndPutTheEggBack() {
        ServerLevel end = end();
        BlockPos at = new BlockPos(X + 100, 120, 0);
        BlockPos portal = new BlockPos(0, 60, 0);
        // The portal block stands at the origin; the egg is expected on the block above it.
        end.setBlockAndUpdate(portal, Blocks.BEDROCK.defaultBlockState());
        // A later kill gets the plain configured dust, 24 here, with no bonus.
        dyingDragon(end, at, true);
        TestServer.tick(201);
        assertEquals(24, count(end, at, "draconium_dust"));
        assertTrue(end.getBlockState(portal.above()).is(Blocks.DRAGON_EGG), "no egg on a later kill");

        // The egg is cleared so the next kill shows whether the override stops it from coming
        // back.
        end.setBlockAndUpdate(portal.above(), Blocks.AIR.defaultBlockState());
        // dustDrop runs first and eggOverride second, so the kill inside runs with zero dust and
        // the egg override off.
        DraconiumOreJobTest.withWorld(w -> eggOverride(dustDrop(w, 0), false), () -> {
            dyingDragon(end, at.offset(100, 0, 0), false);
            TestServer.tick(201);
        });
        assertEquals(0, count(end, at.offset(100, 0, 0), "draconium_dust"));
        assertTrue(end.getBlockState(portal.above()).isAir());
        // The flag set false by dyingDragon is true again after that kill, so the kill was
        // recorded.
        assertTrue(end.getDragonFight().hasPreviouslyKilledDragon());
        end.setBlockAndUpdate(portal, Blocks.AIR.defaultBlockState());
        clear(end, at);
        clear(end, at.offset(100, 0, 0));
    }

    // ---- helpers

    private static EnderDragon dyingDragon(ServerLevel end, BlockPos at, boolean killedBefore) {
        // The flag is set before the dragon exists, so its death reads the value this test chose.
        end.getDragonFight().setPreviouslyKilledDragon(killedBefore);
        EnderDragon dragon = EntityTypes.ENDER_DRAGON.create(end, EntitySpawnReason.COMMAND);
        dragon.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        end.addFreshEntity(dragon);
        // Zero health makes the dragon start dying on the following ticks rather than at once.
        dragon.setHealth(0.0F);
        return dragon;
    }

    /**
     * This adds stack sizes rather than entities, so one stack of 5 counts as 5. The box reaches
     * 200 blocks up and down to catch dust wherever it falls.
     */
    private static int count(ServerLevel level, BlockPos at, String item) {
        Item wanted = DraconicNext.content().items.get(item).get();
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(40, 200, 40),
                entity -> entity.getItem().is(wanted)).stream().mapToInt(entity -> entity.getItem().getCount()).sum();
    }

    /**
     * Only item entities in the same box as count are discarded; blocks are left alone.
     */
    private static void clear(ServerLevel level, BlockPos at) {
        level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(40, 200, 40)).forEach(ItemEntity::discard);
    }

    /**
     * Copies the World record with only the dragon dust drop amount replaced.
     */
    private static net.calvolor.draconicnext.common.config.DEConfig.World dustDrop(
            net.calvolor.draconicnext.common.config.DEConfig.World w, int dust) {
        return new net.calvolor.draconicnext.common.config.DEConfig.World(w.worldGenEnabled(), w.disableOreSpawnOverworld(),
                w.disableOreSpawnEnd(), w.disableOreSpawnNether(), w.generateEnderComets(), w.generateChaosIslands(),
                w.chaosIslandVoidMode(), w.cometRarity(), w.chaosIslandSeparation(), w.chaosIslandYOffset(),
                w.chaosIslandSize(), w.disableChaosIslandExplosion(), w.dragonEggSpawnOverride(), dust, w.blastScar());
    }

    /**
     * Copies the World record with only the dragon egg spawn override replaced.
     */
    private static net.calvolor.draconicnext.common.config.DEConfig.World eggOverride(
            net.calvolor.draconicnext.common.config.DEConfig.World w, boolean egg) {
        return new net.calvolor.draconicnext.common.config.DEConfig.World(w.worldGenEnabled(), w.disableOreSpawnOverworld(),
                w.disableOreSpawnEnd(), w.disableOreSpawnNether(), w.generateEnderComets(), w.generateChaosIslands(),
                w.chaosIslandVoidMode(), w.cometRarity(), w.chaosIslandSeparation(), w.chaosIslandYOffset(),
                w.chaosIslandSize(), w.disableChaosIslandExplosion(), egg, w.dragonDustDrop(), w.blastScar());
    }

    private static ServerLevel end() {
        return TestServer.get().getLevel(Level.END);
    }
}
