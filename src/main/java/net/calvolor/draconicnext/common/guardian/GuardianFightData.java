/*
 * Per-level saved data holding the fight managers, the set of arena origins that have been armed,
 * and a lifetime kill count, all serialized through CODEC. Loaded managers must be bound to the
 * level with bind before they run; managers added later are bound by add. tick drives each
 * manager, prunes removed ones, and advances transient summon sequences until they finish. Methods
 * that change persisted state call setDirty so the level saves it.
 */
package net.calvolor.draconicnext.common.guardian;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.calvolor.draconicnext.common.DraconicNext;

/**
 * Saved state for all active guardian fights.
 *
 * <p>The {@code schema} field guards the on-disk layout: data saved with a schema
 * newer than {@link #SCHEMA_VERSION} is refused when loading.
 */
public final class GuardianFightData extends SavedData {
	public static final int SCHEMA_VERSION = 1;

	/**
	 * Writes always record SCHEMA_VERSION; on read, a missing schema counts as 1 and missing lists
	 * or counts default to empty or 0.
	 */
	public static final Codec<GuardianFightData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.INT.optionalFieldOf("schema", 1).forGetter(d -> SCHEMA_VERSION),
			GuardianFightManager.CODEC.listOf().optionalFieldOf("managers", java.util.List.of())
					.forGetter(d -> List.copyOf(d.managers)),
			BlockPos.CODEC.listOf().optionalFieldOf("armed_islands", java.util.List.of())
					.forGetter(d -> List.copyOf(d.armed)),
			Codec.INT.optionalFieldOf("guardians_killed", 0)
					.forGetter(d -> d.guardiansKilled)
	).apply(instance, (schema, managers, armed, guardiansKilled) -> new GuardianFightData(schema, managers, armed, guardiansKilled)));

	/**
	 * The no-argument constructor supplies an empty instance when the level has no saved file.
	 */
	public static final SavedDataType<GuardianFightData> TYPE = new SavedDataType<>(
			DraconicNext.id("guardian_fights"), GuardianFightData::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE
	);

	private final List<GuardianFightManager> managers = new ArrayList<>();
	/**
	 * Insertion order is kept for saving and duplicate origins collapse; origins stay here even
	 * after their manager is removed.
	 */
	private final Set<BlockPos> armed = new LinkedHashSet<>();
	/** Lifetime total of guardians slain across every arena in the world. */
	private int guardiansKilled;
	/** In-flight summons; not persisted. */
	private final List<DevourerSummonSequence> sequences = new ArrayList<>();
	/**
	 * These are not part of the codec, so they reset to their defaults on every load.
	 */
	long lastTick = Long.MIN_VALUE;
	boolean taskInstalled;

	public GuardianFightData() {
	}

	private GuardianFightData(int schema, List<GuardianFightManager> managers, List<BlockPos> armed, int guardiansKilled) {
		// Data from a newer schema fails the load instead of being read with a layout it may not
		// match.
		if (schema > SCHEMA_VERSION) {
			throw new IllegalStateException(
					"Unsupported guardian fight data schema " + schema + " (supported " + SCHEMA_VERSION + ")"
			);
		}

		this.managers.addAll(managers);
		this.armed.addAll(armed);
		this.guardiansKilled = guardiansKilled;
	}

	void bind(ServerLevel level) {
		for (GuardianFightManager manager : this.managers) {
			manager.bind(level, this);
		}
	}

	public List<GuardianFightManager> managers() {
		return this.managers;
	}

	public int guardiansKilled() {
		return this.guardiansKilled;
	}

	/** Tallies one more slain guardian and reports the new lifetime total. */
	int incrementGuardiansKilled() {
		this.guardiansKilled++;
		this.setDirty();
		return this.guardiansKilled;
	}

	void addSequence(DevourerSummonSequence sequence) {
		this.sequences.add(sequence);
	}

	boolean isArmed(BlockPos origin) {
		return this.armed.contains(origin);
	}

	/**
	 * Binds the manager before storing it and marks its origin as armed.
	 */
	void add(ServerLevel level, GuardianFightManager manager) {
		manager.bind(level, this);
		this.managers.add(manager);
		this.armed.add(manager.origin());
		this.setDirty();
	}

	/**
	 * The origin stays in the armed set, so isArmed still reports it.
	 */
	void remove(GuardianFightManager manager) {
		this.managers.remove(manager);
		this.setDirty();
	}

	void tick() {
		// Iterating over a copy lets removed managers be dropped from the live list, and lets
		// manager.tick change that list, without a ConcurrentModificationException.
		for (GuardianFightManager manager : new ArrayList<>(this.managers)) {
			if (manager.isRemoved()) {
				this.managers.remove(manager);
				this.setDirty();
				continue;
			}

			manager.tick();
		}

		// Each sequence ticks once per call and is dropped on the same pass once it reports
		// finished; sequences are not saved, so in-flight summons are lost on reload.
		this.sequences.removeIf(sequence -> {
			sequence.tick();
			return sequence.isFinished();
		});
	}
}
