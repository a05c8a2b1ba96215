/*
 * A stepwise spawn sequence: tick advances it and returns events, and a null stage marks it
 * finished.
 */
package net.calvolor.draconicnext.api.guardian;

import java.util.List;

public interface GuardianSpawnSequence {
    SpawnStage stage();

    int ticks();

    void restore(SpawnStage stage, int ticks);

    List<SpawnEvent> tick(boolean playerNearby, int crystals);

    default boolean finished() {
        return stage() == null;
    }
}
