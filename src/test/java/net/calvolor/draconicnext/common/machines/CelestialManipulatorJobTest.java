/*
 * Checks the celestial manipulator: the block is placed, energy goes in through the Fabric energy
 * lookup, the menu is opened by a block use, and actions are started by menu buttons or by
 * redstone. setUp records day time, rain and thunder and clears the weather; tearDown puts the
 * clock and weather back and closes the menu. Button ids FIRST_ACTION plus an action ordinal start
 * actions, while a bare ordinal selects the redstone mode action.
 */
package net.calvolor.draconicnext.common.machines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.api.machines.MachineRules.CelestialAction;
import net.calvolor.draconicnext.fabric.DraconicNextFabric;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The celestial manipulator as the Fabric start joins it: powered, used through its menu buttons or redstone. */
class CelestialManipulatorJobTest {
    /**
     * The four tests use X, X+10, X+20 and X+30, so each has a block of its own.
     */
    private static final int X = 700_100;

    private ServerLevel level;
    private ServerPlayer player;
    private long dayTime;
    private boolean raining;
    private boolean thundering;

    @BeforeEach
    void setUp() {
        level = TestServer.get().overworld();
        player = TestServer.player();
        // The shared player may have been left in another dimension, and the menu must be opened
        // in this level.
        if (player.level() != level) {
            player.teleport(new TeleportTransition(level, player.position(), Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
        }
        player.setGameMode(GameType.SURVIVAL);
        dayTime = level.getDayTime();
        raining = level.isRaining();
        thundering = level.isThundering();
        // Clear weather for 6000 ticks, so the game cannot start rain on its own during a test.
        level.setWeatherParameters(6000, 0, false, false);
    }

    @AfterEach
    void tearDown() {
        player.closeContainer();
        level.setDayTime(dayTime);
        // Restores only the rain and thunder flags, with zero durations.
        level.setWeatherParameters(0, 0, raining, thundering);
    }

    /** The rain button pays 200k RF up front; the rain starts when the 160-tick ritual ends. */
    @Test
    void rainButtonStartsTheRainAfterTheRitual() {
        BlockPos pos = new BlockPos(X, 64, 0);
        CelestialManipulatorBlockEntity manipulator = place(pos);
        // 250k RF in, so the 200k RF rain leaves 50k RF.
        charge(pos, 250_000L);
        CelestialMenu menu = open(pos);
        assertTrue(menu.clickMenuButton(player, button(CelestialAction.START_RAIN)));
        assertEquals(50_000L, manipulator.energy().amount());
        assertTrue(manipulator.weatherRunning());
        // Rain is still off after 159 ticks and on at tick 160, when the ritual ends.
        TestServer.tick(159);
        assertFalse(level.isRaining());
        TestServer.tick(1);
        assertTrue(level.isRaining());
        assertFalse(level.isThundering());
        // Six minutes at 20 ticks a second is 7,200 ticks.
        assertTrue(level.getRainTime() >= 6 * 60 * 20, "at least six minutes of rain");
        assertEquals(CelestialManipulatorBlockEntity.Phase.IDLE, manipulator.phase());
    }

    /** Refused actions cost nothing and tell the player why; a running action makes it busy. */
    @Test
    void refusedActionsCostNothing() {
        BlockPos pos = new BlockPos(X + 10, 64, 0);
        CelestialManipulatorBlockEntity manipulator = place(pos);
        charge(pos, 250_000L);
        CelestialMenu menu = open(pos);
        int messages = player.receivedMessages().size();

        // The order matters. STOP_RAIN is refused because it is dry. START_STORM is refused for
        // lack of energy even with 250k RF. The first START_RAIN is paid, and the second finds the
        // machine busy. Only the three refusals send a message.
        menu.clickMenuButton(player, button(CelestialAction.STOP_RAIN));
        menu.clickMenuButton(player, button(CelestialAction.START_STORM));
        menu.clickMenuButton(player, button(CelestialAction.START_RAIN));
        menu.clickMenuButton(player, button(CelestialAction.START_RAIN));

        assertEquals(50_000L, manipulator.energy().amount(), "only the first rain was paid for");
        var replies = player.receivedMessages().subList(messages, player.receivedMessages().size()).stream()
                .map(message -> message.text().getString()).toList();
        assertEquals(3, replies.size(), replies.toString());
        assertTrue(replies.get(0).equals("It is not raining."), replies.toString());
        assertTrue(replies.get(1).startsWith("Not enough energy"), replies.toString());
        assertTrue(replies.get(2).endsWith("already busy."), replies.toString());
        // The id one past the last action is not a button.
        assertFalse(menu.clickMenuButton(player, CelestialManipulatorBlockEntity.FIRST_ACTION + CelestialAction.values().length));
    }

    /** The time warp winds the clock on to midday, paying 150 RF per clock tick it adds. */
    @Test
    void timeWarpRunsTheClockToTheTarget() {
        BlockPos pos = new BlockPos(X + 20, 64, 0);
        CelestialManipulatorBlockEntity manipulator = place(pos);
        charge(pos, 1_000_000L);
        // Five days plus 1,000 ticks, so midday at 6,000 is 5,000 clock ticks ahead.
        level.setDayTime(24_000L * 5 + 1_000L);
        CelestialMenu menu = open(pos);
        assertTrue(menu.clickMenuButton(player, button(CelestialAction.MID_DAY)));
        assertTrue(manipulator.timeWarpRunning());
        // Ticks one at a time until the warp goes idle, at most 400 times, so a stuck warp fails
        // the assert rather than hanging.
        for (int i = 0; i < 400 && manipulator.phase() != CelestialManipulatorBlockEntity.Phase.IDLE; i++) TestServer.tick(1);
        assertEquals(CelestialManipulatorBlockEntity.Phase.IDLE, manipulator.phase());
        long timeOfDay = level.getDayTime() - 24_000L * 5;
        assertTrue(timeOfDay >= 6_000L && timeOfDay < 6_200L, "time of day " + timeOfDay);
        long spent = 1_000_000L - manipulator.energy().amount();
        assertEquals(0L, spent % 150L);
        // The upper bound is 5,000 × 150 = 750,000 RF. The lower bound of 675,000 RF leaves room
        // for the world's own ticks during the warp, which move the clock at no cost, as the
        // redstone test shows.
        assertTrue(spent > 150L * 4_500 && spent <= 150L * 5_000, "spent " + spent);
    }

    /** A rising redstone edge starts the action picked as the redstone mode; a warp stops when the energy runs out. */
    @Test
    void redstoneStartsTheRedstoneModeAction() {
        BlockPos pos = new BlockPos(X + 30, 64, 0);
        CelestialManipulatorBlockEntity manipulator = place(pos);
        // At 150 RF per clock tick, 15,000 RF pays for 100 extra ticks.
        charge(pos, 15_000L);
        level.setDayTime(1_000L);
        CelestialMenu menu = open(pos);
        // A bare ordinal, without FIRST_ACTION, stores SUN_SET as the redstone mode instead of
        // starting it.
        assertTrue(menu.clickMenuButton(player, CelestialAction.SUN_SET.ordinal()));
        assertEquals(CelestialAction.SUN_SET.ordinal(), manipulator.rsMode());
        // The redstone block to the east gives the rising edge, and the warp is already running
        // when setBlockAndUpdate returns.
        level.setBlockAndUpdate(pos.relative(Direction.EAST), Blocks.REDSTONE_BLOCK.defaultBlockState());
        assertTrue(manipulator.timeWarpRunning());
        TestServer.tick(300);
        assertEquals(CelestialManipulatorBlockEntity.Phase.IDLE, manipulator.phase());
        assertEquals(0L, manipulator.energy().amount());
        // 1,000 + 300 ticks of normal time + 100 paid ticks = 1,400.
        assertEquals(1_000L + 300L + 100L, level.getDayTime(), "300 ticks of time plus 100 paid for");
        level.setBlockAndUpdate(pos.relative(Direction.EAST), Blocks.AIR.defaultBlockState());
    }

    /**
     * Turns an action into the menu button id that starts it now.
     */
    private static int button(CelestialAction action) {
        return CelestialManipulatorBlockEntity.FIRST_ACTION + action.ordinal();
    }

    private CelestialManipulatorBlockEntity place(BlockPos pos) {
        // Clearing the spot first makes the following set create a new block entity, even if a
        // manipulator is already there.
        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        level.setBlockAndUpdate(pos, MachinesContent.get().celestial.get().defaultBlockState());
        return assertInstanceOf(CelestialManipulatorBlockEntity.class, level.getBlockEntity(pos));
    }

    /** Charges through the energy endpoint the Fabric start registers (100k RF a call at most). */
    private void charge(BlockPos pos, long amount) {
        // Each insert takes at most 100k RF, so 250k RF needs three calls. The loop subtracts what
        // each call accepted.
        EnergyStore store = DraconicNextFabric.ENERGY.find(level, pos, Direction.DOWN);
        while (amount > 0) amount -= store.insert(amount, false);
    }

    private CelestialMenu open(BlockPos pos) {
        // Stands the player 3 blocks from the block so the use is in reach.
        player.teleportTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 3.5);
        // A right-click on the top face at the block's centre.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        assertTrue(level.getBlockState(pos).useWithoutItem(level, player, hit).consumesAction());
        return assertInstanceOf(CelestialMenu.class, player.containerMenu);
    }
}
