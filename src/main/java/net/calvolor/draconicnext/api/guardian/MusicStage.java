package net.calvolor.draconicnext.api.guardian;

/** Music stages of the guardian fight with their tracks and durations. */
public enum MusicStage {
    /**
     * NONE is the only stage with a null track and zero duration.
     */
    NONE(null, 0),
    SPAWNING("incantation", 8661),
    SHIELDED("eyes_in_the_void", 5282),
    UNSHIELDED("goliath", 7631),
    DYING("unraveling", 8881),
    DYING_DEVOURER("balefire", 6799);

    /**
     * Cached so that byId does not copy the array on each lookup.
     */
    private static final MusicStage[] VALUES = values();

    private final String track;
    private final int durationTicks;

    MusicStage(String track, int durationTicks) {
        this.track = track;
        this.durationTicks = durationTicks;
    }

    /** The track name, or null for silence. */
    public String track() {
        return track;
    }

    public int durationTicks() {
        return durationTicks;
    }

    public boolean dying() {
        return this == DYING || this == DYING_DEVOURER;
    }

    /**
     * The id is the ordinal, so reordering constants changes what stored ids mean. An id out of
     * range gives NONE.
     */
    public static MusicStage byId(int id) {
        return id >= 0 && id < VALUES.length ? VALUES[id] : NONE;
    }
}
