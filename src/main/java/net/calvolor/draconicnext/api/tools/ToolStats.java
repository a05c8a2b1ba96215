/*
 * Holds the fixed base stats of one tool kind at one tier and rejects bad values when built, so
 * every instance meets the ranges checked below.
 */
package net.calvolor.draconicnext.api.tools;

public record ToolStats(
        ToolType type,
        int tier,
        double miningSpeed,
        double attackDamage,
        double attackSpeed,
        long baseCapacity,
        long maxReceive,
        long operationCost) {
    /**
     * Tier must be 0 to 2, and mining speed finite and non-negative. Attack damage and speed only
     * need to be finite, so they may be negative. Capacity and receive rate may be zero, but
     * operationCost must be at least 1.
     */
    public ToolStats(
            ToolType type,
            int tier,
            double miningSpeed,
            double attackDamage,
            double attackSpeed,
            long baseCapacity,
            long maxReceive,
            long operationCost) {
        if (type == null
                || tier < 0
                || tier > 2
                || !Double.isFinite(miningSpeed)
                || miningSpeed < 0.0D
                || !Double.isFinite(attackDamage)
                || !Double.isFinite(attackSpeed)
                || baseCapacity < 0L
                || maxReceive < 0L
                || operationCost < 1L) {
            // One message covers every failed check, so the exception does not say which field was
            // wrong.
            throw new IllegalArgumentException("Invalid tool stats");
        }
        this.type = type;
        this.tier = tier;
        this.miningSpeed = miningSpeed;
        this.attackDamage = attackDamage;
        this.attackSpeed = attackSpeed;
        this.baseCapacity = baseCapacity;
        this.maxReceive = maxReceive;
        this.operationCost = operationCost;
    }
}
