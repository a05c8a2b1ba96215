package net.calvolor.draconicnext.api.guardian;

import java.util.List;

public interface GuardianSpawnSequence {
    SpawnStage stage();

    int ticks();

    void restore(SpawnStage stage, int ticks);

    List<SpawnEvent> tick(boolean summonMusicVoted, int randomSignature);

    default boolean finished() {
        return stage() == null;
    }
}
