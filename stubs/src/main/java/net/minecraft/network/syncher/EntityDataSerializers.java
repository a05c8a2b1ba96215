// Stand-in for Minecraft's EntityDataSerializers (not served here): the serializers of synced entity values.
package net.minecraft.network.syncher;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import org.joml.Vector3f;
import org.joml.Vector3fc;

import java.util.Optional;

/**
 * Minecraft's own class registers each serializer under a numeric id so the network can name it,
 * and can look one up by that id; this stub keeps no such ids.
 */
public final class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = EntityDataSerializer.forValueType(ByteBufCodecs.BYTE);
    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.forValueType(ByteBufCodecs.VAR_INT);
    public static final EntityDataSerializer<Long> LONG = EntityDataSerializer.forValueType(ByteBufCodecs.VAR_LONG);
    public static final EntityDataSerializer<Float> FLOAT = EntityDataSerializer.forValueType(ByteBufCodecs.FLOAT);
    public static final EntityDataSerializer<String> STRING = EntityDataSerializer.forValueType(ByteBufCodecs.STRING_UTF8);
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.forValueType(ByteBufCodecs.BOOL);
    public static final EntityDataSerializer<Optional<BlockPos>> OPTIONAL_BLOCK_POS = EntityDataSerializer.forValueType(
            ByteBufCodecs.optional(ByteBufCodecs.LONG.map(BlockPos::of, BlockPos::asLong)));
    public static final EntityDataSerializer<Vector3fc> VECTOR3 = new EntityDataSerializer<>() {
        @Override
        public StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, Vector3fc> codec() {
            return StreamCodec.<io.netty.buffer.ByteBuf, Vector3fc>of((buf, v) -> {
                buf.writeFloat(v.x());
                buf.writeFloat(v.y());
                buf.writeFloat(v.z());
            }, buf -> new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat()));
        }

        @Override
        public Vector3fc copy(Vector3fc value) {
            return new Vector3f(value);
        }
    };

    private EntityDataSerializers() {
    }
}
