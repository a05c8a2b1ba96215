/*
 * Runs a fusion crafting core: it finds injectors within reach whose focus and line of sight point
 * at this block, matches their items and its own catalyst against fusion recipes, and hands the
 * run to a FusionController. startCrafting, fired by a rising redstone edge, evaluates
 * discover()'s result, starts the controller with a FusionPlan and claims each injector.
 * serverTick then claims the participants again each tick, drains charge as the controller
 * directs, revalidates every few ticks, and ends in commit or abort. Progress and transitions
 * reach clients as block events that triggerEvent decodes. Participant order matters throughout:
 * index i in participants always pairs with controller.share(i).
 */
package net.calvolor.draconicnext.common.block;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.calvolor.draconicnext.api.fusion.FusionController;
import net.calvolor.draconicnext.api.fusion.FusionPlan;
import net.calvolor.draconicnext.api.fusion.FusionRules;
import net.calvolor.draconicnext.api.fusion.FusionState;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.recipe.FusionInput;
import net.calvolor.draconicnext.common.recipe.FusionRecipe;

/**
 * Two-slot inventory: slot 0 holds the catalyst and slot 1 the fusion result, as canPlaceItem,
 * canTakeItem and outputFits enforce.
 */
public final class FusionCoreBlockEntity extends MachineInventory implements ClientEffectHooks.Holder
{
    public static final int EVENT_COMPLETE = 2;
    public static final int EVENT_ABORT = 3;
    /**
     * Progress events use ids from 16 upward, one per phase ordinal, so decodeProgress can tell
     * them apart from the complete and abort ids below 16.
     */
    public static final int EVENT_PROGRESS = 16;
    /**
     * Status codes shared by Match, Preview and comparatorOutput; ACTIVE appears only in previews
     * of a running fusion.
     */
    public static final int NO_RECIPE = 0, CAN_CRAFT = 1, TIER_LOW = 2, OUTPUT_OBSTRUCTED = 3, ACTIVE = 4;
    /**
     * Ticks between full revalidations in serverTick; the charge drain still runs on every tick.
     */
    private static final int FULL_CHECK_INTERVAL = 5;
    /**
     * Progress fractions that split fusingStage: below 0.3 is lift, below 0.6 is orbit, anything
     * higher is converge.
     */
    public static final float LIFT_END = 0.3F, CONVERGE_START = 0.6F;
    public static final int STAGE_LIFT = 0, STAGE_ORBIT = 1, STAGE_CONVERGE = 2;

    private final FusionController controller = DraconicNext.core().createFusionController();
    /**
     * Immutable positions of the claimed injectors, in discover order; empty whenever no fusion is
     * running.
     */
    private List<BlockPos> participants = List.of();
    /**
     * Last redstone signal seen, kept so redstone() reacts only to changes.
     */
    private boolean powered;
    private int progressPermille;
    /**
     * Last progress event sent, packed as id << 8 | value; -1 forces the next sendProgress to
     * send.
     */
    private int sentProgress = -1;
    /**
     * Counts down in serverTick; set to 0 on start so the first tick does a full revalidation.
     */
    private int checkCountdown;
    private Object clientEffects;
    private FusionController.Phase clientPhase = FusionController.Phase.IDLE;
    /**
     * Complete and abort events waiting for client effects code, capped at 8 entries by
     * triggerEvent.
     */
    private final ArrayDeque<int[]> clientEvents = new ArrayDeque<>();

    public FusionCoreBlockEntity(BlockPos pos, BlockState state)
    {
        // The final argument sets two inventory slots: catalyst and output.
        super(DraconicNext.content().fusionCoreEntity.get(), pos, state, 2);
    }

    private static FusionRules rules()
    {
        return DraconicNext.core().fusionRules();
    }

    public FusionController.Phase phase() { return controller.phase(); }
    public boolean active() { return controller.phase() != FusionController.Phase.IDLE; }
    /**
     * While FUSING or READY the catalyst slot is locked against insertion.
     */
    public boolean sealed()
    {
        return controller.phase() == FusionController.Phase.FUSING
                || controller.phase() == FusionController.Phase.READY;
    }

