/*
 * Builds fusion crafting rigs in the shared test server and checks the core's life cycle. Tests
 * cover how a craft starts, the CHARGING then FUSING phases, and what a finished or aborted craft
 * leaves in the core and injectors. They also check the preview status that decides whether a
 * start is allowed, and the comparator level. rig places the core and up to three injectors with
 * creative energy behind them, loads them by block use and sneak-puts the catalyst; the use,
 * injector and comparator helpers carry every test. Each test puts its rig at its own z, so rigs
 * do not interfere.
 */
package net.calvolor.draconicnext.common.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.calvolor.draconicnext.api.fusion.FusionController.Phase;
import net.calvolor.draconicnext.api.tools.ToolUpgrade;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.menu.MachineMenu;
import net.calvolor.draconicnext.common.tools.UpgradableItem;
import net.calvolor.draconicnext.fabric.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Fusion crafting: injectors facing the core, started by sneak-use, the screen's button or redstone; charge, fuse, abort, comparator. */
class FusionCraftingJobTest {
    /**
     * Base x for every rig; the z passed to rig (0, 40, 80 and on to 240) keeps the rigs apart.
     */
    private static final int X = 200000;
    private ServerLevel level;
    private ServerPlayer player;

    @BeforeEach
    void setUp() {
        level = TestServer.get().overworld();
        player = TestServer.player();
        player.setGameMode(GameType.SURVIVAL);
        player.getInventory().clearContent();
        // Sneak and the open menu are cleared before each test, so each one starts unsneaked with
        // no menu.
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
     * Places the player two blocks above and sets the sneak flag and held stack, then uses the
     * block. An empty hand takes the useWithoutItem path; anything else takes useItemOn with the
     * main hand. Sneak is cleared again afterwards.
     */
    private void use(BlockPos pos, ItemStack held, boolean sneak) {
        player.snapTo(pos.getX() + 0.5, pos.getY() + 2, pos.getZ() + 0.5);
        player.setShiftKeyDown(sneak);
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        BlockState state = level.getBlockState(pos);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        if (held.isEmpty()) state.useWithoutItem(level, player, hit);
        else state.useItemOn(held, level, player, InteractionHand.MAIN_HAND, hit);
        player.setShiftKeyDown(false);
    }

    private String lastMessage() {
        List<ServerPlayer.Message> messages = player.receivedMessages();
        // Returns the translation key of the newest chat message. It throws if no message was
        // received or if the text is not a MutableComponent.
        return ((net.minecraft.network.chat.MutableComponent) messages.getLast().text()).getKey();
    }

    /**
     * A core at (X+10, 100, z) with one injector of the given tier 3 blocks west, east and north of it, each facing it
     * with a creative energy source behind; the injectors are loaded by hand with the ingredients, the catalyst
     * sneak-put into the core.
     */
    private FusionCoreBlockEntity rig(int z, String injector, ItemStack catalyst, String... ingredients) {
        BlockPos core = new BlockPos(X + 10, 100, z);
        level.setBlockAndUpdate(core, block("fusion_crafting_core").defaultBlockState());
        // Each entry is the direction an injector faces, and the injector is placed three blocks
        // the other way: EAST faces in from the west, WEST from the east, SOUTH from the north.
        // More than three ingredients would run past this array.
        Direction[] faces = {Direction.EAST, Direction.WEST, Direction.SOUTH};
        for (int i = 0; i < ingredients.length; i++) {
            // For example, with EAST the opposite is WEST, so the injector sits at core x − 3
            // facing east, and its source one more block west, behind it.
            BlockPos at = core.relative(faces[i].getOpposite(), 3);
            level.setBlockAndUpdate(at, block(injector).defaultBlockState().setValue(FusionBlock.FACING, faces[i]));
            level.setBlockAndUpdate(at.relative(faces[i].getOpposite()), block("creative_rf_source").defaultBlockState());
            // A plain, unsneaked use with the ingredient in hand loads it into the injector.
            // Ingredient 0, the upgrade key, always lands in the west injector.
            use(at, new ItemStack(item(ingredients[i])), false);
        }
        // ItemStack.EMPTY skips the catalyst, so tests can check the no-catalyst case or add the
        // catalyst later.
        if (!catalyst.isEmpty()) use(core, catalyst, true);
        return (FusionCoreBlockEntity) level.getBlockEntity(core);
    }

    private FusionInjectorBlockEntity injector(FusionCoreBlockEntity core, Direction side) {
        // side names where the injector sits relative to the core, not where it faces; WEST is the
        // first ingredient's injector.
        return (FusionInjectorBlockEntity) level.getBlockEntity(core.getBlockPos().relative(side, 3));
    }

    private int comparator(FusionCoreBlockEntity core) {
        // Reads the comparator level that the core's block state reports, queried from its north
        // side.
        return level.getBlockState(core.getBlockPos()).getAnalogOutputSignal(level, core.getBlockPos(), Direction.NORTH);
    }

    @Test
    void sneakUseFusesTheUpgradeIntoTheOutputSlot() {
        FusionCoreBlockEntity core = rig(0, "fusion_crafting_injector_basic", new ItemStack(item("wyvern_pick")),
                "tool_upgrade_dig_speed", "draconic_core", "draconic_core");
        // Slot 0 of the core holds the catalyst; slot 1 is the output checked at the end.
        assertEquals(item("wyvern_pick"), core.getItem(0).getItem());
        assertEquals(item("tool_upgrade_dig_speed"), injector(core, Direction.WEST).getItem(0).getItem());

        // Sneak-use with an empty hand on a loaded core is the start.
        use(core.getBlockPos(), ItemStack.EMPTY, true);
        assertEquals("message.draconicnext.fusion_started", lastMessage());
        assertEquals(Phase.CHARGING, core.phase());
        TestServer.tick(10);
        assertTrue(injector(core, Direction.EAST).charge() > 0, "injectors charge from the energy source");
        // 150 ticks in all must cover both charging and fusing for a basic rig.
        TestServer.tick(140);

        assertEquals(Phase.IDLE, core.phase());
        ItemStack result = core.getItem(1);
        assertEquals(item("wyvern_pick"), result.getItem());
        // The pick comes out in the output with the DIG_SPEED upgrade at level 1.
        assertEquals(1, UpgradableItem.level(result, ToolUpgrade.DIG_SPEED));
        assertTrue(core.getItem(0).isEmpty(), "the catalyst is used up");
        // The upgrade item in the west injector is kept, while the two draconic cores are consumed
        // and the east injector's charge drops back to 0.
        assertEquals(item("tool_upgrade_dig_speed"), injector(core, Direction.WEST).getItem(0).getItem(), "the key is kept");
        assertTrue(injector(core, Direction.EAST).isEmpty() && injector(core, Direction.NORTH).isEmpty());
        assertEquals(0, injector(core, Direction.EAST).charge());
    }

    @Test
    void theScreensButtonAndARisingRedstoneEdgeStartIt() {
        FusionCoreBlockEntity byButton = rig(40, "fusion_crafting_injector_basic", new ItemStack(item("wyvern_axe")),
                "tool_upgrade_rf_cap", "draconic_core", "draconic_core");
        // An unsneaked use with an empty hand opens the core's menu; button 0 starts the craft.
        use(byButton.getBlockPos(), ItemStack.EMPTY, false);
        MachineMenu menu = assertInstanceOf(MachineMenu.class, player.containerMenu);
        assertTrue(menu.clickMenuButton(player, 0));
        assertEquals(Phase.CHARGING, byButton.phase());
        assertFalse(menu.clickMenuButton(player, 0), "a running craft does not start twice");
        player.closeContainer();

        // This rig has no catalyst yet, so the redstone placed next finds nothing to start.
        FusionCoreBlockEntity byRedstone = rig(80, "fusion_crafting_injector_basic", ItemStack.EMPTY,
                "tool_upgrade_rf_cap", "draconic_core", "draconic_core");
        BlockPos power = byRedstone.getBlockPos().above();
        level.setBlockAndUpdate(power, Blocks.REDSTONE_BLOCK.defaultBlockState());
        assertEquals(Phase.IDLE, byRedstone.phase(), "nothing to craft yet");
        // Sneak-use with the shovel puts it in as the catalyst while the redstone block is still
        // there.
        use(byRedstone.getBlockPos(), new ItemStack(item("wyvern_shovel")), true);
        TestServer.tick(2);
        // Two ticks of an unchanged powered signal must not start it; only a change from unpowered
        // to powered does.
        assertEquals(Phase.IDLE, byRedstone.phase(), "a steady signal does not start it");
        level.setBlockAndUpdate(power, Blocks.AIR.defaultBlockState());
        // The block is removed and put back with no tick between, so the start comes from block
        // updates alone. That is why the phase is read right away.
        level.setBlockAndUpdate(power, Blocks.REDSTONE_BLOCK.defaultBlockState());
        assertEquals(Phase.CHARGING, byRedstone.phase());
    }

    @Test
    void itAbortsWhenAnInjectorOrItsItemChanges() {
        FusionCoreBlockEntity core = rig(120, "fusion_crafting_injector_basic", new ItemStack(item("wyvern_sword")),
                "tool_upgrade_attack_dmg", "draconic_core", "draconic_core");
        use(core.getBlockPos(), ItemStack.EMPTY, true);
        TestServer.tick(3);
        FusionInjectorBlockEntity east = injector(core, Direction.EAST);
        // Taking the east injector's item while CHARGING is allowed, and the item goes to the
        // player's hand.
        use(east.getBlockPos(), ItemStack.EMPTY, false);
        assertEquals(item("draconic_core"), player.getMainHandItem().getItem(), "an injector gives its item back while charging");
        // Within six ticks the core notices the missing ingredient and returns to IDLE without
        // consuming the catalyst.
        TestServer.tick(6);
        assertEquals(Phase.IDLE, core.phase());
        assertEquals(item("wyvern_sword"), core.getItem(0).getItem(), "the catalyst stays after an abort");

        use(east.getBlockPos(), new ItemStack(item("draconic_core")), false);
        use(core.getBlockPos(), ItemStack.EMPTY, true);
        // Waits up to 100 ticks for FUSING. The cap keeps a rig that never gets there from hanging
        // the test; the assert below then fails instead.
        for (int i = 0; i < 100 && core.phase() != Phase.FUSING; i++) TestServer.tick(1);
        assertEquals(Phase.FUSING, core.phase());
        // During FUSING the same use is refused with the sealed message, and the item stays in the
        // injector.
        use(east.getBlockPos(), ItemStack.EMPTY, false);
        assertEquals("message.draconicnext.fusion_injector_sealed", lastMessage());
        assertFalse(east.isEmpty(), "a fusing injector is sealed");
        // Removing the north injector block altogether also aborts within six ticks; no result
        // appears and the sword stays as the catalyst.
        level.setBlockAndUpdate(injector(core, Direction.NORTH).getBlockPos(), Blocks.AIR.defaultBlockState());
        TestServer.tick(6);
        assertEquals(Phase.IDLE, core.phase());
        assertTrue(core.getItem(1).isEmpty());
        assertEquals(item("wyvern_sword"), core.getItem(0).getItem());
    }

    @Test
    void itStartsOnlyWithAMatchingFocusedRigAndRoomForTheResult() {
        FusionCoreBlockEntity core = rig(160, "fusion_crafting_injector_basic", ItemStack.EMPTY,
                "tool_upgrade_dig_aoe", "draconic_core", "draconic_core");
        // Sneak-use with an empty hand and no catalyst fails with a message instead of starting.
        use(core.getBlockPos(), ItemStack.EMPTY, true);
        assertEquals("message.draconicnext.fusion_failed", lastMessage());
        assertEquals(FusionCoreBlockEntity.NO_RECIPE, core.preview().status(), "no catalyst");

        // With draconic_pick inserted as the catalyst, the recipe matches and preview reports
        // CAN_CRAFT.
        use(core.getBlockPos(), new ItemStack(item("draconic_pick")), true);
        assertEquals(FusionCoreBlockEntity.CAN_CRAFT, core.preview().status());
        // The obsidian sits two blocks north, between the core and the north injector three blocks
        // away; the status changes without any tick.
        BlockPos between = core.getBlockPos().relative(Direction.NORTH, 2);
        level.setBlockAndUpdate(between, Blocks.OBSIDIAN.defaultBlockState());
        assertEquals(FusionCoreBlockEntity.NO_RECIPE, core.preview().status(), "a block in the line hides an injector");
        level.setBlockAndUpdate(between, Blocks.AIR.defaultBlockState());
        BlockPos west = core.getBlockPos().relative(Direction.WEST, 3);
        // Turning the west injector to face UP, away from the core, drops it from the rig; it is
        // turned back to EAST afterwards.
        level.setBlockAndUpdate(west, level.getBlockState(west).setValue(FusionBlock.FACING, Direction.UP));
        assertEquals(FusionCoreBlockEntity.NO_RECIPE, core.preview().status(), "an injector facing away is not used");
        level.setBlockAndUpdate(west, level.getBlockState(west).setValue(FusionBlock.FACING, Direction.EAST));

        // Any item in output slot 1 blocks a start, and startCrafting refuses it.
        core.setItem(1, new ItemStack(Items.ENDER_PEARL));
        assertEquals(FusionCoreBlockEntity.OUTPUT_OBSTRUCTED, core.preview().status());
        assertFalse(core.startCrafting());
        core.setItem(1, ItemStack.EMPTY);

        // A second rig at z 200 loads wyvern cores into basic injectors.
        FusionCoreBlockEntity low = rig(200, "fusion_crafting_injector_basic", new ItemStack(item("draconic_pick")),
                "tool_upgrade_dig_aoe", "wyvern_core", "wyvern_core");
        // The catalyst inside the core is set to DIG_AOE level 1, so the craft would raise it to
        // level 2, which basic injectors cannot do.
        UpgradableItem.setLevel(low.getItem(0), ToolUpgrade.DIG_AOE, 1);
        assertEquals(FusionCoreBlockEntity.TIER_LOW, low.preview().status(), "level 2 needs wyvern injectors");
        assertFalse(low.startCrafting());
    }

    @Test
    void theComparatorFollowsTheCraft() {
        FusionCoreBlockEntity core = rig(240, "fusion_crafting_injector_basic", ItemStack.EMPTY,
                "tool_upgrade_rf_cap", "draconic_core", "draconic_core");
        // An empty core gives 0; a startable recipe gives 1.
        assertEquals(0, comparator(core));
        use(core.getBlockPos(), new ItemStack(item("wyvern_capacitor")), true);
        assertEquals(1, comparator(core), "ready to start");
        assertTrue(core.startCrafting());
        TestServer.tick(10);
        int charging = comparator(core);
        // Charging reads 2 to 8 after ten ticks; the range is loose because the exact level
        // follows progress.
        assertTrue(charging >= 2 && charging <= 8, "charging: " + charging);
        for (int i = 0; i < 100 && core.phase() != Phase.FUSING; i++) TestServer.tick(1);
        TestServer.tick(30);
        int fusing = comparator(core);
        // Thirty ticks into FUSING the level is 9 to 14, and it reaches 15 once the result sits in
        // the output.
        assertTrue(fusing >= 9 && fusing <= 14, "fusing: " + fusing);
        TestServer.tick(60);
        assertEquals(15, comparator(core), "the result waits in the output");
    }
}
