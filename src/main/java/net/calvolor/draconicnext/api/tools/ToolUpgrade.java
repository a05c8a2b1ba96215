/*
 * Enumerates tool upgrades, each with a snake_case id, a camelCase language key and a level cap,
 * and maps either string back to its constant.
 */
package net.calvolor.draconicnext.api.tools;

import java.util.Locale;

public enum ToolUpgrade {
    RF_CAPACITY("rf_cap", "rfCap", 4),
    DIG_SPEED("dig_speed", "digSpeed", 4),
    DIG_AOE("dig_aoe", "digAOE", 4),
    ATTACK_DAMAGE("attack_dmg", "attackDmg", 4),
    ATTACK_AOE("attack_aoe", "attackAOE", 4),
    ARROW_DAMAGE("arrow_dmg", "arrowDmg", 4),
    /**
     * DRAW_SPEED is the only upgrade capped at 3; all the others cap at 4.
     */
    DRAW_SPEED("draw_speed", "drawSpeed", 3),
    ARROW_SPEED("arrow_speed", "arrowSpeed", 4),
    SHIELD_CAPACITY("shield_cap", "shieldCap", 4),
    SHIELD_RECOVERY("shield_rec", "shieldRec", 4),
    MOVE_SPEED("move_speed", "moveSpeed", 4),
    JUMP_BOOST("jump_boost", "jumpBoost", 4);

    private final String id;
    private final String langKey;
    private final int maxLevel;

    ToolUpgrade(String id, String langKey, int maxLevel) {
        this.id = id;
        this.langKey = langKey;
        this.maxLevel = maxLevel;
    }

    public String id() {
        return id;
    }

    public String langKey() {
        return langKey;
    }

    public int maxLevel() {
        return maxLevel;
    }

    /**
     * Scans the constants in order and accepts either the id or the language key, so "dig_speed"
     * and "digSpeed" both give DIG_SPEED. Matching is case-sensitive. An unknown string throws
     * IllegalArgumentException, and null reaches toLowerCase and throws NullPointerException.
     */
    public static ToolUpgrade byId(String id) {
        for (ToolUpgrade upgrade : values()) {
            if (upgrade.id.equals(id) || upgrade.langKey.equals(id)) {
                return upgrade;
            }
        }
        // Locale.ROOT lowercasing changes only the message text, not the lookup.
        throw new IllegalArgumentException("Unknown upgrade: " + id.toLowerCase(Locale.ROOT));
    }
}
