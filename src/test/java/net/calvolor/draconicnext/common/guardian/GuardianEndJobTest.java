/*
 * Tests the end of a guardian fight: the death sequence that a lethal hit starts, what it leaves
 * behind, and the de_killguardian command. Each test first summons a fight with the player 6
 * blocks off the origin and ticks until the guardian exists and spawning is over. It then carries
 * out the kill and ticks through GuardianTimeline.END_TICK to watch the guardian be removed. The
 * fight data's guardiansKilled counter is read before and after to show that one kill adds one.
 * The player is kept in survival and invulnerable during a test; afterwards it is reset and sent
 * home, and every fight in the End is ended through GuardianFightJobTest.endFights.
 */
package net.calvolor.draconicnext.common.guardian;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.guardian.GuardianTimeline;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.tools.DraconicSpearItem;
import net.calvolor.draconicnext.common.world.DragonHeartEntity;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 3: the end of a fight — the scripted death, its rewards, the devourer's conditions and /de_killguardian. */
class GuardianEndJobTest {
    private Vec3 home;
    private ServerLevel homeLevel;

    @BeforeEach
    void fighter() {
        ServerPlayer player = TestServer.player();
        home = player.position();
        homeLevel = player.level();
        player.setGameMode(GameType.SURVIVAL);
        // The player cannot be harmed while the fight runs through the ticked server.
        player.setInvulnerable(true);
    }

