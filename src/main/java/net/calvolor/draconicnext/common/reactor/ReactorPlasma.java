package net.calvolor.draconicnext.common.reactor;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.calvolor.draconicnext.api.reactor.ReactorPhase;
import net.calvolor.draconicnext.api.reactor.ReactorState;
import net.calvolor.draconicnext.common.particle.CustomParticleOptions;

/** Plasma heat and particle helpers for the reactor. */
public final class ReactorPlasma {
  private ReactorPlasma() {}

  /** Heat from 0 at 5000 degrees to 1 at 10000 degrees; always 1 beyond hope. */
  public static float heat(ReactorState state) {
    if (state.phase() == ReactorPhase.BEYOND_HOPE) return 1f;
    // For example, 7500 degrees gives 0.5. Results are clamped to the range 0 to 1.
    return (float) Math.clamp((state.temperature() - 5000) / 5000, 0, 1);
  }

  /** A short plasma particle burst at the given block. */
  static void intrusionEmbers(ServerLevel level, BlockPos pos, float heat) {
    // Four particles are spread up to 0.35 blocks per axis around the block centre, with speed
    // 0.03.
    level.sendParticles(CustomParticleOptions.plasma(0, heat, 0f, 0.8f),
        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
        4, 0.35, 0.35, 0.35, 0.03);
  }
}
