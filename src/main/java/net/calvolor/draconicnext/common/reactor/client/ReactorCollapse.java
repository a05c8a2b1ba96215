package net.calvolor.draconicnext.common.reactor.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.reactor.ReactorPhase;
import net.calvolor.draconicnext.common.client.shader.ShaderSettings;
import net.calvolor.draconicnext.common.reactor.ReactorCollapsePayload;
import net.calvolor.draconicnext.common.reactor.ReactorCoreBlockEntity;

import org.jspecify.annotations.Nullable;

/**
 * Client-side tracking of reactor collapses and detonations: the core's
 * contraction, the sky's reaction, the screen distortion and the camera shake.
 *
 * <p>Events are fed by server packets ({@link #accept}) and by cores loaded on
 * the client ({@link #local}). An event that stops receiving updates fades out
 * on its own in {@link #tick}, and a detonated one is dropped after
 * {@link #AFTERMATH} ticks.
 */
public final class ReactorCollapse {
    /** Length of the collapse countdown in ticks. */
    static final int COLLAPSE = ReactorCollapsePayload.COLLAPSE_TICKS;
    /** Ticks an event is kept after its detonation. */
    static final int AFTERMATH = 280;
    /** Ticks without an update before an event starts fading. */
    private static final int STALE = 40;
    /** Ticks a stale event takes to fade out. */
    private static final int FADE = 20;
    /** Distance within which a collapsing core shakes the camera. */
    private static final double SHAKE_RANGE = 320.0;
    /** Distance within which an event distorts the view. */
    private static final double LENS_RANGE = 288.0;
    /** Distance from which the sky point starts to show. */
    private static final float POINT_NEAR = 192.0f;
    /** Distance at which the sky point is fully shown. */
    private static final float POINT_FAR = 448.0f;
    /** Camera shake strength during the collapse. */
    private static final float SHAKE_COLLAPSE = 0.5f;
    /** Camera shake strength after the detonation. */
    private static final float SHAKE_JOLT = 1.3f;

    /** A tracked collapse or detonation at one core. */
    static final class Event {
        final BlockPos pos;
        final Vec3 centre;
        final float seed;
        /** Ticks left on the countdown before the detonation. */
        float ticksLeft = COLLAPSE;
        /** The core's diameter, held at least 0.25. */
        float diameter = 1.0f;

        /** Radius within which the sky reacts; 0 or less disables it. */
        int skyRadius;
        /**
         * Stays -1 until a server update sets it. An event started only by a local core therefore
         * counts as large().
         */
        int blastRadius = -1;

        /**
         * -1 until detonated, then counts up once per tick. Stale counts ticks since the last
         * update. FadeO holds the previous tick's fade for interpolation.
         */
        int detonationAge = -1;
        int stale;
        float fade = 1.0f;
        float fadeO = 1.0f;

        Event(BlockPos pos) {
            this.pos = pos.immutable();
            this.centre = Vec3.atCenterOf(pos);
            this.seed = seed(pos);
        }

        /** Collapse progress from 0 to 1, scaled by the fade; 1 once detonated. */
        float progress(float partialTick) {
            if (detonationAge >= 0) return 1.0f;
            // With ticksLeft at half of COLLAPSE and no partial tick, this gives 0.5.
            float p = 1.0f - (ticksLeft - partialTick) / COLLAPSE;
            return Mth.clamp(p, 0.0f, 1.0f) * Mth.lerp(partialTick, fadeO, fade);
        }

        /** Ticks since the detonation, or -1 before it. */
        float sinceDetonation(float partialTick) {
            return detonationAge < 0 ? -1.0f : detonationAge + partialTick;
        }

        /** Whether the blast radius is nonzero. */
        boolean large() {
            return blastRadius != 0;
        }
    }

    private static final List<Event> EVENTS = new ArrayList<>();
    private static @Nullable ClientLevel level;

    private ReactorCollapse() {
    }

    /**
     * Folds a server update into the event for the reactor it names, or starts
     * one. Updates for a different dimension than the current level are ignored.
     */
    public static void accept(ReactorCollapsePayload payload) {
        ClientLevel current = Minecraft.getInstance().level;
        // Updates for other dimensions are dropped, since the event's position would be read in
        // the wrong level.
        if (current == null || !current.dimension().identifier().equals(payload.dimension())) {
            return;
        }
        // Switching levels clears the events before this one is added.
        follow(current);

        Event event = event(payload.pos());
        event.skyRadius = payload.skyRadius();
        event.blastRadius = payload.blastRadius();
        event.diameter = Math.max(0.25f, payload.coreDiameter());
        event.stale = 0;

        if (payload.detonated()) {
            detonate(event);
        } else if (event.detonationAge < 0) {
            event.ticksLeft = payload.ticksLeft();
            // Restores full strength to an event that had started fading for lack of updates.
            event.fade = Math.max(event.fade, 1.0f);
        }
    }

