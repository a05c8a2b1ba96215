/*
 * Carries the armor logic that runs each tick and on damage and death, with every number taken
 * from the core's ArmorRules. tick builds an ArmorSummary of the worn pieces. On the server it
 * runs down the last-stand cooldown, recharges shield points from stored item energy, decays
 * entropy and syncs entropy every 10 ticks. On the server and on the local client it applies
 * attribute modifiers and flight. onHurt returns true when the armor has dealt with a hit and
 * false to leave it to normal damage handling. onLethal returns true when it prevents a death.
 * Per-player state is kept through ArmorPlayer.
 */
package net.calvolor.draconicnext.common.armor;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.armor.ArmorRules;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.tools.ConfigurableItem;

/**
 * Applies worn-armor effects: the recharging energy shield, armor flight, movement and jump
 * bonuses, step assist, air mining, last stand, and shield toggling.
 */
public final class ArmorHandler {
  private ArmorHandler() {
  }

  public static final Identifier SPEED_ID = DraconicNext.id("armor_walk_speed");
  public static final Identifier JUMP_ID = DraconicNext.id("armor_jump_boost");
  public static final Identifier STEP_ID = DraconicNext.id("armor_step");
  public static final Identifier AIR_MINING_ID = DraconicNext.id("armor_air_mining");

  /**
   * Subtracted from hillStepHeight so the ADD_VALUE modifier lifts step height to that value from
   * a base of 0.6. For example, a rule of 1.1 gives a modifier of 0.5.
   */
  private static final double BASE_STEP = 0.6;
  /**
   * Invulnerability ticks set after a hit the shield fully absorbs. The hit cooldown in onHurt is
   * measured down from this value.
   */
  private static final int HIT_INVULNERABILITY = 20;
  /**
   * True only while reapply re-enters hurtServer, so onHurt lets that nested hit through instead
   * of absorbing the leftover damage again. The flag is static, so one flag covers every player.
   */
  private static boolean passThrough;

  private static ArmorRules rules() {
    return DraconicNext.core().armorRules();
  }

  /**
   * Client copies of other players are skipped. The shield runs only on the server, and movement
   * and flight run on both sides.
   */
  public static void tick(final Player player) {
    final boolean server = !player.level().isClientSide();

    if (!server && !player.isLocalPlayer()) {
      return;
    }

    final ArmorSummary summary = ArmorSummary.of(player);

    if (server) {
      tickShield(summary, player);
    }

    tickMovement(summary, player);
    tickFlight(summary, player, server);
  }

  private static void tickShield(final ArmorSummary summary, final Player player) {
    final ArmorPlayer state = ArmorPlayer.of(player);

    // The cooldown is counted down before the null check, so the last-stand cooldown also expires
    // while no armor is worn.
    if (state.de$emergencyCooldown() > 0) {
      state.de$setEmergencyCooldown(state.de$emergencyCooldown() - 1);
    }

    if (summary == null) {
      return;
    }

    final float entropy = state.de$entropy();

    // Recharging starts only when at least 0.01 points are missing, which also keeps missing above
    // zero for the division in recharge.
    if (summary.maxPoints - summary.points >= 0.01F) {
      recharge(summary, entropy);
    }

    // Entropy recovers only while the player is not in post-hit invulnerability.
    if (entropy > 0.0F && player.invulnerableTime <= 0) {
      state.de$setEntropy(entropy - rules().entropyRecovery(summary.meanRecovery));
    }

    // Sends entropy every 10th tick, and only to players that have a network connection.
    if (player instanceof ServerPlayer server
        && server.connection != null
        && player.tickCount % 10 == 0) {
      DraconicNext.platform()
          .sendToPlayer(server, new ShieldStatePayload(state.de$entropy()));
    }
  }

