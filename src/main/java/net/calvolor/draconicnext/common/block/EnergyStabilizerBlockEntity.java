/*
 * Manages energy-core stabilisers through three linked fields: the core that claimed a block, the
 * centre recorded on ring members, and the axis recorded on a ring's centre. tryForm looks near a
 * block for a centre whose whole ring is free, stores the axis on that centre and points each
 * member at it. dissolve, checkOrphan and preRemoveSideEffects undo those links, and dissolve also
 * deactivates the claiming core. Most changes go through sync, which marks the entity dirty and
 * sends a client update, and through setFormed, which keeps the FORMED block state in step on the
 * server.
 */
package net.calvolor.draconicnext.common.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.calvolor.draconicnext.api.crystal.GridPosition;
import net.calvolor.draconicnext.api.energy.EnergyCoreController;
import net.calvolor.draconicnext.common.DraconicNext;

/**
 * Energy-core stabilisers. A single stabiliser can be claimed by a core; a complete ring of free
 * stabilisers forms around a centre block, and each ring member records that centre.
 */
public final class EnergyStabilizerBlockEntity extends BlockEntity {
  /** The core that has claimed this stabiliser. */
  private BlockPos core;
  /** The ring centre, set only on ring members. */
  private BlockPos centre;
  /** A formed ring's axis, set only on the ring's centre. */
  private Direction.Axis ring;
  /** Guards against reentrant dissolve calls. */
  private boolean dissolving;

  public EnergyStabilizerBlockEntity(BlockPos pos, BlockState state) {
    super(DraconicNext.content().stabilizerEntity.get(), pos, state);
  }

  public Direction.Axis ringAxis() {
    return ring;
  }

  public boolean member() {
    return centre != null;
  }

  public BlockPos controllerPos() {
    // Members report their centre; a single block or a centre reports itself.
    return centre == null ? worldPosition : centre;
  }

  public List<BlockPos> ring(Direction.Axis axis) {
    return ringAround(worldPosition, axis);
  }

  static List<BlockPos> ringAround(BlockPos centre, Direction.Axis axis) {
    var ring = new ArrayList<BlockPos>(8);
    // Turns the centre into grid coordinates, asks the controller for the ring offsets about that
    // axis, and turns each offset back into a block position.
    for (GridPosition offset : EnergyCoreController.ring(
        CrystalBlockEntity.grid(centre), EnergyCoreBlockEntity.axis(axis)))
      ring.add(CrystalBlockEntity.blockPos(offset));
    return ring;
  }

  /** A claim is available only to its own core and clears itself once that core is gone or idle. */
  public boolean available(BlockPos target) {
    // An unclaimed block, or one already claimed by the asking core, is available; a null target
    // only passes the first test.
    if (core == null || core.equals(target)) return true;
    // A claim whose core is in an unloaded chunk keeps the block unavailable.
    if (level == null || !level.hasChunkAt(core)) return false;
    if (level.getBlockEntity(core) instanceof EnergyCoreBlockEntity linked
        && linked.controller().phase() != EnergyCoreController.Phase.IDLE) return false;
    // Reached when the claimant is gone, is no longer a core, or is idle; the stale claim is
    // dropped with setChanged only, without a client update.
    core = null;
    setChanged();
    return true;
  }

  /** Classifies this block for multiblock validation. */
  public EnergyCoreController.StabilizerKind kindFor(BlockPos target) {
    // Ring members count as MEMBER whatever their claim.
    if (centre != null) return EnergyCoreController.StabilizerKind.MEMBER;
    if (!available(target)) return EnergyCoreController.StabilizerKind.NONE;
    // A formed centre reports the large kind for its ring's axis.
    return ring == null ? EnergyCoreController.StabilizerKind.SINGLE
        : EnergyCoreController.StabilizerKind.large(EnergyCoreBlockEntity.axis(ring));
  }

  public boolean claimedBy(BlockPos target) {
    return target.equals(core);
  }

  public BlockPos claimant() {
    return core;
  }

  public void claim(BlockPos target) {
    // Stored with immutable() so a mutable position passed in cannot change the claim later.
    core = target.immutable();
    sync();
  }

  /** Ignores requests by stale cores and therefore cannot erase a replacement's claim. */
  public void release(BlockPos target) {
    if (!target.equals(core)) return;
    core = null;
    // Only a plain single block loses FORMED here; members and centres keep it until their ring
    // dissolves.
    if (ring == null && centre == null) setFormed(false);
    sync();
  }

