// Stand-in for Minecraft's Blocks (not served here): only what Draconic Next calls.
package net.minecraft.world.level.block;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.PushReaction;

/** The vanilla blocks the mod names, registered in the block registry under minecraft:. Strengths are plausible values. */
public final class Blocks {
    public static final Block AIR = register("air", AirBlock::new, props().air().noCollision().replaceable().noLootTable());
    public static final Block BEDROCK = register("bedrock", Block::new, props().strength(-1.0F, 3_600_000.0F).noLootTable());
    public static final Block OBSIDIAN = register("obsidian", Block::new, props().strength(50.0F, 1200.0F).requiresCorrectToolForDrops());
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", Block::new, props().strength(50.0F, 1200.0F).requiresCorrectToolForDrops());
    public static final Block END_STONE = register("end_stone", Block::new, props().strength(3.0F, 9.0F).requiresCorrectToolForDrops());
    public static final Block END_STONE_BRICKS = register("end_stone_bricks", Block::new, props().strength(3.0F, 9.0F).requiresCorrectToolForDrops());
    public static final Block GLASS = register("glass", Block::new, props().strength(0.3F).sound(SoundType.GLASS).noOcclusion());
    public static final Block DIRT = register("dirt", Block::new, props().strength(0.5F));
    public static final Block COARSE_DIRT = register("coarse_dirt", Block::new, props().strength(0.5F));
    public static final Block ROOTED_DIRT = register("rooted_dirt", Block::new, props().strength(0.5F));
    /**
     * A plain Block here, with no snowy property and no spreading, unlike the game's grass block.
     */
    public static final Block GRASS_BLOCK = register("grass_block", Block::new, props().strength(0.6F));
    public static final Block DIRT_PATH = register("dirt_path", Block::new, props().strength(0.65F));
    public static final Block FARMLAND = register("farmland", Block::new, props().strength(0.6F));
    public static final Block GRAVEL = register("gravel", FallingBlock::new, props().strength(0.6F));
    public static final Block BASALT = register("basalt", Block::new, props().strength(1.25F, 4.2F).requiresCorrectToolForDrops());
    public static final Block SMOOTH_BASALT = register("smooth_basalt", Block::new, props().strength(1.25F, 4.2F).requiresCorrectToolForDrops());
    public static final Block BLACKSTONE = register("blackstone", Block::new, props().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", Block::new, props().strength(3.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block TUFF = register("tuff", Block::new, props().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    /**
     * A plain Block: it does not hurt entities standing on it, as the game's magma block does.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", Block::new, props().strength(0.5F).requiresCorrectToolForDrops());
    public static final Block IRON_BARS = register("iron_bars", Block::new, props().strength(5.0F, 6.0F).sound(SoundType.METAL).noOcclusion());
    public static final Block IRON_TRAPDOOR = register("iron_trapdoor", Block::new, props().strength(5.0F).sound(SoundType.METAL).noOcclusion());
    public static final Block REDSTONE_BLOCK = register("redstone_block", PoweredBlock::new, props().strength(5.0F, 6.0F).sound(SoundType.METAL));
    public static final Block CHORUS_PLANT = register("chorus_plant", Block::new, props().strength(0.4F).noOcclusion().pushReaction(PushReaction.DESTROY));
    public static final Block CHORUS_FLOWER = register("chorus_flower", Block::new, props().strength(0.4F).noOcclusion().pushReaction(PushReaction.DESTROY));
    /**
     * A plain Block with a single state, without the axis property of the game's logs.
     */
    public static final Block OAK_LOG = register("oak_log", Block::new, props().strength(2.0F));
    public static final Block SPAWNER = register("spawner", SpawnerBlock::new, props().strength(5.0F).sound(SoundType.METAL).noOcclusion().noLootTable());
    /**
     * Neither falls, since FallingBlock does nothing here, nor teleports when clicked, unlike the
     * game's dragon egg.
     */
    public static final Block DRAGON_EGG = register("dragon_egg", FallingBlock::new, props().strength(3.0F, 9.0F).noOcclusion());
    /**
     * A plain Block that neither spreads, burns out nor sets entities alight, unlike the game's
     * fire.
     */
    public static final Block FIRE = register("fire", Block::new, props().noCollision().replaceable().instabreak().noLootTable());
    public static final Block LAVA = register("lava", p -> new LiquidBlock(Fluids.LAVA, p), props().noCollision().replaceable().strength(100.0F).noLootTable());

    private Blocks() {}

    /** Makes sure the vanilla blocks are registered (loading this class registers them). */
    public static void bootstrap() {}

    private static BlockBehaviour.Properties props() { return BlockBehaviour.Properties.of(); }

    private static Block register(String name, Function<BlockBehaviour.Properties, Block> factory, BlockBehaviour.Properties properties) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Block block = factory.apply(properties.setId(ResourceKey.create(Registries.BLOCK, id)));
        return Registry.register(BuiltInRegistries.BLOCK, id, block);
    }

    /** A block that gives a full redstone signal to every side. */
    private static final class PoweredBlock extends Block {
        PoweredBlock(BlockBehaviour.Properties properties) { super(properties); }

        @Override protected boolean isSignalSource(BlockState state) { return true; }

        @Override protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 15; }
    }
}
