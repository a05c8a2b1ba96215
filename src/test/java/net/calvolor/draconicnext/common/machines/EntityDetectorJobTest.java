/*
 * Drives the entity detectors end to end on the shared test server. Each test places a detector at
 * its own spot, charges it through the Fabric energy lookup and opens its menu as the player. It
 * then flips filters by button id, spawns mobs around the block and ticks the server. Last, it
 * reads the block entity's output, its stored energy and the redstone signal next to the block.
 * Spawned entities are kept in a list that the teardown discards, and the teardown also closes the
 * player's menu, so later tests start without leftover mobs or an open container.
 */
package net.calvolor.draconicnext.common.machines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.fabric.DraconicNextFabric;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The entity detectors as the Fabric start joins them: placed, powered, opened and configured by the player. */
class EntityDetectorJobTest {
    /**
     * Base X for the detectors; each test adds its own multiple of 10.
     */
    private static final int X = 700_000;

    /**
     * Everything spawn() creates, plus the dropped detector item, is collected here so tearDown
     * can discard it.
     */
    private final List<Entity> spawned = new ArrayList<>();
    private ServerLevel level;
    private ServerPlayer player;

    @BeforeEach
    void setUp() {
        level = TestServer.get().overworld();
        player = TestServer.player();
        // Server and player are shared between tests; if an earlier test left the player in
        // another dimension, move them back to the overworld at the same position so block use and
        // menus act on this level.
        if (player.level() != level) {
            player.teleport(new TeleportTransition(level, player.position(), Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
        }
        // Survival, so destroyBlock drops the block's item as in normal play.
        player.setGameMode(GameType.SURVIVAL);
    }

    @AfterEach
    void tearDown() {
        spawned.forEach(Entity::discard);
        // Closes the menu opened by open(), leaving the player's own inventory menu for the next
        // test.
        player.closeContainer();
    }

    /** Two pigs in range of a basic detector (default threshold 1, full at 4) give signal 5; each scan costs 360 RF. */
    @Test
    void basicDetectorSignalsTheEntitiesInRangeAndPaysPerScan() {
        BlockPos pos = new BlockPos(X, 64, 0);
        EntityDetectorBlockEntity detector = place(pos, MachinesContent.get().detector.get());
        // insert returns the amount accepted, so 1000 back means the whole charge fit.
        assertEquals(1_000L, DraconicNextFabric.ENERGY.find(level, pos, Direction.UP).insert(1_000L, false));
        DetectorMenu menu = open(pos);
        // Filter offset 2 is the player filter; turning it off keeps the test player, who stands 3
        // blocks away after open(), out of the count.
        assertTrue(menu.clickMenuButton(player, DetectorMenu.TOGGLE_FILTER + 2), "players off");
        spawn(EntityTypes.PIG, pos.offset(2, 0, 0));
        spawn(EntityTypes.PIG, pos.offset(-3, 0, 1));
        spawn(EntityTypes.PIG, pos.offset(20, 0, 0)); // out of range

        // After 40 ticks no scan has run yet; the 41st tick brings the first one.
        TestServer.tick(40);
        assertEquals(0, signalAbove(pos), "the first scan waits one scan interval");
        TestServer.tick(1);
        // With threshold 1 and full at 4, two pigs give 1 + 14 * (2 - 1) / (4 - 1) = 1 + 14 / 3 =
        // 1 + 4 = 5 in integer arithmetic.
        assertEquals(5, detector.output());
        assertEquals(5, signalAbove(pos));
        assertEquals(1_000L - 360L, detector.energy().amount());

        // With every pig gone, the next scan 41 ticks later finds nothing, yet it still charges
        // 360, bringing the total drawn to 720.
        spawned.forEach(Entity::discard);
        TestServer.tick(41);
        assertEquals(0, signalAbove(pos));
        assertEquals(1_000L - 720L, detector.energy().amount());
    }

    @Test
    void withoutEnergyForAScanTheOutputStaysOff() {
        BlockPos pos = new BlockPos(X + 10, 64, 0);
        EntityDetectorBlockEntity detector = place(pos, MachinesContent.get().detector.get());
        // 359 RF is one short of a scan's 360, so no scan ever runs and nothing is drawn.
        DraconicNextFabric.ENERGY.find(level, pos, Direction.UP).insert(359L, false);
        spawn(EntityTypes.PIG, pos.offset(1, 0, 0));
        // 80 ticks spans roughly two scan intervals, and still nothing happens.
        TestServer.tick(80);
        assertEquals(0, signalAbove(pos));
        assertEquals(359L, detector.energy().amount());
        assertEquals(0L, detector.inputEnergy().extract(100L, false), "the detector only receives energy");
    }

    /** Type filters: with hostiles off only the pig counts; the basic detector refuses the advanced filters. */
    @Test
    void typeFiltersChooseWhatCounts() {
        BlockPos pos = new BlockPos(X + 20, 64, 0);
        EntityDetectorBlockEntity detector = place(pos, MachinesContent.get().detector.get());
        DraconicNextFabric.ENERGY.find(level, pos, Direction.UP).insert(10_000L, false);
        DetectorMenu menu = open(pos);
        // Players off again; the return value isn't checked here because the first test already
        // checks it.
        menu.clickMenuButton(player, DetectorMenu.TOGGLE_FILTER + 2);
        // Offset 0 is the hostile filter; turning it off drops both endermen.
        assertTrue(menu.clickMenuButton(player, DetectorMenu.TOGGLE_FILTER), "hostile off");
        assertFalse(menu.clickMenuButton(player, DetectorMenu.TOGGLE_FILTER + 3), "'other' is the advanced one's");
        // Clearing the name list is refused on the basic detector, like the 'other' filter.
        assertFalse(menu.clickMenuButton(player, DetectorMenu.CLEAR_NAMES));
        spawn(EntityTypes.PIG, pos.offset(1, 0, 0));
        spawn(EntityTypes.ENDERMAN, pos.offset(-1, 0, 0));
        spawn(EntityTypes.ENDERMAN, pos.offset(0, 0, 2));
        TestServer.tick(41);
        // The lone pig meets threshold 1: 1 + 14 * (1 - 1) / 3 = 1.
        assertEquals(1, detector.output());
        assertFalse(detector.settings().hostile());
    }

    /**
     * The advanced detector's name list comes from the client as a DetectorFilterPayload; as a whitelist only those
     * count. Broken, the detector drops its item with its settings (its loot table's copy_components).
     */
    @Test
    void advancedDetectorNameFilterArrivesAsAPayload() {
        BlockPos pos = new BlockPos(X + 30, 64, 0);
        EntityDetectorBlockEntity detector = place(pos, MachinesContent.get().advancedDetector.get());
        DraconicNextFabric.ENERGY.find(level, pos, Direction.UP).insert(10_000L, false);
        DetectorMenu menu = open(pos);
        menu.clickMenuButton(player, DetectorMenu.TOGGLE_FILTER + 2);
        // Offset 4 switches the name list to whitelist mode.
        assertTrue(menu.clickMenuButton(player, DetectorMenu.TOGGLE_FILTER + 4), "whitelist");
        // A payload with the wrong container id; the final name list holds only the enderman, so
        // it has no effect.
        DraconicNext.platform().sendToServer(new DetectorFilterPayload(menu.containerId + 1, List.of("minecraft:pig")));
        // The entries arrive padded and with a blank one; the stored list shows them trimmed and
        // the blank dropped.
        DraconicNext.platform().sendToServer(new DetectorFilterPayload(menu.containerId, List.of(" minecraft:enderman ", "")));
        // One tick for the server to handle the queued payloads.
        TestServer.tick(1);
        assertEquals(List.of("minecraft:enderman"), detector.settings().names());
        spawn(EntityTypes.PIG, pos.offset(1, 0, 0));
        spawn(EntityTypes.ENDERMAN, pos.offset(-1, 0, 0));
        spawn(EntityTypes.ENDERMAN, pos.offset(0, 0, 2));
        TestServer.tick(40);
        assertEquals(5, detector.output(), "two endermen: 1 + 14 * (2 - 1) / (4 - 1)");

        // Breaking in survival lets the loot table drop the detector item.
        assertTrue(player.gameMode.destroyBlock(pos));
        // getFirst throws if no item dropped, which also fails the test.
        ItemEntity drop = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1)).getFirst();
        // Added so tearDown removes the dropped item as well.
        spawned.add(drop);
        assertEquals(detector.settings(), drop.getItem().get(MachinesContent.get().detectorSettings.get()));
    }