  /**
   * Lazily cached; -1 means not yet computed.
   */
  private static int reach = -1;

  /** Maximum stabiliser distance, computed once from a sample core's rules. */
  public static int coreReach() {
    // Builds a size-8 core only to read its stabiliser rule's maximum distance.
    if (reach < 0) reach = DraconicNext.core().createEnergyCore(8, false)
        .stabilizerRule().maxDistance();
    return reach;
  }

  private static boolean free(Level level, BlockPos pos) {
    // Free means a loaded stabiliser outside any ring, not FORMED, and either unclaimed or holding
    // a stale claim, which available(null) clears as a side effect.
    return level.hasChunkAt(pos)
        && level.getBlockEntity(pos) instanceof EnergyStabilizerBlockEntity stabilizer
        && stabilizer.ring == null && stabilizer.centre == null
        && !stabilizer.getBlockState().getValue(EnergyStructureBlock.FORMED)
        && stabilizer.available(null);
  }

  /** Tries to form a complete ring near origin; returns the ring's centre, or null. */
  public static BlockPos tryForm(Level level, BlockPos origin) {
    if (level.isClientSide() || !free(level, origin)) return null;
    // Tries the origin and positions near it as candidate centres, nearest first, and forms the
    // first one whose ring is complete.
    for (var candidate : BlockPos.withinManhattan(origin, 1, 1, 1)) {
      var pos = candidate.immutable();
      var rings = EnergyCoreController.completeRings(
          CrystalBlockEntity.grid(pos),
          offset -> free(level, CrystalBlockEntity.blockPos(offset)));
      if (rings.isEmpty()) continue;
      var axis = EnergyCoreBlockEntity.axis(rings.getFirst());
      // When several axes complete a ring, the axis toward the nearest core within reach is taken
      // if it is one of them; otherwise the first stays.
      if (rings.size() > 1) {
        var nearby = nearestCore(level, pos, null);
        if (nearby != null && rings.contains(EnergyCoreBlockEntity.axis(nearby.getValue()))) {
          axis = nearby.getValue();
        }
      }
      ((EnergyStabilizerBlockEntity) level.getBlockEntity(pos)).form(axis);
      return pos;
    }
    return null;
  }

  private void form(Direction.Axis axis) {
    ring = axis;
    setFormed(true);
    sync();
    // Every member points at this centre and loses any claim it held.
    for (var member : ring(axis)) {
      var be = (EnergyStabilizerBlockEntity) level.getBlockEntity(member);
      be.centre = worldPosition;
      be.core = null;
      be.setFormed(true);
      be.sync();
    }
  }

  /** Breaks up this centre's ring and deactivates the core that claimed it. */
  public void dissolve(BlockPos excluded) {
    // The dissolving flag makes a call that arrives during deactivation return early.
    if (level == null || level.isClientSide() || ring == null || dissolving) return;
    dissolving = true;
    try {
      var axis = ring;
      // Cleared before the core is deactivated, so any call back into this centre sees no ring.
      ring = null;
      if (core != null) {
        var owner = core;
        core = null;
        if (level.hasChunkAt(owner)
            && level.getBlockEntity(owner) instanceof EnergyCoreBlockEntity coreEntity) {
          // excluded is passed on so the core can skip the block being removed.
          coreEntity.deactivate(excluded);
        }
      }
      for (var member : ring(axis)) {
        // Only members that still point at this centre are reset; the removed block is left alone.
        if (!member.equals(excluded) && level.hasChunkAt(member)
            && level.getBlockEntity(member) instanceof EnergyStabilizerBlockEntity stabilizer
            && worldPosition.equals(stabilizer.centre)) {
          stabilizer.centre = null;
          stabilizer.setFormed(false);
          stabilizer.sync();
        }
      }
      // When the centre itself is the block being removed, its state is left as is.
      if (!worldPosition.equals(excluded)) {
        setFormed(false);
        sync();
      }
    } finally {
      dissolving = false;
    }
  }

