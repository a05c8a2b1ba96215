/*
 * Implements a tiered energy bow whose draw and shot run through three callbacks: use checks
 * BowShot.cantFire and starts the hold, onUseTick can release it early under auto fire, and
 * releaseUsing checks again and hands the elapsed ticks to fire. fire spawns a CustomArrow on the
 * server only, then plays the shot sound and awards the use stat. Charge is kept by
 * EquipmentEnergy, with capacity recomputed from the RF capacity upgrade on each call, so the bar,
 * tooltip and energy stores follow upgrades as soon as they change.
 */
package net.calvolor.draconicnext.common.armor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.calvolor.draconicnext.api.armor.ArmorRules;
import net.calvolor.draconicnext.api.energy.EnergyLimits;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.api.tools.ToolUpgrade;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.item.EnergyItem;
import net.calvolor.draconicnext.common.tools.ConfigurableItem;
import net.calvolor.draconicnext.common.tools.ReaperItem;
import net.calvolor.draconicnext.common.tools.ToolField;
import net.calvolor.draconicnext.common.tools.ToolTooltips;
import net.calvolor.draconicnext.common.tools.UpgradableItem;

/**
 * A bow whose tier sets its energy store, its tunings and its upgrade limits.
 * Tier {@code 0} uses the wyvern energy stats, tier {@code 1} and up the
 * draconic ones; from tier {@code 1} up the arrow can also be set alight and
 * carry shock.
 */
