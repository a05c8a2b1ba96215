/*
 * Tunable guardian numbers, checked on construction so that every instance has positive health, a
 * non-negative shield and fracture window, a crystal ward of at least 1, and player scaling within
 * 0..4.
 */
package net.calvolor.draconicnext.api.guardian;

public record GuardianSettings(
        int health,
        int shield,
        int crystalWard,
        int fractureWindow,
        boolean chaoticBypassCrystalShield,
        float playerScaling
) {
    public static final GuardianSettings DEFAULTS = new GuardianSettings(2500, 12000, 400, 240, true, 0.35F);

    public GuardianSettings {
        if (health < 1) {
            throw new IllegalArgumentException("Guardian health must be positive");
        }
        if (shield < 0 || crystalWard < 1 || fractureWindow < 0) {
            throw new IllegalArgumentException("Invalid guardian shield settings");
        }
        // The negated >= test also rejects NaN, which a plain < 0 test would let through.
        if (!(playerScaling >= 0.0F) || playerScaling > 4.0F) {
            throw new IllegalArgumentException("Guardian player scaling must be within 0..4");
        }
    }

    /**
     * The copy passes through the same checks, so withHealth(0) throws.
     */
    public GuardianSettings withHealth(int newHealth) {
        return new GuardianSettings(newHealth, shield, crystalWard, fractureWindow,
                chaoticBypassCrystalShield, playerScaling);
    }
}
