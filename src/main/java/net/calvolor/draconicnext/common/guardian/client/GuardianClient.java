/*
 * Wires the guardian's client side: it registers renderers for the guardian's entities and its
 * crystal block entity, adds client tick handlers and a HUD element for the title overlay, and
 * installs an adapter through which common guardian code reaches sound, music, particles, titles
 * and the boss bar. Its own tick keeps a pause-aware tick counter that the boss bar reads for its
 * animation clock and glitch frames, and it empties the tracked boss bars whenever no level is
 * loaded.
 */
package net.calvolor.draconicnext.common.guardian.client;

import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.WitherBossRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.guardian.MusicStage;
import net.calvolor.draconicnext.common.client.ClientRegistrar;
import net.calvolor.draconicnext.common.client.shader.ShaderSettings;
import net.calvolor.draconicnext.common.guardian.DraconicGuardian;
import net.calvolor.draconicnext.common.guardian.GuardianBarPayload;
import net.calvolor.draconicnext.common.guardian.GuardianClientHooks;
import net.calvolor.draconicnext.common.guardian.GuardianContent;
import net.calvolor.draconicnext.common.guardian.GuardianTitlePayload;

/**
 * Client setup for the guardian: entity and block-entity renderers, client tick handlers and the
 * hooks through which the common guardian code reaches client-only features.
 */
public final class GuardianClient {

    private GuardianClient() {
    }

    /** Client tick counter, advanced while a level is loaded and the game is not paused. */
    private static int clientTicks;

    /** Client ticks counted so far; does not advance while the game is paused. */
    public static int clientTicks() {
        // GuardianBossBar adds the partial tick to this value for its pulses and shield clock, and
        // divides it by three for glitch frames, so ticks 6, 7 and 8 all give glitch frame 2.
        return clientTicks;
    }

    public static void register(ClientRegistrar registrar) {
        final GuardianContent content = GuardianContent.get();

        registrar.entityRenderer(content.guardian.get(), DraconicGuardianRenderer::new);
        registrar.entityRenderer(content.crystal.get(), GuardianCrystalRenderer::new);
        registrar.entityRenderer(content.projectile.get(), GuardianProjectileRenderer::new);
        registrar.entityRenderer(content.implosion.get(), ChaosImplosionRenderer::new);
        registrar.entityRenderer(content.shatter.get(), ChaosCrystalShatterRenderer::new);
        // The vanilla wither renderer is bound to the mod's own wither entity type.
        final EntityRendererProvider wither = WitherBossRenderer::new;
        registrar.entityRenderer(content.wither.get(), wither);

        registrar.blockEntityRenderer(content.chaosCrystalEntity.get(), ChaosCrystalRenderer::new);

        CrystalLinkShaders.register(registrar);

        registrar.clientTick(GuardianClient::tick);
        registrar.clientTick(GuardianMusic::tick);
        registrar.clientTick(GuardianDeathEffects::tick);
        registrar.clientTick(GuardianTitle::tick);
        // The HUD element goes through GuardianBossBar.extractOverlay, which only delegates to
        // GuardianTitle.extract.
        registrar.hudElement(net.calvolor.draconicnext.common.DraconicNext.id("guardian_title"), GuardianBossBar::extractOverlay);

        GuardianClientHooks.install(new Hooks());
    }

    private static void tick() {
        final Minecraft mc = Minecraft.getInstance();
        // With no level, every tracked bar is dropped, so a bar created later starts with its
        // fresh flag set and snaps straight to its targets instead of easing in from stale values.
        if (mc.level == null) {
            GuardianBossBar.clear();
            return;
        }
        // While paused the counter holds still, which freezes the bar's pulses and glitch slices
        // along with it.
        if (!mc.isPaused()) clientTicks++;

    }

    /** Adapter exposing client-side features to the common guardian code. */
    private static final class Hooks implements GuardianClientHooks {

        @Override
        public Player localPlayer() {
            return Minecraft.getInstance().player;
        }

        @Override
        public boolean drawsChargeSiphon() {
            // Uses the same shader switch that makes the boss bar draw its shield through the
            // shader pipeline.
            return ShaderSettings.useShaders();
        }

        @Override
        public void playBeamSound(DraconicGuardian guardian, DoubleSupplier pitch, BooleanSupplier stopped) {
            Minecraft.getInstance().getSoundManager().play(new GuardianBeamSound(guardian, pitch, stopped));
        }

        @Override
        public void playChargeSound(DraconicGuardian guardian, DoubleSupplier progress, BooleanSupplier stopped) {
            // The sound manager ticks the sound; it stops itself once the guardian is removed or
            // the stopped supplier returns true.
            Minecraft.getInstance().getSoundManager().play(
                    new GuardianChargeSound(guardian, progress, stopped));
        }

        @Override
        public void setMusic(MusicStage stage) {
            GuardianMusic.setStage(stage);
        }

        @Override
        public void spawnBeamParticles(Vec3 start, Vec3 end, float power) {
            GuardianBeamParticle.spawnLine(start, end, power);
        }

        @Override
        public void updateBossBar(GuardianBarPayload info) {
            // A payload marked inactive removes its bar; otherwise the existing animation state is
            // kept and only its payload is swapped, so fills keep easing from where they were.
            GuardianBossBar.update(info);
        }

        @Override
        public void spawnImplosionTracers(Entity vortex) {
            ChaosImplosionRenderer.spawnTracers(vortex);
        }

        @Override
        public void showTitle(GuardianTitlePayload title) {
            GuardianTitle.show(title);
        }

        @Override
        public void spawnCrystalDebris(Vec3 pos, Vec3 velocity, int variant) {
            ChaosDebrisParticle.spawn(pos, velocity, variant);
        }
    }
}
