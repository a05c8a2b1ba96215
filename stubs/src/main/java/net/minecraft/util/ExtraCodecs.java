// Stand-in for Minecraft's ExtraCodecs (not served here): only what Draconic Next calls.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import org.joml.Vector3f;
import org.joml.Vector3fc;

import java.util.List;

public final class ExtraCodecs {
    public static final Codec<Vector3fc> VECTOR3F = Codec.FLOAT.listOf().comapFlatMap(
            l -> l.size() == 3 ? DataResult.<Vector3fc>success(new Vector3f(l.get(0), l.get(1), l.get(2)))
                    : DataResult.error(() -> "Vector3f needs 3 numbers, got " + l),
            v -> List.of(v.x(), v.y(), v.z()));

    // An RGB colour as an integer, or as a list of 3 floats (0..1); always written as the integer.
    public static final Codec<Integer> RGB_COLOR_CODEC = Codec.INT;

    private ExtraCodecs() {}
}