    public FusionPlan plan() { return controller.plan(); }
    public int progressPermille() { return progressPermille; }
    public List<BlockPos> participants() { return participants; }
    /**
     * Example: progress 0.45 is not below 0.3 but is below 0.6, so it maps to STAGE_ORBIT.
     */
    public static int fusingStage(float progress) { return progress < LIFT_END ? STAGE_LIFT : progress < CONVERGE_START ? STAGE_ORBIT : STAGE_CONVERGE; }

    // Packs permille progress into a single byte (0-250) for the block event value.
    public static int progressByte(int permille) { return Math.clamp(permille, 0, 1000) / 4; }

    /**
     * Example: phase ordinal 1 at 500 permille yields {17, 125}.
     */
    public static int[] progressEvent(FusionController.Phase phase, int permille)
    {
        return new int[] {EVENT_PROGRESS + phase.ordinal(), progressByte(permille)};
    }

    // Maps a progress event to [phase ordinal, permille], or null for a non-progress id.
    public static int[] decodeProgress(int id, int value)
    {
        int ordinal = id - EVENT_PROGRESS;
        if (ordinal < 0 || ordinal >= FusionController.Phase.values().length) return null;
        // Masking to the low byte and multiplying by 4 reverses progressByte up to rounding: 125
        // gives 500, while 999 sent as 249 comes back as 996.
        return new int[] {ordinal, Math.clamp((value & 0xff) * 4, 0, 1000)};
    }

    // Client-side effect state held for ClientEffectHooks.
    @Override public Object clientEffects() { return clientEffects; }
    @Override public void clientEffects(Object effects) { clientEffects = effects; }

    // The phase as last synced to the client through block events.
    public FusionController.Phase clientPhase() { return clientPhase; }

    // Next queued complete/abort event on the client, or null when none is pending.
    public int[] pollClientEvent() { return clientEvents.poll(); }

    /**
     * Fusion ids are reported as handled on both sides, but only the client changes state from
     * them; the server sends them through level.blockEvent.
     */
    @Override
    public boolean triggerEvent(int id, int value)
    {
        int[] progress = decodeProgress(id, value);
        boolean transition = id == EVENT_COMPLETE || id == EVENT_ABORT;
        // Ids that are neither progress nor transition events go to the superclass.
        if (progress == null && !transition) return super.triggerEvent(id, value);
        if (level != null && level.isClientSide())
        {
            if (progress != null)
            {
                // The ordinal is range-checked by decodeProgress, so the array index is within the
                // phase values.
                clientPhase = FusionController.Phase.values()[progress[0]];
                progressPermille = progress[1];
            }
            else
            {
                clientPhase = FusionController.Phase.IDLE;
                progressPermille = 0;
                // A complete or abort resets phase and progress even when the queue is full and
                // the event itself is dropped.
                if (clientEvents.size() < 8) clientEvents.add(new int[] {id, value});
            }
        }
        return true;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack)
    {
        // Insertion is only into the catalyst slot, and never while the fusion is sealed.
        return slot == 0 && !sealed();
    }

    public boolean canTakeItem(Container target, int slot, ItemStack stack)
    {
        // Extraction is only from the output slot, whatever the target container.
        return slot == 1;
    }

    // ---- discovery -------------------------------------------------------------------------

    List<FusionInjectorBlockEntity> discover()
    {
        if (level == null) return List.of();
        // Scans every loaded chunk column overlapping the square of half-width reach around the
        // core; for example x = 100 with reach 16 covers chunks 5 through 7. Height is not
        // filtered here; focused() handles it.
        int reach = rules().maxReach();
        List<FusionInjectorBlockEntity> found = new ArrayList<>();
        int x = worldPosition.getX(), z = worldPosition.getZ();
        for (int cx = (x - reach) >> 4; cx <= (x + reach) >> 4; cx++)
        for (int cz = (z - reach) >> 4; cz <= (z + reach) >> 4; cz++)
        {
            LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
            // getChunkNow gives null for chunks that are not loaded, so injectors in them are
            // skipped rather than loaded.
            if (chunk == null) continue;
            for (BlockEntity entity : chunk.getBlockEntities().values())
            {
                // An injector qualifies only if it still exists, holds an item, is available to
                // this core and aims at it.
                if (entity instanceof FusionInjectorBlockEntity injector
                        && !injector.isRemoved() && !injector.isEmpty()
                        && injector.availableTo(this) && focused(injector)) found.add(injector);
            }
        }
        // Sort by distance, then by position, so participant indices are stable.
        found.sort(Comparator.comparingDouble((FusionInjectorBlockEntity injector) ->
                injector.getBlockPos().distSqr(worldPosition)).thenComparingLong(injector -> injector.getBlockPos().asLong()));
        // Because the list is sorted first, the cap keeps the nearest MAX_INGREDIENTS injectors
        // and drops the farthest ones.
        return found.size() > FusionRules.MAX_INGREDIENTS ? found.subList(0, FusionRules.MAX_INGREDIENTS) : found;
    }

