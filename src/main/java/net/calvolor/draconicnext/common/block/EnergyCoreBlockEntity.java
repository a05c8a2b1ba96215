package net.calvolor.draconicnext.common.block;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.crystal.GridPosition;
import net.calvolor.draconicnext.api.energy.EnergyCoreController;
import net.calvolor.draconicnext.api.energy.EnergyCoreState;
import net.calvolor.draconicnext.api.energy.EnergyLimits;
import net.calvolor.draconicnext.api.energy.EnergyState;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.particle.CustomParticleOptions;

/**
 * The energy core controller block: a {@link MachineInventory} hosting one {@link EnergyCoreController} plus the
 * shell structure, its stabilizers and the world-side lifecycle.
 *
 * <p>The player builds the tier's shell and places stabilizers, then activates. While forming, the server re-checks
 * the shell and stabilizers; once formation completes the shell blocks are replaced with energy-core part blocks that
 * remember their original state, and the stabilizers are claimed.</p>
 */
public final class EnergyCoreBlockEntity extends MachineInventory implements EnergyOwner {
	/** Maximum number of structure blocks checked per tick while online. */
	static final int VALIDATION_STRIDE = 128;
	/** Ticks between stabilizer checks while online. */
	static final int STABILIZER_CHECK = 10;
	/** Forming ticks between re-checks of the shell and stabilizers. */
	static final int FORMING_CHECK = 10;
	/** Shell blocks removed or placed per tick during assisted assembly. */
	static final int ASSEMBLY_RATE = 2;
	/** Minimum ticks between syncs caused by energy changes. */
	static final int ENERGY_SYNC = 20;

	/**
	 * Starts at tier 1. loadAdditional restores the saved state.
	 */
	private final EnergyCoreController controller = DraconicNext.core().createEnergyCore(1, false);

	/** Every stabilizer bound to this core, keyed to its ring axis. */
	private final Map<BlockPos, Direction.Axis> stabilizers = new LinkedHashMap<>();
	/** Expected shell blocks by position, cached for {@link #materialsTier}. */
	private Map<BlockPos, BlockState> materials;
	private List<Map.Entry<BlockPos, BlockState>> materialList = List.of();
	private int materialsTier;
	private boolean transitioning;
	private boolean buildGuide;
	private int validationCursor;
	/** Game tick of the last loaded-area sample; the area is sampled at most once per tick. */
	private long areaCheckTick = Long.MIN_VALUE;
	private boolean areaLoaded;
	/**
	 * The initial -1 guarantees that the first energy change is synced.
	 */
	private long lastSyncedEnergy = -1;
	private long lastSyncTick = Long.MIN_VALUE;
	/** Cached comparator signal, so neighbours are only updated when it changes. */
	private int lastSignal = -1;
	/** Exponential moving flow rate (units/tick). */
	private double flowAverage;
	/**
	 * -1 means there is no previous sample yet.
	 */
	private long lastTickEnergy = -1;

	/** The player driving assisted assembly; {@code null} when idle. Cleared on any failure. */
	private ServerPlayer builder;
	/** Positions holding a wrong shell material that must be removed and refunded first. */
	private final ArrayDeque<BlockPos> clearQueue = new ArrayDeque<>();
	/** Recipe positions still to place. */
	private final ArrayDeque<BlockPos> buildQueue = new ArrayDeque<>();

	public EnergyCoreBlockEntity(BlockPos pos, BlockState state) {
		super(DraconicNext.content().energyCoreEntity.get(), pos, state, 0);
	}

	/** The machine state; mutated only by this block entity. */
	public EnergyCoreController controller() {
		return controller;
	}

	/** Read-only view of the bound stabilizers. */
	public Map<BlockPos, Direction.Axis> stabilizers() {
		// The view is read-only; callers cannot change the binding.
		return Collections.unmodifiableMap(stabilizers);
	}

	/** The player-assigned shell tint, {@code 0}-{@code 0xFFFFFF}; {@code -1} selects the heat-mapped colour. */
	private int colour = -1;
	/** Furthest block-centre distance at which the core menu stays usable. */
	static final double MENU_REACH = 24;

	/**
	 * The player-assigned shell tint: {@code -1} for the default energy-heat mapping, otherwise an RGB colour.
	 * Rendered and persisted; never affects machine behaviour.
	 */
	public int colour() {
		return colour;
	}

