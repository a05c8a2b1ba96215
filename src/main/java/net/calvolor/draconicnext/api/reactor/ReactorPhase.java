/*
 * Lifecycle phases stored in ReactorState, where RUNNING and STOPPING require fuel, containment
 * and reservoir.
 */
package net.calvolor.draconicnext.api.reactor;

public enum ReactorPhase {
    INVALID,
    COLD,
    WARMING_UP,
    RUNNING,
    STOPPING,
    COOLING,
    BEYOND_HOPE
}
