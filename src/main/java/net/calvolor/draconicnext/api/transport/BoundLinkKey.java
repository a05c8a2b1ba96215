/*
 * Names one end of a bound pair as a shared UUID plus side 0 or 1; partner flips the side, and id
 * renders the key followed by /a or /b.
 */
package net.calvolor.draconicnext.api.transport;

import java.util.Objects;
import java.util.UUID;

public record BoundLinkKey(UUID key, int side) {
    public BoundLinkKey {
        Objects.requireNonNull(key);
        if (side != 0 && side != 1) {
            throw new IllegalArgumentException("Bound dislocator side must be 0 or 1");
        }
    }

    public BoundLinkKey partner() {
        return new BoundLinkKey(key, 1 - side);
    }

    public char label() {
        return side == 0 ? 'a' : 'b';
    }

    public String id() {
        return key + "/" + label();
    }
}