    /**
     * Drives the event of a core loaded in the current client level from the
     * core's own countdown and detonation state.
     */
    static void local(ReactorCoreBlockEntity core) {
        // Only cores in the level the player is in are used. A core held by another level is
        // ignored.
        if (!(core.getLevel() instanceof ClientLevel coreLevel) || coreLevel != Minecraft.getInstance().level) {
            return;
        }
        follow(coreLevel);

        if (core.detonationAge() >= 0) {
            // Start the detonation whether the packet or the core reported it first.
            Event event = find(core.getBlockPos());
            // A core first seen more than 20 ticks into its detonation starts nothing. An event
            // that is already detonating is not restarted.
            if (core.detonationAge() < 20 && (event == null || event.detonationAge < 0)) {
                detonate(event == null ? event(core.getBlockPos()) : event);
            }
            return;
        }

        float progress = progress(core, 0.0f);
        // No event is created for a core that is not counting down beyond hope.
        if (progress <= 0.0f) return;

        Event event = event(core.getBlockPos());
        event.ticksLeft = core.explosionCountdown();
        event.diameter = (float) Math.max(0.25, core.controller().coreDiameter());
        event.stale = 0;
        event.fade = 1.0f;
    }

    private static void detonate(Event event) {
        // A detonation is started only once. Later reports leave its age running.
        if (event.detonationAge >= 0) return;
        event.detonationAge = 0;
        event.ticksLeft = 0.0f;
        event.fadeO = 1.0f;
        event.fade = 1.0f;
    }

    private static Event event(BlockPos pos) {
        Event event = find(pos);
        if (event == null) {
            // There is at most one event per position, because events are always looked up before
            // one is added.
            EVENTS.add(event = new Event(pos));
        }
        return event;
    }

    private static @Nullable Event find(BlockPos pos) {
        for (Event event : EVENTS) {
            if (event.pos.equals(pos)) return event;
        }
        return null;
    }

    private static void follow(@Nullable ClientLevel current) {
        // This is a reference comparison. Any change of level, including to null, discards every
        // event.
        if (current != level) {
            EVENTS.clear();
            level = current;
        }
    }

    static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        follow(minecraft.level);
        // While paused, no countdown, fading or aftermath advances.
        if (minecraft.level == null || minecraft.isPaused()) return;

