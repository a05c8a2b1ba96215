package net.calvolor.draconicnext.common.world.scar;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.calvolor.draconicnext.common.DraconicNext;

/**
 * The blast scars of one dimension, oldest first, with the cells each of them painted.
 *
 * <p>The {@code schema} field guards the on-disk layout: data saved with a schema newer than
 * {@link #SCHEMA_VERSION} is refused when loading.
 */
public final class BlastScarData extends SavedData {
    public static final int SCHEMA_VERSION = 1;

    public static final Codec<BlastScarData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("schema", 1).forGetter(data -> SCHEMA_VERSION),
            Codec.INT.optionalFieldOf("next_id", 1).forGetter(data -> data.nextId),
            BlastScar.CODEC.listOf().optionalFieldOf("scars", List.of()).forGetter(data -> List.copyOf(data.scars))
    ).apply(instance, BlastScarData::new));

    public static final SavedDataType<BlastScarData> TYPE = new SavedDataType<>(
            DraconicNext.id("blast_scars"), BlastScarData::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    private final List<BlastScar> scars = new ArrayList<>();
    private final List<BlastScar> view = Collections.unmodifiableList(scars);
    private int nextId = 1;

    public BlastScarData() {
    }

    private BlastScarData(int schema, int nextId, List<BlastScar> scars) {
        if (schema > SCHEMA_VERSION) {
            throw new IllegalStateException(
                    "Unsupported blast scar data schema " + schema + " (supported " + SCHEMA_VERSION + ")"
            );
        }

        this.scars.addAll(scars);
        this.nextId = Math.max(1, nextId);
        for (BlastScar scar : scars) {
            this.nextId = Math.max(this.nextId, scar.id + 1);
        }
    }

    /** The scars of the level's dimension. */
    public static BlastScarData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /** All scars, oldest first; read-only (copy it to remove while iterating). */
    public List<BlastScar> scars() {
        return view;
    }

    public boolean isEmpty() {
        return scars.isEmpty();
    }

    /** The cells recorded by all scars together. */
    public long trackedCells() {
        long cells = 0;
        for (BlastScar scar : scars) {
            cells += scar.cells();
        }
        return cells;
    }

    /** The scar with this id, or null. */
    public BlastScar byId(int id) {
        for (BlastScar scar : scars) {
            if (scar.id == id) {
                return scar;
            }
        }
        return null;
    }

    /** Adds a new scar, with the next free id. */
    public BlastScar add(int x, int y, int z, int radius, int bottomY, long now, long fireTicks, long totalTicks) {
        BlastScar scar = new BlastScar(nextId++, x, y, z, radius, bottomY, now, fireTicks, totalTicks);
        scars.add(scar);
        setDirty();
        return scar;
    }

    public void remove(BlastScar scar) {
        if (scars.remove(scar)) {
            setDirty();
        }
    }
}
