/*
 * Exercises the stabilized spawner on a running test server: converting a vanilla spawner with a
 * core, placing the spawner item, batch spawning and the anchoring and release of spawned mobs,
 * stopping by redstone or by player distance, and reconfiguring it with souls and cores. setUp
 * puts the shared player in the overworld in survival with an empty inventory, and tearDown
 * discards every non-player entity near the test area. Each test uses its own position along x, so
 * no two spawners share a search box. Helpers place items as the player would, save and reload
 * pigs, and count pigs around a spawner.
 */
package net.calvolor.draconicnext.common.machines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.google.gson.JsonObject;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The stabilized spawner as the Fabric start joins it: made from a vanilla spawner, placed, fed souls and cores. */
class StabilizedSpawnerJobTest {
    /**
     * Base x for every position here; the tests sit at X, X+50, X+100, X+150, X+200 and X+240, all
     * at z 0, and tearDown's box from X-50 to X+250 covers them plus their 12-block pig search.
     */
    private static final int X = 700_400;

    private ServerLevel level;
    private ServerPlayer player;

    /**
     * Runs before each test, because the server and player are shared and earlier tests may have
     * moved them, changed their game mode or filled their inventory.
     */
    @BeforeEach
    void setUp() {
        level = TestServer.get().overworld();
        player = TestServer.player();
        // The coordinate-only teleportTo below moves the player within its current level, so the
        // player is first moved into the overworld if it is elsewhere.
        if (player.level() != level) {
            player.teleport(new TeleportTransition(level, player.position(), Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
        }
        // Survival mode makes used items shrink and broken blocks drop their item; the count,
        // isEmpty and drop assertions depend on that.
        player.setGameMode(GameType.SURVIVAL);
        player.getInventory().clearContent();
        // Puts the player about 60 blocks from every spawner, so the spawning observed happens
        // with no player nearby.
        player.teleportTo(X + 0.5, 64, 60.5);
    }

    @AfterEach
    void tearDown() {
        player.getInventory().clearContent();
        // Pigs and item drops left behind would change the next test's counts, so every non-player
        // entity in the whole test area is discarded.
        level.getEntities((Entity) null, new AABB(X - 50, 0, -50, X + 250, 128, 50),
                entity -> !(entity instanceof ServerPlayer)).forEach(Entity::discard);
    }

    /** A core used on a vanilla spawner (CoreSpawnerMixin) turns it into a stabilized spawner item of the core's tier. */
    @Test
    void coreOnAVanillaSpawnerStabilizesIt() {
        BlockPos pos = new BlockPos(X, 64, 0);
        level.setBlockAndUpdate(pos, Blocks.SPAWNER.defaultBlockState());
        SpawnerBlockEntity vanilla = assertInstanceOf(SpawnerBlockEntity.class, level.getBlockEntity(pos));
        // Gives the vanilla spawner a mob, so the test can check that the mob is carried into the
        // item's mobSoul.
        vanilla.getSpawner().setEntityId(EntityTypes.ENDERMAN, level, level.getRandom(), pos);

        ItemStack ingot = new ItemStack(item("draconium_ingot"));
        // An ingot is not a core, so its use is not consumed and the vanilla spawner stays in
        // place.
        assertFalse(ingot.getItem().useOn(useOn(pos, ingot)).consumesAction());
        assertTrue(level.getBlockState(pos).is(Blocks.SPAWNER));

        ItemStack cores = new ItemStack(item("wyvern_core"), 2);
        // Two cores are used so the test can check that exactly one is taken (2 becomes 1) while
        // the block is removed and dropped as one item.
        assertTrue(cores.getItem().useOn(useOn(pos, cores)).consumesAction());
        assertTrue(level.getBlockState(pos).isAir());
        assertEquals(1, cores.getCount());
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1));
        assertEquals(1, drops.size());
        ItemStack spawner = drops.getFirst().getItem();
        assertTrue(spawner.is(item("draconic_spawner")));
        // A wyvern core gives tier 1.
        assertEquals(1, spawner.get(MachinesContent.get().spawnerTier.get()));
        assertEquals(BuiltInRegistries.ENTITY_TYPE.getKey(EntityTypes.ENDERMAN), spawner.get(MachinesContent.get().mobSoul.get()));
    }