        EVENTS.removeIf(event -> {
            // The previous fade is captured before this tick changes it, so progress() can
            // interpolate between the two.
            event.fadeO = event.fade;
            if (event.detonationAge >= 0) {
                // A detonated event never goes stale. It is removed after AFTERMATH + 1 ticks of
                // age.
                return ++event.detonationAge > AFTERMATH;
            }
            event.ticksLeft = Math.max(0.0f, event.ticksLeft - 1.0f);
            if (++event.stale > STALE) {
                // After STALE ticks without an update, fade loses 0.05 per tick. That runs out in
                // about FADE ticks.
                event.fade -= 0.05f;
            }
            return event.fade <= 0.0f;
        });
    }

    static boolean active() {
        return !EVENTS.isEmpty();
    }

    /** A per-reactor phase, so two cores collapsing at once are not the same motion. */
    public static float seed(BlockPos pos) {
        // The masked hash lies between 0 and 1023, so the seed lies between 0 and about 378.5.
        return (pos.hashCode() & 1023) * 0.37f;
    }

    /**
     * How far a beyond-hope core's countdown has run, from 0 to 1; 0 for any
     * other core or once it has detonated.
     */
    public static float progress(ReactorCoreBlockEntity core, float partialTick) {
        if (core.detonationAge() >= 0
                || core.controller().snapshot().phase() != ReactorPhase.BEYOND_HOPE) {
            return 0.0f;
        }
        int countdown = core.explosionCountdown();
        // A countdown outside 0 to COLLAPSE counts as no progress.
        if (countdown < 0 || countdown > COLLAPSE) return 0.0f;
        return Mth.clamp(1.0f - (countdown - partialTick) / COLLAPSE, 0.0f, 1.0f);
    }

    /**
     * The scale factor applied to the core at this progress: a smoothstep shrink
     * with a tremor on top that grows with the progress. Exactly 1 at progress 0.
     */
    public static float contraction(float progress, float time, float seed) {
        if (progress <= 0.0f) return 1.0f;
        float smooth = progress * progress * (3.0f - 2.0f * progress);
        float tremor = 0.026f * Mth.sin(time * 0.31f + seed)
                + 0.018f * Mth.sin(time * 0.77f + seed * 2.3f)
                + 0.012f * Mth.sin(time * 1.93f + seed * 0.7f);
        // At progress 1 the smoothstep gives 1, so the base scale is 0.58. The tremor sums to at
        // most 0.056 and is scaled by 1.7, giving about ±0.095.
        return 1.0f - 0.42f * smooth + tremor * (0.3f + progress * 1.4f) * progress;
    }

    /** The player's current screen effect scale setting. */
    static float distortionScale() {
        return Minecraft.getInstance().options.screenEffectScale().get().floatValue();
    }

    /** Whether flashes should be toned down, per the accessibility and shader options. */
    static boolean gentle() {
        return Minecraft.getInstance().options.hideLightningFlash().get()
                || !ShaderSettings.reactorFlashes();
    }

    /**
     * What the sky rendering needs about the strongest event in view.
     *
     * @param tint    how much of the sky is tinted
     * @param r g b   the tint colour
     * @param glitch  strength of the tearing
     * @param flicker how much of it is tearing this frame
     * @param flash   brightness of the detonation flash
     * @param glow    brightness of the afterglow
     * @param starDim how far the stars are dimmed
     * @param point   strength of the point towards the core
     * @param dx,dy,dz the normalised direction towards the core
     * @param shell   progress of the expanding shell after a large detonation
     * @param weight  the event's distance weight for the sky
     * @param gentle  whether the toned-down flash is in use
     */
    public record Sky(float tint, float r, float g, float b, float glitch, float flicker,
                      float flash, float glow, float starDim, float point, float dx, float dy, float dz,
                      float shell, float weight, boolean gentle) {
    }

    /** How much the sky answers to an event at this distance, falling to 0 at its sky radius. */
    static float skyWeight(Event event, Vec3 eye) {
        if (event.skyRadius <= 0) return 0.0f;
        double d = eye.distanceTo(event.centre);
        // A viewer halfway to the sky radius gets 0.5^0.6, about 0.66. The 0.6 exponent keeps the
        // weight high until close to the edge.
        return (float) Math.pow(Mth.clamp(1.0 - d / event.skyRadius, 0.0, 1.0), 0.6);
    }

    /** The flash's peak at a given sky weight. */
    static float flashPeak(float weight) {
        // Any weight above 0 yields at least 0.25. For example, a weight of 0.5 gives 0.4375.
        return weight <= 0.0f ? 0.0f : 0.25f + 0.75f * weight * weight;
    }

    public static @Nullable Sky sky(float partialTick) {
        if (EVENTS.isEmpty()) return null;
        Minecraft minecraft = Minecraft.getInstance();
        Vec3 eye = minecraft.gameRenderer.mainCamera().position();

        // Pick the event with the highest distance-weighted progress, so a distant
        // reactor does not outvote a near one.
        Event best = null;
        float bestScore = 0.0f, bestWeight = 0.0f;
        for (Event event : EVENTS) {
            float weight = skyWeight(event, eye);
            // A detonated event scores its full weight, so it beats any collapsing event at the
            // same distance.
            float score = weight * Math.max(event.progress(partialTick),
                    event.detonationAge >= 0 ? 1.0f : 0.0f);
            if (score > bestScore) {
                best = event;
                bestScore = score;
                bestWeight = weight;
            }
        }
        if (best == null) return null;

        boolean gentle = gentle();
        float gate = bestWeight;
        float c = best.progress(partialTick);
        float since = best.sinceDetonation(partialTick);
        // The game time is wrapped so the float keeps sub-tick precision over long worlds.
        float time = (minecraft.level == null ? 0 : minecraft.level.getGameTime() % 24000L) + partialTick;

        // During the collapse the tint shifts from orange towards blue-white.
        float fill = smooth(0.4f, 0.8f, c);
        float r = Mth.lerp(fill, 1.0f, 0.66f);
        float g = Mth.lerp(fill, 0.46f, 0.80f);
        float b = Mth.lerp(fill, 0.28f, 1.0f);
        float flash = 0, glow = 0, shell = 0, tint, glitch, point;
        // Far is 0 within POINT_NEAR and 1 beyond POINT_FAR, so the sky point shows only for
        // distant viewers.
        float far = smooth(POINT_NEAR, POINT_FAR, (float) eye.distanceTo(best.centre));
        if (since < 0) {
            tint = 0.5f * (float) Math.pow(c, 1.6) * gate;
            glitch = smooth(0.75f, 1.0f, c) * gate;
            point = gate * c * c * far;
        } else {
            // A blast with a zero radius is shown at 30% of the flash, glow and ring strength.
            float size = best.large() ? 1.0f : 0.30f;
            flash = flash(since, gentle) * flashPeak(gate) * size;
            glow = afterglow(since) * gate * size;
            shell = best.large() ? Mth.clamp(since / 150.0f, 0.0f, 1.0f) : 0.0f;

            // Tearing and the point fade out over the first 16 ticks.
            float fast = Math.max(0.0f, 1.0f - since / 16.0f);
            glitch = fast * gate;
            tint = Math.max(0.5f * gate * fast, glow * 0.7f);
            point = gate * fast * far;
            // The colour cools from blue-white towards a warm tone over the aftermath.
            float cool = Mth.clamp(since / AFTERMATH, 0.0f, 1.0f);
            r = Mth.lerp(cool, 0.78f, 1.0f);
            g = Mth.lerp(cool, 0.86f, 0.78f);
            b = Mth.lerp(cool, 1.0f, 0.60f);
        }

        float flicker = gentle ? 0.0f : flicker(glitch, time, best.seed);

        // Direction towards the core, kept at least 3 degrees above the horizon.
        Vec3 toward = best.centre.subtract(eye);
        double horizontal = Math.sqrt(toward.x * toward.x + toward.z * toward.z);
        // The tangent of 3 degrees is about 0.052, so a core 100 blocks away horizontally is aimed
        // at least 5.2 blocks up.
        double minY = horizontal * Math.tan(Math.toRadians(3.0));
        Vec3 dir = new Vec3(toward.x, Math.max(toward.y, minY), toward.z);
        // A zero vector, as when the eye is at the centre, cannot be normalised, so straight up is
        // used instead.
        dir = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : dir.normalize();
        if (horizontal < 16.0) {
            // Nearly beneath the core: blend towards straight up.
            dir = dir.lerp(new Vec3(0, 1, 0), 1.0 - horizontal / 16.0).normalize();
        }

        // The stars dim with the collapse, or with the flash and glow once detonated.
        float darken = Math.max(c * gate, flash + glow);
        return new Sky(Math.clamp(tint, 0, 1), r, g, b,
                Math.clamp(glitch, 0, 1), flicker, Math.clamp(flash, 0, 1),
                Math.clamp(glow, 0, 1), Math.clamp(darken, 0, 1), point,
                (float) dir.x, (float) dir.y, (float) dir.z,
                shell, gate, gentle);
    }

    /**
     * Flash brightness: a smooth rise, a six-tick hold, then an exponential
     * decay. With {@code gentle} the rise is slower and the peak lower.
     */
    static float flash(float since, boolean gentle) {
        int rise = gentle ? 20 : 4;
        float peak = gentle ? 0.35f : 1.0f;
        // Without gentle, the flash peaks at tick 4 and holds until tick 10. It then falls to
        // e^-1, about 0.37, by tick 28.
        if (since < rise) return peak * smooth(0.0f, rise, since);
        if (since < rise + 6) return peak;
        return peak * (float) Math.exp(-(since - rise - 6.0f) / 18.0);
    }

    /** A glow that swells over 40 ticks, decays slowly and is gone by {@link #AFTERMATH}. */
    static float afterglow(float since) {
        float swell = smooth(0.0f, 40.0f, since);
        // The last factor fades the glow out between tick 196 and AFTERMATH, so it is exactly 0
        // from AFTERMATH on.
        return 0.85f * swell * (float) Math.exp(-since / 110.0)
                * (1.0f - smooth(196.0f, AFTERMATH, since));
    }

    /**
     * Random tearing: rolled once every seven ticks against the glitch strength,
     * and shown only during the first half of each step.
     */
    static float flicker(float glitch, float time, float seed) {
        if (glitch <= 0.0f) return 0.0f;
        // Every tick in the same seven-tick step rolls the same hash, so a tear lasts about 3.5
        // ticks.
        int step = (int) Math.floor(time / 7.0f);
        float roll = hash(step * 12.9898f + seed);
        float within = (time - step * 7.0f) / 7.0f;
        return roll < glitch * 0.55f && within < 0.5f
                ? glitch * (0.45f + 0.55f * hash(step * 78.233f + seed)) : 0.0f;
    }

    private static float hash(float x) {
        float s = Mth.sin(x) * 43758.5453f;
        // This keeps the fractional part, so the result lies in [0, 1).
        return s - (float) Math.floor(s);
    }

    /** Hermite smooth between {@code from} and {@code to}. */
    static float smooth(float from, float to, float x) {
        float t = Mth.clamp((x - from) / (to - from), 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * A view distortion around an event: a contracting sphere of {@code radius}
     * before the detonation, an expanding ring of {@code ringRadius} after it.
     */
    record Lens(Vec3 centre, float radius, float strength, float shimmer, float ringRadius, float ring) {
    }

    /** The distortion of the nearest event within {@link #LENS_RANGE}, or null. */
    static @Nullable Lens lens(Vec3 eye, float partialTick) {
        float scale = distortionScale();
        if (scale <= 0.0f) return null;
        Lens best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Event event : EVENTS) {
            double d = eye.distanceTo(event.centre);
            // Only an event nearer than the current best replaces it, so the nearest event in
            // range wins.
            if (d > LENS_RANGE || d >= bestDistance) continue;
            // Strength falls off gently with distance. Halfway to LENS_RANGE, near is about 0.71.
            float near = (float) Math.sqrt(1.0 - d / LENS_RANGE);
            float since = event.sinceDetonation(partialTick);
            Lens candidate;
            if (since < 0) {
                float c = event.progress(partialTick);
                if (c <= 0.0f) continue;
                // A time and seed of 0 zero every tremor term, so the lens radius shrinks
                // smoothly.
                float radius = (event.diameter / 2.0f) * contraction(c, 0.0f, 0.0f);
                candidate = new Lens(event.centre, radius,
                        (float) Math.pow(c, 1.3) * near * scale,
                        smooth(0.1f, 0.9f, c) * near * scale, 0.0f, 0.0f);
            } else {
                // The ring exists only for the first 40 ticks after the detonation.
                if (since > 40.0f) continue;
                // The ring expands with an ease-out over 40 ticks and fades as it goes.
                float k = 1.0f - (1.0f - since / 40.0f) * (1.0f - since / 40.0f);
                // The ring is at least 8 blocks wide, including when the blast radius is -1 or 0.
                float radius = Math.max(8, event.blastRadius) * k;
                candidate = new Lens(event.centre, 0.0f, 0.0f, 0.0f, radius,
                        (1.0f - since / 40.0f) * near * scale * (event.large() ? 1.0f : 0.4f));
            }
            best = candidate;
            bestDistance = d;
        }
        return best;
    }

    /**
     * Yaw and pitch offsets for the camera from the strongest event, or null for
     * a still camera. Off unless the camera shake setting is enabled.
     */
    public static float @Nullable [] cameraShake(float partialTick) {
        if (EVENTS.isEmpty() || !ShaderSettings.reactorCameraShake()) return null;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.getCameraEntity() == null) return null;
        Vec3 eye = minecraft.getCameraEntity().getEyePosition(partialTick);

        // Strongest wins rather than summing.
        float amplitude = 0.0f, seed = 0.0f;
        for (Event event : EVENTS) {
            double d = eye.distanceTo(event.centre);
            float since = event.sinceDetonation(partialTick);
            float shake;
            if (since < 0) {
                float near = (float) Mth.clamp(1.0 - d / SHAKE_RANGE, 0.0, 1.0);
                float c = event.progress(partialTick);
                shake = SHAKE_COLLAPSE * c * c * near * near;
            } else {
                // Larger blasts are felt further away, reaching four times their radius when that
                // exceeds SHAKE_RANGE.
                double reach = Math.max(SHAKE_RANGE, event.blastRadius * 4.0);
                float near = (float) Mth.clamp(1.0 - d / reach, 0.0, 1.0);
                shake = SHAKE_JOLT * (event.large() ? 1.0f : 0.4f) * near * near
                        * (float) Math.exp(-since / 14.0);
            }
            if (shake > amplitude) {
                amplitude = shake;
                seed = event.seed;
            }
        }
        amplitude *= distortionScale();
        // Negligible shakes return null, so the camera is left untouched.
        if (amplitude < 0.002f) return null;

        // The game time is wrapped so the float keeps enough precision for the fast sine terms.
        float t = minecraft.level.getGameTime() % 100_000L + partialTick;
        // Different rates per axis so the motion reads as a rattle rather than a sweep.
        float yaw = (Mth.sin(t * 1.21f + seed) + 0.45f * Mth.sin(t * 2.83f + seed * 3.0f)) * amplitude * 0.60f;
        float pitch = (Mth.cos(t * 1.07f + seed * 2.0f) + 0.45f * Mth.sin(t * 2.41f + seed)) * amplitude * 0.45f;
        return new float[]{yaw, pitch};
    }
}
