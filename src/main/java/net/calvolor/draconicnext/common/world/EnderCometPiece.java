/*
 * Places one comet's blocks into the world as a single structure piece. The public constructor
 * works out the comet's shape from its plan once, and the bounding box is taken from that shape's
 * extents. Only the plan's fields are written to the save tag; when the piece is loaded, the plan
 * is rebuilt from the tag and the shape is worked out again. For each chunk, postProcess visits
 * only the part of the shape that lies inside that chunk's box and the level's height range, and
 * turns each solid material into a block state.
 */
package net.calvolor.draconicnext.common.world;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.calvolor.draconicnext.api.world.WorldgenRules;
import net.calvolor.draconicnext.common.DraconicNext;

public final class EnderCometPiece extends StructurePiece {
    private final WorldgenRules.CometPlan plan;
    private final WorldgenRules.CometShape shape;

    public EnderCometPiece(WorldgenRules.CometPlan plan) {
        this(plan, DraconicNext.core().worldgenRules().comet(plan));
    }

    /**
     * The shape is needed by the super call before any field can be set, so the public constructor
     * computes it once and passes it in here.
     */
    private EnderCometPiece(WorldgenRules.CometPlan plan, WorldgenRules.CometShape shape) {
        super(WorldContent.ENDER_COMET_PIECE, 0, bounds(shape));
        this.plan = plan;
        this.shape = shape;
    }

    public EnderCometPiece(StructurePieceSerializationContext context, CompoundTag tag) {
        super(WorldContent.ENDER_COMET_PIECE, tag);
        // Keys missing from the tag fall back to defaults: zero coordinates, nucleus 3 and tail
        // radius 4. The nucleus is clamped to at least 1 and the tail radius to at least 0, so a
        // stored Nucleus of -2 is read back as 1.
        this.plan = new WorldgenRules.CometPlan(
                tag.getLongOr("Seed", 0L),
                tag.getIntOr("HeadX", 0), tag.getIntOr("HeadY", 0), tag.getIntOr("HeadZ", 0),
                tag.getIntOr("ControlX", 0), tag.getIntOr("ControlY", 0), tag.getIntOr("ControlZ", 0),
                tag.getIntOr("TailX", 0), tag.getIntOr("TailY", 0), tag.getIntOr("TailZ", 0),
                Math.max(1, tag.getIntOr("Nucleus", 3)),
                Math.max(0, tag.getIntOr("TailRadius", 4)));
        // The super call restores the bounding box from the tag, while the shape is rebuilt from
        // the decoded plan.
        this.shape = DraconicNext.core().worldgenRules().comet(plan);
    }

    private static BoundingBox bounds(WorldgenRules.CometShape shape) {
        return new BoundingBox(shape.minX(), shape.minY(), shape.minZ(), shape.maxX(), shape.maxY(), shape.maxZ());
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        // These key names must match the ones read in the tag constructor, or loaded pieces
        // silently fall back to the defaults there.
        tag.putLong("Seed", plan.seed());
        tag.putInt("HeadX", plan.headX()); tag.putInt("HeadY", plan.headY()); tag.putInt("HeadZ", plan.headZ());
        tag.putInt("ControlX", plan.controlX()); tag.putInt("ControlY", plan.controlY()); tag.putInt("ControlZ", plan.controlZ());
        tag.putInt("TailX", plan.tailX()); tag.putInt("TailY", plan.tailY()); tag.putInt("TailZ", plan.tailZ());
        tag.putInt("Nucleus", plan.nucleusRadius());
        tag.putInt("TailRadius", plan.tailRadius());
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        Supplier<Block> oreBlock = DraconicNext.content().blocks.get("end_draconium_ore");
        BlockState obsidian = Blocks.OBSIDIAN.defaultBlockState();
        // If the ore block is not registered or End ore spawning is turned off in the config,
        // obsidian is used in place of ore.
        BlockState ore = oreBlock != null && !DraconicNext.config().world().disableOreSpawnEnd()
                ? oreBlock.get().defaultBlockState() : obsidian;
        BlockState endStone = Blocks.END_STONE.defaultBlockState();
        BlockState crying = Blocks.CRYING_OBSIDIAN.defaultBlockState();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The y range is the overlap of the shape, the chunk box and the level's height limits, so
        // no block is set outside the world.
        int minY = Math.max(shape.minY(), Math.max(chunkBox.minY(), level.getMinY()));
        int maxY = Math.min(shape.maxY(), Math.min(chunkBox.maxY(), level.getMaxY()));
        // Clamping x and z to the chunk box keeps each call inside its own chunk; for example, a
        // shape from x -10 to 20 with a chunk box from 0 to 15 loops x from 0 to 15.
        for (int x = Math.max(shape.minX(), chunkBox.minX()); x <= Math.min(shape.maxX(), chunkBox.maxX()); x++) {
            for (int z = Math.max(shape.minZ(), chunkBox.minZ()); z <= Math.min(shape.maxZ(), chunkBox.maxZ()); z++) {
                for (int y = minY; y <= maxY; y++) {
                    WorldgenRules.CometMaterial material = shape.material(x, y, z);
                    if (!material.solid()) {
                        continue;
                    }
                    pos.set(x, y, z);
                    BlockState state = switch (material) {
                        case HEAT_SHIELD, CORE -> obsidian;
                        case ORE -> ore;
                        case CRUST, TAIL -> endStone;
                        case TAIL_GLINT -> crying;
                        case AIR -> null;
                    };
                    // Tail blocks only fill empty space; the head overwrites whatever is there.
                    boolean tail = material == WorldgenRules.CometMaterial.TAIL
                            || material == WorldgenRules.CometMaterial.TAIL_GLINT;
                    // A null state is never written. Tail materials are placed only where the
                    // block is empty, so a tail that passes through terrain or the head leaves
                    // those blocks alone.
                    if (state != null && (!tail || level.isEmptyBlock(pos))) {
                        // Only the client-update flag is passed, so no neighbour updates are
                        // triggered while the blocks are placed.
                        level.setBlock(pos, state, Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
    }
}
