// Stand-in for Minecraft's BlockState (not served here): only what Draconic Next calls.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One state of a block: the block and a value for each of its properties. There is one instance per combination. */
public class BlockState {
    /** As text: "namespace:path[name=value,...]". */
    public static final Codec<BlockState> CODEC = Codec.STRING.comapFlatMap(BlockState::parse, BlockState::write);

    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block getBlock() { return owner; }

    public boolean is(Block block) { return owner == block; }

    public boolean is(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.wrapAsHolder(owner).is(tag); }

    public boolean is(Holder<Block> block) { return block.value() == owner; }

    // ---- properties

    public Collection<Property<?>> getProperties() { return values.keySet(); }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        return value == null ? Optional.empty() : Optional.of(property.getValueClass().cast(value));
    }

    public <T extends Comparable<T>> T getValueOrElse(Property<T> property, T fallback) {
        return getOptionalValue(property).orElse(fallback);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Comparable<?> current = values.get(property);
        if (current == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (current.equals(value)) return this;
        if (!property.getPossibleValues().contains(value))
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner + ", it is not an allowed value");
        Map<Property<?>, Comparable<?>> next = new HashMap<>(values);
        next.put(property, value);
        return owner.getStateDefinition().getState(next);
    }

    public <T extends Comparable<T>, V extends T> BlockState trySetValue(Property<T> property, V value) {
        return hasProperty(property) ? setValue(property, value) : this;
    }

    /** The next value of the property, wrapping around. */
    public <T extends Comparable<T>> BlockState cycle(Property<T> property) {
        List<T> possible = property.getPossibleValues();
        int index = possible.indexOf(getValue(property));
        return setValue(property, possible.get((index + 1) % possible.size()));
    }

    // ---- plain facts from the block's properties

    public boolean isAir() { return owner.properties().isAir; }

    public boolean canBeReplaced() { return owner.canBeReplaced(this); }

    public boolean ignitedByLava() { return owner.properties().ignitedByLava; }

    public SoundType getSoundType() { return owner.properties().soundType; }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties().destroyTime; }

    public boolean requiresCorrectToolForDrops() { return owner.properties().requiresCorrectToolForDrops; }

    public PushReaction getPistonPushReaction() { return owner.properties().pushReaction; }

    public int getLightEmission() { return owner.properties().lightEmission.applyAsInt(this); }

    public boolean canOcclude() { return owner.properties().canOcclude; }

    public boolean hasBlockEntity() { return owner instanceof EntityBlock; }

    public FluidState getFluidState() {
        // Every state of a liquid block gets its fluid's default state here, and every other block
        // gets the empty fluid, so a liquid's level and waterlogged blocks are lost; Minecraft
        // asks the block, which reads the state's properties.
        return owner instanceof LiquidBlock liquid ? liquid.fluid().defaultFluidState() : Fluids.EMPTY.defaultFluidState();
    }

    /**
     * Solid here only means collidable, not air and holding no fluid; Minecraft instead works it
     * out from the block's shape and its forced-solid settings.
     */
    public boolean isSolid() { return owner.properties().hasCollision && !isAir() && getFluidState().isEmpty(); }

    /**
     * Any solid state blocks motion here; Minecraft additionally excludes cobwebs and bamboo
     * saplings.
     */
    public boolean blocksMotion() { return isSolid(); }

    // ---- shapes

    public RenderShape getRenderShape() { return owner.getRenderShape(this); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getShape(this, level, pos, context);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getCollisionShape(this, level, pos, context);
    }

    /** Whether the collision shape fills the whole block. */
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        List<AABB> boxes = getCollisionShape(level, pos).toAabbs();
        // A shape that fills the cube only as several boxes counts as not full here; Minecraft
        // compares the whole collision shape against the full cube.
        if (boxes.size() != 1) return false;
        AABB box = boxes.get(0);
        return box.minX <= 0 && box.minY <= 0 && box.minZ <= 0 && box.maxX >= 1 && box.maxY >= 1 && box.maxZ >= 1;
    }

    /** Whether the block's shape covers the whole face on that side. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        double e = 1.0E-7;
        // Here a single box of the shape must span the whole face and lie on its plane; Minecraft
        // tests the block's support shape as a whole, so boxes that only together cover the face
        // also count.
        for (AABB box : getShape(level, pos).toAabbs()) {
            boolean covers = switch (face.getAxis()) {
                case X -> box.minY <= e && box.maxY >= 1 - e && box.minZ <= e && box.maxZ >= 1 - e;
                case Y -> box.minX <= e && box.maxX >= 1 - e && box.minZ <= e && box.maxZ >= 1 - e;
                case Z -> box.minX <= e && box.maxX >= 1 - e && box.minY <= e && box.maxY >= 1 - e;
            };
            double plane = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1.0 : 0.0;
            double side = switch (face.getAxis()) {
                case X -> plane == 1.0 ? box.maxX : box.minX;
                case Y -> plane == 1.0 ? box.maxY : box.minY;
                case Z -> plane == 1.0 ? box.maxZ : box.minZ;
            };
            if (covers && Math.abs(side - plane) < e) return true;
        }
        return false;
    }

    // ---- behaviour, passed on to the block

    public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public void attack(Level level, BlockPos pos, Player player) { owner.attack(this, level, pos, player); }

    public void handleNeighborChanged(Level level, BlockPos pos, Block neighbor, Orientation orientation, boolean moving) {
        owner.neighborChanged(this, level, pos, neighbor, orientation, moving);
    }

    public void onPlace(Level level, BlockPos pos, BlockState old, boolean moving) { owner.onPlace(this, level, pos, old, moving); }

    public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean moving) {
        owner.affectNeighborsAfterRemoval(this, level, pos, moving);
    }

    public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.tick(this, level, pos, random); }

    public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { owner.randomTick(this, level, pos, random); }

    public boolean triggerEvent(Level level, BlockPos pos, int id, int param) { return owner.triggerEvent(this, level, pos, id, param); }

    public boolean isSignalSource() { return owner.isSignalSource(this); }

    public int getSignal(BlockGetter level, BlockPos pos, Direction direction) { return owner.getSignal(this, level, pos, direction); }

    public int getDirectSignal(BlockGetter level, BlockPos pos, Direction direction) {
        return owner.getDirectSignal(this, level, pos, direction);
    }

    public boolean hasAnalogOutputSignal() { return owner.hasAnalogOutputSignal(this); }

    public int getAnalogOutputSignal(Level level, BlockPos pos, Direction direction) {
        return owner.getAnalogOutputSignal(this, level, pos, direction);
    }

    public List<ItemStack> getDrops(LootParams.Builder params) { return owner.getDrops(this, params); }

    public void spawnAfterBreak(ServerLevel level, BlockPos pos, ItemStack tool, boolean dropExperience) {
        owner.spawnAfterBreak(this, level, pos, tool, dropExperience);
    }

    public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
        return owner.getDestroyProgress(this, player, level, pos);
    }

    public BlockState rotate(Rotation rotation) { return owner.rotate(this, rotation); }

    public BlockState mirror(Mirror mirror) { return owner.mirror(this, mirror); }

    public MenuProvider getMenuProvider(Level level, BlockPos pos) { return owner.getMenuProvider(this, level, pos); }

    public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(this, level, pos); }

    public void entityInside(Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effects, boolean intersects) {
        owner.entityInside(this, level, pos, entity, effects, intersects);
    }

    // ---- text form

    private static String write(BlockState state) {
        // This single string differs from Minecraft's BlockState.CODEC, which encodes a Name field
        // and a Properties map.
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.owner);
        StringBuilder out = new StringBuilder(String.valueOf(id));
        if (!state.values.isEmpty()) {
            StringJoiner joiner = new StringJoiner(",", "[", "]");
            for (Property<?> property : state.owner.getStateDefinition().getProperties()) {
                joiner.add(property.getName() + "=" + valueName(property, state.values.get(property)));
            }
            out.append(joiner);
        }
        return out.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    private static DataResult<BlockState> parse(String text) {
        Blocks.bootstrap();
        int bracket = text.indexOf('[');
        Identifier id = Identifier.tryParse(bracket < 0 ? text : text.substring(0, bracket));
        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) return DataResult.error(() -> "Unknown block: " + text);
        BlockState state = BuiltInRegistries.BLOCK.getValue(id).defaultBlockState();
        if (bracket >= 0) {
            if (!text.endsWith("]")) return DataResult.error(() -> "Bad block state: " + text);
            String body = text.substring(bracket + 1, text.length() - 1);
            for (String pair : body.isEmpty() ? new String[0] : body.split(",")) {
                int eq = pair.indexOf('=');
                Property<?> property = eq < 0 ? null : state.owner.getStateDefinition().getProperty(pair.substring(0, eq));
                if (property == null) return DataResult.error(() -> "Unknown property in " + text);
                BlockState next = withText(state, property, pair.substring(eq + 1));
                if (next == null) return DataResult.error(() -> "Bad value in " + text);
                state = next;
            }
        }
        return DataResult.success(state);
    }

    private static <T extends Comparable<T>> BlockState withText(BlockState state, Property<T> property, String text) {
        return property.getValue(text).map(value -> state.setValue(property, value)).orElse(null);
    }

    @Override
    public String toString() { return "Block{" + write(this).replaceFirst("\\[", "}[") + (values.isEmpty() ? "}" : ""); }
}
