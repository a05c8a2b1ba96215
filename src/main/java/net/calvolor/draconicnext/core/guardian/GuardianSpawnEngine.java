/*
 * Runs the guardian summoning as a tick-driven state machine: dormant, awakening, raising,
 * converging, then null once finished. The caller invokes tick once per game tick and acts on the
 * returned events. The counter resets to zero on each stage change, so every schedule is measured
 * from that stage's start. restore reloads a saved stage and counter.
 */
package net.calvolor.draconicnext.core.guardian;

import java.util.List;

import net.calvolor.draconicnext.api.guardian.GuardianSpawnSequence;
import net.calvolor.draconicnext.api.guardian.SpawnEvent;
import net.calvolor.draconicnext.api.guardian.SpawnStage;

public final class GuardianSpawnEngine implements GuardianSpawnSequence {
    static final int TRIGGER_CHECK = 10;
    static final int AWAKENING = 100;
    /**
     * These are counter values within the awakening stage at which a sky growl is emitted.
     */
    static final int[] AWAKENING_GROWLS = {0, 35, 60, 80};
    static final int CONVERGING = 60;
    static final int[] CONVERGING_GROWLS = {0, 45};

    private SpawnStage stage = SpawnStage.DORMANT;
    private int ticks;

    @Override
    public SpawnStage stage() {
        return stage;
    }

    @Override
    public int ticks() {
        return ticks;
    }

    @Override
    public void restore(SpawnStage stage, int ticks) {
        this.stage = stage;
        this.ticks = Math.max(0, ticks);
    }

    static int raiseGap(int index) {
        // The gap between raises shrinks by one every two crystals and never drops below 4.
        // raiseTick sums the earlier gaps. Example: index 3 gives 14 + 14 + 13 = 41.
        return Math.max(4, 14 - index / 2);
    }

    static int raiseTick(int index) {
        var tick = 0;
        for (int raised = 0; raised < index; raised++) {
            tick += raiseGap(raised);
        }
        return tick;
    }

    private void advance(SpawnStage next) {
        stage = next;
        ticks = 0;
    }

    private static boolean contains(int[] values, int needle) {
        for (var value : values) if (value == needle) return true;
        return false;
    }

    @Override
    public List<SpawnEvent> tick(boolean playerNearby, int crystals) {
        // Null means the sequence is complete, so later calls emit nothing.
        if (stage == null) return List.of();
        // now takes the value before the increment, so the first tick of each stage sees 0.
        var now = ticks++;
        switch (stage) {
            case DORMANT -> {
                // While dormant, the player check fires only on every tenth tick.
                if (now % TRIGGER_CHECK == 0 && playerNearby) advance(SpawnStage.AWAKENING);
                return List.of();
            }
            case AWAKENING -> {
                if (now >= AWAKENING) {
                    advance(SpawnStage.RAISING);
                    return List.of();
                }
                return contains(AWAKENING_GROWLS, now)
                        ? List.of(SpawnEvent.of(SpawnEvent.Type.GROWL_SKY))
                        : List.of();
            }
            case RAISING -> {
                // Raise times only grow, so the loop stops at the first raise still in the future.
                // Falling through means all are raised; with zero crystals it advances at once.
                for (int index = 0; index < crystals; index++) {
                    var when = raiseTick(index);
                    if (when == now) return List.of(new SpawnEvent(SpawnEvent.Type.RAISE_CRYSTAL, index));
                    if (when > now) return List.of();
                }
                advance(SpawnStage.CONVERGING);
                return List.of();
            }
            case CONVERGING -> {
                if (now >= CONVERGING) {
                    // Finishing emits the summon and the crystal release together, then parks the
                    // machine at null.
                    stage = null;
                    ticks = 0;
                    return List.of(SpawnEvent.of(SpawnEvent.Type.SUMMON_GUARDIAN),
                            SpawnEvent.of(SpawnEvent.Type.RELEASE_CRYSTALS));
                }
                return contains(CONVERGING_GROWLS, now)
                        ? List.of(SpawnEvent.of(SpawnEvent.Type.GROWL_SUMMON))
                        : List.of();
            }
        }
        return List.of();
    }
}
