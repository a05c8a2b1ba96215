/*
 * Exposes a linked core's energy to neighbouring machines through a port store. The port passes
 * inserts and extracts on to the core only in the direction the block's OUTPUT state allows, and
 * adds every real transfer to a per-tick counter. The static tick method reshapes the lens, finds
 * the connected core and, while unlinked, searches for a new one at staggered intervals. In output
 * mode it then pushes energy outward, draws flow particles from the counter, resets the counter
 * and updates neighbours when the core's signal changes. The link is stored as a position and
 * checked again through connectedCore on each access, so an unloaded, unusable or out-of-range
 * core reads as absent without being unlinked.
 */
package net.calvolor.draconicnext.common.block;

import java.util.ArrayList;
import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.crystal.CrystalController;
import net.calvolor.draconicnext.api.energy.EnergyLimits;
import net.calvolor.draconicnext.api.energy.EnergyState;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.particle.CustomParticleOptions;

/** Exposes a linked energy core's storage to adjacent machines while a lens sits above or below. */
public final class EnergyPylonBlockEntity extends BlockEntity implements EnergyOwner {
  /**
   * SEARCH_RADIUS is a block distance used to pick the chunks to scan. AUTO_SELECT_INTERVAL is in
   * game ticks: an unlinked pylon searches on one tick in 40.
   */
  private static final int SEARCH_RADIUS = 24, AUTO_SELECT_INTERVAL = 40;

  /**
   * Position of the chosen core, or null. It is saved and is not cleared when the core unloads or
   * leaves reach.
   */
  private BlockPos core;
  /**
   * Starts at -1 so that the first tick's signal, which is 0 while unlinked, counts as a change
   * and neighbours get updated.
   */
  private int lastSignal = -1;
  /**
   * Energy that really moved through the port since tick last reset it; only streamParticles reads
   * it.
   */
  private long moved;

  /** A port that forwards adjacent transfers to the linked core. */
  private final EnergyStore port = new EnergyStore() {
    /** The block's OUTPUT state chooses whether adjacent machines see input or output. */
    private boolean output() {
      return getBlockState().getValue(EnergyStructureBlock.OUTPUT);
    }

    @Override
    public long amount() {
      var core = connectedCore();
      return core == null ? 0 : core.energy().amount();
    }

    @Override
    public EnergyLimits limits() {
      var core = connectedCore();
      if (core == null) return new EnergyLimits(0, 0, 0);
      var limits = core.energy().limits();
      // Capacity passes through, but one direction is zeroed: a core with receive 500 and extract
      // 300 shows (cap, 0, 300) in output mode and (cap, 500, 0) in input mode.
      return new EnergyLimits(limits.capacity(), output() ? 0 : limits.receive(), output() ? limits.extract() : 0);
    }

    @Override
    public long insert(long amount, boolean simulate) {
      if (amount < 0) throw new IllegalArgumentException("Negative energy request");
      var core = connectedCore();
      long inserted = core == null || output() ? 0 : core.energy().insert(amount, simulate);
      // Simulated transfers never add to moved, so probing neighbours cause no particles.
      if (!simulate) moved += inserted;
      return inserted;
    }

    @Override
    public long extract(long amount, boolean simulate) {
      if (amount < 0) throw new IllegalArgumentException("Negative energy request");
      var core = connectedCore();
      long extracted = core == null || !output() ? 0 : core.energy().extract(amount, simulate);
      if (!simulate) moved += extracted;
      return extracted;
    }

    @Override
    public EnergyState snapshot() {
      var core = connectedCore();
      return core == null ? new EnergyState(0, new EnergyLimits(0)) : core.energy().snapshot();
    }

    @Override
    public void restore(EnergyState state) {
      var core = connectedCore();
      if (core != null) core.energy().restore(state);
    }

    @Override
    public Runnable rollbackPoint() {
      var core = connectedCore();
      // With no core there is nothing to roll back, so a no-op is returned.
      return core == null ? () -> { } : core.energy().rollbackPoint();
    }

    @Override
    public void configure(EnergyLimits limits) {
      throw new UnsupportedOperationException("Pylon capacity follows its connected core");
    }
  };

  public EnergyPylonBlockEntity(BlockPos pos, BlockState state) {
    super(DraconicNext.content().pylonEntity.get(), pos, state);
  }

  @Override
  public EnergyStore energy() {
    return port;
  }