	/** Sets the shell tint ({@code -1} restores energy-heat mapping) and syncs every viewer. Always returns true. */
	public boolean setColour(int rgb) {
		// Any negative value becomes -1. Anything else is masked to 24 bits, so 0x12FF8800 becomes
		// 0xFF8800.
		int next = rgb < 0 ? -1 : rgb & 0x00FFFFFF;
		if (next != colour) {
			colour = next;
			sync();
		}
		return true;
	}

	/** Whether the recipe guide highlight is on. */
	public boolean buildGuide() {
		return buildGuide;
	}

	/** Toggles the recipe guide; only allowed while the core is idle. */
	public boolean toggleBuildGuide() {
		if (controller.phase() != EnergyCoreController.Phase.IDLE) {
			return false;
		}
		buildGuide = !buildGuide;
		sync();
		return true;
	}

	/** Expected structure blocks — the recipe guide data for the client. */
	public Map<BlockPos, BlockState> structureBlocks() {
		return materials();
	}

	@Override
	public EnergyStore energy() {
		return controller.energy();
	}

	public boolean transitioning() {
		return transitioning;
	}

	/** Block-entity validity plus a proximity limit of {@link #MENU_REACH}. */
	@Override
	public boolean stillValid(Player player) {
		// Compares squared distances, so no square root is needed. The entity must also still be
		// the one at its position.
		return level != null && !isRemoved() && level.getBlockEntity(worldPosition) == this
				&& player.distanceToSqr(Vec3.atCenterOf(worldPosition)) <= MENU_REACH * MENU_REACH;
	}

	/** Asks the controller to switch to another tier; returns whether it accepted. */
	public boolean selectTier(int tier) {
		if (!controller.selectTier(tier)) {
			return false;
		}
		// The shell list changes with the tier, so the slice cursor starts again from the
		// beginning.
		validationCursor = 0;
		sync();
		return true;
	}

	static EnergyCoreController.Axis axis(Direction.Axis axis) {
		return switch (axis) {
			case X -> EnergyCoreController.Axis.X;
			case Y -> EnergyCoreController.Axis.Y;
			case Z -> EnergyCoreController.Axis.Z;
		};
	}

	static Direction.Axis axis(EnergyCoreController.Axis axis) {
		return switch (axis) {
			case X -> Direction.Axis.X;
			case Y -> Direction.Axis.Y;
			case Z -> Direction.Axis.Z;
		};
	}

	private BlockPos at(GridPosition offset) {
		return worldPosition.offset(offset.x(), offset.y(), offset.z());
	}

	/**
	 * The tiered shell converted to block states. Part blocks store this original and restore it on
	 * disassembly.
	 */
	private Map<BlockPos, BlockState> materials() {
		// The cache is valid only for the tier it was built for. Selecting another tier rebuilds
		// both the map and materialList.
		if (materials != null && materialsTier == controller.tier()) {
			return materials;
		}
		LinkedHashMap<BlockPos, BlockState> result = new LinkedHashMap<>();
		for (EnergyCoreController.Requirement requirement : controller.structure()) {
			BlockState material = switch (requirement.material()) {
				case DRACONIUM -> DraconicNext.content().blocks.get("draconium_block").get().defaultBlockState();
				case REDSTONE -> Blocks.REDSTONE_BLOCK.defaultBlockState();
				case AWAKENED -> DraconicNext.content().blocks.get("draconic_block").get().defaultBlockState();
			};
			result.put(at(requirement.offset()), material);
		}
		materials = Collections.unmodifiableMap(result);
		// An indexed copy in insertion order, so validateSlice can step through it with a cursor.
		materialList = List.copyOf(result.entrySet());
		materialsTier = controller.tier();
		return materials;
	}

	/**
	 * Recognizes complete stabilizer sets. This reads the world; geometry and counting remain in the controller.
	 */
	private List<EnergyCoreController.StabilizerAnchor> locateStabilizers() {
		if (level == null) {
			return List.of();
		}
		return controller.locateStabilizers(offset -> {
			BlockPos pos = at(offset);
			if (level.hasChunkAt(pos)) {
				BlockEntity entity = level.getBlockEntity(pos);
				if (entity instanceof EnergyStabilizerBlockEntity stabilizer) {
					return stabilizer.kindFor(worldPosition);
				}
			}
			return EnergyCoreController.StabilizerKind.NONE;
		});
	}

