/*
 * Declares a gate set by low and high bounds and a Response mode. Callers ask it for a target,
 * limit or available amount for a tick and signal, and record completed transfers with consume;
 * the per-tick spending is captured and reinstated as an immutable Budget.
 */
package net.calvolor.draconicnext.api.machine;

/** Throughput gate with a per-tick energy budget. */
public interface FlowGateController {
        void configure(long low, long high, Response response);

        long low();

        long high();

        Response response();

        long target(int signal);

        long limit(long tick, int signal);

        long available(long tick, int signal, long requested, int connections);

        /** Records a completed transfer against the gate budget. */
        void consume(long tick, int signal, long amount, int connections);

        Budget snapshotBudget();

        void restoreBudget(Budget budget);

        enum Response { SMOOTH, SWITCH, INVERTED }

        record Budget(long tick, long spent, long limit) {
                /**
                 * IDLE carries no spending and a zero limit, with the smallest possible tick
                 * value.
                 */
                public static final Budget IDLE = new Budget(Long.MIN_VALUE, 0, 0);

                public Budget {
                        // Only negative values are rejected, so a Budget whose spent exceeds its
                        // limit still constructs.
                        if (spent < 0 || limit < 0) {
                                throw new IllegalArgumentException("Negative gate usage");
                        }
                }
        }
}
