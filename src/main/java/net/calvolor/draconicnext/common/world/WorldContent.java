/*
 * Holds the world subsystem's shared constants and performs its registrations. The comet structure
 * type, its piece type and the world-toggle modifier type are single static instances, which the
 * constructor hands to the platform together with the chaos-shard atmosphere block, the chaos
 * island feature and the dragon heart entity. Each object is given to the platform inside a
 * supplier, and the fields keep the suppliers the platform returns. The two resource keys only
 * name entries, and the constructor registers nothing under them.
 */
package net.calvolor.draconicnext.common.world;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.block.AirBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.calvolor.draconicnext.common.DEContent;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.platform.Platform;

/** World-gen registries, owned by the world subsystem. */
public final class WorldContent {
    /**
     * StructureType only supplies the codec, so a lambda returning EnderCometStructure.CODEC is
     * enough.
     */
    public static final StructureType<EnderCometStructure> ENDER_COMET_TYPE = () -> EnderCometStructure.CODEC;
    /**
     * This refers to the (context, tag) constructor, which is the one used when saved comet pieces
     * are loaded.
     */
    public static final StructurePieceType ENDER_COMET_PIECE = EnderCometPiece::new;
    public static final PlacementModifierType<WorldToggleFilter> WORLD_TOGGLE = () -> WorldToggleFilter.CODEC;
    public static final ResourceKey<DamageType> ISLAND_IMPLOSION = ResourceKey.create(Registries.DAMAGE_TYPE, DraconicNext.id("chaos_island_implosion"));
    public static final ResourceKey<PlacedFeature> CHAOS_ISLAND_PLACED =
        ResourceKey.create(Registries.PLACED_FEATURE, DraconicNext.id("chaos_island"));

    public final Supplier<Block> chaosShardAtmos;
    public final Supplier<ChaosIslandFeature> chaosIsland;
    public final Supplier<EntityType<DragonHeartEntity>> heartEntity;

    public WorldContent(Platform platform, DEContent content) {
        // The block behaves as air, with no collision, replaceable and no loot table. The id given
        // to setId must be the same id it is registered under.
        this.chaosShardAtmos = platform.register(Registries.BLOCK, DraconicNext.id("chaos_shard_atmos"),
                () -> new AirBlock(BlockBehaviour.Properties.of()
                        .setId(ResourceKey.create(Registries.BLOCK, DraconicNext.id("chaos_shard_atmos")))
                        .air().noCollision().replaceable().noLootTable()));
        // This is the same name-keyed block map that EnderCometPiece reads "end_draconium_ore"
        // from.
        content.blocks.put("chaos_shard_atmos", this.chaosShardAtmos);
        this.chaosIsland = platform.register(Registries.FEATURE, DraconicNext.id("chaos_island"),
                () -> new ChaosIslandFeature(NoneFeatureConfiguration.CODEC));
        // The entity has a 1×1 hitbox, a tracking range of 16, is updated every 2 ticks, is immune
        // to fire and cannot be summoned by command.
        this.heartEntity = platform.register(Registries.ENTITY_TYPE, DraconicNext.id("dragon_heart"),
                () -> EntityType.Builder.of(DragonHeartEntity::new, MobCategory.MISC)
                        .sized(1.0F, 1.0F)
                        .clientTrackingRange(16)
                        .updateInterval(2)
                        .fireImmune()
                        .noSummon()
                        .build(ResourceKey.create(Registries.ENTITY_TYPE, DraconicNext.id("dragon_heart"))));
        // The structure type and the piece type share the id "ender_comet", but in different
        // registries.
        platform.register(Registries.STRUCTURE_TYPE, DraconicNext.id("ender_comet"), () -> ENDER_COMET_TYPE);
        platform.register(Registries.STRUCTURE_PIECE, DraconicNext.id("ender_comet"), () -> ENDER_COMET_PIECE);
        platform.register(Registries.PLACEMENT_MODIFIER_TYPE, DraconicNext.id("world_toggle"), () -> WORLD_TOGGLE);
    }
}
