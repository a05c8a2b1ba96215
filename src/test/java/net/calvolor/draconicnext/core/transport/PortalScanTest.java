/*
 * Tests the portal scan, which starts from a given position and asks a PortalCells function
 * whether each grid cell is open, frame or blocked. The scan returns the enclosed open cells with
 * their plane, or null when no closed frame of allowed size is found. portalArrival then picks the
 * arrival cell from those cells using a caller-supplied predicate.
 */
package net.calvolor.draconicnext.core.transport;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.calvolor.draconicnext.api.CoreFactories;
import net.calvolor.draconicnext.api.CoreFactory;
import net.calvolor.draconicnext.api.crystal.GridPosition;
import net.calvolor.draconicnext.api.transport.TransportRules;
import net.calvolor.draconicnext.api.transport.TransportRules.Cell;
import net.calvolor.draconicnext.api.transport.TransportRules.PortalCells;
import net.calvolor.draconicnext.api.transport.TransportRules.PortalPlane;
import net.calvolor.draconicnext.api.transport.TransportRules.PortalScan;

class PortalScanTest {
    private final TransportRules rules = CoreFactories.load().transportRules();

    /** An upright frame in the XY plane at z = 0 around x 1..width, y 1..height; everything else blocked. */
    private static PortalCells uprightFrame(int width, int height) {
        return (x, y, z) -> {
            if (z != 0 || x < 0 || x > width + 1 || y < 0 || y > height + 1) return Cell.BLOCKED;
            return x == 0 || x == width + 1 || y == 0 || y == height + 1 ? Cell.FRAME : Cell.OPEN;
        };
    }

    @Test
    void framedSquareNextToReceptacleBecomesThePortal() {
        CoreFactory core = CoreFactories.load();
        PortalScan scan = core.transportRules().scanPortal(new GridPosition(2, 0, 0), uprightFrame(3, 3));
        // The frame lies in the XY plane and is reported as plane Z, the axis it faces; the
        // HashSet size shows the 9 cells hold no duplicates.
        assertEquals(PortalPlane.Z, scan.plane());
        assertEquals(9, scan.cells().size());
        assertEquals(9, new HashSet<>(scan.cells()).size());
        assertTrue(scan.cells().contains(new GridPosition(1, 1, 0)));
        assertTrue(scan.cells().contains(new GridPosition(3, 3, 0)));
    }

    @Test
    void floorPortalIsFoundAfterTheUprightPlanesLeak() {
        PortalCells floor = (x, y, z) -> {
            if (y != 0 || x < 0 || x > 4 || z < 0 || z > 4) return Cell.BLOCKED;
            return x == 0 || x == 4 || z == 0 || z == 4 ? Cell.FRAME : Cell.OPEN;
        };
        // Starting on the frame's x = 0 edge, the result must be the horizontal plane Y with all 9
        // cells at y = 0.
        PortalScan scan = rules.scanPortal(new GridPosition(0, 0, 2), floor);
        assertEquals(PortalPlane.Y, scan.plane());
        assertEquals(9, scan.cells().size());
        assertTrue(scan.cells().stream().allMatch(cell -> cell.y() == 0));
    }

    @Test
    void scanFailsOnLeaksOversizeFramesAndNoOpening() {
        // An opening 21 wide is accepted with 21·3 = 63 cells, while 22 in either direction
        // returns null.
        assertEquals(21 * 3, rules.scanPortal(new GridPosition(1, 0, 0), uprightFrame(21, 3)).cells().size());
        assertNull(rules.scanPortal(new GridPosition(1, 0, 0), uprightFrame(22, 3)));
        assertNull(rules.scanPortal(new GridPosition(1, 0, 0), uprightFrame(3, 22)));
        // Blocking one inner cell breaks the frame; an all-open world has no frame and an
        // all-frame world has no opening, so all three return null.
        PortalCells holed = (x, y, z) -> x == 3 && y == 3 && z == 0 ? Cell.BLOCKED : uprightFrame(3, 3).at(x, y, z);
        assertNull(rules.scanPortal(new GridPosition(2, 0, 0), holed));
        assertNull(rules.scanPortal(new GridPosition(0, 0, 0), (x, y, z) -> Cell.OPEN));
        assertNull(rules.scanPortal(new GridPosition(0, 0, 0), (x, y, z) -> Cell.FRAME));
    }

    @Test
    void arrivalIsLowestThenNearestCentreWithHeadroom() {
        List<GridPosition> cells = rules.scanPortal(new GridPosition(2, 0, 0), uprightFrame(3, 3)).cells();
        // The lowest row wins first, then the cell nearest the centre column: (2,1) when every
        // cell qualifies, (1,1) when that one is excluded, and (2,2) when row 1 fails. A predicate
        // matching nothing, or an empty list, gives null.
        assertEquals(new GridPosition(2, 1, 0), rules.portalArrival(cells, cell -> true));
        assertEquals(new GridPosition(1, 1, 0),
                rules.portalArrival(cells, cell -> !cell.equals(new GridPosition(2, 1, 0))));
        assertEquals(new GridPosition(2, 2, 0), rules.portalArrival(cells, cell -> cell.y() > 1));
        assertNull(rules.portalArrival(cells, cell -> false));
        assertNull(rules.portalArrival(List.of(), cell -> true));
    }
}
