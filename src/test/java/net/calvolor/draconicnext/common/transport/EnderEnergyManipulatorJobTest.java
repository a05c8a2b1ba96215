/*
 * Runs the manipulator ritual in the End around 0, 0. setUp moves the player there, lays a 67 by
 * 67 end stone floor with bedrock at the centre as the exit portal, and puts a crystal on each
 * spike but the last. It also spawns a dragon above the centre. Tests place the manipulator on
 * that bedrock and then drive the server tick by tick, checking the entity's stage, the crystals'
 * invulnerability, the dragon's health and phase, and the blocks and items left behind. tearDown
 * discards all non-player entities in a 400-block square, clears the floor and returns the player
 * to the overworld.
 */
package net.calvolor.draconicnext.common.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.EndSpikeFeature;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.transport.ManipulatorRitual.Stage;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Ender Energy Manipulator's ritual at the End's exit portal (it only works at the End's centre, so this test uses
 * the End around 0, 0 and clears it afterwards).
 */
class EnderEnergyManipulatorJobTest {
    /**
     * GROUND is the floor's y; PLATFORM is its half-width, so x and z run from -33 to 33, 67
     * blocks each way.
     */
    private static final int GROUND = 60, PLATFORM = 33;
    /**
     * The exit portal spot is one block above the floor at the centre.
     */
    private static final BlockPos PORTAL = new BlockPos(0, GROUND + 1, 0);
    private ServerPlayer player;
    private ServerLevel end;
    private EnderDragon dragon;
    /**
     * The spawned crystals are kept so the tests check the shield state of exactly these entities.
     */
    private final List<EndCrystal> crystals = new ArrayList<>();

