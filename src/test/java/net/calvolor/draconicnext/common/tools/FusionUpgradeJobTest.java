/*
 * Tests fusion crafts that raise an upgrade level on the catalyst or move it to a higher tier
 * item. Each test builds a fusion core with injectors in the shared test server's overworld and
 * loads it with simulated right clicks through use. fuse then starts the craft with a sneaking
 * empty-hand click and ticks the server until the core is idle again. The level and player fields
 * are set before every test and used by all helpers. Refusals are checked by the chat message they
 * send, and the recipe table is checked directly.
 */
package net.calvolor.draconicnext.common.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.calvolor.draconicnext.api.fusion.FusionController.Phase;
import net.calvolor.draconicnext.api.tools.ToolUpgrade;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.block.FusionBlock;
import net.calvolor.draconicnext.common.block.FusionCoreBlockEntity;
import net.calvolor.draconicnext.common.item.PortableEnergyData;
import net.calvolor.draconicnext.common.recipe.FusionRecipe;
import net.calvolor.draconicnext.fabric.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Upgrades by fusion: a recipe's transform raises an upgrade level on the catalyst or carries it over to a higher tier. */
class FusionUpgradeJobTest {
    /**
     * Base x for every rig here. Each test uses its own z, 40 apart, so rigs built in the one
     * shared world stay apart.
     */
    private static final int X = 200000;
    /**
     * Ingredient i goes into an injector facing FACES[i], so a rig takes at most four ingredients.
     * A fifth would index past the array.
     */
    private static final Direction[] FACES = {Direction.EAST, Direction.WEST, Direction.SOUTH, Direction.NORTH};
    private ServerLevel level;
    private ServerPlayer player;

    @BeforeEach
    void setUp() {
        // The server and player are shared by all tests, so their state is reset here before each
        // test rather than assumed.
        level = TestServer.get().overworld();
        player = TestServer.player();
        player.setGameMode(GameType.SURVIVAL);
        player.getInventory().clearContent();
        player.setShiftKeyDown(false);
        player.closeContainer();
    }

    private static Block block(String id) {
        return BuiltInRegistries.BLOCK.getValue(DraconicNext.id(id));
    }

    private static Item item(String id) {
        return BuiltInRegistries.ITEM.getValue(DraconicNext.id(id));
    }

    /**
     * Simulates a right click on the top face of pos. The player is placed two blocks above the
     * block's centre with the given stack in the main hand.
     */
    private void use(BlockPos pos, ItemStack held, boolean sneak) {
        player.snapTo(pos.getX() + 0.5, pos.getY() + 2, pos.getZ() + 0.5);
        player.setShiftKeyDown(sneak);
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        BlockState state = level.getBlockState(pos);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        // An empty hand has to go through useWithoutItem; useItemOn is the path for holding
        // something.
        if (held.isEmpty()) state.useWithoutItem(level, player, hit);
        else state.useItemOn(held, level, player, InteractionHand.MAIN_HAND, hit);
        // Sneaking is cleared again so it cannot leak into the next simulated click.
        player.setShiftKeyDown(false);
    }

    /**
     * Text of the newest chat message. getLast throws if the player has received none, which fails
     * the test.
     */
    private String lastMessage() {
        List<ServerPlayer.Message> messages = player.receivedMessages();
        return messages.getLast().text().contentString();
    }

    /** A core at (X+10, 100, z) with injectors of one tier 3 blocks away facing it, powered from behind, loaded by hand. */
    private FusionCoreBlockEntity rig(int z, String injector, ItemStack catalyst, String... ingredients) {
        // The core sits at x = X + 10, y = 100, at the z given by the caller.
        BlockPos core = new BlockPos(X + 10, 100, z);
        level.setBlockAndUpdate(core, block("fusion_crafting_core").defaultBlockState());
        for (int i = 0; i < ingredients.length; i++) {
            // Each injector is 3 blocks out on the side opposite its facing, so it points at the
            // core. For example, with FACES[0] = EAST the injector stands 3 blocks west of the
            // core and faces east.
            BlockPos at = core.relative(FACES[i].getOpposite(), 3);
            level.setBlockAndUpdate(at, block(injector).defaultBlockState().setValue(FusionBlock.FACING, FACES[i]));
            // The power source goes one block further out, directly behind the injector.
            level.setBlockAndUpdate(at.relative(FACES[i].getOpposite()), block("creative_rf_source").defaultBlockState());
            // A plain click with the ingredient in hand loads it into the injector.
            use(at, new ItemStack(item(ingredients[i])), false);
        }
        // A sneaking click with the catalyst loads it into the core.
        use(core, catalyst, true);
        return (FusionCoreBlockEntity) level.getBlockEntity(core);
    }

    /**
     * Starts the craft and checks the start message. It then waits for the core and takes one item
     * from slot 1, which the tests read as the result.
     */
    private ItemStack fuse(FusionCoreBlockEntity core) {
        use(core.getBlockPos(), ItemStack.EMPTY, true);
        assertEquals("Fusion crafting started.", lastMessage());
        // The 400 tick cap makes a stalled craft fail the assert below instead of looping for
        // ever.
        for (int i = 0; i < 400 && core.phase() != Phase.IDLE; i++) TestServer.tick(1);
        assertEquals(Phase.IDLE, core.phase());
        return core.removeItem(1, 1);
    }

    /**
     * Looks up a loaded recipe by id; orElseThrow fails the test when no recipe has that id.
     */
    private static FusionRecipe recipe(String id) {
        return (FusionRecipe) TestServer.get().getRecipeManager()
                .byKey(ResourceKey.create(Registries.RECIPE, DraconicNext.id(id))).orElseThrow().value();
    }

