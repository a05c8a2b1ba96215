/*
 * Drives a particle generator block on the shared test server in three ways: a settings payload
 * sent while its menu is open, a sneaking use, and a round trip of its settings through the item's
 * data component. Each test places its block at its own offset from X, so tests do not touch each
 * other's blocks. setUp gives the player survival mode and an empty inventory. tearDown releases
 * sneak and closes any menu, so the next test does not start inside this one's container.
 */
package net.calvolor.draconicnext.common.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import net.calvolor.draconicnext.api.machine.ParticleSettings;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.menu.ParticleMenu;
import net.calvolor.draconicnext.common.particle.ParticleSettingsPayload;
import net.calvolor.draconicnext.fabric.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Particle generator: settings from its screen, sneak-use toggles inverted, settings kept on the item. */
class ParticleGeneratorJobTest {
    /**
     * Base x coordinate for this class's blocks. Each test adds its own offset (10, 30, 50, 70) so
     * its placements stay apart.
     */
    private static final int X = 102000;
    private ServerLevel level;
    private ServerPlayer player;

    @BeforeEach
    void setUp() {
        level = TestServer.get().overworld();
        player = TestServer.player();
        // The server and player are shared across tests, so each test starts from the same mode
        // and an emptied inventory.
        player.setGameMode(GameType.SURVIVAL);
        player.getInventory().clearContent();
    }

    @AfterEach
    void tearDown() {
        // These are reset even when a test fails midway; otherwise the shared player could stay
        // sneaking or keep a menu open.
        player.setShiftKeyDown(false);
        player.closeContainer();
    }

    private static Block block() {
        return DraconicNext.content().blocks.get("particle_generator").get();
    }

    /**
     * Uses the block with an empty hand on its top face. The shift key is held only for this call,
     * and the player is first moved to stand at the centre of the block's top.
     */
    private void use(BlockPos pos, boolean sneaking) {
        player.setShiftKeyDown(sneaking);
        player.snapTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        player.setShiftKeyDown(false);
    }

    /**
     * Settings with the default ranges copied into a new list and the given delay; the other two
     * values are fixed at 2 and true. The assertions compare these by equals, so slow(77) must
     * match the entity's settings value for value.
     */
    private static ParticleSettings slow(int delay) {
        return new ParticleSettings(new ArrayList<>(ParticleSettings.DEFAULT.ranges()), delay, 2, true);
    }

    @Test
    void screenSettingsReachTheGenerator() {
        BlockPos pos = new BlockPos(X + 10, 100, 10);
        level.setBlockAndUpdate(pos, block().defaultBlockState());
        use(pos, false);
        // A plain (non-sneaking) use must open a ParticleMenu, since the payloads below depend on
        // that menu being open.
        assertInstanceOf(ParticleMenu.class, player.containerMenu);
        DraconicNext.platform().sendToServer(new ParticleSettingsPayload(pos, slow(77)));
        // A payload naming another position than the open menu's is ignored.
        DraconicNext.platform().sendToServer(new ParticleSettingsPayload(pos.above(), slow(99)));
        // One tick lets the server handle both queued payloads. The entity ends with delay 77, not
        // 99, because the second payload names pos.above().
        TestServer.tick(1);
        ParticleGeneratorBlockEntity entity = (ParticleGeneratorBlockEntity) level.getBlockEntity(pos);
        assertEquals(slow(77), entity.settings());
        // With the menu closed, nothing more changes.
        player.closeContainer();
        DraconicNext.platform().sendToServer(new ParticleSettingsPayload(pos, slow(5)));
        TestServer.tick(1);
        // After closeContainer the payload with delay 5 is dropped, so the delay is still 77.
        assertEquals(77, entity.settings().delay());
    }

    @Test
    void sneakUseTogglesInverted() {
        BlockPos pos = new BlockPos(X + 30, 100, 10);
        level.setBlockAndUpdate(pos, block().defaultBlockState());
        // The first sneaking use flips INVERTED from false to true and opens no ParticleMenu. The
        // second flips it back to false.
        use(pos, true);
        assertTrue(level.getBlockState(pos).getValue(ParticleGeneratorBlock.INVERTED));
        assertFalse(player.containerMenu instanceof ParticleMenu);
        use(pos, true);
        assertFalse(level.getBlockState(pos).getValue(ParticleGeneratorBlock.INVERTED));
    }

    @Test
    void settingsGoOntoTheItemAndBackIntoThePlacedGenerator() {
        BlockPos pos = new BlockPos(X + 50, 100, 10);
        level.setBlockAndUpdate(pos, block().defaultBlockState());
        ((ParticleGeneratorBlockEntity) level.getBlockEntity(pos)).configure(slow(33));
        // collectComponents gives the components the block entity would put on an item. The
        // particleSettings entry must equal the configured slow(33).
        ParticleSettings kept = level.getBlockEntity(pos).collectComponents().get(DraconicNext.content().particleSettings.get());
        assertEquals(slow(33), kept);
        // The fresh item carries only the copied component, so the placed block can get delay 33
        // only from the item.
        ItemStack item = new ItemStack(block().asItem());
        item.set(DraconicNext.content().particleSettings.get(), kept);
        player.setItemInHand(InteractionHand.MAIN_HAND, item);
        // Placing against the top face of floor at y 99 puts the new block at y 100, which is
        // floor.above() in the last assertion.
        BlockPos floor = new BlockPos(X + 70, 99, 10);
        item.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false)));
        assertEquals(slow(33), ((ParticleGeneratorBlockEntity) level.getBlockEntity(floor.above())).settings());
    }
}
