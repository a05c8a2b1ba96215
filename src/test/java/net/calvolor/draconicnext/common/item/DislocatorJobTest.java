/*
 * Checks the basic dislocator on the test server's shared player. It calls the item's use method
 * directly, or fires the Fabric attack callback, then checks position, item damage, health and the
 * translation key of the newest chat message. The item damage value counts spent charges. The
 * bound spot is read from the stack's destination component.
 */
package net.calvolor.draconicnext.common.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.fabric.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The basic dislocator: sneak-use binds, use teleports (charges and health strain), hitting a mob sends it. */
class DislocatorJobTest {
    /**
     * An x offset of its own: the other tests here work near 305_000, 700_100 and 700_200, so
     * their areas stay apart.
     */
    private static final double X = 400_000;
    private ServerPlayer player;
    private ItemStack dislocator;

    /**
     * The player is shared, so everything these tests change is reset: mode, inventory, health and
     * sneaking. The fresh dislocator goes into the hand before moveTo, so a sneak-use right away
     * binds X+10, 64, 10.
     */
    @BeforeEach
    void setUp() {
        player = TestServer.player();
        player.setGameMode(GameType.SURVIVAL);
        player.getInventory().clearContent();
        player.setHealth(player.getMaxHealth());
        player.setShiftKeyDown(false);
        dislocator = new ItemStack(DraconicNext.content().items.get("dislocator").get());
        player.setItemInHand(InteractionHand.MAIN_HAND, dislocator);
        moveTo(X + 10, 64, 10);
    }

    /**
     * Also runs after the nether test, so the next setUp finds the player in the overworld. moveTo
     * only changes coordinates, not the dimension.
     */
    @AfterEach
    void backToTheOverworld() {
        player.teleport(new net.minecraft.world.level.portal.TeleportTransition(TestServer.get().overworld(),
                new Vec3(X, 64, 0), Vec3.ZERO, 0, 0, net.minecraft.world.level.portal.TeleportTransition.DO_NOTHING));
    }

    @Test
    void sneakUseBindsAndUseTeleportsPayingAChargeAndStrain() {
        // Sneaking is switched on only for the one call and off again, because a plain use
        // teleports instead of binding.
        player.setShiftKeyDown(true);
        use();
        player.setShiftKeyDown(false);
        // Only x, y and z are compared, because the destination also holds a dimension and two
        // more values.
        assertEquals(new Vec3(X + 10, 64, 10), new Vec3(destination().x(), destination().y(), destination().z()));
        // A second sneak-use does not move the bound spot.
        moveTo(X + 600, 70, 10);
        player.setShiftKeyDown(true);
        use();
        player.setShiftKeyDown(false);
        // The spot is still the first one, X+10, and the item answers with the already-bound key
        // rather than rebinding at X+600.
        assertEquals(X + 10, destination().x());
        assertEquals("message.draconicnext.dislocator_already_bound", lastMessage());

        // Trip from X+600, 70, 10 back to X+10, 64, 10.
        use();
        assertEquals(new Vec3(X + 10, 64, 10), player.position());
        // A trip within one dimension costs one charge, shown as one point of damage.
        assertEquals(1, dislocator.getDamageValue());
        // 590 blocks: 1 + floor(590 / 256) = 3 health.
        assertEquals(player.getMaxHealth() - 3, player.getHealth());
    }

    @Test
    void hittingAMobSendsItForTwoChargesButNotABoss() {
        // The player stands 2 blocks from the pig, and the bound spot is 30 blocks back at X+10.
        bindHere();
        moveTo(X + 40, 64, 10);
        ServerLevel level = player.level();
        Pig pig = EntityTypes.PIG.create(level, EntitySpawnReason.COMMAND);
        pig.setPos(X + 42, 64, 10);
        level.addFreshEntity(pig);
        // The attack event is fired by hand with a null hit result. Every registered callback
        // runs, including the dislocator's.
        AttackEntityCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, pig, null);
        assertEquals(new Vec3(X + 10, 64, 10), pig.position());
        assertEquals(2, dislocator.getDamageValue());
        // Sending a mob costs charges but no health.
        assertEquals(player.getMaxHealth(), player.getHealth());