  /**
   * The cost of one point is the highest energyPerPoint among the worn pieces. New points are
   * shared in proportion to each piece's missing points, and each piece pays energy in proportion
   * to its share of the total stored energy.
   */
  private static void recharge(final ArmorSummary summary, final float entropy) {
    long pointCost = 0L;

    for (final DraconicArmorItem armor : summary.items) {
      pointCost = Math.max(pointCost, armor.energyPerPoint());
    }

    final float add =
        rules().rechargePoints(summary.maxPoints, summary.points, entropy, summary.energy, pointCost);

    if (add <= 0.0F) {
      return;
    }

    final float missing = summary.maxPoints - summary.points;

    for (int i = 0; i < summary.stacks.size(); i++) {
      final ItemStack stack = summary.stacks.get(i);
      final DraconicArmorItem armor = summary.items.get(i);
      final long stored = armor.stored(stack);

      if (stored > 0L && summary.energy > 0L) {
        // Example: a piece holds 300 of 1000 total energy, add is 2 and energyPerPoint is 50, so
        // the cost is 0.3 * 2 * 50 = 30. The drain is capped at what the piece stores.
        final long cost = (long) ((double) stored / summary.energy * add * armor.energyPerPoint());

        if (cost > 0L) {
          EquipmentEnergy.drain(stack, armor.capacity(stack), Math.min(stored, cost));
        }
      }

      final float capacity = armor.shieldCapacity(stack);
      final float points = Math.min(DraconicArmorItem.shield(stack).points(), capacity);
      // Example: capacity 10, points 4, 12 points missing across all pieces and add 3 gives 4 + 6
      // / 12 * 3 = 5.5.
      float refilled = points + ((capacity - points) / missing) * add;

      // Snaps to full when the result overshoots or is within 0.1 of capacity.
      if (refilled > capacity || capacity - refilled < 0.1F) {
        refilled = capacity;
      }

      // Writes only on change. This includes clamping stored points that exceed a lowered
      // capacity.
      if (refilled != DraconicArmorItem.shield(stack).points()) {
        DraconicArmorItem.setShield(stack, ShieldData.of(refilled));
      }
    }
  }

  public static boolean onHurt(
      final Player player, final ServerLevel level, final DamageSource source, final float amount) {
    if (passThrough || amount <= 0.0F) {
      return false;
    }

    // Forced kills, damage that bypasses invulnerability, and players already immune are left to
    // normal handling.
    if (source.is(DamageTypes.GENERIC_KILL)
        || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
        || player.isInvulnerableTo(level, source)
        || player.getAbilities().invulnerable) {
      return false;
    }

    final ArmorSummary summary = ArmorSummary.of(player);

    if (summary == null) {
      return false;
    }

    // Full fire protection puts out the fire and cancels fire damage.
    if (source.is(DamageTypeTags.IS_FIRE) && summary.fireProtection >= 1F) {
      player.clearFire();
      return true;
    }

    // Fall damage is cancelled when the rules say the jump bonus of the piece at index 0 negates
    // it.
    if (source.is(DamageTypeTags.IS_FALL)
        && summary.item(0) instanceof DraconicArmorItem boots
        && rules().negatesFall(amount, boots.jumpPercent(summary.stack(0), player))) {
      return true;
    }

    // With a piece at index 3, drowning and in-wall hits of 2 or less are cancelled. Larger ones
    // return false at once and never reach the shield.
    if ((source.is(DamageTypes.DROWN) || source.is(DamageTypes.IN_WALL)) && summary.item(3) != null) {
      return amount <= 2F;
    }

    final ArmorPlayer state = ArmorPlayer.of(player);

    if (state.de$shieldsDisabled() || summary.points <= 0F) {
      return false;
    }

    // Hits that arrive while invulnerableTime is above HIT_INVULNERABILITY minus shieldHitCooldown
    // are swallowed, unless they bypass cooldown. With a cooldown of 5, that covers the first 5
    // ticks after an absorbed hit, while the timer is above 15.
    if (player.invulnerableTime > HIT_INVULNERABILITY - rules().shieldHitCooldown()
        && !source.is(DamageTypeTags.BYPASSES_COOLDOWN)) {
      return true;
    }

    // Piercing applies only to armor-bypassing damage caused by a player.
    final boolean piercing =
        source.getEntity() instanceof Player && source.is(DamageTypeTags.BYPASSES_ARMOR);
    // Each piece's points are clamped to its capacity before absorb splits the hit.
    final float[] points = new float[summary.stacks.size()];

    for (int i = 0; i < points.length; i++) {
      points[i] =
          Math.min(
              DraconicArmorItem.shield(summary.stacks.get(i)).points(),
              summary.items.get(i).shieldCapacity(summary.stacks.get(i)));
    }

    final ArmorRules.ShieldHit hit = rules().absorb(points, state.de$entropy(), amount, piercing);
    float remaining = 0.0F;

    // Stores every piece's new points and sums them for the ratio sent to clients.
    for (int i = 0; i < points.length; i++) {
      DraconicArmorItem.setShield(summary.stacks.get(i), ShieldData.of(hit.points()[i]));
      remaining += hit.points()[i];
    }

    state.de$setEntropy(hit.entropy());
    // The ratio is 0 when maxPoints is 0, which avoids dividing by zero.
    ShieldHitPayload.send(player, level, summary.maxPoints <= 0F ? 0F : remaining / summary.maxPoints);

    if (player instanceof ServerPlayer server && server.connection != null) {
      DraconicNext.platform().sendToPlayer(server, new ShieldStatePayload(hit.entropy()));
    }

    // Shield points remain, so the whole hit was absorbed and the player becomes invulnerable.
    if (remaining > 0F) {
      player.invulnerableTime = HIT_INVULNERABILITY;
      return true;
    }

    // The shield is broken. A leftover of 0.0001 or less is cancelled, and a larger one is
    // reapplied as a fresh hit while this one is cancelled.
    return hit.passed() <= 0.0001F || reapply(player, level, source, hit.passed());
  }

