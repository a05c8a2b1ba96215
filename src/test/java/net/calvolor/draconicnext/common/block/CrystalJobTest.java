/*
 * Tests crystals in the overworld with the shared player, who holds a crystal binder in survival
 * mode. bind() calls the binder's useOn directly, with a hit at the centre of a chosen face.
 * link() joins two crystals by sneak-binding the first and then plainly binding the second. use()
 * swaps to an empty hand, places the player above a block and calls useWithoutItem to open menus
 * or toggle state, then gives the binder back. Each test builds its blocks at its own offset from
 * X, and tearDown closes any open menu and clears the inventory.
 */
package net.calvolor.draconicnext.common.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.wireless.CrystalMenu;
import net.calvolor.draconicnext.common.wireless.WirelessCrystalBlockEntity;
import net.calvolor.draconicnext.fabric.TestServer;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Crystals: linked with the binder, energy balanced over links, direct faces, wireless receivers, the crystal menu. */
class CrystalJobTest {
    /**
     * Base x coordinate; each test offsets from it by 10 to 130 blocks.
     */
    private static final int X = 101000;
    private ServerLevel level;
    private ServerPlayer player;
    private ItemStack binder;

    @BeforeEach
    void setUp() {
        level = TestServer.get().overworld();
        player = TestServer.player();
        player.setGameMode(GameType.SURVIVAL);
        player.getInventory().clearContent();
        // Starts without sneaking, so the first bind does not act as a selection.
        player.setShiftKeyDown(false);
        binder = new ItemStack(DraconicNext.content().items.get("crystal_binder").get());
        player.setItemInHand(InteractionHand.MAIN_HAND, binder);
    }

    @AfterEach
    void tearDown() {
        player.setShiftKeyDown(false);
        // Closes the crystal menu that use() may have opened.
        player.closeContainer();
        player.getInventory().clearContent();
    }

    private static Block block(String id) {
        return DraconicNext.content().blocks.get(id).get();
    }

