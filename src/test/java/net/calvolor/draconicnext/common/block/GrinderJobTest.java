/*
 * Places grinders facing north in the shared test server, each with a pig two blocks in front, and
 * checks when the pig dies, the ACTIVE state, the experience gathered and where energy comes from.
 * Energy comes either from a creative source below the grinder or from a charged capacitor
 * sneak-put into slot 0. With neither, or with a redstone block above, the pig lives. Each test
 * uses its own x offset from X, and the held item and sneak flag are reset after every test.
 */
package net.calvolor.draconicnext.common.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.item.CapacitorItem;
import net.calvolor.draconicnext.fabric.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Grinder: kills the mobs in front of it, gathers the XP there (theirs included) (merged orbs counted in full), runs on energy from neighbours or an item; redstone stops it. */
class GrinderJobTest {
    private static final int X = 100600;
    private ServerLevel level;
    private ServerPlayer player;

    @BeforeEach
    void setUp() {
        level = TestServer.get().overworld();
        player = TestServer.player();
        player.setGameMode(GameType.SURVIVAL);
        player.getInventory().clearContent();
    }

    @AfterEach
    void tearDown() {
        player.setShiftKeyDown(false);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    private static Block block(String id) {
        return DraconicNext.content().blocks.get(id).get();
    }

    /** A grinder facing north with a pig two blocks in front of it. */
    private Pig pigBefore(BlockPos grinder) {
        // FACING is NORTH, so the front is the negative-z side; the pig stands centred on the
        // block two to the north.
        level.setBlockAndUpdate(grinder, block("grinder").defaultBlockState().setValue(GrinderBlock.FACING, Direction.NORTH));
        Pig pig = new Pig(EntityTypes.PIG, level);
        BlockPos at = grinder.relative(Direction.NORTH, 2);
        pig.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        level.addFreshEntity(pig);
        return pig;
    }

    @Test
    void killsTheMobInFrontWithEnergyFromANeighbourAndGathersTheXp() {
        BlockPos pos = new BlockPos(X + 10, 100, 10);
        Pig pig = pigBefore(pos);
        Vec3 orbAt = Vec3.atCenterOf(pos.relative(Direction.NORTH, 3));
        // Three merged orbs worth 7 each, as a saved level keeps them.
        ExperienceOrb merged = new ExperienceOrb(level, orbAt.x, orbAt.y, orbAt.z, 0);
        // The orb is made with value 0, then loaded from a tag with Value 7 and Count 3, so one
        // entity stands for three orbs of 7, 21 experience in all.
        CompoundTag saved = new CompoundTag();
        saved.putShort("Value", (short) 7);
        saved.putInt("Count", 3);
        merged.load(TagValueInput.create(level.registryAccess(), saved));
        // It lies three blocks north, one block past the pig.
        level.addFreshEntity(merged);
        level.setBlockAndUpdate(pos.below(), block("creative_rf_source").defaultBlockState());
        // Three ticks with the source below are enough to kill the pig.
        TestServer.tick(3);
        assertFalse(pig.isAlive());
        GrinderBlockEntity grinder = (GrinderBlockEntity) level.getBlockEntity(pos);
        assertTrue(level.getBlockState(pos).getValue(GrinderBlock.ACTIVE));
        // The pig's own orbs (1 to 3 experience: its killer is the grinder's player), gathered after the rest.
        assertFalse(level.getEntitiesOfClass(ExperienceOrb.class, grinder.killBox()).isEmpty());
        // After 32 more ticks, every orb must have left the kill box.
        TestServer.tick(32);
        List<ExperienceOrb> orbs = level.getEntitiesOfClass(ExperienceOrb.class, new AABB(pos).inflate(12));
        // Sums getValue over every orb within 12 blocks. The total must exceed 21 and be at most
        // 24: all 21 of the merged orb plus the pig's 1 to 3. Counting the merged orb as a single
        // 7 would fail the lower bound.
        int xp = orbs.stream().mapToInt(ExperienceOrb::getValue).sum();
        assertTrue(xp > 3 * 7 && xp <= 3 * 7 + 3, xp + " experience");
        assertTrue(level.getEntitiesOfClass(ExperienceOrb.class, grinder.killBox()).isEmpty());
    }

    @Test
    void runsOnACapacitorInItsSlot() {
        BlockPos pos = new BlockPos(X + 30, 100, 10);
        Pig pig = pigBefore(pos);
        GrinderBlockEntity grinder = (GrinderBlockEntity) level.getBlockEntity(pos);
        ItemStack capacitor = new ItemStack(DraconicNext.content().items.get("wyvern_capacitor").get());
        CapacitorItem item = (CapacitorItem) capacitor.getItem();
        // The capacitor is charged to 1,000,000 first. No source is next to this grinder, so all
        // its energy must come from slot 0.
        item.energy(capacitor).insert(1_000_000, false);
        player.setItemInHand(InteractionHand.MAIN_HAND, capacitor);
        player.setShiftKeyDown(true);
        // Sneak-use moves the held capacitor into slot 0.
        level.getBlockState(pos).useItemOn(capacitor, level, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        ItemStack inside = grinder.getItem(0);
        assertTrue(inside.is(item));
        TestServer.tick(3);
        assertFalse(pig.isAlive());
        // Killing the pig drew energy from the capacitor in the slot.
        assertTrue(item.energy(inside).amount() < 1_000_000);
    }

    @Test
    void redstoneStopsIt() {
        BlockPos pos = new BlockPos(X + 50, 100, 10);
        Pig pig = pigBefore(pos);
        // A redstone block above and a creative source below: energy is there, but the signal
        // keeps the grinder off.
        level.setBlockAndUpdate(pos.above(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        level.setBlockAndUpdate(pos.below(), block("creative_rf_source").defaultBlockState());
        TestServer.tick(3);
        assertTrue(pig.isAlive());
        assertFalse(level.getBlockState(pos).getValue(GrinderBlock.ACTIVE));
        // Removing the redstone lets the grinder kill the pig within three ticks.
        level.removeBlock(pos.above(), false);
        TestServer.tick(3);
        assertFalse(pig.isAlive());
    }

    @Test
    void withoutEnergyNothingDies() {
        BlockPos pos = new BlockPos(X + 70, 100, 10);
        Pig pig = pigBefore(pos);
        // With no source and nothing in slot 0, the grinder does not run.
        TestServer.tick(3);
        assertTrue(pig.isAlive());
        assertFalse(level.getBlockState(pos).getValue(GrinderBlock.ACTIVE));
    }
}