        EnderDragon dragon = EntityTypes.ENDER_DRAGON.create(level, EntitySpawnReason.COMMAND);
        dragon.setPos(X + 44, 64, 10);
        level.addFreshEntity(dragon);
        AttackEntityCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, dragon, null);
        // The dragon stays put, and the damage is still 2: a refused boss costs nothing.
        assertEquals(new Vec3(X + 44, 64, 10), dragon.position());
        assertEquals(2, dislocator.getDamageValue());
        // Spawned mobs would outlive the test in the shared world, so they are removed.
        pig.discard();
        dragon.discard();
    }

    @Test
    void unboundOrTooWeakUsesStayPut() {
        // Nothing bound yet: the player stays at the setUp spot.
        use();
        assertEquals(new Vec3(X + 10, 64, 10), player.position());
        assertEquals("message.draconicnext.dislocator_unbound", lastMessage());

        bindHere();
        // 10 blocks from the bound spot, so the strain is 1 + floor(10 / 256) = 1.
        moveTo(X + 20, 64, 10);
        // Strain 1 would leave less than the 4-health reserve.
        player.setHealth(4.5F);
        use();
        // A refused trip moves nothing and spends no charge.
        assertEquals(new Vec3(X + 20, 64, 10), player.position());
        assertEquals(0, dislocator.getDamageValue());
        assertEquals("message.draconicnext.dislocator_too_weak", lastMessage());
    }

    @Test
    void chargesRunOutAndTheLastOneBreaksIt() {
        bindHere();
        // Across dimensions a trip takes two charges; one is left.
        dislocator.setDamageValue(dislocator.getMaxDamage() - 1);
        // The player goes to the nether while the bound spot stays in the overworld.
        ServerLevel nether = TestServer.get().getLevel(Level.NETHER);
        player.teleport(new net.minecraft.world.level.portal.TeleportTransition(nether, new Vec3(X + 10, 64, 10),
                Vec3.ZERO, 0, 0, net.minecraft.world.level.portal.TeleportTransition.DO_NOTHING));
        use();
        assertEquals(nether, player.level());
        // The player stays in the nether, since two charges are needed and one is left.
        assertEquals("message.draconicnext.dislocator_drained", lastMessage());

        // Sets the x to X+30 before the return to the overworld. The trip that follows is then 20
        // blocks in one dimension: one charge and 1 health.
        moveTo(X + 30, 64, 10);
        player.teleport(new net.minecraft.world.level.portal.TeleportTransition(TestServer.get().overworld(),
                new Vec3(X + 30, 64, 10), Vec3.ZERO, 0, 0, net.minecraft.world.level.portal.TeleportTransition.DO_NOTHING));
        use();
        assertEquals(new Vec3(X + 10, 64, 10), player.position());
        // The held stack object itself becomes empty when the last charge is spent.
        assertTrue(dislocator.isEmpty(), "the last charge breaks the dislocator");
    }

    @Test
    void creativeTripsAreFree() {
        bindHere();
        // 990 blocks: in survival this would cost one charge and 1 + 3 = 4 health.
        moveTo(X + 1000, 64, 10);
        player.setGameMode(GameType.CREATIVE);
        use();
        // Survival is restored before the asserts, so a failing assert still leaves a normal mode
        // for the next test.
        player.setGameMode(GameType.SURVIVAL);
        assertEquals(new Vec3(X + 10, 64, 10), player.position());
        assertEquals(0, dislocator.getDamageValue());
        assertEquals(player.getMaxHealth(), player.getHealth());
    }

    /**
     * Calls the server-side item logic directly on the player's current level, without going
     * through client input.
     */
    private void use() {
        dislocator.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
    }

    /**
     * Sneak-use binds the player's present position. The assert makes later steps fail early if
     * binding did not happen.
     */
    private void bindHere() {
        player.setShiftKeyDown(true);
        use();
        player.setShiftKeyDown(false);
        assertNotNull(destination());
    }

    /**
     * Null while the stack has no destination component, as in the unbound test.
     */
    private DislocatorDestination destination() {
        return dislocator.get(DraconicNext.content().dislocatorDestination.get());
    }

    /**
     * Moves the player within its current level and sets yaw and pitch to 0.
     */
    private void moveTo(double x, double y, double z) {
        player.snapTo(x, y, z, 0, 0);
    }

    /**
     * The translation key of the newest message, or null when none has arrived.
     */
    private String lastMessage() {
        var messages = player.receivedMessages();
        return messages.isEmpty() ? null : ((net.minecraft.network.chat.MutableComponent) messages.getLast().text()).getKey();
    }
}
