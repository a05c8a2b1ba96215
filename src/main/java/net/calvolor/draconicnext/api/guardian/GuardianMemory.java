/*
 * Persisted guardian state, with a method that clamps loaded values.
 */
package net.calvolor.draconicnext.api.guardian;

public record GuardianMemory(
        int schema,
        int milestones,
        float fury,
        int fightSize
) {
    public static final int SCHEMA = 1;
    public static final GuardianMemory FRESH = new GuardianMemory(SCHEMA, 0, 0.0F, 1);

    public GuardianMemory sanitized() {
        // Non-finite fury becomes 0, milestones keep their low eight bits, and fightSize is
        // clamped to 1..8, so 12 becomes 8.
        float safeFury = Float.isFinite(fury) ? Math.max(0.0F, Math.min(1.0F, fury)) : 0.0F;
        return new GuardianMemory(SCHEMA, milestones & 0xFF, safeFury, Math.max(1, Math.min(8, fightSize)));
    }
}
