/*
 * An energy-powered tool item whose stats come from config by tool name on every call, with its
 * charge, upgrades and settings all kept on the ItemStack. Stored energy decides whether the tool
 * is powered, and that changes attack damage, mining speed and drops; the attribute component is
 * rebuilt from these whenever energy changes, every inventory tick and before tooltips. Mining
 * with a powered tool breaks a cuboid of extra blocks through the game's normal break path, and a
 * static mode flag stops those follow-up breaks from starting areas of their own. Drops from the
 * area are gathered a tick later, minus junk. Attacks can sweep nearby entities, and right-click
 * actions are handed to helpers by tool type.
 */
package net.calvolor.draconicnext.common.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.energy.EnergyLimits;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.api.tools.ToolRules;
import net.calvolor.draconicnext.api.tools.ToolStats;
import net.calvolor.draconicnext.api.tools.ToolType;
import net.calvolor.draconicnext.api.tools.ToolUpgrade;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.armor.EquipmentEnergy;
import net.calvolor.draconicnext.common.item.EnergyItem;

public class ToolItem extends Item implements EnergyItem, UpgradableItem, ConfigurableItem, ReaperItem {

    /**
     * Block tags for each tool type; matches() checks a state against them, and the staff accepts
     * any of the pickaxe, shovel or axe tags.
     */
    public static final TagKey<Block> PICKAXE_BLOCKS = TagKey.create(Registries.BLOCK, DraconicNext.id("tools/pickaxe_effective"));
    public static final TagKey<Block> SHOVEL_BLOCKS = TagKey.create(Registries.BLOCK, DraconicNext.id("tools/shovel_effective"));
    public static final TagKey<Block> AXE_BLOCKS = TagKey.create(Registries.BLOCK, DraconicNext.id("tools/axe_effective"));
    public static final TagKey<Block> SWORD_BLOCKS = TagKey.create(Registries.BLOCK, DraconicNext.id("tools/sword_effective"));
    public static final TagKey<Block> HOE_BLOCKS = TagKey.create(Registries.BLOCK, DraconicNext.id("tools/hoe_effective"));

    /** Which follow-up block break is in progress, if any. */
    enum Breaking {
        NONE,
        AREA,
        FELLING
    }

    /**
     * A single static flag for every ToolItem. While it is AREA, mineBlock starts no new area and
     * canDestroyBlock skips the safe-mode scan, so the follow-up breaks of one area cannot
     * recurse.
     */
    private static Breaking breaking = Breaking.NONE;

    /**
     * The key used to look up this tool's stats in the config.
     */
    private final String name;

    public ToolItem(Properties properties, String name) {
        super(properties);
        this.name = name;
    }

    public String toolName() {
        return name;
    }

    public ToolStats stats() {
        // Looked up again on each call and never cached, so every derived value follows the
        // current config.
        return DraconicNext.config().toolStats().stats(name);
    }

    public ToolType type() {
        return stats().type();
    }

    public int tier() {
        return stats().tier();
    }

    /** The shared tool rules. */
    static ToolRules rules() {
        return DraconicNext.core().toolRules();
    }

    /**
     * Lets other code in this package set the shared mode. Callers must put it back to NONE,
     * because until then no tool starts an area and safe mode is skipped.
     */
    static void breaking(Breaking mode) {
        breaking = mode;
    }

    public long operationCost() {
        return stats().operationCost();
    }

    public long capacity(ItemStack stack) {
        // Capacity grows with the RF_CAPACITY upgrade level stored on the stack, so a change in
        // upgrades changes what stored() can report.
        return rules().capacity(stats().baseCapacity(), UpgradableItem.level(stack, ToolUpgrade.RF_CAPACITY));
    }

    public long stored(ItemStack stack) {
        // Read against the current capacity, which can itself shift when upgrades change.
        return EquipmentEnergy.stored(stack, capacity(stack));
    }

