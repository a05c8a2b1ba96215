package net.calvolor.draconicnext.api.machine;

/** Rules for the potentiometer and the rain sensor. */
public interface RedstoneRules {
    int adjustPotentiometer(int current, boolean shift);

    boolean rainSensor(boolean raining, boolean redstonePresent);
}
