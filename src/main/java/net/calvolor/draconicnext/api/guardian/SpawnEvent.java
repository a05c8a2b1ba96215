package net.calvolor.draconicnext.api.guardian;

/** One effect emitted by the spawn sequence for a tick. */
public record SpawnEvent(Type type, int crystalIndex) {
    public enum Type {
        GROWL_SKY,
        GROWL_SUMMON,
        RAISE_CRYSTAL,
        SUMMON_GUARDIAN,
        RELEASE_CRYSTALS
    }

    public static SpawnEvent of(Type type) {
        // Events that are not tied to a crystal carry crystal index -1.
        return new SpawnEvent(type, -1);
    }
}
