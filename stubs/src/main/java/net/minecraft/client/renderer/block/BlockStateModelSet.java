// Stand-in for Minecraft's BlockStateModelSet (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

/** Block state models; each block's particle sprite is the block's own texture in the blocks atlas. */
public class BlockStateModelSet {
    public Material getParticleMaterial(BlockState state) {
        Identifier block = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        Identifier sprite = Identifier.fromNamespaceAndPath(block.getNamespace(), "block/" + block.getPath());
        return new Material(TextureAtlas.LOCATION_BLOCKS,
                new TextureAtlasSprite(TextureAtlas.LOCATION_BLOCKS, sprite, 0.0F, 1.0F, 0.0F, 1.0F));
    }

    public record Material(Identifier atlas, TextureAtlasSprite sprite) {
    }
}
