/*
 * Caps per-tick energy flow between a low and a high rate chosen by a 0–15 redstone signal. Rising
 * targets ramp in over up to ten ticks. A Budget record (tick, spent, limit) holds the only
 * mutable flow state. limit and available compute a provisional budget without storing it, and
 * only consume writes one back. Callers therefore query and then consume within the same tick.
 * snapshotBudget and restoreBudget carry that record across saves.
 */
package net.calvolor.draconicnext.core.machine;

import java.util.Objects;

import net.calvolor.draconicnext.api.machine.FlowGateController;

public final class FlowGateEngine implements FlowGateController {
    private static final int SIGNALS = 15, SQUARE = SIGNALS * SIGNALS, RAMP_TICKS = 10;

    private long low, high;
    private Response response = Response.SMOOTH;
    private Budget budget = Budget.IDLE;

    @Override
    public void configure(long low, long high, Response response) {
        if (low < 0 || high < 0) throw new IllegalArgumentException("Negative gate rate");
        this.low = low;
        this.high = high;
        this.response = Objects.requireNonNull(response);
        // Reconfiguring discards the previous budget, so the old ramp does not carry over.
        this.budget = Budget.IDLE;
    }

    @Override
    public long low() {
        return low;
    }

    @Override
    public long high() {
        return high;
    }

    @Override
    public Response response() {
        return response;
    }

    @Override
    public long target(int signal) {
        if (signal < 0 || signal > SIGNALS) throw new IllegalArgumentException("Invalid redstone signal");
        return switch (response) {
            // Any nonzero signal selects the full high rate.
            case SWITCH -> signal >= 1 ? high : low;
            // The curve is quadratic: the weight is signal²/225. Example: low 0, high 900, signal
            // 5 gives 100.
            case SMOOTH -> blend(signal * signal);
            case INVERTED -> {
                var inverse = SIGNALS - signal;
                yield blend(inverse * inverse);
            }
        };
    }

    private long blend(int weight) {
        var span = Math.abs(high - low);
        // Dividing before multiplying, with the remainder handled separately, keeps span × weight
        // from overflowing a long for large rates.
        var step = span / SQUARE * weight + span % SQUARE * weight / SQUARE;
        // When high < low the result moves downward from low, so the blend works in either
        // direction.
        return high >= low ? low + step : low - step;
    }

    @Override
    public long limit(long tick, int signal) {
        return advance(tick, signal).limit();
    }

    private Budget advance(long tick, int signal) {
        var target = target(signal);
        if (budget.tick() == tick)
            return new Budget(tick, budget.spent(), Math.min(budget.limit(), target));
        var elapsed = budget.tick() == Long.MIN_VALUE || tick < budget.tick()
                ? Long.MAX_VALUE : tick - budget.tick();
        var limit = budget.limit();
        if (target > limit && elapsed <= RAMP_TICKS) {
            // The slope is target/10 + 1, so a rise completes within ten ticks. Example: limit 0,
            // target 1000, one tick later gives 101.
            var slope = target / RAMP_TICKS + 1;
            var gained = elapsed > Long.MAX_VALUE / slope ? Long.MAX_VALUE : slope * elapsed;
            limit = gained >= target - limit ? target : limit + gained;
        } else {
            // Falling targets, and gaps of more than ten ticks, take effect immediately.
            limit = target;
        }
        // A new tick starts with nothing spent.
        return new Budget(tick, 0, limit);
    }

    @Override
    public long available(long tick, int signal, long requested, int connections) {
        if (requested < 0 || connections < 1) throw new IllegalArgumentException("Invalid flow request");
        var current = advance(tick, signal);
        // The per-tick limit applies to each connection; the product saturates at Long.MAX_VALUE.
        var capacity = current.limit() > Long.MAX_VALUE / connections
                ? Long.MAX_VALUE : current.limit() * connections;
        return Math.min(requested, Math.max(0, capacity - current.spent()));
    }

    @Override
    public void consume(long tick, int signal, long amount, int connections) {
        // Only an exact fit is accepted; a partial amount throws rather than being trimmed.
        if (amount != available(tick, signal, amount, connections))
            throw new IllegalArgumentException("Gate budget exceeded");
        var current = advance(tick, signal);
        budget = new Budget(tick, current.spent() + amount, current.limit());
    }

    @Override
    public Budget snapshotBudget() {
        return budget;
    }

    @Override
    public void restoreBudget(Budget budget) {
        this.budget = Objects.requireNonNull(budget);
    }
}
