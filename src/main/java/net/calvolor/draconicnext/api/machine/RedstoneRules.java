package net.calvolor.draconicnext.api.machine;

/** Rules for the potentiometer and the rain sensor. */
public interface RedstoneRules {
    int adjustPotentiometer(int power, boolean decrease);

    /**
     * Takes the level-wide rain flag and whether rain falls at this spot separately.
     */
    boolean rainSensor(boolean levelRaining, boolean rainFallingHere);
}