    /**
     * Placed from its item, a draconic-tier spawner releases batches of its mob with no player near, anchored 900 ticks;
     * broken, it drops its item with its tier and mob (its loot table's copy_components).
     */
    @Test
    void placedSpawnerSpawnsItsMobInBatches() {
        BlockPos pos = new BlockPos(X + 50, 64, 0);
        ItemStack stack = pigSpawner(2);
        StabilizedSpawnerBlockEntity spawner = place(pos, stack);
        assertEquals(2, spawner.tier());
        assertEquals(EntityTypes.PIG, spawner.entityType().orElseThrow());

        // 145 ticks are enough for the first batch; a tier-2 batch is 4 pigs.
        TestServer.tick(145);
        List<Pig> pigs = pigs(pos);
        assertEquals(4, pigs.size(), "one batch of the draconic tier");
        // While anchored, a pig has persistence required; 900 ticks later that flag is cleared.
        assertTrue(pigs.stream().allMatch(pig -> pig.isPersistenceRequired()));
        TestServer.tick(900);
        assertTrue(pigs.stream().noneMatch(pig -> pig.isPersistenceRequired()), "released after 900 ticks");
        assertTrue(pigs(pos).size() <= 14, "the draconic tier's local cap");

        // In survival, destroyBlock runs the loot table, so the item drop is found within one
        // block of pos.
        assertTrue(player.gameMode.destroyBlock(pos));
        ItemStack dropped = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1)).getFirst().getItem();
        assertTrue(dropped.is(item("draconic_spawner")));
        assertEquals(2, dropped.get(MachinesContent.get().spawnerTier.get()));
        assertEquals(BuiltInRegistries.ENTITY_TYPE.getKey(EntityTypes.PIG), dropped.get(MachinesContent.get().mobSoul.get()));
    }

    /**
     * A mob whose chunk unloads before its release stays in the spawner's list, and the list is saved with the
     * spawner: after the world loads again the mobs it anchored are still released at their tick.
     */
    @Test
    void anchoredMobsAreReleasedAfterAnUnloadAndAReload() {
        BlockPos pos = new BlockPos(X + 240, 64, 0);
        StabilizedSpawnerBlockEntity spawner = place(pos, pigSpawner(2));
        TestServer.tick(145);
        List<Pig> pigs = pigs(pos);
        assertEquals(4, pigs.size());
        // Takes the first pig out as a chunk unload would, keeps it away for 20 ticks, then adds a
        // copy built from its saved data.
        JsonObject unloaded = save(pigs.getFirst());
        TestServer.tick(20);
        level.addFreshEntity(load(unloaded));

        // Replaces the block entity with a new one loaded from the saved tag, so the anchored list
        // has to survive serialization.
        CompoundTag saved = spawner.saveWithoutMetadata(level.registryAccess());
        StabilizedSpawnerBlockEntity reloaded = new StabilizedSpawnerBlockEntity(pos, spawner.getBlockState());
        reloaded.loadWithComponents(saved, level.registryAccess());
        level.setBlockEntity(reloaded);
        // Every pig is saved, removed and reloaded as a new object, so release cannot depend on
        // the entity references held before the reload.
        List<Pig> loaded = pigs(pos).stream().map(pig -> load(save(pig))).toList();
        loaded.forEach(level::addFreshEntity);
        assertTrue(loaded.stream().allMatch(Pig::isPersistenceRequired));
        TestServer.tick(900);
        assertTrue(loaded.stream().noneMatch(Pig::isPersistenceRequired), "released after 900 ticks");
    }

    /** A redstone signal stops it; the basic tier waits for a player within 16 blocks. */
    @Test
    void redstoneOrNoPlayerStopsIt() {
        BlockPos pos = new BlockPos(X + 100, 64, 0);
        ItemStack stack = pigSpawner(3);
        place(pos, stack);
        // A redstone block directly above powers the spawner; 200 ticks then pass with no pigs.
        level.setBlockAndUpdate(pos.above(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        TestServer.tick(200);
        assertEquals(0, pigs(pos).size());
        level.setBlockAndUpdate(pos.above(), Blocks.AIR.defaultBlockState());
        TestServer.tick(80);
        // Once the power is removed, 80 ticks give a tier-3 batch of 6.
        assertEquals(6, pigs(pos).size(), "one batch of the chaotic tier");

        BlockPos basic = new BlockPos(X + 150, 64, 0);
        // No tier is set on this item, so it places at the basic tier.
        ItemStack basicStack = new ItemStack(item("draconic_spawner"));
        basicStack.set(MachinesContent.get().mobSoul.get(), BuiltInRegistries.ENTITY_TYPE.getKey(EntityTypes.PIG));
        place(basic, basicStack);
        // Moves the player 40 blocks away in z, beyond the basic tier's 16-block range, so 400
        // ticks pass without any spawns.
        player.teleportTo(basic.getX() + 0.5, 64, basic.getZ() + 40.5);
        TestServer.tick(400);
        assertEquals(0, pigs(basic).size());
    }

    /** A soul sets the mob; another core changes the tier and gives the old core back. */
    @Test
    void soulsAndCoresReconfigureIt() {
        BlockPos pos = new BlockPos(X + 200, 64, 0);
        // An item with neither soul nor tier places a spawner with no mob.
        StabilizedSpawnerBlockEntity spawner = place(pos, new ItemStack(item("draconic_spawner")));
        assertTrue(spawner.entityType().isEmpty());

        ItemStack soul = MachinesContent.get().soul(EntityTypes.ENDERMAN);
        assertTrue(useItemOn(pos, soul).consumesAction());
        assertEquals(EntityTypes.ENDERMAN, spawner.entityType().orElseThrow());
        assertTrue(soul.isEmpty());

        ItemStack chaotic = new ItemStack(item("chaotic_core"));
        assertTrue(useItemOn(pos, chaotic).consumesAction());
        assertEquals(3, spawner.tier());
        assertTrue(chaotic.isEmpty());
        // The replaced core is dropped as an item, so the box is widened to two blocks around the
        // spawner.
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2));
        assertEquals(1, drops.size());
        assertTrue(drops.getFirst().getItem().is(item("draconic_core")), "the basic tier's core back");

        ItemStack same = new ItemStack(item("chaotic_core"));
        // Using the core the spawner already holds is refused with TRY_WITH_EMPTY_HAND and leaves
        // the stack untouched.
        assertEquals(InteractionResult.TRY_WITH_EMPTY_HAND, useItemOn(pos, same));
        assertEquals(1, same.getCount());
    }

    /** A spawner item of the tier, set to pigs. */
    private static ItemStack pigSpawner(int tier) {
        ItemStack stack = new ItemStack(item("draconic_spawner"));
        stack.set(MachinesContent.get().spawnerTier.get(), tier);
        stack.set(MachinesContent.get().mobSoul.get(), BuiltInRegistries.ENTITY_TYPE.getKey(EntityTypes.PIG));
        return stack;
    }

    /**
     * Looks the item up by its registered name in the mod's item content.
     */
    private static Item item(String name) {
        return DraconicNext.content().items.get(name).get();
    }

    /** The pig is saved with its chunk and unloaded. */
    private JsonObject save(Pig pig) {
        TagValueOutput output = TagValueOutput.createWithContext(level.registryAccess());
        pig.saveWithoutId(output);
        // Removing with UNLOADED_TO_CHUNK mirrors a chunk unload rather than a death, which is the
        // case the spawner must keep in its list.
        pig.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        return output.json();
    }

    private Pig load(JsonObject saved) {
        // Creates a pig with the LOAD spawn reason and then overwrites its state with the saved
        // data.
        Pig pig = EntityTypes.PIG.create(level, EntitySpawnReason.LOAD);
        pig.load(TagValueInput.create(level.registryAccess(), saved));
        return pig;
    }

    private List<Pig> pigs(BlockPos pos) {
        // Counts pigs within 12 blocks of pos in every direction.
        return level.getEntitiesOfClass(Pig.class, new AABB(pos).inflate(12));
    }

    /**
     * The hit is on the top face of pos, so a block placed with this context goes to pos.above().
     */
    private UseOnContext useOn(BlockPos pos, ItemStack stack) {
        return new UseOnContext(level, player, InteractionHand.MAIN_HAND, stack,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    private InteractionResult useItemOn(BlockPos pos, ItemStack stack) {
        // The stack is put in the player's hand first, so anything the block consumes comes out of
        // the same stack object the test checks afterwards.
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return level.getBlockState(pos).useItemOn(stack, level, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** The player places the spawner item against the block below. */
    private StabilizedSpawnerBlockEntity place(BlockPos pos, ItemStack stack) {
        // Clears the target so the placement is not blocked by a block left there earlier.
        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Aims at the top of the block below, so the spawner lands exactly at pos; the assertion
        // fails the test if placement was refused.
        assertTrue(stack.getItem().useOn(useOn(pos.below(), stack)).consumesAction());
        return assertInstanceOf(StabilizedSpawnerBlockEntity.class, level.getBlockEntity(pos));
    }
}
