/*
 * Keeps a generator's particle settings and spawns one particle each time its tick counter reaches
 * the settings' delay. Settings arrive through configure, are saved and loaded under one key, and
 * are also copied to and from data components. The static tick runs through the ticker the block
 * supplies and does work only on the client. It asks the core particle rules whether the block is
 * enabled, from its inverted flag and redstone signal. It then samples a particle and adds it at
 * the block centre plus the sampled offset.
 */
package net.calvolor.draconicnext.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.calvolor.draconicnext.api.machine.ParticleRules;
import net.calvolor.draconicnext.api.machine.ParticleSettings;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.particle.CustomParticleOptions;
import net.calvolor.draconicnext.common.particle.ParticleSettingsCodec;

/** Emits its configured particle preset on the client. */
public final class ParticleGeneratorBlockEntity extends MachineInventory {
    /**
     * Starts at DEFAULT and falls back to it when loading finds no stored value.
     */
    private ParticleSettings settings = ParticleSettings.DEFAULT;
    /**
     * Client-side counter toward the next spawn; it is not saved, so it starts from zero after
     * loading.
     */
    private int ticks;

    public ParticleGeneratorBlockEntity(BlockPos pos, BlockState state) {
        super(DraconicNext.content().particleGeneratorEntity.get(), pos, state, 0);
    }

    /** Current particle settings. */
    public ParticleSettings settings() { return settings; }

    /** Store settings chosen in the configuration menu. */
    public void configure(ParticleSettings settings) {
        this.settings = settings;
        // Resetting the counter makes the new delay count from zero rather than from the count
        // reached under the old settings.
        ticks = 0;
        // Called after the field is replaced, so MachineInventory's change hook sees the new
        // settings.
        inventoryChanged();
    }

    public static void tick(
            Level level, BlockPos pos, BlockState state, ParticleGeneratorBlockEntity owner) {
        // Particles only spawn on the client.
        if (!level.isClientSide()) return;
        // The core rules decide from the inverted flag and whether any neighbour supplies redstone
        // power; when they refuse, the counter is left untouched.
        if (!DraconicNext.core().particleRules().enabled(
                state.getValue(ParticleGeneratorBlock.INVERTED), level.hasNeighborSignal(pos))) return;
        // Pre-increment, then compare: with delay 3 the counter reads 1, 2, 3, and the third
        // enabled tick spawns. A delay of 0 or 1 spawns on every enabled tick.
        if (++owner.ticks < owner.settings.delay()) return;
        owner.ticks = 0;
        // Sampling draws its random numbers from the level's random source, passed as a method
        // reference to nextDouble.
        ParticleRules.Sample sample = DraconicNext.core().particleRules()
                .sample(owner.settings, level.getRandom()::nextDouble);
        // The particle is placed at the block centre plus the sampled offset, with the sampled
        // motion as its velocity. For example, a block at (10, 64, -3) with offset (0.2, 0, 0)
        // spawns at (10.7, 64.5, -2.5).
        level.addParticle(new CustomParticleOptions(sample.argb(), sample.scale(), sample.life(),
                        sample.gravity(), sample.fade(), sample.type(), sample.collision()),
                pos.getX() + 0.5 + sample.x(), pos.getY() + 0.5 + sample.y(),
                pos.getZ() + 0.5 + sample.z(), sample.motionX(), sample.motionY(), sample.motionZ());
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Settings are encoded with ParticleSettingsCodec under particle_settings, the same key
        // loadAdditional reads.
        output.store("particle_settings", ParticleSettingsCodec.CODEC, settings);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A save without the key loads as DEFAULT instead of keeping whatever settings were
        // present before.
        settings = input.read("particle_settings", ParticleSettingsCodec.CODEC)
                .orElse(ParticleSettings.DEFAULT);
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        // Exposes the settings as a data component, so they can travel with the block's item form.
        builder.set(DraconicNext.content().particleSettings.get(), settings);
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        // When the component is absent, the current settings stay rather than resetting to
        // DEFAULT.
        settings = components.getOrDefault(
                DraconicNext.content().particleSettings.get(), settings);
    }
}