	/** Whether every shell block is loaded and in its expected state. */
	private boolean shellComplete() {
		for (Map.Entry<BlockPos, BlockState> entry : materials().entrySet()) {
			if (!level.hasChunkAt(entry.getKey()) || !level.getBlockState(entry.getKey()).equals(entry.getValue())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Starts formation when the shell is complete and a valid stabilizer set is found. Formation is re-checked
	 * while it runs and aborts if the shell or a stabilizer disappears.
	 *
	 * <p>Returns {@code false} without side effects when anything is missing. On success the guide is turned off
	 * and the found stabilizers are recorded.</p>
	 */
	public boolean activate() {
		if (level == null || level.isClientSide() || controller.phase() != EnergyCoreController.Phase.IDLE) {
			return false;
		}
		// The stabilizer search runs only when the shell is complete.
		List<EnergyCoreController.StabilizerAnchor> anchors = shellComplete() ? locateStabilizers() : List.of();
		// Nothing has been changed before this point, so a false result here leaves no side
		// effects.
		if (anchors.isEmpty() || !controller.activate(true)) {
			return false;
		}
		buildGuide = false;
		stabilizers.clear();
		for (EnergyCoreController.StabilizerAnchor anchor : anchors) {
			stabilizers.put(at(anchor.offset()), axis(anchor.axis()));
		}
		sync();
		return true;
	}

	private void form() {
		List<EnergyCoreController.StabilizerAnchor> anchors = locateStabilizers();
		if (anchors.isEmpty() || !shellComplete()) {
			controller.deactivate();
			stabilizers.clear();
			sync();
			return;
		}
		// While this is set, deactivate returns at once. Any call back into it during the block
		// swaps below does nothing.
		transitioning = true;
		try {
			// Replace each shell block with a part block that remembers the original.
			for (Map.Entry<BlockPos, BlockState> entry : materials().entrySet()) {
				level.setBlock(entry.getKey(), DraconicNext.content().blocks.get("energy_core_part").get()
						.defaultBlockState(), Block.UPDATE_ALL);
				((EnergyCorePartBlockEntity) level.getBlockEntity(entry.getKey())).initialize(entry.getValue(), worldPosition);
			}
			stabilizers.clear();
			for (EnergyCoreController.StabilizerAnchor anchor : anchors) {
				BlockPos pos = at(anchor.offset());
				stabilizers.put(pos, axis(anchor.axis()));
				((EnergyStabilizerBlockEntity) level.getBlockEntity(pos)).claim(worldPosition);
			}
		} finally {
			transitioning = false;
		}
		validationCursor = 0;
		sync();
	}

	/**
	 * Shuts the core down; if it was online, restores the shell parts and releases the stabilizers and their rings.
	 * {@code excluded} is the position currently being removed, which is skipped.
	 */
	public void deactivate(BlockPos excluded) {
		if (level == null || level.isClientSide() || transitioning) {
			return;
		}
		// Captured before controller.deactivate, which changes the phase.
		boolean wasOnline = controller.phase() == EnergyCoreController.Phase.ONLINE;
		controller.deactivate();
		if (wasOnline) {
			transitioning = true;
			try {
				for (BlockPos pos : materials().keySet()) {
					// The excluded position is being removed, so restoring a part there would put
					// a block back in its place.
					if (pos.equals(excluded) || !level.hasChunkAt(pos)) {
						continue;
					}
					if (level.getBlockEntity(pos) instanceof EnergyCorePartBlockEntity part && part.belongsTo(worldPosition)) {
						part.restore();
					}
				}
				stabilizers.forEach((pos, axis) -> {
					if (!level.hasChunkAt(pos)) {
						return;
					}
					if (level.getBlockEntity(pos) instanceof EnergyStabilizerBlockEntity stabilizer) {
						// A stabilizer that is being removed is not released, but its ring members
						// still are.
						if (!pos.equals(excluded)) {
							stabilizer.release(worldPosition);
						}
						for (BlockPos ring : stabilizer.ring(axis)) {
							if (!ring.equals(excluded) && level.hasChunkAt(ring)
									&& level.getBlockEntity(ring) instanceof EnergyStabilizerBlockEntity other) {
								other.release(worldPosition);
							}
						}
					}
				});
			} finally {
				transitioning = false;
			}
		}
		// Cleared whatever the previous phase was, so an aborted formation also drops its bound
		// stabilizers.
		stabilizers.clear();
		sync();
	}

	/**
	 * @return {@code true} when the core may remain online — checks up to {@link #VALIDATION_STRIDE} shell blocks
	 * per tick, and the stabilizers every {@link #STABILIZER_CHECK} ticks.
	 */
	private boolean validateSlice(long gameTick) {
		// Called only for its side effect: it refreshes materialList when the tier has changed.
		materials();
		List<Map.Entry<BlockPos, BlockState>> entries = materialList;
		if (entries.isEmpty()) {
			validationCursor = 0;
		}
		// The loop never runs more than the list size, so one tick checks each entry at most once.
		// The cursor wraps around. With 300 entries the ticks cover 0-127, 128-255, then 256-299
		// and 0-83.
		for (int i = 0; i < Math.min(VALIDATION_STRIDE, entries.size()); i++) {
			if (validationCursor >= entries.size()) {
				validationCursor = 0;
			}
			Map.Entry<BlockPos, BlockState> entry = entries.get(validationCursor++);
			// An unloaded position still uses up one slot of the stride but cannot fail the check.
			if (!level.hasChunkAt(entry.getKey())) {
				continue;
			}
			if (!(level.getBlockEntity(entry.getKey()) instanceof EnergyCorePartBlockEntity part)
					|| !part.belongsTo(worldPosition) || !part.original().equals(entry.getValue())) {
				return false;
			}
		}
		if (gameTick % STABILIZER_CHECK != 0) {
			return true;
		}
		// An unloaded stabilizer position is treated as holding until it can be inspected again.
		if (stabilizers.size() != controller.stabilizerRule().count()) {
			return false;
		}
		boolean large = controller.stabilizerRule().large();
		for (Map.Entry<BlockPos, Direction.Axis> entry : stabilizers.entrySet()) {
			// For small stabilizer rules the expected ring axis is null, not the stored axis.
			if (!stabilizerHolds(entry.getKey(), large ? entry.getValue() : null)) {
				return false;
			}
		}
		return true;
	}

	private boolean stabilizerHolds(BlockPos pos, Direction.Axis ring) {
		// An unloaded stabilizer counts as holding. A loaded one must be claimed by this core and
		// must not be a ring member. Its ring axis must equal the given axis, which is null for
		// small rules.
		return !level.hasChunkAt(pos)
				|| level.getBlockEntity(pos) instanceof EnergyStabilizerBlockEntity stabilizer
					&& stabilizer.claimedBy(worldPosition) && !stabilizer.member() && stabilizer.ringAxis() == ring;
	}

	/** The smoothed transfer rate in units per tick. */
	public long transferRate() {
		return Math.round(flowAverage);
	}

	/**
	 * Whether the stabilizers are in place: while online, the bound count; otherwise a fresh search.
	 */
	public boolean stabilizersValid() {
		if (level == null) {
			return false;
		}
		if (controller.phase() == EnergyCoreController.Phase.ONLINE) {
			return stabilizers.size() == controller.stabilizerRule().count();
		}
		return !locateStabilizers().isEmpty();
	}

	/**
	 * While not online: the first shell block that is not loaded or not the expected material. {@code null} when
	 * every block is right or the core is online.
	 */
	public Map.Entry<BlockPos, BlockState> firstInvalidBlock() {
		if (level == null || controller.phase() == EnergyCoreController.Phase.ONLINE) {
			return null;
		}
		for (var entry : materials().entrySet()) {
			if (!level.hasChunkAt(entry.getKey())
					|| !level.getBlockState(entry.getKey()).equals(entry.getValue())) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Whether the core is online and the whole area around it, including the stabilizers, is loaded. Sampled at
	 * most once per game tick.
	 */
	public boolean usable() {
		if (level == null || controller.phase() != EnergyCoreController.Phase.ONLINE) {
			return false;
		}
		if (areaCheckTick != level.getGameTime()) {
			// The result is cached for the rest of this game tick.
			areaCheckTick = level.getGameTime();
			// Stabilizers sit outside the shell, so their distance joins the reach.
			int reach = Math.max(controller.extent(), controller.stabilizerRule().maxDistance() + 1);
			areaLoaded = level.hasChunksAt(worldPosition.getX() - reach, worldPosition.getY() - reach,
					worldPosition.getZ() - reach, worldPosition.getX() + reach, worldPosition.getY() + reach,
					worldPosition.getZ() + reach);
		}
		return areaLoaded;
	}

	/**
	 * Begins assisted assembly of the shell for {@code player} while the core is idle and nobody else is building.
	 * Wrong shell materials are queued for removal and counted as refunds; any other non-replaceable block aborts
	 * with a message naming it. Outside creative mode, the player must hold enough materials.
	 *
	 * @return {@code true} when assembly started
	 */
	public boolean startAssembly(ServerPlayer player) {
		if (level == null || controller.phase() != EnergyCoreController.Phase.IDLE || builder != null) {
			return false;
		}
		List<BlockPos> clear = new ArrayList<>();
		List<BlockPos> fill = new ArrayList<>();
		Map<Block, Integer> needed = new LinkedHashMap<>();
		Map<Block, Integer> returned = new LinkedHashMap<>();
		for (var entry : materials().entrySet()) {
			BlockPos pos = entry.getKey();
			if (!level.hasChunkAt(pos)) {
				message(player, Component.translatable("ecore.de.assemble_failed.txt"));
				return false;
			}
			BlockState current = level.getBlockState(pos);
			if (current.is(entry.getValue().getBlock())) {
				continue;
			}
			// A wrong shell material is queued for clearing and then also falls through to the
			// fill list, so it is replaced afterwards. Its refund counts towards the availability
			// check.
			if (shellMaterial(current)) {
				// A wrong material still counts toward availability once refunded by the clear pass.
				clear.add(pos);
				returned.merge(current.getBlock(), 1, Integer::sum);
			} else if (!buildable(current)) {
				message(player, Component.translatable("ecore.de.assemble_found_invalid.txt",
						current.getBlock().getName(), pos.toShortString()));
				return false;
			}
			fill.add(pos);
			needed.merge(entry.getValue().getBlock(), 1, Integer::sum);
		}
		// The shell already holds the right blocks, so the method returns false without a message.
		if (fill.isEmpty()) {
			return false;
		}
		if (!player.getAbilities().instabuild) {
			for (var entry : needed.entrySet()) {
				// Items refunded by the clear pass count as already held.
				int have = count(player, entry.getKey().asItem()) + returned.getOrDefault(entry.getKey(), 0);
				if (have < entry.getValue()) {
					message(player, Component.translatable("message.draconicnext.energy_core.assembly_short",
							entry.getValue() - have, entry.getKey().getName()));
					return false;
				}
			}
		}
		// The queues are replaced only after every check has passed. A failed start leaves any
		// earlier plan unchanged.
		clearQueue.clear();
		clearQueue.addAll(clear);
		buildQueue.clear();
		buildQueue.addAll(fill);
		builder = player;
		return true;
	}

	public boolean assembling() {
		return builder != null;
	}

	private static boolean shellMaterial(BlockState state) {
		Map<String, Supplier<Block>> blocks = DraconicNext.content().blocks;
		return state.is(Blocks.REDSTONE_BLOCK) || state.is(blocks.get("draconium_block").get())
				|| state.is(blocks.get("draconic_block").get());
	}

	/** Air or any replaceable block can be built over. */
	private static boolean buildable(BlockState state) {
		return state.isAir() || state.canBeReplaced();
	}

	private static void message(ServerPlayer player, MutableComponent message) {
		if (player.connection != null) {
			player.sendSystemMessage(message.withStyle(ChatFormatting.RED));
		}
	}

	private void stopAssembly(MutableComponent reason) {
		if (builder != null && reason != null) {
			message(builder, reason);
		}
		builder = null;
		clearQueue.clear();
		buildQueue.clear();
	}

	private void assemblyStep() {
		if (builder == null) {
			return;
		}
		// Stops silently if the builder has left, changed level, or the core is no longer idle.
		if (builder.isRemoved() || builder.level() != level || controller.phase() != EnergyCoreController.Phase.IDLE) {
			stopAssembly(null);
			return;
		}
		int actions = 0;
		// Clears run before builds and share the same ASSEMBLY_RATE budget. With 3 clears and a
		// rate of 2, the first tick does 2 clears and the second does 1 clear and 1 build.
		while (actions < ASSEMBLY_RATE && !clearQueue.isEmpty()) {
			BlockPos pos = clearQueue.poll();
			BlockState target = materials().get(pos);
			BlockState current = level.getBlockState(pos);
			// The position changed since the plan was made: skip it.
			if (target == null || current.is(target.getBlock()) || !shellMaterial(current)) {
				// A skipped position does not use up an action.
				continue;
			}
			level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
			if (!builder.getAbilities().instabuild) {
				builder.getInventory().placeItemBackInInventory(new ItemStack(current.getBlock().asItem()), false);
			}
			SoundType sound = current.getSoundType();
			level.playSound(null, pos, sound.getBreakSound(), SoundSource.BLOCKS,
					(sound.getVolume() + 1) / 2, sound.getPitch() * 0.9f);
			actions++;
		}
		while (actions < ASSEMBLY_RATE && !buildQueue.isEmpty()) {
			BlockPos pos = buildQueue.poll();
			BlockState target = materials().get(pos);
			if (target == null) {
				continue;
			}
			BlockState current = level.getBlockState(pos);
			if (current.is(target.getBlock())) {
				continue;
			}
			if (!buildable(current)) {
				// Something appeared in the way mid-assembly: stop rather than destroy it.
				stopAssembly(Component.translatable("ecore.de.assemble_error_expected_air.txt",
						pos.toShortString()));
				return;
			}
			// The item is taken only after the position has proved buildable, so an abort never
			// consumes one.
			if (!builder.getAbilities().instabuild && !take(builder, target.getBlock().asItem())) {
				stopAssembly(Component.translatable("ecore.de.assemble_missing_required.txt",
						target.getBlock().getName()));
				return;
			}
			level.setBlock(pos, target, Block.UPDATE_ALL);
			SoundType sound = target.getSoundType();
			level.playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS,
					(sound.getVolume() + 1) / 2, sound.getPitch() * 0.9f);
			actions++;
		}
		if (clearQueue.isEmpty() && buildQueue.isEmpty()) {
			if (builder.connection != null) {
				builder.sendSystemMessage(Component.translatable("message.draconicnext.energy_core.assembled")
						.withStyle(ChatFormatting.GREEN), true);
			}
			builder = null;
		}
	}

	private static int count(ServerPlayer player, Item item) {
		int total = 0;
		Inventory inventory = player.getInventory();
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			ItemStack stack = inventory.getItem(slot);
			if (!stack.isEmpty() && stack.is(item)) {
				total += stack.getCount();
			}
		}
		return total;
	}

	private static boolean take(ServerPlayer player, Item item) {
		Inventory inventory = player.getInventory();
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			ItemStack stack = inventory.getItem(slot);
			if (!stack.isEmpty() && stack.is(item)) {
				// Takes exactly one item from the first matching stack.
				stack.shrink(1);
				inventory.setChanged();
				return true;
			}
		}
		return false;
	}

	public static void tick(Level level, BlockPos pos, BlockState state, EnergyCoreBlockEntity core) {
		long gameTick = level.getGameTime();
		EnergyCoreController controller = core.controller;
		boolean valid = true;
		if (controller.phase() == EnergyCoreController.Phase.FORMING) {
			// Turns the forming fraction back into elapsed forming ticks, rounding to the nearest
			// tick.
			int formed = (int) Math.round(controller.formingProgress() * EnergyCoreState.FORMING_TICKS);
			// Rechecks the shell and stabilizers on every FORMING_CHECK-th forming tick, before
			// the controller advances. With a value of 10 this happens at formed = 9, 19, 29 and
			// so on. A failed check passes valid = false into tick.
			if ((formed + 1) % FORMING_CHECK == 0) {
				valid = core.shellComplete() && !core.locateStabilizers().isEmpty();
			}
		}
		EnergyCoreController.Phase before = controller.phase();
		EnergyCoreController.Event event = controller.tick(valid);
		if (event == EnergyCoreController.Event.FORMED) {
			core.form();
		} else if (before == EnergyCoreController.Phase.FORMING
				&& controller.phase() == EnergyCoreController.Phase.IDLE) {
			// Formation was aborted.
			core.stabilizers.clear();
			core.sync();
		}
		// A failed slice shuts the core down in the same tick. Null means no position is excluded.
		if (controller.phase() == EnergyCoreController.Phase.ONLINE && !core.validateSlice(gameTick)) {
			core.deactivate(null);
		}
		boolean shown = controller.phase() != EnergyCoreController.Phase.IDLE;
		BlockState current = level.getBlockState(pos);
		// The state is written only when the property exists and differs from the phase, which
		// avoids a block update every tick.
		if (current.hasProperty(EnergyStructureBlock.FORMED)
				&& current.getValue(EnergyStructureBlock.FORMED) != shown) {
			level.setBlock(pos, current.setValue(EnergyStructureBlock.FORMED, shown), Block.UPDATE_ALL);
		}
		core.assemblyStep();
		// EMA over ~10 ticks: smooths IO cadence into a readable rate.
		long amount = core.energy().amount();
		// The first sample has no previous amount (-1), so it counts as zero flow.
		double delta = core.lastTickEnergy < 0 ? 0 : (double) amount - core.lastTickEnergy;
		// This is an exponential moving average with weight 1/10. A steady delta of 100 moves the
		// average from 0 to 10, then to 19, and so on towards 100.
		core.flowAverage += (delta - core.flowAverage) / 10.0;
		core.lastTickEnergy = amount;
		// Comparator: neighbours are only updated when the cached signal changes.
		int signal = controller.active() ? controller.signal() : 0;
		// Neighbours are updated only when the signal changes. The initial -1 forces an update on
		// the first tick.
		if (signal != core.lastSignal) {
			core.lastSignal = signal;
			level.updateNeighbourForOutputSignal(pos, state.getBlock());
		}
		// Energy changes are synced to clients at most every ENERGY_SYNC ticks.
		if (core.lastSyncedEnergy != amount
				&& (core.lastSyncTick == Long.MIN_VALUE || gameTick - core.lastSyncTick >= ENERGY_SYNC)) {
			core.sync();
		}
	}

	/**
	 * Client-side formation progress, stabilizer sparks, and pushing the local player out of the shell while
	 * online.
	 */
	public static void clientTick(Level level, BlockPos pos, BlockState state, EnergyCoreBlockEntity core) {
		EnergyCoreController controller = core.controller;
		// The client advances forming locally only up to 0.975. The last step and the switch to
		// online come from the server sync.
		if (controller.phase() == EnergyCoreController.Phase.FORMING
				&& controller.formingProgress() < 0.975) {
			controller.tick(true);
		}
		if (controller.phase() == EnergyCoreController.Phase.IDLE) {
			return;
		}
		core.stabilizerSparks(level, pos);
		// Push players out only while online.
		if (controller.phase() == EnergyCoreController.Phase.ONLINE) {
			core.pushOutPlayers(level, pos);
		}
	}

	/** Sparks from each stabilizer towards the core centre, tinted by the fill. */
	private void stabilizerSparks(Level level, BlockPos pos) {
		RandomSource random = level.getRandom();
		long capacity = energy().limits().capacity();
		double fill = capacity <= 0 ? 0 : (double) energy().amount() / capacity;
		// Spark chance rises with the fill and the formation progress.
		double chance = 0.12 + 0.5 * fill * controller.formingProgress();
		// Force full alpha so the sparks are visible.
		int colour = 0xFF000000 | EnergyCoreColour.at((float) fill, controller.tier(), colour());
		boolean large = controller.stabilizerRule().large();
		Vec3 centre = Vec3.atCenterOf(pos);
		double radius = controller.shellRadius() * 0.4;
		for (var entry : stabilizers.entrySet()) {
			if (random.nextDouble() > chance) {
				continue;
			}
			// Start at a random point on a circle around the stabilizer, in the plane across its axis.
			Vec3 stabilizer = Vec3.atCenterOf(entry.getKey());
			double distance = large ? 1.2 : 0.3;
			double angle = random.nextDouble() * Math.PI * 2;
			double u = Math.cos(angle) * distance;
			double v = Math.sin(angle) * distance;
			// The offset lies in the plane at right angles to the ring axis.
			stabilizer = switch (entry.getValue()) {
				case X -> stabilizer.add(0, u, v);
				case Y -> stabilizer.add(u, 0, v);
				case Z -> stabilizer.add(u, v, 0);
			};
			Vec3 target = centre.add((random.nextDouble() - 0.5) * radius,
					(random.nextDouble() - 0.5) * radius, (random.nextDouble() - 0.5) * radius);
			level.addParticle(CustomParticleOptions.effect(1, colour,
					large ? 1.6f : 1.0f, target, 0), stabilizer.x, stabilizer.y, stabilizer.z, 0, 0, 0);
		}
	}

	/**
	 * Pushes the local player out of the core's sphere, cancelling only inward motion.
	 */
	private void pushOutPlayers(Level level, BlockPos pos) {
		// Example: a shell radius of 5 gives a push radius of 5.85.
		double radius = controller.shellRadius() + 0.6 + 0.25;
		Vec3 centre = Vec3.atCenterOf(pos);
		for (Player player : level.players()) {
			if (!player.isLocalPlayer()) {
				continue;
			}
			Vec3 eye = player.position().add(0, player.getBbHeight() / 2, 0);
			Vec3 offset = eye.subtract(centre);
			double distance = offset.length();
			// Near the exact centre there is no direction to push, and dividing by the distance
			// would blow up.
			if (distance >= radius || distance < 0.001) {
				continue;
			}
			Vec3 normal = offset.scale(1 / distance);
			Vec3 velocity = player.getDeltaMovement();
			double inward = velocity.dot(normal);
			if (inward < 0) {
				// cancel only the inward component
				player.setDeltaMovement(velocity.subtract(normal.scale(inward)));
			}
			// move outward proportionally to how deep the player is inside
			player.move(MoverType.PLAYER, normal.scale((radius - distance) * 0.15));
		}
	}

	/**
	 * Marks the block entity changed and, on the server, sends a block update to clients.
	 */
	private void sync() {
		setChanged();
		if (level != null && !level.isClientSide()) {
			// Record what was sent so tick can throttle energy syncs.
			lastSyncedEnergy = energy().amount();
			lastSyncTick = level.getGameTime();
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
		}
	}

	/**
	 * Shuts the core down before the controller block is removed, skipping the position being removed.
	 */
	@Override
	public void preRemoveSideEffects(BlockPos pos, BlockState state) {
		// Runs before the superclass removal so the shell and stabilizers are released first. The
		// removed position itself is skipped.
		deactivate(pos);
		super.preRemoveSideEffects(pos, state);
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		EnergyCoreState snapshot = controller.snapshot();
		output.putInt("schema", snapshot.schema());
		output.putInt("tier", snapshot.tier());
		output.putString("phase", snapshot.phase().name());
		output.putInt("forming", snapshot.formingTicks());
		output.putLong("energy", snapshot.energy().amount());
		// Flat quadruples: x, y, z, ring-axis ordinal.
		int[] data = new int[stabilizers.size() * 4];
		int index = 0;
		for (var entry : stabilizers.entrySet()) {
			data[index++] = entry.getKey().getX();
			data[index++] = entry.getKey().getY();
			data[index++] = entry.getKey().getZ();
			data[index++] = entry.getValue().ordinal();
		}
		output.putIntArray("stabilizers", data);
		output.putBoolean("build_guide", buildGuide);
		if (colour >= 0) {
			output.putInt("colour", colour);
		}
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		// The stored tier is clamped to 1-8 before it selects capacity limits.
		int tier = Math.clamp(input.getIntOr("tier", 1), 1, 8);
		// A throwaway controller supplies the capacity limits for the loaded tier.
		EnergyLimits limits = DraconicNext.core().createEnergyCore(tier, false).energy().limits();
		// Stored energy is clamped to 0 through that tier's capacity.
		long amount = Math.clamp(input.getLongOr("energy", 0L), 0L, limits.capacity());
		// Only schema 2 restores phase, forming progress and stabilizers. Any other schema loads
		// as idle.
		boolean current = input.getIntOr("schema", 1) == 2;
		EnergyCoreController.Phase phase = EnergyCoreController.Phase.IDLE;
		int forming = 0;
		if (current) {
			try {
				phase = EnergyCoreController.Phase.valueOf(input.getStringOr("phase", EnergyCoreController.Phase.IDLE.name()));
			} catch (IllegalArgumentException invalid) {
				phase = EnergyCoreController.Phase.IDLE;
			}
			forming = Math.clamp(input.getIntOr("forming", 0), 0, EnergyCoreState.FORMING_TICKS);
			if (phase == EnergyCoreController.Phase.ONLINE) {
				forming = EnergyCoreState.FORMING_TICKS;
			}
			if (phase == EnergyCoreController.Phase.IDLE) {
				forming = 0;
			}
		}
		stabilizers.clear();
		// Stabilizer positions are read only from the current schema.
		int[] data = current ? input.getIntArray("stabilizers").orElse(new int[0]) : new int[0];
		// An array length that is not a multiple of 4 loads no stabilizers. One bad axis ordinal
		// discards all of them.
		if (data.length % 4 == 0) {
			for (int i = 0; i < data.length; i += 4) {
				if (data[i + 3] < 0 || data[i + 3] > 2) {
					stabilizers.clear();
					break;
				}
				stabilizers.put(new BlockPos(data[i], data[i + 1], data[i + 2]), Direction.Axis.values()[data[i + 3]]);
			}
		}
		// An online core with no stabilizers cannot be validated, so it loads as idle.
		if (phase == EnergyCoreController.Phase.ONLINE && stabilizers.isEmpty()) {
			phase = EnergyCoreController.Phase.IDLE;
			forming = 0;
		}
		controller.restore(new EnergyCoreState(2, tier, phase, forming, new EnergyState(amount, limits)));
		buildGuide = input.getBooleanOr("build_guide", false);
		colour = input.getIntOr("colour", -1);
		// An out-of-range tint falls back to the default mapping.
		if (colour < -1 || colour > 0xFFFFFF) {
			colour = -1;
		}
		validationCursor = 0;
	}

	/** Full saved state, sent to clients. */
	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// Clients receive the full saved state, including the stabilizers and the tint.
		return saveWithoutMetadata(registries);
	}

	@Override
	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}
}