    private EntityDetectorBlockEntity place(BlockPos pos, Block block) {
        // Setting air first replaces any block left at this spot, so a new block entity with
        // default settings is created.
        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        return assertInstanceOf(EntityDetectorBlockEntity.class, level.getBlockEntity(pos));
    }

    private DetectorMenu open(BlockPos pos) {
        // Stands 3 blocks south of the block's centre, within reach for the right-click that
        // follows.
        player.teleportTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 3.5);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        // Uses the block's top face empty-handed; the use must be consumed and leave a
        // DetectorMenu as the open container.
        assertTrue(level.getBlockState(pos).useWithoutItem(level, player, hit).consumesAction());
        return assertInstanceOf(DetectorMenu.class, player.containerMenu);
    }

    private void spawn(EntityType<?> type, BlockPos pos) {
        // Created with the COMMAND spawn reason and placed at the block's centre before being
        // added to the level.
        Entity entity = type.create(level, EntitySpawnReason.COMMAND);
        entity.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.addFreshEntity(entity);
        spawned.add(entity);
    }

    /** The redstone signal that the block above the detector receives. */
    private int signalAbove(BlockPos pos) {
        // getBestNeighborSignal gives the strongest signal reaching the block above from any
        // neighbour, including the detector below.
        return level.getBestNeighborSignal(pos.above());
    }
}
