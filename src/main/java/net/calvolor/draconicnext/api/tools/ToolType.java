/*
 * Lists the tool kinds, each with fixed flags for mining, weapon and sweep. STAFF is the only kind
 * with all three set, and HOE the only one with none; SPEAR and MACE are weapons that do not
 * sweep.
 */
package net.calvolor.draconicnext.api.tools;

public enum ToolType {
    PICKAXE(true, false, false),
    SHOVEL(true, false, false),
    AXE(true, false, false),
    SWORD(false, true, true),
    HOE(false, false, false),
    STAFF(true, true, true),
    SPEAR(false, true, false),
    MACE(false, true, false);

    private final boolean mining;
    private final boolean weapon;
    private final boolean sweeps;

    ToolType(boolean mining, boolean weapon, boolean sweeps) {
        this.mining = mining;
        this.weapon = weapon;
        this.sweeps = sweeps;
    }

    public boolean mining() {
        return mining;
    }

    public boolean weapon() {
        return weapon;
    }

    public boolean sweeps() {
        return sweeps;
    }
}
