/*
 * Names what a bound dislocator stack points at: a player by UUID when the side is `PLAYER`, or
 * half 0 or 1 of a pair sharing one UUID. The compact constructor rejects a null key, a side
 * outside -1 to 1, and a null name or one over 64 characters. It also runs on decode, so input
 * from either codec that breaks these rules is rejected. `linkId` and `partnerId` give the string
 * keys used in `BoundLinkData`.
 */
package net.calvolor.draconicnext.common.transport;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.calvolor.draconicnext.api.transport.BoundLinkKey;

/**
 * One half of a bound Dislocator pair, or a link to a player when the side is
 * {@link #PLAYER}.
 */
public record BoundLink(UUID key, int side, String playerName) {

    public static final int PLAYER = -1;

    public BoundLink {
        Objects.requireNonNull(key);
        if (side < PLAYER || side > 1) {
            throw new IllegalArgumentException("Invalid bound dislocator side");
        }
        if (playerName == null || playerName.length() > 64) {
            throw new IllegalArgumentException("Invalid bound player name");
        }
    }

    public static BoundLink player(UUID player, String name) {
        return new BoundLink(player, PLAYER, name);
    }

    public boolean isPlayer() {
        return side == PLAYER;
    }

    /**
     * The side is passed as is, so a player link yields a key with side -1.
     */
    public BoundLinkKey pair() {
        return new BoundLinkKey(key, side);
    }

    /** Storage key: the player's UUID for player links, otherwise this half's pair id. */
    public String linkId() {
        return isPlayer() ? key.toString() : pair().id();
    }

    /** Storage key of the partner half. */
    public String partnerId() {
        return pair().partner().id();
    }

    public static final Codec<BoundLink> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUIDUtil.CODEC.fieldOf("key").forGetter(BoundLink::key),
            Codec.intRange(PLAYER, 1).fieldOf("side").forGetter(BoundLink::side),
            Codec.string(0, 64).optionalFieldOf("player_name", "").forGetter(BoundLink::playerName)
    ).apply(instance, BoundLink::new));

    public static final StreamCodec<ByteBuf, BoundLink> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, BoundLink::key,
            ByteBufCodecs.VAR_INT, BoundLink::side,
            ByteBufCodecs.stringUtf8(256), BoundLink::playerName,
            BoundLink::new);
}
