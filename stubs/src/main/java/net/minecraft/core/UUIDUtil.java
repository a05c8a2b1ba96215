// Stand-in for Minecraft's UUIDUtil (not served here): only what Draconic Next calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;

import java.util.List;
import java.util.UUID;

public final class UUIDUtil {
    // Four integers, most significant first, as in Minecraft.
    public static final Codec<UUID> CODEC = Codec.INT.listOf().comapFlatMap(
            l -> l.size() == 4 ? DataResult.success(uuidFromIntArray(l.get(0), l.get(1), l.get(2), l.get(3)))
                    : DataResult.error(() -> "UUID needs 4 integers, got " + l),
            u -> {
                long m = u.getMostSignificantBits(), l = u.getLeastSignificantBits();
                return List.of((int) (m >> 32), (int) m, (int) (l >> 32), (int) l);
            });
    public static final StreamCodec<ByteBuf, UUID> STREAM_CODEC = StreamCodec.of((buf, u) -> {
        buf.writeLong(u.getMostSignificantBits());
        buf.writeLong(u.getLeastSignificantBits());
    }, buf -> new UUID(buf.readLong(), buf.readLong()));

    private UUIDUtil() {}

    /**
     * Takes four separate ints here, whereas Minecraft's uuidFromIntArray takes one int array
     * holding the four values.
     */
    public static UUID uuidFromIntArray(int a, int b, int c, int d) {
        return new UUID((long) a << 32 | b & 0xFFFFFFFFL, (long) c << 32 | d & 0xFFFFFFFFL);
    }
}
