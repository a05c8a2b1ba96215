package net.calvolor.draconicnext.api.guardian;

/** Named stages of the guardian spawn sequence. */
public enum SpawnStage {
    DORMANT, AWAKENING, RAISING, CONVERGING;

    /** Name lookup where an unknown name resolves to null instead of throwing. */
    public static SpawnStage byName(String name) {
        // Case-sensitive. A null or unknown name returns null, so callers must check for null.
        for (SpawnStage stage : values()) {
            if (stage.name().equals(name)) return stage;
        }
        return null;
    }
}
