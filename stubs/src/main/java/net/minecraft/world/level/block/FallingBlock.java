// Stand-in for Minecraft's FallingBlock (not served here): only what Draconic Next calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A block that would fall when unsupported (gravel, the dragon egg); nothing falls here. */
public class FallingBlock extends Block {
    public static final MapCodec<FallingBlock> CODEC = simpleCodec(FallingBlock::new);

    public FallingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends FallingBlock> codec() { return CODEC; }
}
