/*
 * Runs a ritual as a tick-driven state machine that moves through ascend, bind, harvest, summon
 * and release stages, turning what the caller observes each tick into Orders. Its stage, tick
 * count, souls, soul target and drain make up all of its state; state() snapshots them, and the
 * constructor resumes from such a snapshot. If the dragon dies in any stage ordered before
 * RELEASE, the ritual fails, and a finished or failed run keeps returning the same final Orders.
 */
package net.calvolor.draconicnext.core.transport;

import net.calvolor.draconicnext.api.transport.ManipulatorRitual;

final class ManipulatorEngine implements ManipulatorRitual {
    static final int ASCEND_TICKS = 60, BIND_INTERVAL = 8;
    static final int BASE_SOULS = 48, SOULS_PER_MISSING_CRYSTAL = 12;
    static final int SPAWN_INTERVAL = 20, SPAWN_BATCH = 3, CROWD = 10;
    static final int HARVEST_INTERVAL = 10, HARVEST_BATCH = 2, HARVEST_LIMIT = 12_000;
    // Distance to the dragon controls the drain speed.
    static final int DRAIN_TARGET = 640, DRAIN_CLOSE = 4, DRAIN_FAR = 1;
    static final int RELEASE_TICKS = 40;

    private static final Orders IDLE =
            new Orders(1.0, false, 0, 0, false, false, false, false);

    private Stage stage;
    private int stageTicks, souls, soulTarget, drain;

    ManipulatorEngine(State saved) {
        State state = saved == null ? State.START : saved;
        stage = state.stage(); stageTicks = state.stageTicks();
        souls = state.souls(); soulTarget = state.soulTarget(); drain = state.drain();
        // A HARVEST with soulTarget 0 would meet souls >= soulTarget at once, so it restarts like
        // a finished or failed run.
        if (stage == Stage.FINISHED || stage == Stage.FAILED
                || stage == Stage.HARVEST && soulTarget == 0) restart();
    }

    private void restart() {
        stage = Stage.ASCEND; drain = 0; soulTarget = 0; souls = 0; stageTicks = 0;
    }

    private void enter(Stage next) { stage = next; stageTicks = 0; }

    private Orders fail() {
        enter(Stage.FAILED);
        return new Orders(1.0, false, 0, 0, false, false, true, true);
    }

    @Override
    public State state() { return new State(stage, stageTicks, souls, soulTarget, drain); }

    @Override
    public Orders tick(Sight sight) {
        if (stage == Stage.FINISHED || stage == Stage.FAILED) {
            return new Orders(1.0, false, 0, 0, false, false, false, true);
        }
        if (stage.ordinal() < Stage.RELEASE.ordinal() && !sight.dragonAlive()) return fail();
        // t is the count before this tick, so interval checks fire on a stage's first tick.
        int t = stageTicks++;
        return switch (stage) {
            case ASCEND -> {
                // ASCEND uses the incremented count, so progress runs from 1/60 up to 1.0 on the
                // 60th tick.
                double progress = Math.min(1.0, stageTicks / (double) ASCEND_TICKS);
                if (stageTicks >= ASCEND_TICKS) enter(Stage.BIND);
                yield new Orders(progress, false, 0, 0, false, false, false, false);
            }
            case BIND -> {
                if (sight.unshieldedCrystals() <= 0) {
                    // Example: two missing crystals give 48 + 24 = 72 souls.
                    soulTarget = BASE_SOULS
                            + SOULS_PER_MISSING_CRYSTAL * Math.max(0, sight.missingCrystals());
                    enter(Stage.HARVEST); yield IDLE;
                }
                yield new Orders(1.0, t % BIND_INTERVAL == 0, 0, 0, false, false, false, false);
            }
            case HARVEST -> {
                // Harvested souls count toward the target.
                souls += Math.max(0, sight.harvested());
                // Reaching the target is checked before the time limit, so a run that completes on
                // its last allowed tick still succeeds; since t starts at 0, failure comes on tick
                // 12,001.
                if (souls >= soulTarget) { enter(Stage.SUMMON); yield IDLE; }
                if (t >= HARVEST_LIMIT) yield fail();
                int spawn = t % SPAWN_INTERVAL == 0 && sight.endermenAround() < CROWD ? SPAWN_BATCH : 0;
                int harvest = t % HARVEST_INTERVAL == 0
                        ? Math.min(HARVEST_BATCH, Math.max(0, sight.endermenInReach())) : 0;
                yield new Orders(1.0, false, spawn, harvest, false, false, false, false);
            }
            case SUMMON -> {
                // With the dragon close on every tick, the drain takes 160 ticks; with it far on
                // every tick, 640.
                drain += sight.dragonClose() ? DRAIN_CLOSE : DRAIN_FAR;
                if (drain >= DRAIN_TARGET) {
                    // Setting the count to 1 makes this tick RELEASE's first, so FINISHED comes on
                    // the 40th tick counting this one.
                    enter(Stage.RELEASE); stageTicks = 1;
                    yield new Orders(1.0, false, 0, 0, false, true, false, false);
                }
                yield new Orders(1.0, false, 0, 0, true, false, false, false);
            }
            case RELEASE -> {
                if (stageTicks >= RELEASE_TICKS) {
                    enter(Stage.FINISHED);
                    yield new Orders(1.0, false, 0, 0, false, false, false, true);
                }
                yield IDLE;
            }
            default -> IDLE;
        };
    }
}
