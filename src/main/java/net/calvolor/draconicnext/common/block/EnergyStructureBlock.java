/*
 * Runs every energy-structure block through one class: the Kind given at registration picks the
 * block entity, ticker, render shape, light level, comparator output and click behaviour. Block
 * state carries three flags: OUTPUT, FORMED and LENS. Stabilizers try to form their structure at
 * three points: one tick after they are placed, on each neighbour update while unformed, and when
 * a player uses them. Using a core, a part or a stabilizer opens the energy core menu. Using a
 * pylon either toggles OUTPUT or moves to the next core. A part drops the block recorded in its
 * block entity, not its own item.
 */
package net.calvolor.draconicnext.common.block;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.menu.MachineMenu;

public final class EnergyStructureBlock extends BaseEntityBlock {
    /**
     * Fixed per registered block instance; every per-kind branch below switches on it, and CODEC
     * stores it by constant name.
     */
    public enum Kind {
        CORE,
        STABILIZER,
        PYLON,
        PART,
        CREATIVE
    }

    /**
     * Toggled only by a sneaking use on a pylon in useWithoutItem; starts false in the default
     * state.
     */
    public static final BooleanProperty OUTPUT = BooleanProperty.create("output");

    /**
     * Serialized in block state through getSerializedName, so the names "none", "up" and "down"
     * appear in state data.
     */
    public enum LensSide implements StringRepresentable {
        NONE,
        UP,
        DOWN;

        @Override
        public String getSerializedName() {
            // Locale.ROOT keeps the lower-casing independent of the machine's default locale, so
            // the serialized names stay the same on every system.
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Maps only the sign of the number, for example 3 gives UP, -2 gives DOWN and 0 gives
         * NONE.
         */
        public static LensSide of(int lens) {
            return lens > 0 ? UP : lens < 0 ? DOWN : NONE;
        }
    }

