package net.calvolor.draconicnext.api.crystal;

import java.util.Objects;

/** A block face that a wireless crystal serves; {@code side} is a direction's 3D data value. */
public record WirelessReceiver(GridPosition position, int side) {
    public WirelessReceiver {
        Objects.requireNonNull(position, "position");
        if (side < 0 || side > 5) throw new IllegalArgumentException("Invalid receiver side: " + side);
    }
}
