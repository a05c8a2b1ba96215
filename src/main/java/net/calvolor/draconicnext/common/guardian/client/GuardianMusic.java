/*
 * Plays the guardian-fight soundtrack on the client using static state: the current MusicStage,
 * one playing Track, tracks still fading out, a volume multiplier and a start countdown. setStage
 * handles stage changes. Ordinary changes crossfade; dying stages cut all sound at once and arm a
 * delay before the death cue. tick retires faded tracks, keeps vanilla music stopped, counts down
 * the delay and starts or restarts the stage's track. Each Track works out its own volume per
 * sound tick. When the fight music ends, vanilla's next-song delay is written by reflection so
 * vanilla music returns after a chosen gap.
 */
package net.calvolor.draconicnext.common.guardian.client;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.calvolor.draconicnext.api.guardian.MusicStage;
import net.calvolor.draconicnext.common.DraconicNext;

final class GuardianMusic {
    private static final int CROSSFADE_TICKS = 20;
    private static final int DEATH_FADE_TICKS = 160;
    private static final int DEATH_CUE_DELAY = 30;
    private static final int CHANNEL_START_GRACE_TICKS = 20;
    private static final int PLAYBACK_END_GRACE_TICKS = 40;
    /**
     * Null when the field cannot be reached. releaseVanillaMusic then does nothing.
     */
    private static final Field NEXT_SONG_DELAY = findNextSongDelay();

    private static MusicStage stage = MusicStage.NONE;
    private static Track playing;
    private static final List<Track> fading = new ArrayList<>();
    /**
     * Clamped to 0..1 by the setter and applied by every Track on each of its ticks.
     */
    private static float externalVolume = 1.0F;
    /**
     * Ticks tick() waits before starting the stage's track. Only a dying stage sets it, to 30.
     */
    private static int startDelay;

    private GuardianMusic() {}

    static void setExternalVolume(float volume) {
        externalVolume = Math.max(0.0F, Math.min(1.0F, volume));
    }

    static void setStage(MusicStage newStage) {
        // A repeated stage is ignored, so calling this every tick does not restart fades.
        if (newStage == stage) {
            return;
        }
        MusicStage previous = stage;
        stage = newStage;
        startDelay = 0;
        // Dying stages stop everything at once, with no fade, and hold the death cue back by
        // DEATH_CUE_DELAY ticks.
        if (newStage.dying()) {
            if (playing != null) {
                stop(playing);
            }
            playing = null;
            for (Track track : fading) {
                stop(track);
            }
            fading.clear();
            startDelay = DEATH_CUE_DELAY;
            return;
        }
        if (playing != null) {
            // A track fading into silence after a death takes 160 ticks. Any other change
            // crossfades over 20.
            playing.fadeOut(newStage == MusicStage.NONE && previous.dying() ? DEATH_FADE_TICKS : CROSSFADE_TICKS);
            fading.add(playing);
            playing = null;
        }
        if (newStage == MusicStage.NONE) {
            // Vanilla music may come back 160 ticks after a death, or 100 ticks after an ordinary
            // end.
            releaseVanillaMusic(previous.dying() ? DEATH_FADE_TICKS : CROSSFADE_TICKS * 5);
        }
    }

    private static void clear() {
        stage = MusicStage.NONE;
        externalVolume = 1.0F;
        startDelay = 0;
        if (playing != null) {
            stop(playing);
        }
        playing = null;
        for (Track track : fading) {
            stop(track);
        }
        fading.clear();
    }

    private static void stop(Track track) {
        // Marks the instance stopped as well as asking the sound manager to stop it.
        track.finish();
        Minecraft.getInstance().getSoundManager().stop(track);
    }

    private static void releaseVanillaMusic(int delay) {
        if (NEXT_SONG_DELAY == null) {
            return;
        }
        try {
            NEXT_SONG_DELAY.setInt(Minecraft.getInstance().getMusicManager(), delay);
        } catch (IllegalAccessException | RuntimeException ignored) {
            // Vanilla music then simply keeps its own schedule.
        }
    }