    /** Whether the tool holds enough energy for one operation. */
    public boolean powered(ItemStack stack) {
        // Powered means one full operation can be paid for; with a cost of 100, a charge of 99
        // counts as depowered.
        return stored(stack) >= operationCost();
    }

    /** Stored energy is clamped to [0, capacity]; the attributes follow the new charge. */
    public void setStored(ItemStack stack, long energy) {
        // With a capacity of 1000, setting 1200 stores 1000 and setting -5 stores 0. The refresh
        // is needed because damage depends on whether the tool is powered.
        EquipmentEnergy.set(stack, Math.clamp(energy, 0L, capacity(stack)));
        refreshAttributes(stack);
    }

    public void spend(ItemStack stack, long amount) {
        long stored = stored(stack);
        // Zero or negative amounts and an empty store do nothing. The min keeps the charge from
        // dropping below zero: with 40 stored, spending 100 leaves 0.
        if (amount > 0L && stored > 0L) {
            setStored(stack, stored - Math.min(stored, amount));
        }
    }

    public EnergyLimits limits(ItemStack stack) {
        // No extraction.
        return new EnergyLimits(capacity(stack), stats().maxReceive(), 0L);
    }

    @Override
    public EnergyStore detachedEnergy(ItemStack stack) {
        // The limits are computed once here, when the store is made.
        return EquipmentEnergy.detached(stack, limits(stack));
    }

    @Override
    public EnergyStore energy(ItemStack stack) {
        // A tool's limits depend on its upgrades. Re-derived on every touch.
        return EquipmentEnergy.live(stack, this::limits, this::refreshAttributes);
    }

    public boolean isBarVisible(ItemStack stack) {
        // The three bar methods all measure the charge against the live capacity.
        return EquipmentEnergy.barVisible(stack, capacity(stack));
    }

    public int getBarWidth(ItemStack stack) {
        return EquipmentEnergy.barWidth(stack, capacity(stack));
    }

    public int getBarColor(ItemStack stack) {
        return EquipmentEnergy.barColor(stack, capacity(stack));
    }

    // --- Upgrades. Caps derive live from rules and tier, never cached. ---

    @Override
    public Set<ToolUpgrade> validUpgrades(ItemStack stack) {
        // Depends only on the tool type; the stack is not consulted.
        return rules().validUpgrades(type());
    }

    @Override
    public int maxUpgradeLevel(ItemStack stack, ToolUpgrade upgrade) {
        // The cap is the lower of the upgrade's own maximum and the tier cap, so a max level of 5
        // with a tier cap of 3 gives 3. An upgrade that is not valid for this type gives 0.
        return validUpgrades(stack).contains(upgrade)
                ? Math.min(upgrade.maxLevel(), rules().maxUpgradeLevel(tier())) : 0;
    }

    @Override
    public int upgradeBudget(ItemStack stack) {
        return rules().upgradeBudget(tier());
    }

    public int maxDigRadius(ItemStack stack) {
        return rules().maxDigRadius(tier(), UpgradableItem.level(stack, ToolUpgrade.DIG_AOE));
    }

    public int maxDigDepth(ItemStack stack) {
        return rules().maxDigDepth(tier(), UpgradableItem.level(stack, ToolUpgrade.DIG_AOE));
    }

    public double maxAttackRadius(ItemStack stack) {
        return rules().maxAttackRadius(type(), tier(), UpgradableItem.level(stack, ToolUpgrade.ATTACK_AOE));
    }

    /** The junk filter offers one row of nine slots per tier, plus one row. */
    public int junkFilterSlots() {
        // Tier 0 gives 9 slots and tier 2 gives 27.
        return 9 * (tier() + 1);
    }

    public boolean hasJunkFilter() {
        // Every mining type except the axe has a filter.
        return type().mining() && type() != ToolType.AXE;
    }

