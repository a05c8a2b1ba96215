/*
 * Drives the guardian spawn sequence one call at a time: tick returns the events emitted on that
 * call, stage reports the current stage and becomes null once finished, and restore jumps to a
 * stage at a given tick count. The schedule test logs stage, tick and event for each emission to
 * pin the exact timing.
 */
package net.calvolor.draconicnext.core.guardian;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.calvolor.draconicnext.api.CoreFactories;
import net.calvolor.draconicnext.api.guardian.GuardianSpawnSequence;
import net.calvolor.draconicnext.api.guardian.SpawnEvent;
import net.calvolor.draconicnext.api.guardian.SpawnEvent.Type;
import net.calvolor.draconicnext.api.guardian.SpawnStage;

class GuardianSpawnTest {
    private final GuardianSpawnSequence spawn = CoreFactories.load().createGuardianSpawnSequence();

    @Test
    void spawnSequenceSummonsTheGuardian() {
        GuardianSpawnSequence sequence = CoreFactories.load().createGuardianSpawnSequence();
        int tick = 0;
        List<SpawnEvent> events;
        do {
            events = sequence.tick(true, 18);
            tick++;
        } while (!sequence.finished());
        // From a fresh sequence with these arguments the run takes 339 calls, and the final call
        // both emits the summon and release events and sets finished.
        assertEquals(339, tick);
        assertEquals(List.of(SpawnEvent.of(Type.SUMMON_GUARDIAN), SpawnEvent.of(Type.RELEASE_CRYSTALS)), events);
    }

    @Test
    void stagesEmitTheirEventsOnSchedule() {
        for (int i = 0; i < 5; i++) {
            spawn.tick(false, 3);
        }
        for (int i = 5; i < 10; i++) {
            spawn.tick(true, 3);
        }
        // Ten calls, the last five with true, leave it DORMANT; the next true call moves it to
        // AWAKENING without emitting anything.
        assertEquals(SpawnStage.DORMANT, spawn.stage());
        assertEquals(List.of(), spawn.tick(true, 3));
        assertEquals(SpawnStage.AWAKENING, spawn.stage());

        List<String> log = new ArrayList<>();
        for (int tick = 0; !spawn.finished(); tick++) {
            // The stage is read before tick so each event is logged under the stage that emitted
            // it.
            SpawnStage stage = spawn.stage();
            for (SpawnEvent event : spawn.tick(false, 3)) {
                log.add(stage + "@" + tick + ":" + event.type() + (event.crystalIndex() < 0 ? "" : "#" + event.crystalIndex()));
            }
        }
        // With 3 as the second argument, RAISING raises crystals 0 to 2 fourteen ticks apart, and
        // CONVERGING emits both final events 60 ticks after it starts at 131.
        assertEquals(List.of("AWAKENING@0:GROWL_SKY", "AWAKENING@35:GROWL_SKY", "AWAKENING@60:GROWL_SKY",
                "AWAKENING@80:GROWL_SKY", "RAISING@101:RAISE_CRYSTAL#0", "RAISING@115:RAISE_CRYSTAL#1",
                "RAISING@129:RAISE_CRYSTAL#2", "CONVERGING@131:GROWL_SUMMON", "CONVERGING@176:GROWL_SUMMON",
                "CONVERGING@191:SUMMON_GUARDIAN", "CONVERGING@191:RELEASE_CRYSTALS"), log);
        assertEquals(List.of(), spawn.tick(true, 3));
        assertNull(spawn.stage());
    }

    @Test
    void restoreResumesMidStage() {
        spawn.restore(SpawnStage.RAISING, 14);
        // Restored at RAISING tick 14, one call moves the count to 15 and raises crystal 1.
        assertEquals(List.of(new SpawnEvent(Type.RAISE_CRYSTAL, 1)), spawn.tick(false, 3));
        assertEquals(15, spawn.ticks());

        spawn.restore(SpawnStage.RAISING, -7);
        assertEquals(List.of(new SpawnEvent(Type.RAISE_CRYSTAL, 0)), spawn.tick(false, 3));
        spawn.restore(SpawnStage.RAISING, 0);
        // With zero crystals to raise, RAISING ends on the first call and moves to CONVERGING.
        assertEquals(List.of(), spawn.tick(false, 0));
        assertEquals(SpawnStage.CONVERGING, spawn.stage());

        spawn.restore(SpawnStage.CONVERGING, 60);
        assertEquals(2, spawn.tick(false, 3).size());
        assertTrue(spawn.finished());
        // Restoring a null stage keeps the sequence finished, and ticking it returns no events.
        spawn.restore(null, 0);
        assertTrue(spawn.finished());
        assertEquals(List.of(), spawn.tick(true, 3));
    }
}