    @BeforeEach
    void setUp() {
        player = TestServer.player();
        end = TestServer.get().getLevel(Level.END);
        player.setGameMode(GameType.SURVIVAL);
        player.getInventory().clearContent();
        player.setShiftKeyDown(false);
        // The player stands on the floor a few blocks from the portal, with zero velocity and no
        // post-teleport action.
        player.teleport(new TeleportTransition(end, new Vec3(3.5, GROUND + 1, 3.5), Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
        // End stone around the centre (where endermen can be called to), the exit portal's bedrock on top.
        for (int x = -PLATFORM; x <= PLATFORM; x++)
            for (int z = -PLATFORM; z <= PLATFORM; z++)
                end.setBlock(new BlockPos(x, GROUND, z), Blocks.END_STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        end.setBlock(PORTAL, Blocks.BEDROCK.defaultBlockState(), Block.UPDATE_CLIENTS);
        // A crystal on every spike but the last; the dragon circling close above the portal.
        List<EndSpikeFeature.EndSpike> spikes = EndSpikeFeature.getSpikesForLevel(end);
        // Leaving the last spike without a crystal is what the soul count in the first test relies
        // on.
        for (EndSpikeFeature.EndSpike spike : spikes.subList(0, spikes.size() - 1)) {
            EndCrystal crystal = EntityTypes.END_CRYSTAL.create(end, EntitySpawnReason.STRUCTURE);
            crystal.setPos(spike.getCenterX() + 0.5, spike.getHeight() + 1, spike.getCenterZ() + 0.5);
            end.addFreshEntity(crystal);
            crystals.add(crystal);
        }
        dragon = EntityTypes.ENDER_DRAGON.create(end, EntitySpawnReason.STRUCTURE);
        // The dragon starts 10 blocks above the floor at the centre.
        dragon.setPos(0.5, GROUND + 10, 0.5);
        end.addFreshEntity(dragon);
    }

    @AfterEach
    void tearDown() {
        // Players are kept because the test player is shared with other test classes.
        for (Entity entity : end.getEntities((Entity) null, new AABB(-200, -64, -200, 200, 320, 200)))
            if (!(entity instanceof ServerPlayer)) entity.discard();
        // Clearing up to GROUND + 3 also removes the portal bedrock at 61 and the dragon egg above
        // it at 62.
        for (int x = -PLATFORM; x <= PLATFORM; x++)
            for (int z = -PLATFORM; z <= PLATFORM; z++)
                for (int y = GROUND; y <= GROUND + 3; y++)
                    end.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        // Sends the player back to the overworld, far out along x, for the next test class.
        player.teleport(new TeleportTransition(TestServer.get().overworld(), new Vec3(406_000, 64, 0), Vec3.ZERO, 0, 0,
                TeleportTransition.DO_NOTHING));
    }

    @Test
    void theRitualShieldsTheCrystalsHarvestsSoulsDrainsTheDragonAndLeavesAnEgg() {
        // A stack of two shows that one item is consumed by a successful use.
        ItemStack held = new ItemStack(TransportContent.get().manipulator.get(), 2);
        assertEquals(InteractionResult.SUCCESS, useOn(held, PORTAL));
        assertEquals(1, held.getCount());
        EnderEnergyManipulatorEntity manipulator = manipulator();
        // The manipulator settles at GROUND + 2 + 3 = 65, three blocks above the bedrock's top
        // face at 62.
        Vec3 home = new Vec3(0.5, GROUND + 2 + 3, 0.5);

        // After 60 ticks the manipulator has reached its resting point.
        TestServer.tick(60);
        assertEquals(home, manipulator.position());
        runUntil(manipulator, Stage.HARVEST, 200);
        assertTrue(crystals.stream().allMatch(Entity::isInvulnerable), "every crystal is shielded");

        // It spawns endermen around the island; the stand-in has no AI, so the test walks them in under it.
        int taken = 0;
        // Loops for at most 2000 ticks and stops as soon as the stage moves on from HARVEST.
        for (int tick = 0; tick < 2000 && manipulator.stage() == Stage.HARVEST; tick++) {
            List<EnderMan> near = end.getEntitiesOfClass(EnderMan.class, new AABB(home, home).inflate(48));
            // Each enderman near home is put beside it at y 62 so the harvest can reach it.
            for (EnderMan enderman : near) enderman.setPos(home.x + 1, GROUND + 2, home.z);
            TestServer.tick(1);
            // An enderman removed during the tick is counted as a soul taken.
            for (EnderMan enderman : near) if (enderman.isRemoved()) taken++;
        }
        assertEquals(Stage.SUMMON, manipulator.stage());
        // 48 souls, and 12 more for the missing crystal (a harvest takes up to two at once).
        assertTrue(taken == 60 || taken == 61, "souls taken: " + taken);

        // One tick after SUMMON begins, the dragon is already on its landing approach.
        TestServer.tick(1);
        assertEquals(EnderDragonPhase.LANDING_APPROACH, dragon.getPhaseManager().getCurrentPhase().getPhase());
        // 640 at 4 a tick takes 160 ticks, inside the 200-tick limit.
        runUntil(manipulator, Stage.RELEASE, 200); // the dragon is close: 640 drain at 4 a tick
        // The drain leaves the dragon at four fifths of its maximum health, within 0.01.
        assertEquals(dragon.getMaxHealth() * 0.8F, dragon.getHealth(), 0.01F);
        assertEquals(EnderDragonPhase.TAKEOFF, dragon.getPhaseManager().getCurrentPhase().getPhase());
        assertTrue(end.getBlockState(PORTAL.above()).is(Blocks.DRAGON_EGG));
        assertTrue(crystals.stream().noneMatch(Entity::isInvulnerable), "the crystals are released");

        // 40 ticks after RELEASE the manipulator entity is gone.
        TestServer.tick(40);
        assertTrue(manipulator.isRemoved());
    }

    @Test
    void theRitualFailsWhenTheDragonDiesAndGivesTheManipulatorBack() {
        useOn(new ItemStack(TransportContent.get().manipulator.get()), PORTAL);
        EnderEnergyManipulatorEntity manipulator = manipulator();
        // 84 ticks puts the ritual in its BIND stage with shields already applied to some
        // crystals.
        TestServer.tick(60 + 8 * 3);
        assertEquals(Stage.BIND, manipulator.stage());
        assertTrue(crystals.stream().anyMatch(Entity::isInvulnerable));

        // A dead dragon makes the ritual end on the next tick, dropping the shields and the
        // manipulator as one item.
        dragon.setHealth(0);
        TestServer.tick(1);
        assertTrue(manipulator.isRemoved());
        assertTrue(crystals.stream().noneMatch(Entity::isInvulnerable), "the shields drop");
        // Drops are searched within one block of the removed entity's last position.
        List<ItemEntity> drops = end.getEntitiesOfClass(ItemEntity.class, new AABB(manipulator.position(), manipulator.position()).inflate(1));
        assertEquals(1, drops.size());
        assertTrue(drops.getFirst().getItem().is(TransportContent.get().manipulator.get()));
    }

    @Test
    void itOnlyGoesOnTheExitPortalWithTheDragonAliveAndOneAtATime() {
        ItemStack held = new ItemStack(TransportContent.get().manipulator.get(), 3);
        // A plain end stone block six blocks from the centre is refused with the location message.
        BlockPos stone = new BlockPos(6, GROUND, 0);
        assertEquals(InteractionResult.FAIL, useOn(held, stone));
        assertEquals("info.de.ender_energy_manipulator.location.msg", lastMessage());

        // Bedrock at the same spot is still refused, so the block type alone is not enough.
        end.setBlock(new BlockPos(6, GROUND, 0), Blocks.BEDROCK.defaultBlockState(), Block.UPDATE_CLIENTS);
        assertEquals(InteractionResult.FAIL, useOn(held, stone), "more than five blocks from the centre");

        dragon.discard();
        // With the dragon discarded, use on the real portal is refused with the dead message.
        assertEquals(InteractionResult.FAIL, useOn(held, PORTAL));
        assertEquals("info.de.ender_energy_manipulator.dead.msg", lastMessage());

        dragon = EntityTypes.ENDER_DRAGON.create(end, EntitySpawnReason.STRUCTURE);
        end.addFreshEntity(dragon);
        assertEquals(InteractionResult.SUCCESS, useOn(held, PORTAL));
        // A second use while one ritual runs is refused with the running message.
        assertEquals(InteractionResult.FAIL, useOn(held, PORTAL));
        assertEquals("info.de.ender_energy_manipulator.running.msg", lastMessage());
        // Three items minus the single successful use leaves two; the refused uses consume
        // nothing.
        assertEquals(2, held.getCount());
        assertEquals(1, end.getEntities(TransportContent.get().manipulatorEntity.get(), Entity::isAlive).size());
    }

    private InteractionResult useOn(ItemStack held, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        // The hit point is the centre of the block's top face, with UP as the face clicked.
        return held.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false)));
    }

    private EnderEnergyManipulatorEntity manipulator() {
        // Asserts that exactly one live manipulator entity exists in the End and returns it.
        List<EnderEnergyManipulatorEntity> found = end.getEntities(TransportContent.get().manipulatorEntity.get(), Entity::isAlive);
        assertEquals(1, found.size());
        return found.getFirst();
    }

    private static void runUntil(EnderEnergyManipulatorEntity manipulator, Stage stage, int limit) {
        // Ticks one at a time until the stage is reached or limit ticks pass, then asserts the
        // stage was reached.
        for (int tick = 0; tick < limit && manipulator.stage() != stage; tick++) TestServer.tick(1);
        assertEquals(stage, manipulator.stage());
    }

    private String lastMessage() {
        var messages = player.receivedMessages();
        // Fails the test if the player has received no message, then returns the last message's
        // translation key.
        assertFalse(messages.isEmpty());
        return ((net.minecraft.network.chat.MutableComponent) messages.getLast().text()).getKey();
    }
}