  private static boolean reapply(
      final Player player, final ServerLevel level, final DamageSource source, final float damage) {
    passThrough = true;

    try {
      player.hurtServer(level, source, damage);
    } finally {
      passThrough = false;
    }

    return true;
  }

  public static boolean onLethal(final Player player, final DamageSource source) {
    if (!(player instanceof ServerPlayer server)
        || source.is(DamageTypes.GENERIC_KILL)
        || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
      return false;
    }

    final ArmorSummary summary = ArmorSummary.of(player);

    if (summary == null) {
      return false;
    }

    final ArmorPlayer state = ArmorPlayer.of(player);

    // With more than deathPreventionPoints and shields on, the player is set to 10 health instead
    // of dying.
    if (summary.points > rules().deathPreventionPoints() && !state.de$shieldsDisabled()) {
      player.setHealth(10.0F);
      return true;
    }

    // Last stand needs a draconic piece and an expired cooldown. A null from emergencyDrain means
    // the energy is not enough, and the death proceeds.
    if (summary.hasDraconic && state.de$emergencyCooldown() <= 0) {
      final long[] energy = new long[summary.stacks.size()];

      for (int i = 0; i < energy.length; i++) {
        energy[i] = summary.items.get(i).stored(summary.stacks.get(i));
      }

      final long[] drain = rules().emergencyDrain(energy, ArmorSettings.get().lastStandEnergy());

      if (drain == null) {
        return false;
      }

      for (int i = 0; i < drain.length; i++) {
        EquipmentEnergy.drain(
            summary.stacks.get(i), summary.items.get(i).capacity(summary.stacks.get(i)), drain[i]);
      }

      // Leaves the player at 1 health. tickShield counts the new cooldown down once per server
      // tick.
      player.setHealth(1.0F);
      state.de$setEmergencyCooldown(ArmorSettings.get().lastStandCooldown());

      if (server.connection != null) {
        server.sendSystemMessage(
            Component.translatable("msg.de.shieldDepleted.txt").withStyle(ChatFormatting.DARK_RED));
      }

      return true;
    }

    return false;
  }

  /**
   * Does nothing without worn armor. Otherwise it flips the flag and reports the new state in the
   * action bar.
   */
  public static void toggleShields(final ServerPlayer player) {
    if (ArmorSummary.of(player) == null) {
      return;
    }

    final ArmorPlayer state = ArmorPlayer.of(player);
    state.de$setShieldsDisabled(!state.de$shieldsDisabled());
    player.sendSystemMessage(
        Component.translatable(
            state.de$shieldsDisabled() ? "chat.shields_deactivated.msg" : "chat.shields_activated.msg"),
        true);
  }