    private static Field findNextSongDelay() {
        try {
            Field field = MusicManager.class.getDeclaredField("nextSongDelay");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            LogUtils.getLogger()
                    .warn("Could not access MusicManager.nextSongDelay; vanilla music resumes on its own schedule after guardian fights", exception);
            return null;
        }
    }

    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Having no level or player means the world was left, so any leftover fight state is
        // reset.
        if (mc.level == null || mc.player == null) {
            if (stage != MusicStage.NONE || playing != null || !fading.isEmpty()) {
                clear();
                releaseVanillaMusic(CROSSFADE_TICKS * 5);
            }
            return;
        }
        // A track counts as faded once its fade-out reaches 0 or it has been stopped.
        fading.removeIf(track -> {
            if (track.faded()) {
                stop(track);
                return true;
            }
            return false;
        });
        if (stage == MusicStage.NONE && fading.isEmpty()) {
            return;
        }
        // Vanilla music is paused for the entire guardian encounter; otherwise it can start between successive guardian tracks.
        mc.getMusicManager().stopPlaying();
        if (stage == MusicStage.NONE) {
            return;
        }
        if (startDelay > 0) {
            startDelay--;
            return;
        }
        if (playing != null) {
            // The grace periods stop a just-queued sound from looking ended before it starts, and
            // let a track run up to 40 ticks past its stage duration.
            boolean channelEnded = playing.age > CHANNEL_START_GRACE_TICKS && !mc.getSoundManager().isActive(playing);
            boolean durationElapsed = playing.age > stage.durationTicks() + PLAYBACK_END_GRACE_TICKS;
            if (durationElapsed) {
                stop(playing);
                playing = null;
            } else if (channelEnded) {
                // The sound finished on its own; the stage's track is started again below.
                playing = null;
            }
        }
        if (playing == null && stage.track() != null) {
            SoundEvent event = BuiltInRegistries.SOUND_EVENT.getValue(DraconicNext.id("guardian_" + stage.track()));
            if (event != null) {
                // With nothing fading the track starts at full volume on its first tick. Otherwise
                // it fades in over 20 ticks to overlap the fading tracks.
                playing = new Track(event, fading.isEmpty() ? 1 : CROSSFADE_TICKS);
                mc.getSoundManager().play(playing);
            }
        }
    }

    /** One registered guardian song; finite cues clear their handle when the sound engine stops the channel. */
    private static final class Track extends AbstractTickableSoundInstance {
        private int age;
        private final int fadeIn;
        /**
         * -1 means not fading, a positive value counts down, and 0 means silent.
         */
        private int fadeOut = -1;
        private int fadeOutLength = 1;

        private Track(SoundEvent event, int fadeIn) {
            super(event, SoundSource.MUSIC, SoundInstance.createUnseededRandom());
            this.fadeIn = Math.max(1, fadeIn);
            this.looping = false;
            this.delay = 0;
            // Starts near-silent. tick() sets the real volume.
            this.volume = 0.01F;
            this.pitch = 1.0F;
            this.relative = true;
            this.attenuation = Attenuation.NONE;
        }

        void fadeOut(int ticks) {
            fadeOutLength = Math.max(1, ticks);
            fadeOut = fadeOutLength;
        }

        boolean faded() {
            return fadeOut == 0 || isStopped();
        }

        void finish() {
            stop();
        }

        @Override
        public void tick() {
            age++;
            // For example, fadeOut(20) then 10 ticks gives out = 10 / 20 = 0.5, which multiplies
            // the fade-in and external volume.
            float in = Math.min(1.0F, age / (float) fadeIn);
            float out = 1.0F;
            if (fadeOut > 0) {
                fadeOut--;
                out = fadeOut / (float) fadeOutLength;
            } else if (fadeOut == 0) {
                out = 0.0F;
            }
            // The small floor keeps the volume above zero while faded.
            volume = Math.max(0.0001F, in * out * externalVolume);
            // The track stops itself if the player disappears before GuardianMusic.tick clears it.
            if (Minecraft.getInstance().player == null) {
                stop();
            }
        }
    }
}