  /** Clears formed state left on members whose centre no longer holds them in its ring. */
  public void checkOrphan() {
    if (level == null || level.isClientSide()) return;
    if (centre == null) {
      // Resets a single block that still shows FORMED but is neither in a ring nor held by an
      // active core.
      if (ring == null && getBlockState().getValue(EnergyStructureBlock.FORMED) && available(null)) {
        setFormed(false);
        sync();
      }
      return;
    }
    // With the centre's chunk unloaded, membership cannot be checked, so nothing changes.
    if (!level.hasChunkAt(centre)) return;
    if (level.getBlockEntity(centre) instanceof EnergyStabilizerBlockEntity controller
        && controller.ring != null && controller.ring(controller.ring).contains(worldPosition)) return;
    var orphaned = centre;
    // Scans the 3×3×3 box around the lost centre and resets every stabiliser there that names it,
    // including this one.
    for (var pos : BlockPos.betweenClosed(orphaned.offset(-1, -1, -1), orphaned.offset(1, 1, 1))) {
      if (level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof EnergyStabilizerBlockEntity stabilizer
          && orphaned.equals(stabilizer.centre)) {
        stabilizer.centre = null;
        stabilizer.setFormed(false);
        stabilizer.sync();
      }
    }
  }

  public EnergyCoreBlockEntity findCore() {
    if (level == null) return null;
    // A loaded claimant wins; otherwise the nearest core is searched for, along the ring's axis
    // only when this block is a centre.
    if (core != null && level.hasChunkAt(core)
        && level.getBlockEntity(core) instanceof EnergyCoreBlockEntity linked) return linked;
    var nearby = nearestCore(level, worldPosition, ring);
    return nearby == null ? null : (EnergyCoreBlockEntity) level.getBlockEntity(nearby.getKey());
  }

  private static Map.Entry<BlockPos, Direction.Axis> nearestCore(Level level, BlockPos from, Direction.Axis axis) {
    int reach = coreReach();
    // Walks outward from distance 1 to reach, trying directions in Direction.values() order at
    // each step. A core two blocks east and another two blocks west gives the first one in that
    // order.
    for (int distance = 1; distance <= reach; distance++)
      for (var direction : Direction.values()) {
        if (axis != null && direction.getAxis() != axis) continue;
        var candidate = from.relative(direction, distance);
        if (level.hasChunkAt(candidate) && level.getBlockEntity(candidate) instanceof EnergyCoreBlockEntity)
          return Map.entry(candidate, direction.getAxis());
      }
    return null;
  }

  private void setFormed(boolean formed) {
    var state = getBlockState();
    // Skipped on clients, when the state has no FORMED property, or when the value already
    // matches.
    if (level == null || level.isClientSide() || !state.hasProperty(EnergyStructureBlock.FORMED)
        || state.getValue(EnergyStructureBlock.FORMED) == formed) return;
    level.setBlock(worldPosition, state.setValue(EnergyStructureBlock.FORMED, formed), Block.UPDATE_CLIENTS);
  }

  private void sync() {
    setChanged();
    // Only the server sends the update; clients read the data through getUpdateTag.
    if (level != null && !level.isClientSide())
      level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
  }

  @Override
  public void preRemoveSideEffects(BlockPos pos, BlockState state) {
    if (level != null && !level.isClientSide()) {
      // A member dissolves its centre's ring, a centre dissolves its own, and a claimed single
      // deactivates its core, each passing this position as the block to skip.
      if (centre != null) {
        if (level.hasChunkAt(centre)
            && level.getBlockEntity(centre) instanceof EnergyStabilizerBlockEntity controller)
          controller.dissolve(pos);
      } else if (ring != null) {
        // This block is the centre; exclude it since it is being removed.
        dissolve(pos);
      } else if (core != null && level.hasChunkAt(core)
          && level.getBlockEntity(core) instanceof EnergyCoreBlockEntity owner) {
        owner.deactivate(pos);
      }
    }
    super.preRemoveSideEffects(pos, state);
  }

  @Override
  protected void saveAdditional(ValueOutput output) {
    super.saveAdditional(output);
    if (core != null) output.store("core", BlockPos.CODEC, core);
    if (centre != null) output.store("centre", BlockPos.CODEC, centre);
    if (ring != null) output.putInt("ring", ring.ordinal());
  }

  @Override
  protected void loadAdditional(ValueInput input) {
    super.loadAdditional(input);
    core = input.read("core", BlockPos.CODEC).orElse(null);
    centre = input.read("centre", BlockPos.CODEC).orElse(null);
    int axis = input.getIntOr("ring", -1);
    // Bad ordinals are ignored, as is an axis saved on a block that also has a centre, keeping
    // member and centre roles apart.
    ring = axis >= 0 && axis < 3 && centre == null ? Direction.Axis.values()[axis] : null;
  }

  @Override
  public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
    // Clients receive the full saved data, so they see the claim, centre and axis.
    return saveWithoutMetadata(registries);
  }

  @Override
  public ClientboundBlockEntityDataPacket getUpdatePacket() {
    return ClientboundBlockEntityDataPacket.create(this);
  }
}
