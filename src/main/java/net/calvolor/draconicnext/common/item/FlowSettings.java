/*
 * Holds a low and a high flow rate, neither negative, together with a gate response, and
 * serializes them through a persistence codec and a network stream codec. The compact constructor
 * rejects negative rates and a null response. Both codecs decode an unknown response name or
 * ordinal as SMOOTH instead of failing.
 */
package net.calvolor.draconicnext.common.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

import net.minecraft.network.codec.StreamCodec;
import net.calvolor.draconicnext.api.machine.FlowGateController;

public record FlowSettings(long low, long high, FlowGateController.Response response) {
    /**
     * Makes negative rates fail as a DataResult error while decoding, before the constructor would
     * throw.
     */
    private static final Codec<Long> RATE = Codec.LONG.validate(value -> value >= 0
            ? DataResult.success(value)
            : DataResult.error(() -> "Negative flow rate"));

    /**
     * Matches by exact enum name; an unknown name decodes as SMOOTH.
     */
    private static final Codec<FlowGateController.Response> RESPONSE = Codec.STRING.xmap(
            FlowSettings::response,
            FlowGateController.Response::name
    );

    /**
     * A missing response field defaults to SMOOTH.
     */
    public static final Codec<FlowSettings> CODEC = RecordCodecBuilder.create(
            instance -> instance.group(
                    RATE.fieldOf("low").forGetter(FlowSettings::low),
                    RATE.fieldOf("high").forGetter(FlowSettings::high),
                    RESPONSE.optionalFieldOf("response", FlowGateController.Response.SMOOTH)
                            .forGetter(FlowSettings::response)
            ).apply(instance, FlowSettings::new)
    );

    public static final StreamCodec<ByteBuf, FlowSettings> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> {
                buffer.writeLong(value.low);
                buffer.writeLong(value.high);
                // The response goes out as its ordinal in one byte, so both sides must share the
                // enum order. A negative long read back makes the constructor throw.
                buffer.writeByte(value.response.ordinal());
            },
            buffer -> new FlowSettings(
                    buffer.readLong(),
                    buffer.readLong(),
                    response(buffer.readUnsignedByte())
            )
    );

    public FlowSettings {
        if (low < 0 || high < 0) throw new IllegalArgumentException("Negative flow rate");
        response = Objects.requireNonNull(response);
    }

    /**
     * A case-sensitive linear scan over the enum names, falling back to SMOOTH when nothing
     * matches.
     */
    public static FlowGateController.Response response(String value) {
        for (FlowGateController.Response response : FlowGateController.Response.values()) {
            if (response.name().equals(value)) return response;
        }
        return FlowGateController.Response.SMOOTH;
    }

    private static FlowGateController.Response response(int value) {
        FlowGateController.Response[] responses = FlowGateController.Response.values();
        // The byte is read unsigned (0-255), so any ordinal past the last constant, e.g. 200, also
        // decodes as SMOOTH.
        return value >= 0 && value < responses.length ? responses[value] : FlowGateController.Response.SMOOTH;
    }
}