  @Override
  public void setChanged() {
    super.setChanged();
    // Transfers through the port change the linked core, so mark it dirty too.
    if (level != null && core != null && level.hasChunkAt(core)
        && level.getBlockEntity(core) instanceof EnergyCoreBlockEntity linked) linked.setChanged();
  }

  /** Accepts plain glass or the dedicated pylon lens. */
  public static boolean isLens(BlockState state) {
    return state.is(Blocks.GLASS)
        || state.is(DraconicNext.content().blocks.get("energy_pylon_lens").get());
  }

  /** Returns 1 for a lens above, -1 for one below, or 0 when neither or both sides have one. */
  public int lens() {
    if (level == null) return 0;
    boolean above = isLens(level.getBlockState(worldPosition.above())),
        below = isLens(level.getBlockState(worldPosition.below()));
    // Example: glass above and nothing below gives 1; glass on both sides gives 0, which
    // disconnects the pylon.
    return above == below ? 0 : above ? 1 : -1;
  }

  /** Updates the block's lens side, then converts plain glass on that side to the dedicated lens. */
  private void formLens(Level level) {
    int direction = lens();
    var lens = EnergyStructureBlock.LensSide.of(direction);
    var state = getBlockState();
    if (state.getValue(EnergyStructureBlock.LENS) != lens)
      level.setBlock(worldPosition, state.setValue(EnergyStructureBlock.LENS, lens), Block.UPDATE_ALL);
    if (direction == 0) return;
    // above(-1) is one block below, so this is the lens block on whichever side lens() found.
    var aperture = worldPosition.above(direction);
    if (level.getBlockState(aperture).is(Blocks.GLASS))
      level.setBlock(aperture,
          DraconicNext.content().blocks.get("energy_pylon_lens").get().defaultBlockState(),
          Block.UPDATE_ALL);
  }

  private boolean reaches(EnergyCoreBlockEntity core) {
    int reach = core.controller().pylonReach();
    // Squared distances are compared; the cast keeps reach * reach from overflowing int.
    return worldPosition.distSqr(core.getBlockPos()) <= (double) reach * reach;
  }

  /** Returns the linked core if it is loaded, usable and within reach. */
  public EnergyCoreBlockEntity connectedCore() {
    if (level == null || core == null || lens() == 0 || !level.hasChunkAt(core)) return null;
    return level.getBlockEntity(core) instanceof EnergyCoreBlockEntity linked && linked.usable() && reaches(linked)
        ? linked : null;
  }

  /** Advances to the next in-range core in a deterministic spatial order. */
  public boolean selectNextCore() {
    if (lens() == 0 || !(level instanceof ServerLevel server)) {
      core = null;
      setChanged();
      return false;
    }

    var cores = new ArrayList<BlockPos>();
    // Subtraction binds tighter than >>, so the bounds are (x - 24) >> 4 and (x + 24) >> 4. For x
    // = 100 that is chunks 4 to 7.
    for (int cx = worldPosition.getX() - SEARCH_RADIUS >> 4; cx <= worldPosition.getX() + SEARCH_RADIUS >> 4; cx++)
      for (int cz = worldPosition.getZ() - SEARCH_RADIUS >> 4; cz <= worldPosition.getZ() + SEARCH_RADIUS >> 4; cz++) {
        // Only chunks that are already loaded are searched.
        var chunk = server.getChunkSource().getChunkNow(cx, cz);
        if (chunk == null) continue;
        for (var entity : chunk.getBlockEntities().values())
          if (entity instanceof EnergyCoreBlockEntity candidate && candidate.usable() && reaches(candidate))
            cores.add(candidate.getBlockPos());
      }
    // Sort by distance, then position, so cycling order is stable.
    cores.sort(Comparator.comparingDouble((BlockPos pos) -> pos.distSqr(worldPosition))
        .thenComparingLong(BlockPos::asLong));
    if (cores.isEmpty()) {
      core = null;
      setChanged();
      return false;
    }
    // indexOf gives -1 when the current core is null or no longer listed, so index 0, the nearest,
    // is taken. Otherwise the next entry is taken, and with three cores index 2 wraps to 0.
    core = cores.get((cores.indexOf(core) + 1) % cores.size());
    setChanged();
    markLink(server, core);
    return true;
  }

  private Vec3 lensCentre() {
    // Shifts the centre up one, down one, or not at all by the lens side.
    return Vec3.atCenterOf(worldPosition).add(0, lens(), 0);
  }