    private InteractionResult bind(BlockPos pos, Direction face) {
        return binder.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false)));
    }

    /**
     * The sneaking bind selects the first crystal; the plain bind then links the selected crystal
     * to the second. Both must succeed.
     */
    private void link(BlockPos from, BlockPos to) {
        player.setShiftKeyDown(true);
        assertEquals(InteractionResult.SUCCESS, bind(from, Direction.UP));
        player.setShiftKeyDown(false);
        assertEquals(InteractionResult.SUCCESS, bind(to, Direction.UP));
    }

    private void use(BlockPos pos, boolean sneaking) {
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setShiftKeyDown(sneaking);
        // Stands the player 2 blocks above the block before using it.
        player.snapTo(pos.getX() + 0.5, pos.getY() + 2, pos.getZ() + 0.5);
        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        player.setShiftKeyDown(false);
        // Gives the binder back and clears sneaking, so bind() and link() work after use().
        player.setItemInHand(InteractionHand.MAIN_HAND, binder);
    }

    /**
     * Places a basic direct crystal with the given facing and output state, and returns its
     * position for chaining.
     */
    private BlockPos direct(BlockPos pos, Direction facing, boolean output) {
        level.setBlockAndUpdate(pos, block("direct_crystal_basic").defaultBlockState()
                .setValue(CrystalRelayBlock.FACING, facing).setValue(CrystalRelayBlock.OUTPUT, output));
        return pos;
    }

    @Test
    void energyRunsFromASourceThroughARelayIntoAMachine() {
        BlockPos source = new BlockPos(X + 10, 100, 10);
        level.setBlockAndUpdate(source, block("creative_rf_source").defaultBlockState());
        // A direct crystal on top of the source, facing down into it, with output off, so it takes
        // energy from the source.
        BlockPos in = direct(source.above(), Direction.DOWN, false);
        BlockPos relay = new BlockPos(X + 16, 101, 10);
        level.setBlockAndUpdate(relay, block("relay_crystal_basic").defaultBlockState());
        BlockPos machine = new BlockPos(X + 22, 100, 10);
        level.setBlockAndUpdate(machine, block("energy_infuser").defaultBlockState());
        // A second direct crystal facing down into the machine; the sneak-use on the next line
        // switches it to output.
        BlockPos out = direct(machine.above(), Direction.DOWN, false);
        use(out, true); // sneak-use: the direct crystal now gives to its face
        assertTrue(level.getBlockState(out).getValue(CrystalRelayBlock.OUTPUT));
        link(in, relay);
        link(relay, out);
        CrystalBlockEntity relayEntity = (CrystalBlockEntity) level.getBlockEntity(relay);
        // The relay holds both links, one to the input crystal and one to the output crystal.
        assertEquals(2, relayEntity.controller().links().size());
        TestServer.tick(40);
        assertTrue(((EnergyInfuserBlockEntity) level.getBlockEntity(machine)).energy().amount() > 0);
        // linkTransfer, keyed by the linked crystal's grid value, records that energy moved over
        // that link.
        assertTrue(relayEntity.linkTransfer(CrystalBlockEntity.grid(out)) > 0);

        // Binding the same pair again breaks the link.
        link(relay, out);
        // Binding an existing pair removes the link; the relay keeps only its link to the input
        // crystal.
        assertEquals(1, relayEntity.controller().links().size());
        // The output crystal also drops the relay, so unlinking affects both ends.
        assertFalse(((CrystalBlockEntity) level.getBlockEntity(out)).controller().links().contains(CrystalBlockEntity.grid(relay)));
    }

    @Test
    void linkedCrystalsBalance() {
        BlockPos a = new BlockPos(X + 40, 100, 10);
        BlockPos b = new BlockPos(X + 44, 100, 10);
        level.setBlockAndUpdate(a, block("relay_crystal_basic").defaultBlockState());
        level.setBlockAndUpdate(b, block("relay_crystal_basic").defaultBlockState());
        CrystalBlockEntity first = (CrystalBlockEntity) level.getBlockEntity(a);
        CrystalBlockEntity second = (CrystalBlockEntity) level.getBlockEntity(b);
        // All 100,000 starts in the first crystal and must spread across the link.
        first.energy().insert(100_000, false);
        link(a, b);
        TestServer.tick(200);
        long total = first.energy().amount() + second.energy().amount();
        // The two amounts must differ by at most a tenth of the total; with 100,000 in total that
        // allows up to 10,000.
        assertTrue(Math.abs(first.energy().amount() - second.energy().amount()) <= total / 10,
                first.energy().amount() + " vs " + second.energy().amount());
    }

    @Test
    void binderOnAMachineFaceAddsAWirelessReceiver() {
        BlockPos crystal = new BlockPos(X + 70, 100, 10);
        level.setBlockAndUpdate(crystal, block("wireless_crystal_basic").defaultBlockState());
        WirelessCrystalBlockEntity wireless = (WirelessCrystalBlockEntity) level.getBlockEntity(crystal);
        wireless.energy().insert(50_000, false);
        BlockPos machine = new BlockPos(X + 75, 100, 10);
        level.setBlockAndUpdate(machine, block("energy_infuser").defaultBlockState());
        // Without a selected wireless crystal the binder does nothing to a machine.
        assertEquals(InteractionResult.PASS, bind(machine, Direction.WEST));
        // Sneak-binding the wireless crystal selects it, and the next bind on the machine's west
        // face adds that face as a receiver.
        player.setShiftKeyDown(true);
        bind(crystal, Direction.UP);
        player.setShiftKeyDown(false);
        assertEquals(InteractionResult.SUCCESS, bind(machine, Direction.WEST));
        assertEquals(1, wireless.controller().receivers().size());
        TestServer.tick(40);
        assertTrue(((EnergyInfuserBlockEntity) level.getBlockEntity(machine)).energy().amount() > 0);

        // The menu's buttons: clear receivers.
        use(crystal, false);
        // assertInstanceOf also returns the menu already cast to CrystalMenu.
        CrystalMenu menu = assertInstanceOf(CrystalMenu.class, player.containerMenu);
        // clickMenuButton returns true when the button did something.
        assertTrue(menu.clickMenuButton(player, CrystalMenu.CLEAR_RECEIVERS));
        assertTrue(wireless.controller().receivers().isEmpty());
    }

    /** A new crystal without links (its flow levels never change) still shows its charge on the client. */
    @Test
    void chargeOfANewCrystalReachesTheClient() {
        BlockPos source = new BlockPos(X + 130, 100, 10);
        level.setBlockAndUpdate(source, block("creative_rf_source").defaultBlockState());
        BlockPos in = direct(source.above(), Direction.DOWN, false);
        // Places the player above the crystal so it is near the client's player.
        player.snapTo(in.getX() + 0.5, in.getY() + 2, in.getZ() + 0.5);
        TestServer.tick(40);
        // Reads the client-side block entity, not the server's, to show that the charge was sent
        // to the client.
        assertTrue(((CrystalBlockEntity) Minecraft.getInstance().level.getBlockEntity(in)).energy().amount() > 0);
    }

    @Test
    void menuButtonsUnlinkOneOrAll() {
        BlockPos hub = new BlockPos(X + 100, 100, 10);
        // Three relays, each 3 blocks east, west or north of the hub, all linked to it.
        List<BlockPos> others = List.of(hub.relative(Direction.EAST, 3), hub.relative(Direction.WEST, 3), hub.relative(Direction.NORTH, 3));
        level.setBlockAndUpdate(hub, block("relay_crystal_basic").defaultBlockState());
        for (BlockPos other : others) {
            level.setBlockAndUpdate(other, block("relay_crystal_basic").defaultBlockState());
            link(hub, other);
        }
        CrystalBlockEntity entity = (CrystalBlockEntity) level.getBlockEntity(hub);
        assertEquals(3, entity.controller().links().size());
        use(hub, false);
        CrystalMenu menu = assertInstanceOf(CrystalMenu.class, player.containerMenu);
        // The link at index 1 is captured before removal, because UNLINK + i removes the link at
        // index i.
        var second = entity.controller().links().get(1);
        assertTrue(menu.clickMenuButton(player, CrystalMenu.UNLINK + 1));
        assertEquals(2, entity.controller().links().size());
        assertFalse(entity.controller().links().contains(second));
        // The unlinked crystal's own list is emptied too, so the menu unlinks both ends.
        assertTrue(((CrystalBlockEntity) level.getBlockEntity(CrystalBlockEntity.blockPos(second))).controller().links().isEmpty());
        // Only two links remain, so index 2 is out of range and the button reports no action.
        assertFalse(menu.clickMenuButton(player, CrystalMenu.UNLINK + 2));
        assertFalse(menu.clickMenuButton(player, CrystalMenu.CLEAR_RECEIVERS)); // a relay has no receivers
        // CLEAR_LINKS empties the hub's list, and the loop below confirms that each former partner
        // dropped the hub too.
        assertTrue(menu.clickMenuButton(player, CrystalMenu.CLEAR_LINKS));
        assertTrue(entity.controller().links().isEmpty());
        for (BlockPos other : others) {
            assertTrue(((CrystalBlockEntity) level.getBlockEntity(other)).controller().links().isEmpty());
        }
    }
}