    @AfterEach
    void leave() {
        ServerPlayer player = TestServer.player();
        player.setInvulnerable(false);
        player.setHealth(player.getMaxHealth());
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.teleport(new TeleportTransition(homeLevel, home, Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
        // Ends every fight left in the End so the next test starts without them.
        GuardianFightJobTest.endFights(end());
    }

    @Test
    void lethalSpearBlowPlaysTheDeathAndLeavesTheRewards() {
        BlockPos origin = new BlockPos(607500, 60, 10000);
        // A chaos crystal block is placed at the origin before the summon, so the test can check
        // whether it can be mined before and after the kill.
        end().setBlockAndUpdate(origin, GuardianContent.get().chaosCrystal.get().defaultBlockState());
        GuardianFightManager fight = summon(origin);
        DraconicGuardian guardian = fight.guardian();
        ServerPlayer player = TestServer.player();
        // Not a devourer kill: nothing is summoned whatever the count.
        assertFalse(DevourerSummonSequence.canSummon());
        // The kill count is shared across tests, so only the increase from this value is checked.
        int kills = GuardianFights.data(end()).guardiansKilled();
        ItemStack spear = new ItemStack(BuiltInRegistries.ITEM.getValue(DraconicNext.id("draconic_spear")));
        player.setItemInHand(InteractionHand.MAIN_HAND, spear);
        // A new spear starts unawakened.
        assertFalse(DraconicSpearItem.awakened(spear));

        // The chaos crystal cannot be mined while the guardian lives.
        assertEquals(0.0f, end().getBlockState(origin).getDestroyProgress(player, end(), origin));
        TestServer.tick(50);
        // With all crystals killed, the shield at 0 and health at 1, the 50-point player attack is
        // lethal.
        fight.crystals().forEach(GuardianCrystal::killCrystal);
        guardian.setShieldPower(0);
        guardian.setHealth(1);
        // The lethal hit is accepted and starts the death sequence instead of removing the
        // guardian at once; it also awakens the spear in the player's hand.
        assertTrue(guardian.hurtServer(end(), end().damageSources().playerAttack(player), 50));
        assertTrue(guardian.isDeathSequence());
        assertTrue(DraconicSpearItem.awakened(player.getMainHandItem()), "the killing spear was not awakened");

        // One tick short of the timeline's end the guardian is still present; three more ticks
        // remove it.
        TestServer.tick(GuardianTimeline.END_TICK - 1);
        assertFalse(guardian.isRemoved(), "died before its sequence ended");
        TestServer.tick(3);
        assertTrue(guardian.isRemoved());
        // Sums the value of every experience orb within 200 blocks of the origin.
        int xp = end().getEntitiesOfClass(ExperienceOrb.class, new AABB(origin).inflate(200)).stream()
                .mapToInt(ExperienceOrb::getValue).sum();
        assertTrue(xp > 0, "no experience dropped");
        assertTrue(end().getBlockState(origin).getDestroyProgress(player, end(), origin) > 0.0f, "crystal still unbreakable");
        // Exactly one dragon heart lies within 2 blocks of the point 20 blocks above the origin.
        List<DragonHeartEntity> hearts = end().getEntitiesOfClass(DragonHeartEntity.class, new AABB(origin.above(20)).inflate(2));
        assertEquals(1, hearts.size());
        assertEquals(kills + 1, GuardianFights.data(end()).guardiansKilled());
        // The finished fight is dropped from the list of managers.
        assertFalse(GuardianFights.data(end()).managers().contains(fight));
        // The island stays armed: it never starts another fight.
        GuardianFights.start(end(), origin);
        assertNull(GuardianFights.findNear(end(), origin, 0));
        // Without a devourer, the chaos crystal block stays in place.
        assertTrue(end().getBlockState(origin).is(GuardianContent.get().chaosCrystal.get()), "crystal shattered without a devourer");
    }

    @Test
    void killCommandDestroysTheCrystalsAndReportsTheNewTotal() {
        GuardianFightManager fight = summon(new BlockPos(608500, 60, 11000));
        DraconicGuardian guardian = fight.guardian();
        int kills = GuardianFights.data(end()).guardiansKilled();
        List<Component> replies = new ArrayList<>();
        // Run as the player next to the summoned guardian, the command succeeds and names the
        // player with the total that includes this kill.
        assertEquals(1, command(replies, true, "de_killguardian"));
        assertEquals("Player killed the Chaos Guardian. Guardians killed: " + (kills + 1), replies.getLast().getString());
        assertTrue(guardian.isDeathSequence());
        // The crystals are destroyed and the list is emptied at once, before the death sequence
        // finishes.
        assertEquals(0, fight.aliveCrystals());
        assertTrue(fight.crystals().isEmpty());
        // Two ticks past the timeline's end the guardian is gone, and the count has not risen a
        // second time.
        TestServer.tick(GuardianTimeline.END_TICK + 2);
        assertTrue(guardian.isRemoved());
        assertEquals(kills + 1, GuardianFights.data(end()).guardiansKilled());
    }

    @Test
    void killCommandNeedsAPlayerNearAGuardian() {
        // A spot far from any summoned fight.
        moveTo(TestServer.player(), new BlockPos(609500, 60, 12000));
        List<Component> replies = new ArrayList<>();
        assertEquals(0, command(replies, true, "de_killguardian"));
        assertTrue(replies.getLast().getString().startsWith("No Chaos Guardian within"), replies.toString());
        // Without a player entity the command is refused as well.
        assertEquals(0, command(replies, false, "de_killguardian"));
    }

    private static GuardianFightManager summon(BlockPos origin) {
        moveTo(TestServer.player(), origin.offset(6, 0, 6));
        GuardianFightManager fight = GuardianFights.create(end(), origin);
        // Up to 800 single ticks, stopping once the guardian exists and spawning has ended.
        for (int i = 0; i < 800 && (fight.guardian() == null || fight.isSpawning()); i++) TestServer.tick(1);
        assertNotNull(fight.guardian());
        return fight;
    }

    private static ServerLevel end() {
        return TestServer.get().getLevel(Level.END);
    }

    private static void moveTo(ServerPlayer player, BlockPos pos) {
        player.teleport(new TeleportTransition(end(), new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5),
                Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
    }

    /** Runs a command in the End, as the player or (asPlayer false) as a console placed there. */
    private static int command(List<Component> replies, boolean asPlayer, String line) {
        ServerPlayer player = TestServer.player();
        CommandSource collector = new CommandSource() {
            @Override public void sendSystemMessage(Component message) { replies.add(message); }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            @Override public boolean shouldInformAdmins() { return false; }
        };
        // With asPlayer false the entity is null, so the source keeps the player's name and
        // position but is not a player.
        CommandSourceStack source = new CommandSourceStack(collector, player.position(), end(), 4, "Player",
                player.getName(), TestServer.get(), asPlayer ? player : null);
        return TestServer.get().getCommands().performPrefixedCommand(source, line);
    }
}
