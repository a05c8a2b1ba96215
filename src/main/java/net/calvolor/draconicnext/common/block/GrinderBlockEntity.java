/*
 * Damages non-player living entities in a box in front of the block and collects the experience
 * orbs inside it. GrinderController holds the energy, decides when the grinder is active and when
 * a sweep is due, plans strikes from each target's health and absorption, and is told which
 * strikes landed and how many kills a sweep made. A separate input store is filled each tick from
 * the energy item in the slot. Only the output energy amount is saved.
 */
package net.calvolor.draconicnext.common.block;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.energy.EnergyState;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.api.machine.GrinderController;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.machines.mixin.ExperienceOrbCountAccessor;

public final class GrinderBlockEntity extends MachineInventory implements EnergyOwner {
    public static final GameProfile PROFILE = new GameProfile(
            UUID.fromString("e9bf9a46-041c-406e-b0df-010152a874ef"), "[Draconic-Next]");
    /**
     * Entity types in this tag are never targeted.
     */
    private static final TagKey<EntityType<?>> BLACKLIST =
            TagKey.create(Registries.ENTITY_TYPE, DraconicNext.id("grinder_blacklist"));

    // Kill box bounds in blocks, relative to the grinder's position and facing.
    public static final int NEAR = 1;
    public static final int FAR = 8;
    public static final int SIDE = 4;
    public static final int BELOW = 1;
    public static final int ABOVE = 3;

    private final GrinderController controller = DraconicNext.core().createGrinder(
            Math.max(1, DraconicNext.config().tweaks().grinderEnergyPerHeart()));
    private int lastKills;

    public GrinderBlockEntity(BlockPos pos, BlockState state) {
        super(DraconicNext.content().grinderEntity.get(), pos, state, 1);
    }

    @Override
    public EnergyStore energy() {
        return controller.energy();
    }

    public EnergyStore inputEnergy() {
        return controller.inputEnergy();
    }

    public GrinderController controller() {
        return controller;
    }

    public int lastKills() {
        return lastKills;
    }

    public AABB killBox() {
        Direction front = getBlockState().getValue(GrinderBlock.FACING);
        Direction side = front.getClockWise();
        BlockPos from = worldPosition.relative(front, NEAR).relative(side, -SIDE).below(BELOW);
        // Facing north, the box runs from 1 to 8 blocks north, 4 blocks west to 4 east, and 1
        // below to 3 above. Because both corner blocks are included, it covers 8 by 9 by 5 blocks.
        BlockPos to = worldPosition.relative(front, FAR).relative(side, SIDE).above(ABOVE);
        return AABB.encapsulatingFullBlocks(from, to);
    }

    public boolean active() {
        // Reports false when there is no level.
        return level != null && controller.active(level.hasNeighborSignal(worldPosition));
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // The slot accepts only items the platform can draw energy from.
        return DraconicNext.platform().canExtractItemEnergy(stack);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, GrinderBlockEntity grinder) {
        if (!(level instanceof ServerLevel server))
            return;
        // Only a change in the output store's amount marks the entity dirty.
        long before = grinder.energy().amount();
        boolean powered = level.hasNeighborSignal(pos);
        boolean active = grinder.controller.active(powered);
        if (state.getValue(GrinderBlock.ACTIVE) != active)
            level.setBlock(pos, state.setValue(GrinderBlock.ACTIVE, active), 2);
        if (grinder.controller.sweepDue(powered))
            grinder.sweep(server);
        // Each tick draws from the slot item up to the input store's receive rate.
        DraconicNext.platform().pullItemEnergy(grinder, 0, grinder.inputEnergy(),
                grinder.inputEnergy().limits().receive());
        if (before != grinder.energy().amount())
            grinder.setChanged();
    }

    private void sweep(ServerLevel server) {
        AABB box = killBox();
        gatherExperience(server, box);
        ServerPlayer fake = DraconicNext.platform().grinderPlayer(server);
        // The shared player has instant build turned off and is moved to the block centre before
        // it becomes the attacker in the damage source.
        fake.getAbilities().instabuild = false;
        fake.setPos(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5);
        DamageSource source = server.damageSources().playerAttack(fake);
        List<LivingEntity> targets = server.getEntitiesOfClass(LivingEntity.class, box,
                entity -> !(entity instanceof Player) && entity.isAlive()
                        && !entity.getType().builtInRegistryHolder().is(BLACKLIST)
                        && !entity.isInvulnerableTo(server, source));
        int kills = 0;
        if (!targets.isEmpty()) {
            float[] health = new float[targets.size()];
            float[] shields = new float[targets.size()];
            for (int i = 0; i < targets.size(); i++) {
                // Array indexes match the targets list, which strike.target() indexes into. Health
                // is floored at Float.MIN_NORMAL and absorption at 0, so the planner never sees a
                // zero or negative value.
                health[i] = Math.max(Float.MIN_NORMAL, targets.get(i).getHealth());
                shields[i] = Math.max(0.0F, targets.get(i).getAbsorptionAmount());
            }
            for (GrinderController.Strike strike : controller.planSweep(health, shields)) {
                LivingEntity target = targets.get(strike.target());
                // A strike is committed only if the target is still alive and the hit went
                // through. An earlier strike may already have killed that target, in which case
                // later strikes on it are skipped.
                if (target.isAlive() && target.hurtServer(server, source, strike.damage())) {
                    controller.commit(strike);
                    if (!target.isAlive())
                        kills++;
                }
            }
        }
        // Set on every sweep, so a sweep with no targets records 0.
        lastKills = kills;
        controller.endSweep(kills);
    }

    private void gatherExperience(ServerLevel server, AABB box) {
        long total = 0L;
        for (ExperienceOrb orb : server.getEntitiesOfClass(ExperienceOrb.class, box, Entity::isAlive)) {
            // Each orb adds value times its merged count, with the count floored at 1. Value 7
            // with count 3 adds 21, and the sum is kept in a long.
            total += (long) orb.getValue() * Math.max(1, ((ExperienceOrbCountAccessor) orb).de$getCount());
            orb.discard();
        }
        // Everything collected is re-awarded 0.75 above the block centre, with the total capped at
        // Integer.MAX_VALUE.
        if (total > 0L)
            ExperienceOrb.award(server, Vec3.atCenterOf(worldPosition).add(0.0, 0.75, 0.0),
                    (int) Math.min(Integer.MAX_VALUE, total));
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putLong("energy", energy().amount());
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // The loaded energy is clamped into 0 to the current capacity.
        energy().restore(new EnergyState(
                Math.clamp(input.getLongOr("energy", 0L), 0L, energy().limits().capacity()), energy().limits()));
    }
}