    @Override
    public List<ToolField> fields(ItemStack stack) {
        // Built fresh on each call from the type and the current upgrade levels, so the ranges
        // follow upgrades; fields appear in the order they are added.
        ToolType type = type();
        List<ToolField> fields = new ArrayList<>();

        if (type == ToolType.AXE) fields.add(ToolField.bool("showHarvestIndicator", true));

        if (type.sweeps()) {
            double max = maxAttackRadius(stack);
            // Attack AOE runs from 0 up to the upgrade cap in steps of 0.25 and starts at the cap.
            fields.add(ToolField.decimal("attackAOE", 0.0D, max, max, 0.25D));
        }

        if (type.mining()) {
            // Dig speed ranges from 1 to 100 and defaults to 100.
            fields.add(ToolField.integer("digSpeed", 1, 100, 100));
            fields.add(ToolField.bool("aoeSafeMode", false));
            fields.add(ToolField.bool("showDigAOE", false));
            fields.add(ToolField.aoe("digAOE", maxDigRadius(stack)));
            int depth = maxDigDepth(stack);
            // Offered only when more than one layer is possible. miningArea and plannedArea apply
            // max(1, ...), so a zero or absent value counts as one layer.
            if (depth > 1) fields.add(ToolField.integer("digDepth", 1, depth, 1));

            if (hasJunkFilter()) {
                fields.add(ToolField.bool("enableJunkFilter", true));
                fields.add(ToolField.bool("junkNbtSens", true));
            }
        }

        if (type == ToolType.HOE) {
            // The hoe is not a mining type but still gets an area size, plus the landFill flag.
            fields.add(ToolField.aoe("digAOE", maxDigRadius(stack)));
            fields.add(ToolField.bool("landFill", false));
        }

        return fields;
    }

    // --- Damage ---

    @Override
    public int reaperLevel(ItemStack stack) {
        // Reaper level is derived from type, tier and the ATTACK_DAMAGE upgrade.
        return rules().reaperLevel(type(), tier(), UpgradableItem.level(stack, ToolUpgrade.ATTACK_DAMAGE));
    }

    /** Attack damage with upgrades, depending on whether the tool is powered. */
    public double attackDamage(ItemStack stack) {
        // The powered flag goes into the rule, so a drained tool hits with a different damage.
        return rules().attackDamage(stats().attackDamage(), UpgradableItem.level(stack, ToolUpgrade.ATTACK_DAMAGE), powered(stack));
    }

    /** Builds the attribute modifiers for one damage level. */
    public static ItemAttributeModifiers attributes(ToolStats stats, int damageLevel, boolean powered) {
        // A static form that works from stats alone, with no stack needed.
        return attributes(DraconicNext.core().toolRules().attackDamage(stats.attackDamage(), damageLevel, powered), stats.attackSpeed());
    }