    public static final EnumProperty<LensSide> LENS = EnumProperty.create("lens", LensSide.class);
    /**
     * Read by getRenderShape, tick and neighborChanged; while it is false, a stabilizer keeps
     * trying to form.
     */
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");
    /**
     * Kind is encoded as its enum constant name and decoded with Kind.valueOf, so the stored text
     * must match a constant exactly, case included.
     */
    public static final MapCodec<EnergyStructureBlock> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            propertiesCodec(),
            Codec.STRING.xmap(Kind::valueOf, Enum::name)
                    .fieldOf("kind")
                    .forGetter(block -> block.kind)
    ).apply(instance, EnergyStructureBlock::new));

    private final Kind kind;

    public EnergyStructureBlock(BlockBehaviour.Properties properties, Kind kind) {
        // The light level must be set on the properties before the super constructor uses them, so
        // a static helper takes kind as a parameter because the field is not assigned yet.
        super(lit(properties, kind));
        this.kind = kind;
        registerDefaultState(stateDefinition.any()
                .setValue(OUTPUT, false)
                .setValue(FORMED, false)
                .setValue(LENS, LensSide.NONE));
    }

    /**
     * Stabilizers emit light 9 and pylons light 5 in every state; the other kinds keep whatever
     * the given properties set.
     */
    private static BlockBehaviour.Properties lit(BlockBehaviour.Properties properties, Kind kind) {
        return kind == Kind.STABILIZER
                ? properties.lightLevel(state -> 9)
                : kind == Kind.PYLON ? properties.lightLevel(state -> 5) : properties;
    }

    public Kind kind() {
        return kind;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(OUTPUT, FORMED, LENS);
    }

    @Override
    protected MapCodec<EnergyStructureBlock> codec() {
        return CODEC;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // A PART never draws a block model, while a STABILIZER or CORE draws one only while FORMED
        // is false; PYLON and CREATIVE always use MODEL.
        return kind == Kind.PART
                || ((kind == Kind.STABILIZER || kind == Kind.CORE)
                && state.getValue(FORMED))
                ? RenderShape.INVISIBLE
                : RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The switch covers every Kind constant, so each kind gets its own block entity class.
        return switch (kind) {
            case CORE -> new EnergyCoreBlockEntity(pos, state);
            case STABILIZER -> new EnergyStabilizerBlockEntity(pos, state);
            case PYLON -> new EnergyPylonBlockEntity(pos, state);
            case PART -> new EnergyCorePartBlockEntity(pos, state);
            case CREATIVE -> new CreativeEnergyBlockEntity(pos, state);
        };
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level,
            BlockState state,
            BlockEntityType<T> type
    ) {
        // On the client, only the core gets a ticker; every other kind returns null there, so it
        // runs no client-side tick logic.
        if (level.isClientSide()) {
            return kind == Kind.CORE
                    ? createTickerHelper(
                    type,
                    DraconicNext.content().energyCoreEntity.get(),
                    (tickLevel, tickPos, tickState, entity) ->
                            EnergyCoreBlockEntity.clientTick(
                                    tickLevel,
                                    tickPos,
                                    tickState,
                                    entity
                            )
            )
                    : null;
        }
        // On the server, STABILIZER falls to default and has no ticker; its forming is driven by
        // scheduled block ticks and neighbour updates instead. createTickerHelper yields null when
        // the requested type is not the expected entity type.
        return switch (kind) {
            case CORE -> createTickerHelper(
                    type,
                    DraconicNext.content().energyCoreEntity.get(),
                    (tickLevel, tickPos, tickState, entity) ->
                            EnergyCoreBlockEntity.tick(
                                    tickLevel,
                                    tickPos,
                                    tickState,
                                    entity
                            )
            );
            case PYLON -> createTickerHelper(
                    type,
                    DraconicNext.content().pylonEntity.get(),
                    (tickLevel, tickPos, tickState, entity) ->
                            EnergyPylonBlockEntity.tick(
                                    tickLevel,
                                    tickPos,
                                    tickState,
                                    entity
                            )
            );
            case PART -> createTickerHelper(
                    type,
                    DraconicNext.content().energyPartEntity.get(),
                    (tickLevel, tickPos, tickState, entity) ->
                            EnergyCorePartBlockEntity.tick(
                                    tickLevel,
                                    tickPos,
                                    tickState,
                                    entity
                            )
            );
            case CREATIVE -> createTickerHelper(
                    type,
                    DraconicNext.content().creativeEnergyEntity.get(),
                    (tickLevel, tickPos, tickState, entity) ->
                            CreativeEnergyBlockEntity.tick(
                                    tickLevel,
                                    tickPos,
                                    tickState,
                                    entity
                            )
            );
            default -> null;
        };
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        // Only pylons and cores report a comparator signal; every other kind returns false here,
        // so getAnalogOutputSignal is not consulted for them.
        return kind == Kind.PYLON || kind == Kind.CORE;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        BlockEntity entity = level.getBlockEntity(pos);
        // A pylon passes on its connected core's signal without checking whether it is active, and
        // gives 0 with no core. A core gives its signal only while its controller is active, and 0
        // otherwise.
        if (entity instanceof EnergyPylonBlockEntity pylon) {
            EnergyCoreBlockEntity core = pylon.connectedCore();
            return core == null ? 0 : core.controller().signal();
        }
        if (entity instanceof EnergyCoreBlockEntity core) {
            return core.controller().active() ? core.controller().signal() : 0;
        }
        return 0;
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            BlockHitResult hit
    ) {
        // The permission check runs on both sides, so a player who may not build gets FAIL before
        // any action or menu.
        if (!player.mayBuild() || !level.mayInteract(player, pos)) {
            return InteractionResult.FAIL;
        }
        // The client skips all of this and just returns SUCCESS; only the server opens menus,
        // changes state or sends messages.
        if (player instanceof ServerPlayer serverPlayer) {
            BlockEntity entity = level.getBlockEntity(pos);
            if (entity instanceof EnergyCoreBlockEntity core) {
                MachineMenu.open(serverPlayer, core, MachineMenu.Kind.ENERGY_CORE);
            } else if (entity instanceof EnergyPylonBlockEntity pylon) {
                if (player.isShiftKeyDown()) {
                    // UPDATE_ALL sends the cycled OUTPUT value to clients and notifies neighbours;
                    // a plain use instead asks the pylon to select its next core.
                    level.setBlock(pos, state.cycle(OUTPUT), Block.UPDATE_ALL);
                } else {
                    pylon.selectNextCore();
                }
            } else if (entity instanceof EnergyCorePartBlockEntity part) {
                // The part opens its core's menu only if it records a core position and a core
                // entity is still there; otherwise nothing happens.
                if (part.core() != null
                        && level.getBlockEntity(part.core()) instanceof EnergyCoreBlockEntity core) {
                    MachineMenu.open(serverPlayer, core, MachineMenu.Kind.ENERGY_CORE);
                }
            } else if (entity instanceof EnergyStabilizerBlockEntity stabilizer) {
                // The message is sent with overlay set to true, so it shows above the hotbar
                // instead of in chat.
                EnergyCoreBlockEntity core = stabilizerCore(level, stabilizer);
                if (core != null) {
                    MachineMenu.open(serverPlayer, core, MachineMenu.Kind.ENERGY_CORE);
                } else {
                    serverPlayer.sendSystemMessage(Component.translatable("message.draconicnext.energy_stabilizer.no_core")
                            .withStyle(ChatFormatting.RED), true);
                }
            }
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit
    ) {
        // Returning PASS for any block item lets the held block's own placement run against a
        // stabilizer, instead of the stabilizer consuming the click.
        if (kind == Kind.STABILIZER && stack.getItem() instanceof BlockItem) {
            return InteractionResult.PASS;
        }
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    /**
     * Refreshes the stabilizer's membership first with checkOrphan. If it is then neither a member
     * nor has a ring axis, it tries to form at the stabilizer's position. It then asks the
     * stabilizer at controllerPos to find the core, falling back to this stabilizer when that
     * position holds no stabilizer entity. The result may be null, which useWithoutItem reports as
     * no core.
     */
    public static EnergyCoreBlockEntity stabilizerCore(
            Level level,
            EnergyStabilizerBlockEntity stabilizer
    ) {
        stabilizer.checkOrphan();
        if (!stabilizer.member() && stabilizer.ringAxis() == null) {
            EnergyStabilizerBlockEntity.tryForm(level, stabilizer.getBlockPos());
        }
        BlockPos controller = stabilizer.controllerPos();
        EnergyStabilizerBlockEntity centre =
                level.getBlockEntity(controller) instanceof EnergyStabilizerBlockEntity value
                        ? value
                        : stabilizer;
        return centre.findCore();
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        super.onPlace(state, level, pos, old, moving);
        // Fires only when the block was not already this block, so state changes such as FORMED
        // flipping do not schedule anything. The one-tick delay runs tryForm after the placement
        // has finished.
        if (kind == Kind.STABILIZER && !old.is(this) && level instanceof ServerLevel server) {
            server.scheduleTick(pos, this, 1);
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Already formed stabilizers skip this; other kinds only get a block tick if something
        // else schedules one.
        if (kind == Kind.STABILIZER && !state.getValue(FORMED)) {
            EnergyStabilizerBlockEntity.tryForm(level, pos);
        }
    }

    @Override
    protected void neighborChanged(
            BlockState state,
            Level level,
            BlockPos pos,
            Block neighbor,
            Orientation orientation,
            boolean moving
    ) {
        super.neighborChanged(state, level, pos, neighbor, orientation, moving);
        // Only server-side stabilizers with their block entity present react to neighbour changes.
        if (kind != Kind.STABILIZER || level.isClientSide()
                || !(level.getBlockEntity(pos) instanceof EnergyStabilizerBlockEntity stabilizer)) {
            return;
        }
        stabilizer.checkOrphan();
        // Reads the state again from the level instead of using the passed state, so any change
        // checkOrphan made just before is taken into account.
        if (!level.getBlockState(pos).getValue(FORMED)) {
            EnergyStabilizerBlockEntity.tryForm(level, pos);
        }
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder parameters) {
        // A part drops one item of the block its entity records as original. If the loot
        // parameters carry no part entity, the drop list is empty.
        if (kind == Kind.PART) {
            BlockEntity entity = parameters.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
            return entity instanceof EnergyCorePartBlockEntity part
                    ? List.of(new ItemStack(part.original().getBlock()))
                    : List.of();
        }
        // Every other kind uses the normal loot table for its state.
        return super.getDrops(state, parameters);
    }
}