  /** Draws a particle line from the lens to the newly selected core. */
  private void markLink(ServerLevel server, BlockPos target) {
    var start = lensCentre();
    var end = Vec3.atCenterOf(target);
    var path = end.subtract(start);
    // About three points per block with at least 8 steps, so a 10-block link draws 31 particles
    // (steps 0 to 30).
    int steps = Math.max(8, (int) (path.length() * 3));
    for (int i = 0; i <= steps; i++) {
      var point = start.add(path.scale((double) i / steps));
      server.sendParticles(CustomParticleOptions.effect(3, 0xFF30C0FF, 1, 40, 0, 0, 0, 0, 0), true, true,
          point.x, point.y, point.z, 0, 0, 0, 0, 1);
    }
  }

  public static void tick(Level level, BlockPos pos, BlockState state, EnergyPylonBlockEntity pylon) {
    pylon.formLens(level);
    var linked = pylon.connectedCore();
    // floorMod of the packed position spreads pylons over different ticks and stays non-negative
    // for negative packed values.
    if (linked == null && level.getGameTime() % AUTO_SELECT_INTERVAL == Math.floorMod(pos.asLong(), AUTO_SELECT_INTERVAL)) {
      pylon.selectNextCore();
      linked = pylon.connectedCore();
    }
    int direction = pylon.lens();
    if (linked != null && state.getValue(EnergyStructureBlock.OUTPUT))
      for (var facing : Direction.values())
        if (facing.getStepY() != direction) {
          // No cap is asked for here; the port's limits and the core's stored energy bound what
          // moves.
          DraconicNext.platform()
              .pushEnergy(level, pos.relative(facing), facing.getOpposite(), pylon.port, Long.MAX_VALUE);
        }
    if (level instanceof ServerLevel server && linked != null) pylon.streamParticles(server, linked);
    // Reset after particles read it, so the next tick counts only new transfers, both these pushes
    // and transfers started by neighbours.
    pylon.moved = 0;
    int signal = linked == null ? 0 : linked.controller().signal();
    // Neighbours that read the output signal are updated only when the core's signal actually
    // changes.
    if (signal != pylon.lastSignal) {
      pylon.lastSignal = signal;
      level.updateNeighbourForOutputSignal(pos, state.getBlock());
    }
  }

  private void streamParticles(ServerLevel level, EnergyCoreBlockEntity core) {
    // Particles run on even game ticks only; whatever moved on an odd tick is dropped by the
    // reset.
    if (moved <= 0 || level.getGameTime() % 2 != 0)
      return;
    int intensity = CrystalController.flowLevel(
        moved, Math.max(1, core.controller().bandwidth()));
    var random = level.getRandom();
    // Counts particles per group of five with random rounding: intensity 12 gives 2, plus a third
    // with chance 2 in 5.
    int count = intensity / 5 + (random.nextInt(5) < intensity % 5 ? 1 : 0);
    boolean output = getBlockState().getValue(EnergyStructureBlock.OUTPUT);
    var glass = lensCentre();
    var shell = Vec3.atCenterOf(core.getBlockPos());
    // Start points fall in a cube about the core whose side is shellRadius + 0.5, offset up to
    // half that either way.
    double spread = core.controller().shellRadius() + 0.5;
    for (int i = 0; i < count; i++) {
      var outer = shell.add(
          (random.nextDouble() - 0.5) * spread,
          (random.nextDouble() - 0.5) * spread,
          (random.nextDouble() - 0.5) * spread);
      // In output mode particles fly from the core's shell to the lens; in input mode from the
      // lens to the shell.
      var from = output ? outer : glass;
      var to = output ? glass : outer;
      int colour = output ? 0xFFFF8A24 : 0xFFB45CFF;
      level.sendParticles(
          CustomParticleOptions.effect(1, colour, 2, to, 0), true, true,
          from.x, from.y, from.z, 0, 0, 0, 0, 0);
    }
  }

  @Override
  protected void saveAdditional(ValueOutput output) {
    super.saveAdditional(output);
    // Omitted when unlinked; loadAdditional reads a missing key back as null.
    if (core != null) output.store("core", BlockPos.CODEC, core);
  }

  @Override
  protected void loadAdditional(ValueInput input) {
    super.loadAdditional(input);
    core = input.read("core", BlockPos.CODEC).orElse(null);
  }
}