    public static ItemAttributeModifiers attributes(double damage, double speed) {
        // The damage modifier is 1 below the wanted total because the player's base attack damage
        // attribute is 1. Speed is added unchanged, as an offset from the player's base attack
        // speed.
        return ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID, damage - 1.0D, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED, new AttributeModifier(Item.BASE_ATTACK_SPEED_ID, speed, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .build();
    }

    /** Applied only when they change: this runs from inventoryTick every tick. */
    public static void setAttributes(ItemStack stack, ItemAttributeModifiers wanted) {
        // The equality check avoids writing an identical component into the stack on every tick.
        if (!wanted.equals(stack.get(DataComponents.ATTRIBUTE_MODIFIERS))) {
            stack.set(DataComponents.ATTRIBUTE_MODIFIERS, wanted);
        }
    }

    public void refreshAttributes(ItemStack stack) {
        setAttributes(stack, attributes(stats(), UpgradableItem.level(stack, ToolUpgrade.ATTACK_DAMAGE), powered(stack)));
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, EquipmentSlot slot) {
        // Runs on every inventory tick, so damage follows the charge even when energy is added or
        // drained from outside this class.
        refreshAttributes(stack);
    }

    @Override
    public float getAttackDamageBonus(Entity target, float damage, DamageSource source) {
        // Only attacks by players on the server spend energy or sweep; any other source gets no
        // bonus.
        if (!(source.getEntity() instanceof Player player) || !(player.level() instanceof ServerLevel level)) {
            return 0.0F;
        }
        ItemStack stack = player.getMainHandItem();
        // The held main-hand stack must be this item, because it is the stack that pays.
        if (stack.getItem() != this) return 0.0F;
        boolean powered = powered(stack);
        double full = attackDamage(stack);
        float charge = rules().sweepCharge();
        // No sweep while depowered.
        double radius = type().sweeps() && powered ? ConfigurableItem.value(stack, "attackAOE") : 0.0D;

        // The hit itself costs as much as a mined block, and is free in creative.
        if (!player.getAbilities().instabuild) spend(stack, operationCost());

        // A sweep only fires on a full-ish swing.
        if (radius > 0.0D && damage >= full * (0.2D + 0.8D * charge * charge) - 1.0e-4D) sweep(stack, player, level, target, full, radius);
        // The bonus is always 0: this hook only spends energy and sweeps, and the damage itself
        // comes from the attributes.
        return 0.0F;
    }

    /** Sweeps living entities around the target, paying per entity hit. */
    private void sweep(ItemStack stack, Player player, ServerLevel level, Entity target, double damage, double radius) {
        DamageSource source = player.damageSources().playerAttack(player);
        // The box is only a coarse query; the exact distance test below does the real filtering.
        AABB around = target.getBoundingBox().inflate(radius);
        for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class, around)) {
            // Skips the attacker, the main target, dead or unattackable entities, and the player's
            // allies.
            if (other == player || other == target || !other.isAlive()
                    || !other.attackable() || player.isAlliedTo(other)) continue;
            if (other instanceof ArmorStand stand && stand.isMarker()) continue;
            // Distance from the target's hitbox.
            double distance = Math.sqrt(target.getBoundingBox().distanceToSqr(other.position()));
            if (distance > radius) continue;

            if (!player.getAbilities().instabuild) {
                // Power is checked before each extra victim, and break ends the whole sweep as
                // soon as one more hit cannot be paid for.
                if (!powered(stack)) break; // the tool ran dry mid-sweep
                spend(stack, operationCost());
            }
            // Knock back away from the player.
            double dx = other.getX() - player.getX();
            double dz = other.getZ() - player.getZ();
            other.knockback(0.30000001192092896D, -dx, -dz, source, (float) damage);
            // Each victim's damage is scaled by its distance within the radius, as sweepDamage
            // decides.
            other.hurtServer(level, source, (float) rules().sweepDamage(damage, distance, radius));
        }
        // The sound and particle play once per sweep, even when no entity was hit.
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.PLAYER_ATTACK_SWEEP, player.getSoundSource(), 1.0F, 0.8F);
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, target.getX(), target.getY(0.5D), target.getZ(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    // --- Mining ---

    public boolean effective(BlockState state) {
        return matches(type(), state);
    }

    private static boolean matches(ToolType type, BlockState state) {
        return switch (type) {
            case PICKAXE -> state.is(PICKAXE_BLOCKS);
            case SHOVEL -> state.is(SHOVEL_BLOCKS);
            case AXE -> state.is(AXE_BLOCKS);
            // The staff matches all three.
            case STAFF -> state.is(PICKAXE_BLOCKS) || state.is(SHOVEL_BLOCKS) || state.is(AXE_BLOCKS);
            case SWORD -> state.is(SWORD_BLOCKS);
            case HOE -> state.is(HOE_BLOCKS);
            // Spears and maces match nothing.
            case SPEAR, MACE -> false;
        };
    }

    @Override
    public float getDestroySpeed(ItemStack stack, BlockState state) {
        // A block the tool is not suited to mines at the bare speed of 1.
        if (!effective(state)) return 1.0F;
        if (type() == ToolType.SWORD && state.is(BlockTags.SWORD_INSTANTLY_MINES)) {
            // Float.MAX_VALUE makes those blocks break instantly.
            return Float.MAX_VALUE;
        }
        // Swords and hoes use their base mining speed, at least 1, without upgrades.
        if (type() == ToolType.SWORD || type() == ToolType.HOE) {
            return (float) Math.max(1.0D, stats().miningSpeed());
        }
        // Combines base speed, the DIG_SPEED upgrade, the configured digSpeed setting and the
        // powered state.
        return rules().miningSpeed(stats().miningSpeed(), UpgradableItem.level(stack, ToolUpgrade.DIG_SPEED),
                ConfigurableItem.integer(stack, "digSpeed"), powered(stack));
    }

    @Override
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        // A depowered tool gets no drops from blocks that need the right tool.
        return effective(state) && powered(stack);
    }

    @Override
    public boolean canDestroyBlock(ItemStack stack, BlockState state, Level level, BlockPos pos, LivingEntity miner) {
        if (type() == ToolType.SWORD || type() == ToolType.MACE) {
            // Swords and maces cannot break blocks for a creative-mode player; for any other miner
            // they can.
            return !(miner instanceof Player player) || !player.getAbilities().instabuild;
        }
        // Follow-up breaks, non-mining types and non-player miners skip the safe-mode scan.
        if (breaking != Breaking.NONE || !type().mining() || !(miner instanceof Player player)) return true;
        if (!ConfigurableItem.flag(stack, "aoeSafeMode") || !effective(state)) return true;

        // Checks the same energy-shrunk area that breakArea would use; null means only the single
        // block would break.
        BlockPos[] area = plannedArea(stack, player, level, pos, state);
        if (area == null) return true;
        // In safe mode any block entity inside the area cancels the whole break.
        for (BlockPos check : BlockPos.betweenClosed(area[0], area[1])) {
            // The emptiness test runs first so that empty positions never trigger a block entity
            // lookup.
            if (!level.isEmptyBlock(check) && level.getBlockEntity(check) != null) {
                if (player instanceof ServerPlayer server) {
                    server.sendSystemMessage(Component.translatable("msg.de.baseSafeAOW.txt"));
                }
                return false;
            }
        }
        return true;
    }

    /** The cuboid the tool would break when mining (pos, face), from its configured size. */
    public BlockPos[] miningArea(ItemStack stack, BlockPos pos, Direction face) {
        // Unlike plannedArea, this uses the configured size as it stands, without shrinking it to
        // the stored energy.
        return area(pos, face, ConfigurableItem.integer(stack, "digAOE"),
                Math.max(1, ConfigurableItem.integer(stack, "digDepth")));
    }

    private static BlockPos[] area(BlockPos pos, Direction face, int radius, int depth) {
        // A radius of 0 with a single layer means just the one block, which callers read as null,
        // meaning no area.
        if (radius == 0 && depth <= 1) return null;
        // The face index comes from get3DDataValue; the six returned offsets from pos give the two
        // opposite corners of the cuboid.
        int[] o = rules().miningArea(face.get3DDataValue(), radius, depth);
        return new BlockPos[] { pos.offset(o[0], o[1], o[2]), pos.offset(o[3], o[4], o[5]) };
    }

    /**
     * The area the tool would actually break right now, shrunk to what the stored energy can pay
     * for outside creative. Also what the safe-mode guard checks before anything is touched.
     */
    private BlockPos[] plannedArea(ItemStack stack, Player player, Level level, BlockPos pos, BlockState state) {
        // A depowered tool plans no area at all.
        if (!powered(stack)) return null;
        Direction face = hitFace(level, player, pos);
        if (face == null) return null;
        int radius = ConfigurableItem.integer(stack, "digAOE");
        int depth = Math.max(1, ConfigurableItem.integer(stack, "digDepth"));
        if (radius == 0 && depth <= 1) return null;
        if (!player.getAbilities().instabuild) {
            // Returns the radius and depth that the stored energy can pay for at one operation per
            // block.
            int[] affordable = rules().affordableArea(stored(stack), radius, depth, operationCost());
            radius = affordable[0];
            depth = affordable[1];
        }
        return area(pos, face, radius, depth);
    }

    /** The face the player is genuinely looking at, if it is the block mined. */
    static Direction hitFace(Level level, Player player, BlockPos pos) {
        // The normal case is that the look ray still hits the block being mined.
        BlockHitResult hit = getPlayerPOVHitResult(level, player, ClipContext.Fluid.NONE);
        if (hit.getType() == HitResult.Type.BLOCK && hit.getBlockPos().equals(pos)) return hit.getDirection();
        // If the ray missed a block that is still there, the player is not looking at it, so no
        // face is given.
        if (!level.getBlockState(pos).isAir()) return null;
        // mineBlock runs once the block is broken: the face of its cube that the look ray enters.
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(player.blockInteractionRange()));
        // The entry point minus the block centre points at the face. An entry at the top centre
        // gives (0, 0.5, 0), which is UP.
        return new AABB(pos).clip(eye, end).map(at -> Direction.getApproximateNearest(at.subtract(Vec3.atCenterOf(pos)))).orElse(null);
    }

    @Override
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity miner) {
        // Only the server does this work, and only for mining types and swords.
        if (level.isClientSide() || !(type().mining() || type() == ToolType.SWORD)) return false;
        // Follow-up breaks come back through here; only the first break starts an area.
        if (breaking == Breaking.NONE && type().mining() && miner instanceof ServerPlayer player
                && level instanceof ServerLevel server && effective(state)) {
            // Each block in the area is broken through destroyBlock, which calls back into this
            // method while breaking is AREA; there it is charged like any single block without
            // starting a new area.
            breakArea(stack, player, server, pos, state);
        }
        // Creative players pay nothing for the block.
        if (miner instanceof Player player && player.getAbilities().instabuild) return true;
        spend(stack, operationCost());
        return true;
    }

    /** Breaks the rest of the planned cuboid, each block paid for like the main one. */
    private void breakArea(ItemStack stack, ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state) {
        BlockPos[] area = plannedArea(stack, player, level, pos, state);
        if (area == null) return;
        // The first block's hardness is the reference that skipAreaBlock compares each area block
        // against.
        float targetHardness = state.getDestroySpeed(level, pos);

        // The finally block resets the flag even if a break throws, so a failure cannot leave
        // every tool unable to start areas.
        breaking = Breaking.AREA;
        try {
            for (BlockPos cursor : BlockPos.betweenClosed(area[0], area[1])) {
                // The first block has already been broken by the caller.
                if (cursor.equals(pos)) continue;
                BlockPos target = cursor.immutable(); // betweenClosed hands out a mutable cursor
                BlockState targetState = level.getBlockState(target);
                // Air, unsuitable blocks and positions the player may not change are skipped
                // without cost.
                if (targetState.isAir() || !effective(targetState) || !level.mayInteract(player, target)) continue;
                float blockHardness = targetState.getDestroySpeed(level, target);
                if (rules().skipAreaBlock(targetHardness, blockHardness)) continue;
                // Stop dead when the tool is depowered or no longer held.
                if (player.getMainHandItem() != stack) break;
                if (!player.getAbilities().instabuild && !powered(stack)) break;
                // Break particles show for about one block in eight.
                if (level.getRandom().nextInt(8) == 0) level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, target, Block.getId(targetState));
                // Goes through the normal player break path, so drops, events and the per-block
                // charge all happen there.
                player.gameMode.destroyBlock(target);
            }
        } finally {
            breaking = Breaking.NONE;
        }

        // Gather the drops on the next server tick.
        AABB box = AABB.encapsulatingFullBlocks(area[0], area[1]).inflate(1.0D);
        List<ItemStack> junk = junkFilter(stack);
        // The filter contents and the matching mode are read now, so changing settings before the
        // task runs does not affect it.
        boolean componentSensitive = ConfigurableItem.flag(stack, "junkNbtSens");
        // The task holds the level and player, so collectDrops checks both again before it acts.
        level.getServer().schedule(level.getServer().wrapRunnable(
                () -> collectDrops(level, player, box, junk, componentSensitive)));
    }

    /** The items the junk filter discards, or empty while it is switched off. */
    public List<ItemStack> junkFilter(ItemStack stack) {
        if (!hasJunkFilter() || !ConfigurableItem.flag(stack, "enableJunkFilter")) return List.of();
        ItemContainerContents contents = stack.get(ToolsContent.get().junkFilter.get());
        // Only non-empty slots are returned, as copies.
        return contents == null ? List.of() : contents.nonEmptyItemCopyStream().toList();
    }

    /** Collects the freshly broken area: junk goes, other drops and experience move to the miner. */
    static void collectDrops(ServerLevel level, Player player, AABB box, List<ItemStack> junk, boolean componentSensitive) {
        // Does nothing if the miner died or moved to another level before the task ran.
        if (!player.isAlive() || player.level() != level) return;
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, box)) {
            if (!item.isAlive()) continue;
            ItemStack drop = item.getItem();
            // With componentSensitive, a filter entry matches only drops with the same components,
            // so a renamed stack escapes a plain entry; without it the item type alone is enough.
            if (junk.stream().anyMatch(filter -> componentSensitive
                    ? ItemStack.isSameItemSameComponents(filter, drop)
                    : ItemStack.isSameItem(filter, drop))) {
                item.discard();
                continue;
            }
            // Drops are moved onto the player with no pickup delay, so they are collected at once.
            item.setPos(player.getX(), player.getY(), player.getZ());
            item.setNoPickUpDelay();
        }
        for (ExperienceOrb orb : level.getEntitiesOfClass(ExperienceOrb.class, box)) {
            // Experience orbs are moved as well, but none are ever discarded.
            orb.setPos(player.getX(), player.getY(), player.getZ());
        }
    }

    // --- Right click ---

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Each type hands the click to its own helper; every other type passes.
        return switch (type()) {
            case SHOVEL -> ToolActions.flatten(this, context);
            case AXE -> TreeFeller.start(this, context);
            case HOE -> ToolActions.till(this, context);
            default -> InteractionResult.PASS;
        };
    }

    // Holding use with the axe drives the tree feller.
    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        // The BOW animation lets the use button be held down.
        return type() == ToolType.AXE ? ItemUseAnimation.BOW : ItemUseAnimation.NONE;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        // The long duration keeps the use going until the player lets go, and either release or
        // finishing ends the felling.
        return type() == ToolType.AXE ? 72000 : 0;
    }

    @Override
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remainingTicks) {
        // The felling only runs on the server.
        if (type() == ToolType.AXE && !level.isClientSide()) TreeFeller.tick(user, stack);
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity user, int ticksLeft) {
        if (type() == ToolType.AXE && !level.isClientSide()) TreeFeller.finish(user);
        return false;
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
        if (type() == ToolType.AXE && !level.isClientSide()) TreeFeller.finish(user);
        return stack;
    }

    // --- Tooltip ---

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        // Refreshed first, so the attribute lines match the current charge.
        refreshAttributes(stack);
        // The valid upgrades are copied into a list before being passed to the tooltip builder.
        ToolTooltips.append(stack, List.copyOf(validUpgrades(stack)), upgradeBudget(stack), stored(stack), capacity(stack), tooltip);
    }
}