    /**
     * Expresses the core's offset in the injector's own frame and asks the rules whether that lies
     * within the tier's focus, then checks the line of sight.
     */
    boolean focused(FusionInjectorBlockEntity injector)
    {
        BlockPos from = injector.getBlockPos();
        Direction facing = injector.facing();
        int dx = worldPosition.getX() - from.getX();
        int dy = worldPosition.getY() - from.getY();
        int dz = worldPosition.getZ() - from.getZ();
        // Forward distance is the offset along the facing axis, negated for negative facings; for
        // example an injector facing north (negative Z) with the core 5 blocks north (dz = -5)
        // gets forward = 5.
        int forward = facing.getAxisDirection().getStep() * switch (facing.getAxis())
        {
            case X -> dx; case Y -> dy; case Z -> dz;
        };
        // The two lateral offsets are the remaining axes: dy and dz for an X facing, dx and dz for
        // a Y facing, dx and dy for a Z facing.
        int lateralA = facing.getAxis() == Direction.Axis.X ? dy : dx;
        int lateralB = facing.getAxis() == Direction.Axis.Z ? dy : dz;
        return rules().inFocus(injector.tier(), forward, lateralA, lateralB)
                && clearLine(from, worldPosition);
    }

    // Steps voxel by voxel from the injector to the core; true when nothing blocks the line.
    private boolean clearLine(BlockPos from, BlockPos to)
    {
        // Walks the cells between the two block centres, using a parametric distance where
        // crossing one cell along an axis costs 1 / |delta|.
        int dx = to.getX() - from.getX(), dy = to.getY() - from.getY(), dz = to.getZ() - from.getZ();
        int x = from.getX(), y = from.getY(), z = from.getZ();
        int sx = Integer.signum(dx), sy = Integer.signum(dy), sz = Integer.signum(dz);
        double deltaX = dx == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dx);
        double deltaY = dy == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dy);
        double deltaZ = dz == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dz);
        // Each walk starts from a block centre, so the first boundary on each axis is half a cell
        // away. Example: dx = 3 gives deltaX = 1/3 and nextX = 1/6, and the walk visits x + 1, x +
        // 2 and then reaches the core.
        double nextX = deltaX / 2, nextY = deltaY / 2, nextZ = deltaZ / 2;
        // Lines needing more than 128 steps end the loop and count as blocked.
        int guard = 128;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int step = 0; step < guard; step++)
        {
            double advance = Math.min(nextX, Math.min(nextY, nextZ));
            // Axes whose next boundary ties the minimum within 1e-9 all advance together, so an
            // exact diagonal step moves through the corner instead of into either neighbouring
            // cell.
            if (nextX - advance < 1.0e-9) { x += sx; nextX += deltaX; }
            if (nextY - advance < 1.0e-9) { y += sy; nextY += deltaY; }
            if (nextZ - advance < 1.0e-9) { z += sz; nextZ += deltaZ; }
            // Reaching the core returns before any block test, so the core's own block never
            // blocks its line; the injector's cell is never tested either.
            if (x == to.getX() && y == to.getY() && z == to.getZ()) return true;
            cursor.set(x, y, z);
            // Unloaded cells, full blocks and other injectors all block the line.
            if (!level.hasChunkAt(cursor)
                    || level.getBlockState(cursor).isCollisionShapeFullBlock(level, cursor)
                    || level.getBlockEntity(cursor) instanceof FusionInjectorBlockEntity) return false;
        }
        return false;
    }

    // ---- matching --------------------------------------------------------------------------

    private FusionInput input(List<FusionInjectorBlockEntity> injectors)
    {
        // Injector items and tiers are two parallel lists in the same order as the injectors.
        return new FusionInput(getItem(0),
                injectors.stream().map(injector -> injector.getItem(0)).toList(),
                injectors.stream().map(FusionInjectorBlockEntity::tier).toList());
    }

    /**
     * An empty output slot takes the result if its count fits one stack; otherwise the result must
     * be the same item with the same components and fit in the space left.
     */
    private boolean outputFits(ItemStack result)
    {
        ItemStack output = getItem(1);
        return output.isEmpty()
                ? result.getCount() <= result.getMaxStackSize()
                : ItemStack.isSameItemSameComponents(output, result)
                        && result.getCount() <= output.getMaxStackSize() - output.getCount();
    }

    /**
     * The result of matching a rig: a status code, the recipe if any, the injectors used and the
     * output that would be produced.
     */
    private record Match(int status, RecipeHolder<FusionRecipe> recipe, List<FusionInjectorBlockEntity> injectors, ItemStack output) {}

    private Match evaluate(ServerLevel server, List<FusionInjectorBlockEntity> injectors)
    {
        // With no injectors or no catalyst the search is skipped and the status is NO_RECIPE.
        if (injectors.isEmpty() || getItem(0).isEmpty()) return new Match(NO_RECIPE, null, injectors, ItemStack.EMPTY);
        RecipeType<FusionRecipe> type = DraconicNext.content().fusionType.get();
        FusionInput input = input(injectors);
        var found = server.recipeAccess().getRecipeFor(type, input, server);
        if (found.isPresent())
        {
            ItemStack output = found.get().value().assemble(input);
            // An exact match is CAN_CRAFT when the output slot can take the result and
            // OUTPUT_OBSTRUCTED when it cannot.
            return new Match(outputFits(output) ? CAN_CRAFT : OUTPUT_OBSTRUCTED, found.get(), injectors, output);
        }
        // No exact match: check whether a recipe would apply with every injector at tier 3,
        // which means the injectors' tier is too low.
        FusionInput anyTier = new FusionInput(input.catalyst(), input.injectors(),
                input.injectors().stream().map(stack -> 3).toList());
        found = server.recipeAccess().getRecipeFor(type, anyTier, server);
        // A match at the assumed tier is reported as TIER_LOW and carries that recipe and the
        // output assembled from the tier-3 input, so previews can still show them.
        return found.map(holder -> new Match(TIER_LOW, holder, injectors, holder.value().assemble(anyTier)))
                .orElseGet(() -> new Match(NO_RECIPE, null, injectors, ItemStack.EMPTY));
    }

    // Re-checks focus, ingredients and recipe identity against the running plan; null means abort.
    private FusionRecipe revalidate(ServerLevel server, List<FusionInjectorBlockEntity> injectors)
    {
        // Returns the live recipe only if every injector still holds an item and is focused, and
        // the stored id still resolves to a fusion recipe with the plan's energy and tier that
        // matches the current inputs.
        FusionPlan plan = controller.plan();
        for (FusionInjectorBlockEntity injector : injectors)
            if (injector.isEmpty() || !focused(injector)) return null;
        // The plan keeps the recipe id as a string; a string that no longer parses aborts the run.
        Identifier id = Identifier.tryParse(plan.recipeId());
        if (id == null) return null;
        Optional<RecipeHolder<?>> holder = server.recipeAccess()
                .byKey(ResourceKey.create(Registries.RECIPE, id));
        if (holder.isEmpty() || !(holder.get().value() instanceof FusionRecipe recipe)) return null;
        // The recipe must still match the plan's energy and tier as well as the inputs.
        if (recipe.energy() != plan.energy() || recipe.tier() != plan.recipeTier()
                || !recipe.matches(input(injectors), server)) return null;
        return recipe;
    }

    // ---- lifecycle -------------------------------------------------------------------------

    public boolean startCrafting()
    {
        // Refuses on the client and while any fusion phase is running.
        if (!(level instanceof ServerLevel server) || active()) return false;
        Match match = evaluate(server, discover());
        if (match.status() != CAN_CRAFT) return false;
        FusionRecipe recipe = match.recipe().value();
        // The list is non-empty here because evaluate returns NO_RECIPE, not CAN_CRAFT, for no
        // injectors; the plan keeps the weakest tier.
        int injectorTier = match.injectors().stream().mapToInt(FusionInjectorBlockEntity::tier).min().orElseThrow();
        controller.start(new FusionPlan(match.recipe().id().identifier().toString(), recipe.energy(),
                match.injectors().size(), recipe.tier(), injectorTier));
        // Positions are made immutable and stored in the same order as the injectors, so index i
        // keeps pairing with controller.share(i).
        participants = match.injectors().stream().map(injector -> injector.getBlockPos().immutable()).toList();
        for (int i = 0; i < match.injectors().size(); i++)
        {
            // If any injector refuses its claim, abort releases the injectors already claimed and
            // resets the controller before returning false.
            if (!match.injectors().get(i).claim(this, controller.share(i))) { abort(); return false; }
            match.injectors().get(i).syncCharge();
        }
        progressPermille = 0;
        // Zeroing the countdown makes the first server tick do a full revalidation.
        checkCountdown = 0;
        sendProgress();
        // The fusion has become active, which changes what the inventory may accept.
        inventoryChanged();
        return true;
    }

    // Why an upgrade recipe that the rig would otherwise match refuses the catalyst (a translation key), or null.
    public String refusal()
    {
        // For each recipe with a transform, rebuilds it without that transform to test whether the
        // rest of the rig would match; the first transform that refuses the catalyst supplies the
        // reason.
        if (!(level instanceof ServerLevel server) || getItem(0).isEmpty()) return null;
        FusionInput input = input(discover());
        for (RecipeHolder<?> holder : server.recipeAccess().getRecipes())
            if (holder.value() instanceof FusionRecipe recipe && recipe.transform().isPresent()
                    && !recipe.transform().get().accepts(input.catalyst())
                    && new FusionRecipe(recipe.catalyst(), recipe.catalystCount(), recipe.ingredients(), recipe.energy(),
                            recipe.tier(), recipe.resultTemplate()).matching(input) != null)
                return recipe.transform().get().reason(input.catalyst());
        return null;
    }

    // Starts crafting on a rising redstone edge only.
    public void redstone(boolean signal)
    {
        // Repeated signals of the same level do nothing; only a change is stored and saved.
        if (signal == powered) return;
        powered = signal;
        setChanged();
        if (signal) startCrafting();
    }

    public static void tick(Level level, BlockPos pos, BlockState state, FusionCoreBlockEntity core)
    {
        // Only active cores on the server do work each tick.
        if (level instanceof ServerLevel server && core.active()) core.serverTick(server);
    }

    private void serverTick(ServerLevel server)
    {
        // Wait while any participant's chunk is unloaded.
        for (BlockPos pos : participants)
            if (!level.hasChunkAt(pos)) return;

        List<FusionInjectorBlockEntity> injectors = new ArrayList<>(participants.size());
        for (int i = 0; i < participants.size(); i++)
        {
            // Each participant is claimed again with its share every tick; a missing block entity
            // or a refused claim aborts the fusion.
            if (!(level.getBlockEntity(participants.get(i)) instanceof FusionInjectorBlockEntity injector)
                    || !injector.claim(this, controller.share(i)))
            {
                abort();
                return;
            }
            injectors.add(injector);
        }

        FusionRecipe recipe = null;
        // Full revalidation runs every FULL_CHECK_INTERVAL ticks.
        if (--checkCountdown <= 0)
        {
            checkCountdown = FULL_CHECK_INTERVAL;
            recipe = revalidate(server, injectors);
            if (recipe == null) { abort(); return; }
        }
        // Charges are sampled before this tick's drain.
        long[] charges = injectors.stream().mapToLong(FusionInjectorBlockEntity::charge).toArray();
        boolean charging = controller.phase() == FusionController.Phase.CHARGING;
        FusionController.Step step = controller.tick(charges);
        // The drain is applied both to the injector and to the local copy, so progress below is
        // computed from the charges after this tick's drain.
        for (int i = 0; i < step.drain().length; i++)
        {
            injectors.get(i).drain(step.drain()[i]);
            charges[i] -= step.drain()[i];
        }
        // Injector charge is synced only while charging.
        if (charging)
            for (FusionInjectorBlockEntity injector : injectors) injector.syncCharge();
        setChanged();
        // On READY the tick ends with commit or abort and sends no progress event; commit sends
        // EVENT_COMPLETE instead.
        if (step.phase() == FusionController.Phase.READY)
        {
            // Commit needs the recipe; reuse the check above when it ran, otherwise resolve.
            if (recipe == null) recipe = revalidate(server, injectors);
            if (recipe == null) abort();
            else commit(recipe, injectors);
            return;
        }
        // The controller's progress fraction is rounded to permille, e.g. 0.4567 becomes 457.
        progressPermille = (int) Math.round(controller.progress(charges) * 1000.0);
        sendProgress();
        // Comparators are refreshed only on game ticks divisible by 10 while running.
        if (level.getGameTime() % 10 == 0) level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
    }

    private void sendProgress()
    {
        int[] event = progressEvent(controller.phase(), progressPermille);
        // Phase id and byte value are packed into one key; example {17, 125} gives 17 << 8 | 125 =
        // 4477, and an equal key means the client already has this value.
        int key = (event[0] << 8) | event[1];
        if (key == sentProgress) return;
        sentProgress = key;
        level.blockEvent(worldPosition, getBlockState().getBlock(), event[0], event[1]);
    }

    private void commit(FusionRecipe recipe, List<FusionInjectorBlockEntity> injectors)
    {
        FusionInput input = input(injectors);
        // The result is assembled before anything is consumed, from the same inputs that
        // revalidate matched.
        ItemStack result = recipe.assemble(input);

        // Consume the catalyst and each injector's item unless the recipe keeps it; leftovers spill.
        List<ItemStack> spill = new ArrayList<>();
        consume(0, recipe.catalystCount(), spill);
        for (FusionInjectorBlockEntity injector : injectors)
        {
            // Each injector's item is consumed unless the recipe keeps it; its leftover charge is
            // drained to zero and the claim released either way.
            if (!recipe.keeps(injector.getItem(0))) injector.consume(0, 1, spill);
            injector.drain(injector.charge());
            injector.release(this);
            injector.syncCharge();
        }

        // The output slot is checked again because it may have changed since the run started.
        if (outputFits(result))
        {
            if (getItem(1).isEmpty()) inventory.set(1, result);
            else getItem(1).grow(result.getCount());
        }
        // The result no longer fits the output slot, so it is dropped instead.
        else spill.add(result);

        // The recipe tier is read before complete() is called and sent as the value of the
        // completion event.
        int tier = controller.plan().recipeTier();
        controller.complete();
        participants = List.of();
        progressPermille = 0;
        // Resetting the key ensures the next run's first progress event is sent even if it equals
        // the last one.
        sentProgress = -1;
        level.blockEvent(worldPosition, getBlockState().getBlock(), EVENT_COMPLETE, tier);
        inventoryChanged();
        level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        // Leftovers and any result that did not fit are dropped as items above the core after the
        // state is reset.
        for (ItemStack leftover : spill) Block.popResource(level, worldPosition.above(), leftover);
    }

    // Cancels the fusion and releases every loaded participant.
    private void abort()
    {
        // The previous phase decides whether an abort event is sent and is carried as its value.
        FusionController.Phase was = controller.phase();
        controller.abort();
        // Only participants in loaded chunks are released; ones in unloaded chunks are not
        // touched.
        if (level != null)
            for (BlockPos pos : participants)
                if (level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof FusionInjectorBlockEntity injector)
                {
                    injector.release(this);
                    injector.syncCharge();
                }
        participants = List.of();
        progressPermille = 0;
        sentProgress = -1;
        // The event and comparator update happen only on the server and only when a fusion was
        // running, so aborting an idle core sends nothing.
        if (level != null && !level.isClientSide() && was != FusionController.Phase.IDLE)
        {
            level.blockEvent(worldPosition, getBlockState().getBlock(), EVENT_ABORT, was.ordinal());
            level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        }
        inventoryChanged();
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state)
    {
        // A running fusion is aborted when the core is removed.
        if (level != null && !level.isClientSide() && active()) abort();
        // Removal on the client, or of an idle core, goes straight to the superclass.
        super.preRemoveSideEffects(pos, state);
    }

    // ---- exported state ---------------------------------------------------------------------

    public int comparatorOutput()
    {
        boolean output = !getItem(1).isEmpty();
        // canStart needs an idle core, an empty output slot and a craftable rig, so each call runs
        // a full discover and evaluate on the server.
        boolean canStart = !active() && !output && level instanceof ServerLevel server
                && evaluate(server, discover()).status() == CAN_CRAFT;
        return rules().comparator(controller.phase(), (double) progressPermille / 1000, output, canStart);
    }

    // Loaded participants holding their full share of the recipe energy; the client reads the synced charge.
    public int chargedInjectors()
    {
        // Counts at most plan.injectors() participants; returns 0 with no plan.
        FusionPlan plan = controller.plan();
        if (level == null || plan == null) return 0;
        int charged = 0;
        // The server compares raw charge to the participant's share, while the client only has the
        // synced fraction and counts an injector once it reaches 1.0.
        for (int i = 0; i < participants.size() && i < plan.injectors(); i++)
            if (level.hasChunkAt(participants.get(i))
                    && level.getBlockEntity(participants.get(i)) instanceof FusionInjectorBlockEntity injector
                    && (level.isClientSide() ? injector.clientCharge() >= 1.0F : injector.charge() >= controller.share(i)))
                charged++;
        return charged;
    }

    /**
     * A snapshot for display: status, output, one of each injector item, total energy, energy
     * charged so far, and the recipe and weakest injector tiers (-1 when none).
     */
    public record Preview(int status, ItemStack output, List<ItemStack> ingredients,
                          long energy, long charged, int recipeTier, int injectorTier)
    {
        public static final Preview NONE = new Preview(NO_RECIPE, ItemStack.EMPTY, List.of(), 0, 0, -1, -1);
    }

    public Preview preview()
    {
        // Previews are built only on the server; the client gets NONE.
        if (!(level instanceof ServerLevel server)) return Preview.NONE;

        // While a fusion runs, the preview is built from the saved plan and the loaded participants.
        FusionPlan plan = controller.plan();
        if (plan != null)
        {
            List<ItemStack> items = new ArrayList<>();
            List<Integer> tiers = new ArrayList<>();
            long charged = 0;
            for (int i = 0; i < participants.size(); i++)
                if (level.hasChunkAt(participants.get(i))
                        && level.getBlockEntity(participants.get(i)) instanceof FusionInjectorBlockEntity injector)
                {
                    items.add(injector.getItem(0).copyWithCount(1));
                    tiers.add(injector.tier());
                    long share = controller.share(i);
                    // While charging each participant counts at most its share, so surplus charge
                    // does not inflate the total; afterwards raw charges are summed and the total
                    // is capped at the plan energy.
                    charged += controller.phase() == FusionController.Phase.CHARGING
                            ? Math.min(injector.charge(), share) : injector.charge();
                }
            if (controller.phase() != FusionController.Phase.CHARGING) charged = Math.min(plan.energy(), charged);
            // The output is assembled from the current catalyst and loaded items; an unparsable or
            // unknown recipe id yields an empty stack.
            ItemStack output = Optional.ofNullable(Identifier.tryParse(plan.recipeId()))
                    .flatMap(id -> server.recipeAccess().byKey(ResourceKey.create(Registries.RECIPE, id)))
                    .map(holder -> holder.value() instanceof FusionRecipe recipe
                            ? recipe.assemble(new FusionInput(getItem(0), items, tiers)) : ItemStack.EMPTY)
                    .orElse(ItemStack.EMPTY);
            return new Preview(ACTIVE, output, items, plan.energy(), charged,
                    plan.recipeTier(), plan.injectorTier());
        }

        Match match = evaluate(server, discover());
        // With no recipe, not even at the assumed tier, the preview is NONE.
        if (match.recipe() == null) return Preview.NONE;
        FusionRecipe recipe = match.recipe().value();
        long charged = 0;
        // Charged energy for an idle rig sums each injector's charge up to the share the rules
        // would assign it for this recipe.
        for (int i = 0; i < match.injectors().size(); i++)
            charged += Math.min(match.injectors().get(i).charge(),
                    rules().share(recipe.energy(), match.injectors().size(), i));
        int injectorTier = match.injectors().stream().mapToInt(FusionInjectorBlockEntity::tier).min().orElse(-1);
        return new Preview(match.status(), match.output(),
                match.injectors().stream().map(injector -> injector.getItem(0).copyWithCount(1)).toList(),
                recipe.energy(), charged, recipe.tier(), injectorTier);
    }

    @Override
    protected void saveAdditional(ValueOutput output)
    {
        super.saveAdditional(output);
        FusionState state = controller.snapshot();
        // The schema number lets loadAdditional ignore data in other layouts.
        output.putInt("fusion_schema", state.schema());
        output.putString("phase", state.phase().name());
        output.putInt("ticks", state.ticks());
        output.putBoolean("powered", powered);
        output.putInt("progress", progressPermille);
        FusionPlan plan = state.plan();
        if (plan != null)
        {
            output.putString("recipe", plan.recipeId());
            output.putLong("energy", plan.energy());
            output.putInt("recipe_tier", plan.recipeTier());
            output.putInt("injector_tier", plan.injectorTier());
        }
        // Participant positions are flattened into x, y, z triples, e.g. two injectors give six
        // ints.
        int[] positions = new int[participants.size() * 3];
        for (int i = 0; i < participants.size(); i++)
        {
            BlockPos pos = participants.get(i);
            positions[i * 3] = pos.getX();
            positions[i * 3 + 1] = pos.getY();
            positions[i * 3 + 2] = pos.getZ();
        }
        output.putIntArray("injectors", positions);
    }

    @Override
    protected void loadAdditional(ValueInput input)
    {
        super.loadAdditional(input);
        powered = input.getBooleanOr("powered", false);
        // Saved progress is clamped into 0..1000 regardless of what was stored.
        progressPermille = Math.clamp(input.getIntOr("progress", 0), 0, 1000);
        FusionState state = FusionState.IDLE;
        List<BlockPos> positions = List.of();
        // Only schema 2 data restores a running fusion; malformed data falls back to idle.
        try
        {
            // Any other schema, or a missing one, leaves the core idle.
            if (input.getIntOr("fusion_schema", -1) == 2)
            {
                // valueOf throws IllegalArgumentException for an unknown phase name, which the
                // catch below turns into an idle state.
                FusionController.Phase phase = FusionController.Phase.valueOf(
                        input.getStringOr("phase", FusionController.Phase.IDLE.name()));
                int[] packed = input.getIntArray("injectors").orElse(new int[0]);
                if (phase != FusionController.Phase.IDLE)
                {
                    // A length that is not a multiple of three cannot be split into positions and
                    // is treated as malformed.
                    if (packed.length % 3 != 0) throw new IllegalArgumentException("Malformed fusion injectors");
                    List<BlockPos> decoded = new ArrayList<>();
                    for (int i = 0; i < packed.length; i += 3)
                        decoded.add(new BlockPos(packed[i], packed[i + 1], packed[i + 2]));
                    // Duplicate positions would pair one injector with two shares, so such data is
                    // rejected.
                    if (new HashSet<>(decoded).size() != decoded.size())
                        throw new IllegalArgumentException("Duplicate fusion injectors");
                    // The injector count in the plan is taken from the decoded positions, not from
                    // a separately stored number.
                    FusionPlan plan = new FusionPlan(input.getStringOr("recipe", ""),
                            input.getLongOr("energy", 0), decoded.size(),
                            input.getIntOr("recipe_tier", 0),
                            input.getIntOr("injector_tier", 0));
                    state = new FusionState(plan, phase, input.getIntOr("ticks", 0));
                    controller.restore(state);
                    positions = List.copyOf(decoded);
                }
            }
        }
        catch (IllegalArgumentException ignored)
        {
            // On malformed data both the controller state and the participants fall back to idle
            // and empty.
            state = FusionState.IDLE;
            positions = List.of();
        }
        controller.restore(state);
        participants = positions;
        // The client phase starts from the loaded phase, so a synced running fusion shows its
        // phase before any progress event arrives.
        clientPhase = state.phase();
        // Forces the first progress event after loading to be sent.
        sentProgress = -1;
    }
}
