/*
 * Models a ritual as a tick-driven step machine. Each tick the caller passes a Sight snapshot of
 * what is around, receives Orders to carry out, and can read back a State to save.
 * TransportRules.createRitual takes a saved State, so a ritual can be rebuilt from it.
 */
package net.calvolor.draconicnext.api.transport;

import java.util.Objects;

public interface ManipulatorRitual {
    int SCHEMA = 1;

    Orders tick(Sight sight);

    State state();

    enum Stage {
        ASCEND,
        BIND,
        HARVEST,
        SUMMON,
        RELEASE,
        FINISHED,
        FAILED
    }

    record State(
            Stage stage,
            int stageTicks,
            int souls,
            int soulTarget,
            int drain) {
        /**
         * A fresh ritual starts at ASCEND with every counter at zero.
         */
        public static final State START = new State(Stage.ASCEND, 0, 0, 0, 0);

        /**
         * Stage must be non-null and every counter must be zero or more; a negative value throws.
         */
        public State(Stage stage, int stageTicks, int souls, int soulTarget, int drain) {
            this.stage = Objects.requireNonNull(stage);
            if (stageTicks < 0 || souls < 0 || soulTarget < 0 || drain < 0) {
                throw new IllegalArgumentException("Invalid ritual state");
            }
            this.stageTicks = stageTicks;
            this.souls = souls;
            this.soulTarget = soulTarget;
            this.drain = drain;
        }
    }

    record Sight(
            boolean dragonAlive,
            int unshieldedCrystals,
            int missingCrystals,
            int endermenAround,
            int endermenInReach,
            boolean dragonClose,
            int harvested) {
    }

    record Orders(
            double ascent,
            boolean shieldCrystal,
            int spawnEndermen,
            int harvest,
            boolean callDragon,
            boolean extract,
            boolean abort,
            boolean finished) {
    }
}
