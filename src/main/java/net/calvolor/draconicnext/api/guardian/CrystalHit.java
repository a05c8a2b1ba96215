/*
 * The damage modifier and fracture flag for a hit on a crystal.
 */
package net.calvolor.draconicnext.api.guardian;

public record CrystalHit(float modifier, boolean fracture) {
    public enum Source { GUARDIAN, CHAOTIC, OTHER }
}