    @Test
    void fusionRaisesTheUpgradeLevelOneStepAtATime() {
        ItemStack chest = new ItemStack(item("wyvern_chest"));
        // A level in a different upgrade is set first, to show that the craft leaves other
        // upgrades alone.
        UpgradableItem.setLevel(chest, ToolUpgrade.RF_CAPACITY, 1);
        FusionCoreBlockEntity core = rig(400, "fusion_crafting_injector_wyvern", chest,
                "tool_upgrade_shield_cap", "draconic_core", "draconic_core");
        ItemStack once = fuse(core);
        assertEquals(1, UpgradableItem.level(once, ToolUpgrade.SHIELD_CAPACITY));
        assertEquals(1, UpgradableItem.level(once, ToolUpgrade.RF_CAPACITY), "other upgrades stay");

        FusionCoreBlockEntity next = rig(440, "fusion_crafting_injector_wyvern", once,
                "tool_upgrade_shield_cap", "wyvern_core", "wyvern_core");
        ItemStack twice = fuse(next);
        assertEquals(item("wyvern_chest"), twice.getItem());
        assertEquals(2, UpgradableItem.level(twice, ToolUpgrade.SHIELD_CAPACITY));
    }

    @Test
    void aRefusedUpgradeSaysWhy() {
        // The bow has no arrow damage yet and the wyvern cores ask for level 2, so the step from
        // level 0 is refused.
        FusionCoreBlockEntity core = rig(480, "fusion_crafting_injector_draconic", new ItemStack(item("wyvern_bow")),
                "tool_upgrade_arrow_dmg", "wyvern_core", "wyvern_core");
        use(core.getBlockPos(), ItemStack.EMPTY, true);
        assertEquals("The previous level of that upgrade must be applied first.", lastMessage());
        // The catalyst is edited in place in slot 0, so the same rig now meets an item that
        // already has level 2.
        UpgradableItem.setLevel(core.getItem(0), ToolUpgrade.ARROW_DAMAGE, 2);
        use(core.getBlockPos(), ItemStack.EMPTY, true);
        assertEquals("This item already has that upgrade level.", lastMessage());
        assertEquals(Phase.IDLE, core.phase());

        // The bow is taken out of the first core and loaded into a second rig that uses awakened
        // cores.
        FusionCoreBlockEntity tooHigh = rig(520, "fusion_crafting_injector_draconic", core.removeItem(0, 1),
                "tool_upgrade_arrow_dmg", "awakened_core", "awakened_core");
        use(tooHigh.getBlockPos(), ItemStack.EMPTY, true);
        assertEquals("That upgrade level is too high for this item.", lastMessage(), "a wyvern bow stops at level 2");
        assertEquals(Phase.IDLE, tooHigh.phase());

        // A transform can also be asked for its reason directly; for a chest and the move speed
        // recipe it returns a lang key.
        assertEquals("upgrade.de.upgradeNA.info",
                recipe("upgrade_move_speed_1").transform().orElseThrow().reason(new ItemStack(item("wyvern_chest"))),
                "only the legs take move speed");
    }

    @Test
    void aTierUpCarriesTheCatalystsUpgradesEnergyAndName() {
        ItemStack pick = new ItemStack(item("wyvern_pick"));
        UpgradableItem.setLevel(pick, ToolUpgrade.DIG_SPEED, 2);
        // 12345 is an arbitrary energy amount, checked unchanged on the result.
        pick.set(DraconicNext.content().portableEnergy.get(), PortableEnergyData.EMPTY.withEnergy(12345));
        pick.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, Component.literal("Digger"));
        FusionCoreBlockEntity core = rig(560, "fusion_crafting_injector_wyvern", pick,
                "awakened_core", "draconic_ingot", "draconic_ingot", "draconic_energy_core");
        ItemStack result = fuse(core);
        assertEquals(item("draconic_pick"), result.getItem());
        assertEquals(2, UpgradableItem.level(result, ToolUpgrade.DIG_SPEED));
        assertEquals(12345, result.get(DraconicNext.content().portableEnergy.get()).energy());
        assertEquals("Digger", result.get(net.minecraft.core.component.DataComponents.CUSTOM_NAME).getString());
    }

    @Test
    void everyUpgradeHasARecipePerLevelForTheItemsThatTakeIt() {
        for (ToolUpgrade upgrade : ToolUpgrade.values()) {
            for (int level = 1; level <= Math.min(3, upgrade.maxLevel()); level++) {
                // Recipe ids follow the pattern upgrade_<id>_<level>; a missing id fails in
                // recipe.
                FusionRecipe recipe = recipe("upgrade_" + upgrade.id() + "_" + level);
                FusionTransform transform = recipe.transform().orElseThrow();
                assertEquals(upgrade, transform.upgrade().orElseThrow());
                assertEquals(level, transform.level());
                // The tool_upgrade_<id> item must be kept by the recipe rather than used up.
                assertTrue(recipe.keeps(new ItemStack(item("tool_upgrade_" + upgrade.id()))), "the key is kept");
                // Each catalyst item must be an UpgradableItem that lists this upgrade. A catalyst
                // of any other class fails on the cast.
                recipe.catalyst().items().forEach(holder -> assertTrue(
                        ((UpgradableItem) holder.value()).validUpgrades(new ItemStack(holder.value())).contains(upgrade),
                        holder.value() + " takes " + upgrade));
            }
        }
    }
}