public final class DraconicBowItem extends Item
		implements EnergyItem, ConfigurableItem, UpgradableItem, ReaperItem {
	/** Long enough that the draw never ends by itself. */
	public static final int USE_DURATION = 72000;
	/**
	 * The upgrades this bow accepts: validUpgrades, maxUpgradeLevel and the tooltip all read this
	 * list, so an entry added here is also offered and shown.
	 */
	private static final List<ToolUpgrade> UPGRADES = List.of(
			ToolUpgrade.RF_CAPACITY,
			ToolUpgrade.ARROW_DAMAGE,
			ToolUpgrade.ARROW_SPEED,
			ToolUpgrade.DRAW_SPEED);

	/**
	 * Fixed at construction; every stat lookup in this class scales or branches on it, and
	 * drawTicks reads it through the stack's item.
	 */
	private final int tier;

	public DraconicBowItem(Properties properties, int tier) {
		super(properties);
		this.tier = tier;
	}

	public int tier() {
		return tier;
	}

	private static ArmorRules rules() {
		return DraconicNext.core().armorRules();
	}

	/**
	 * Key into the configured tool stats: any tier of 1 or more, such as 3, maps to draconic,
	 * while 0 or a negative tier maps to wyvern.
	 */
	private String energyTier() {
		return tier >= 1 ? "draconic" : "wyvern";
	}

	/**
	 * Recomputed from the configured base and the stack's RF capacity level on every call, so a
	 * new upgrade level applies at once.
	 */
	public long capacity(ItemStack stack) {
		return DraconicNext.core().toolRules().capacity(
				DraconicNext.config().toolStats().capacity(energyTier()),
				UpgradableItem.level(stack, ToolUpgrade.RF_CAPACITY));
	}

	/**
	 * Capacity and receive rate follow the energy tier; the last limit is fixed at zero for this
	 * bow.
	 */
	public EnergyLimits limits(ItemStack stack) {
		return new EnergyLimits(
				capacity(stack),
				DraconicNext.config().toolStats().receive(energyTier()),
				0);
	}

	/**
	 * Charge above the current capacity is hidden by the clamp, not removed, so it reads back if
	 * capacity rises again.
	 */
	public long stored(ItemStack stack) {
		return EquipmentEnergy.stored(stack, capacity(stack));
	}

	@Override
	public EnergyStore detachedEnergy(ItemStack stack) {
		// A standalone copy of the charge; changes made to it are not written back to the stack.
		return EquipmentEnergy.detached(stack, limits(stack));
	}

	@Override
	public EnergyStore energy(ItemStack stack) {
		// Writes through to the stack, and passing limits as a function lets each operation see
		// the capacity after any upgrade change.
		return EquipmentEnergy.live(stack, this::limits);
	}

	/**
	 * The tunings of the fired arrow, bounded by the tier and the upgrades the
	 * bow carries. Fire and shock are offered only from tier 1 up.
	 */
	@Override
	public List<ToolField> fields(ItemStack stack) {
		ArmorSettings.Bow settings = ArmorSettings.get().bow();
		// The damage ceiling depends on the configured stats, the tier and the arrow damage level,
		// and it is also the field's default, so a fresh bow fires at full damage.
		double maxDamage = rules().bowMaxDamage(settings.stats(), tier,
				UpgradableItem.level(stack, ToolUpgrade.ARROW_DAMAGE));
		int maxSpeed = rules().bowMaxSpeed(tier,
				UpgradableItem.level(stack, ToolUpgrade.ARROW_SPEED));

		List<ToolField> fields = new ArrayList<>();
		fields.add(ToolField.decimal(
				"bowArrowDamage", 0.0, maxDamage, maxDamage, 0.1));
		// Speed likewise defaults to its ceiling.
		fields.add(ToolField.integer(
				"bowArrowSpeedModifier", 0, maxSpeed, maxSpeed));
		// Tier 0 gets five fields and higher tiers seven, with fire and shock added between speed
		// and explosion.
		if (tier >= 1) {
			fields.add(ToolField.bool("bowFireArrow", false));
			fields.add(ToolField.decimal("bowShockPower", 0.0, 4.0, 0.0, 0.1));
		}
		fields.add(ToolField.decimal(
				"bowExplosionPower", 0.0, settings.maxExplosionPower(), 0.0, 0.1));
		fields.add(ToolField.bool("bowAutoFire", false));
		// The zoom ceiling comes from the per-tier settings, and zoom starts at 0.
		fields.add(ToolField.integer(
				"bowZoomModifier", 0, settings.maxZoom(tier), 0));
		return fields;
	}

	@Override
	public Set<ToolUpgrade> validUpgrades(ItemStack stack) {
		// A new immutable copy on each call, so callers cannot alter UPGRADES through it.
		return Set.copyOf(UPGRADES);
	}

	@Override
	public int maxUpgradeLevel(ItemStack stack, ToolUpgrade upgrade) {
		// A listed upgrade is capped by the lower of its own maximum and the tier's cap; any
		// upgrade not in the list gets 0.
		return UPGRADES.contains(upgrade)
				? Math.min(upgrade.maxLevel(),
						DraconicNext.core().toolRules().maxUpgradeLevel(tier))
				: 0;
	}

	@Override
	public int upgradeBudget(ItemStack stack) {
		return DraconicNext.core().toolRules().upgradeBudget(tier);
	}

	/** One level per tier, plus one once arrow damage reaches level three. */
	@Override
	public int reaperLevel(ItemStack stack) {
		// For example, tier 1 with arrow damage at level 3 gives 1 + 1 + 1 = 3, while at level 2
		// it gives 2.
		return tier + 1
				+ (UpgradableItem.level(stack, ToolUpgrade.ARROW_DAMAGE) >= 3 ? 1 : 0);
	}

	/** Ticks to full draw for the stack's tier and draw speed upgrade. */
	public static int drawTicks(ItemStack stack) {
		// Any other item counts as tier 0, so this also works for stacks that hold a different
		// item; the draw speed level is always read from the stack.
		int tier = stack.getItem() instanceof DraconicBowItem bow ? bow.tier : 0;
		return rules().bowDrawTicks(tier, UpgradableItem.level(stack, ToolUpgrade.DRAW_SPEED));
	}

	// ---- shooting -----------------------------------------------------------

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		// The check runs before the draw starts, so the player sees the reason instead of drawing
		// a bow that cannot fire.
		String reason = BowShot.of(stack).cantFire(stack, player);
		if (reason != null) {
			refuse(player, reason);
			return InteractionResult.FAIL;
		}
		// Only starts the hold; the arrow is loosed in releaseUsing.
		player.startUsingItem(hand);
		return InteractionResult.CONSUME;
	}

	@Override
	public int getUseDuration(ItemStack stack, LivingEntity user) {
		// onUseTick and releaseUsing both take elapsed ticks as this duration minus the remaining
		// count.
		return USE_DURATION;
	}

	@Override
	public ItemUseAnimation getUseAnimation(ItemStack stack) {
		return ItemUseAnimation.BOW;
	}

	/**
	 * With auto fire, releases the draw once it is full. Runs on the server,
	 * and on the client only for the local player.
	 */
	@Override
	public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
		// On a client, other players' copies are skipped, so only the server and the local
		// player's client decide on auto release.
		if (level.isClientSide()
				&& (!(entity instanceof Player player) || !player.isLocalPlayer())) {
			return;
		}
		BowShot shot = BowShot.of(stack);
		// Elapsed ticks here are, for example, 72000 - 71980 = 20; once that reaches drawTicks the
		// hold is released, which leads into releaseUsing.
		if (shot.autoFire() && getUseDuration(stack, entity) - remaining >= shot.drawTicks()) {
			entity.releaseUsingItem();
		}
	}

	private static void refuse(Player player, String reason) {
		// Only a server player with a connection receives the message, shown in the action bar;
		// otherwise the refusal is silent.
		if (player instanceof ServerPlayer server && server.connection != null) {
			server.sendSystemMessage(Component.translatable(reason)
					.withStyle(ChatFormatting.DARK_RED), true);
		}
	}

	@Override
	public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remaining) {
		if (!(entity instanceof Player player)) {
			return false;
		}
		BowShot shot = BowShot.of(stack);
		// The state that cantFire reads may have changed during the hold; a refusal here fires
		// nothing and sends no message.
		if (shot.cantFire(stack, player) != null) {
			return false;
		}
		return fire(stack, level, player, getUseDuration(stack, entity) - remaining);
	}

	/**
	 * Looses the arrow for a draw of {@code charge} ticks. Nothing is fired
	 * when the velocity from speed and draw is zero; the arrow can be picked
	 * up only if the shot consumed ammunition.
	 */
	private boolean fire(ItemStack stack, Level level, Player player, int charge) {
		BowShot shot = BowShot.of(stack);
		// A zero velocity, for example from a draw that is too short, returns false with no arrow,
		// sound or stat.
		float velocity = rules().arrowVelocity(shot.speedPercent(), charge, shot.drawTicks());
		if (velocity <= 0.0F) {
			return false;
		}
		// Draw fraction capped at 1: a charge of 10 with 20 draw ticks gives 0.5, and a charge of
		// 30 gives 1.0.
		float draw = Math.min(1.0F, (float) charge / shot.drawTicks());
		// Only the server spawns the arrow; a client still goes on to the sound and stat calls
		// below.
		if (level instanceof ServerLevel server) {
			CustomArrow arrow = new CustomArrow(server, player, stack, shot);
			arrow.shootFromRotation(player, player.getXRot(), player.getYRot(),
					0.0F, velocity, rules().bowInaccuracy(tier));
			// Critical only at full draw.
			arrow.setCritArrow(draw >= 1.0F);
			// consume decides both whether ammunition was taken and the pickup rule; an arrow from
			// a shot that took none can be picked up only in creative mode.
			arrow.pickup = shot.consume(stack, player)
					? AbstractArrow.Pickup.ALLOWED
					: AbstractArrow.Pickup.CREATIVE_ONLY;
			server.addFreshEntity(arrow);
		}
		// The random part lies between 1/1.6 = 0.625 and 1/1.2 ≈ 0.833; a full draw at velocity 3
		// adds (1 + 0.075) * 0.5 = 0.5375.
		float pitch = 1.0F / (level.getRandom().nextFloat() * 0.4F + 1.2F) + (draw + velocity / 40.0F) * 0.5F;
		level.playSound(null, player.getX(), player.getY(), player.getZ(),
				SoundEvents.ARROW_SHOOT, SoundSource.NEUTRAL, 1.0F, pitch);
		player.awardStat(Stats.ITEM_USED.get(this));
		return true;
	}

	@Override
	public boolean isBarVisible(ItemStack stack) {
		// Shown only while the charge is below this capacity.
		return EquipmentEnergy.barVisible(stack, capacity(stack));
	}

	@Override
	public int getBarWidth(ItemStack stack) {
		return EquipmentEnergy.barWidth(stack, capacity(stack));
	}

	@Override
	public int getBarColor(ItemStack stack) {
		return EquipmentEnergy.barColor(stack, capacity(stack));
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
			Consumer<Component> tooltip, TooltipFlag flag) {
		// Uses the same UPGRADES list and capacity as the rest of the class, so the tooltip
		// matches what can be installed.
		ToolTooltips.append(stack, UPGRADES, upgradeBudget(stack),
				stored(stack), capacity(stack), tooltip);
	}
}