  /**
   * Recomputed every tick. Without a summary every amount is 0, so all four modifiers are removed.
   */
  private static void tickMovement(final ArmorSummary summary, final Player player) {
    float speed = 0.0F;
    float jump = 0.0F;
    boolean step = false;
    boolean airMining = false;

    if (summary != null) {
      if (summary.item(1) instanceof DraconicArmorItem legs) {
        speed = legs.speedPercent(summary.stack(1), player);
      }

      if (summary.item(0) instanceof DraconicArmorItem boots) {
        jump = boots.jumpPercent(summary.stack(0), player);
        step = boots.step(summary.stack(0));
      }

      // Air mining comes from a flight-granting piece at index 2. Its ADD_MULTIPLIED_TOTAL of 4
      // makes breaking 5 times faster, and only while off the ground.
      airMining = summary.item(2) instanceof DraconicArmorItem chest && chest.grantsFlight();
    }

    modifier(
        player,
        Attributes.MOVEMENT_SPEED,
        SPEED_ID,
        rules().speedModifier(speed),
        AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    modifier(
        player,
        Attributes.JUMP_STRENGTH,
        JUMP_ID,
        rules().jumpModifier(jump),
        AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    modifier(
        player,
        Attributes.STEP_HEIGHT,
        STEP_ID,
        step ? rules().hillStepHeight() - BASE_STEP : 0.0,
        AttributeModifier.Operation.ADD_VALUE);
    modifier(
        player,
        Attributes.BLOCK_BREAK_SPEED,
        AIR_MINING_ID,
        airMining && !player.onGround() ? 4.0 : 0.0,
        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
  }

  /**
   * Amounts of 0 or less remove the modifier, so negative values are never applied. A positive
   * amount is written only when it differs from the current one. Transient modifiers are not saved
   * with the player.
   */
  private static void modifier(
      final Player player,
      final Holder<Attribute> attribute,
      final Identifier id,
      final double amount,
      final AttributeModifier.Operation operation) {
    final AttributeInstance instance = player.getAttribute(attribute);

    if (instance == null) {
      return;
    }

    final AttributeModifier current = instance.getModifier(id);

    if (amount > 0.0) {
      if (current == null || current.amount() != amount) {
        instance.addOrUpdateTransientModifier(new AttributeModifier(id, amount, operation));
      }
    } else if (current != null) {
      instance.removeModifier(id);
    }
  }

  /**
   * Flight is granted while a flight-granting piece is at index 2 and flight is enabled in the
   * settings. The ability change is sent only from the server.
   */
  private static void tickFlight(final ArmorSummary summary, final Player player, final boolean server) {
    final ArmorPlayer state = ArmorPlayer.of(player);
    final Abilities abilities = player.getAbilities();
    boolean changed = false;
    final DraconicArmorItem chest =
        summary != null && summary.item(2) instanceof DraconicArmorItem armor && armor.grantsFlight()
            ? armor
            : null;
    final boolean allowed = chest != null && ArmorSettings.get().enableFlight();

    if (allowed) {
      final ItemStack stack = summary.stack(2);

      if (!state.de$armorFlight()) {
        state.de$setArmorFlight(true);

        // On the first grant, a player airborne within its first 20 ticks who is not flying yet is
        // switched to flying.
        if (player.tickCount < 20 && !player.onGround() && !abilities.flying) {
          abilities.flying = true;
          changed = true;
        }
      }

      if (!abilities.mayfly) {
        abilities.mayfly = true;
        changed = true;
      }

      // The armorFlightLock flag keeps the player flying.
      if (ConfigurableItem.flag(stack, "armorFlightLock") && !abilities.flying) {
        abilities.flying = true;
        changed = true;
      }

      final float speed =
          rules().flySpeed(chest.flightPercent(stack, player), ArmorSettings.get().flightSpeedModifier());

      // Only the server sets the speed, and only on a change greater than 1.0E-5.
      if (server && Math.abs(abilities.getFlyingSpeed() - speed) > 1.0E-5F) {
        abilities.setFlyingSpeed(speed);
        changed = true;
      }

      // On the client, armorInertiaCancel halves horizontal motion each tick while flying with no
      // movement input.
      if (!server
          && abilities.flying
          && ConfigurableItem.flag(stack, "armorInertiaCancel")
          && player.zza == 0.0F
          && player.xxa == 0.0F) {
        final Vec3 motion = player.getDeltaMovement();
        player.setDeltaMovement(motion.x * 0.5, motion.y, motion.z * 0.5);
      }
    }

    // When flight is lost, creative and spectator players keep mayfly and flying. The speed goes
    // back to 0.05.
    if (!allowed && state.de$armorFlight()) {
      state.de$setArmorFlight(false);

      if (!player.isCreative() && !player.isSpectator()) {
        abilities.mayfly = false;
        abilities.flying = false;
      }

      abilities.setFlyingSpeed(0.05F);
      changed = true;
    }

    if (changed && server) {
      player.onUpdateAbilities();
    }
  }
}
