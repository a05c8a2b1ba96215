package net.calvolor.draconicnext.common.guardian;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * Plays the fight's sounds to every player within an explicit range, however far the sound's
 * volume would normally carry. Past its normal reach a sound is brought nearer the listener, in
 * its true direction, so it fades evenly over the whole range.
 */
public final class GuardianSounds {

    private GuardianSounds() {
    }

    /** Plays one of the guardian's own sounds, by name, as a hostile sound. */
    public static void play(ServerLevel level, double x, double y, double z, String name,
                            float volume, float pitch, double range) {
        play(level, x, y, z, GuardianContent.get().sound(name), SoundSource.HOSTILE, volume, pitch, range);
    }

    /** Plays a sound to every player in the level within {@code range} blocks of (x, y, z). */
    public static void play(ServerLevel level, double x, double y, double z, SoundEvent sound,
                            SoundSource source, float volume, float pitch, double range) {
        if (range <= 0.0) {
            return;
        }
        Holder<SoundEvent> holder = BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound);
        double reach = sound.getRange(volume);
        // Beyond its own reach the sound is drawn in proportionally, so it is heard to the range's edge.
        double scale = range > reach ? reach / range : 1.0;
        double limit = range * range;
        long seed = level.getRandom().nextLong();

        for (ServerPlayer player : level.players()) {
            double dx = x - player.getX();
            double dy = y - player.getY();
            double dz = z - player.getZ();
            if (dx * dx + dy * dy + dz * dz > limit) {
                continue;
            }
            player.connection.send(new ClientboundSoundPacket(holder, source,
                    player.getX() + dx * scale, player.getY() + dy * scale, player.getZ() + dz * scale,
                    volume, pitch, seed));
        }
    }
}
