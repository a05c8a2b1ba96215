package net.calvolor.draconicnext.common.machines.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.serialization.MapCodec;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.SpawnerRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.machines.MachinesContent;
import net.calvolor.draconicnext.common.machines.MobSoulItem;

import org.joml.Vector3f;

/**
 * The spawner's visuals: the spawned mob turning inside the block with a core above and below,
 * and the captured mob rocking and spinning on a mob soul item.
 *
 * <p>Entity instances are cached per type and only used for rendering, never ticked.
 */
public final class SpawnerRenderers {

    private SpawnerRenderers() {
    }

    /** The core item shown for each spawner tier, lowest tier first. */
    private static final String[] CORES = {
            "draconic_core", "wyvern_core", "awakened_core", "chaotic_core",
    };

    /** A fresh stack of the {@code tier}th core, foil included. */
    static ItemStack coreStack(int tier) {
        // Out-of-range tiers show the nearest core. For example, tier 7 shows chaotic_core (index
        // 3) and tier -1 shows draconic_core.
        var core = DraconicNext.content().items.get(CORES[Math.clamp(tier, 0, CORES.length - 1)]);
        // An unregistered core item gives an empty stack instead of a failure.
        if (core == null) return ItemStack.EMPTY;
        ItemStack stack = new ItemStack(core.get());
        // Forces the foil on, whether or not the stack has enchantments.
        stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        return stack;
    }

    /**
     * The two cores, top and bottom, lying flat at half size and drawn at full brightness.
     * {@code core} is the caller's own render state.
     */
    static void submitCores(PoseStack pose, SubmitNodeCollector collector,
                            net.minecraft.client.renderer.item.ItemStackRenderState core, int light) {
        if (core.isEmpty()) return;
        // Heights in block units, each 0.025 inside the top and bottom faces.
        for (double z : new double[]{0.975, 0.025}) {
            pose.pushPose();
            pose.translate(0.5, z, 0.5);
            // Turns the item 90 degrees about X so it lies flat.
            pose.mulPose(Axis.XP.rotationDegrees(90.0F));
            pose.scale(0.5F, 0.5F, 0.5F);
            // Uses full brightness instead of the light passed in, so the cores glow even in dark
            // spots.
            core.submit(pose, collector, DEEffectsLight.FULL, OverlayTexture.NO_OVERLAY, 0);
            pose.popPose();
        }
    }

    /** Packed full-brightness light. */
    static final class DEEffectsLight {
        /**
         * Block light and sky light both at their maximum of 15, stored as 15 << 4 in each 16-bit
         * half.
         */
        static final int FULL = 0xF000F0;
    }

    /** The spawner render state, plus the core item's render state. */
    public static final class State extends SpawnerRenderState {
        final net.minecraft.client.renderer.item.ItemStackRenderState core =
                new net.minecraft.client.renderer.item.ItemStackRenderState();
    }

    /** The block entity renderer: the spawner's mob and its cores. */
    public static final class Block implements net.minecraft.client.renderer.blockentity.BlockEntityRenderer<
            net.calvolor.draconicnext.common.machines.StabilizedSpawnerBlockEntity, State> {

        private final net.minecraft.client.renderer.entity.EntityRenderDispatcher entities;
        private final net.minecraft.client.renderer.item.ItemModelResolver items;

        public Block(net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider.Context context) {
            this.entities = context.entityRenderer();
            this.items = context.itemModelResolver();
        }

        @Override
        public State createRenderState() {
            return new State();
        }

        @Override
        public void extractRenderState(net.calvolor.draconicnext.common.machines.StabilizedSpawnerBlockEntity spawner,
                                       State state, float partial, net.minecraft.world.phys.Vec3 camera,
                                       net.minecraft.client.renderer.feature.ModelFeatureRenderer.CrumblingOverlay breaking) {
            net.minecraft.client.renderer.blockentity.BlockEntityRenderer.super.extractRenderState(spawner, state, partial, camera, breaking);
            state.displayEntity = null; // only set again below when the spawner has a level
            if (spawner.getLevel() != null) {
                net.minecraft.client.renderer.blockentity.TrialSpawnerRenderer.extractSpawnerData(state, partial,
                        spawner.displayEntity(), entities, spawner.oSpin, spawner.spin);
            }
            // Seeds from the block position, so each spawner keeps a stable seed across frames.
            // The level may be null here.
            items.updateForTopItem(state.core, coreStack(spawner.tier()), ItemDisplayContext.NONE, spawner.getLevel(), null,
                    spawner.getBlockPos().hashCode());
        }

        @Override
        public void submit(State state, PoseStack pose, net.minecraft.client.renderer.SubmitNodeCollector collector,
                           net.minecraft.client.renderer.state.level.CameraRenderState camera) {
            // With no mob to show, only the cores are drawn.
            if (state.displayEntity != null) {
                net.minecraft.client.renderer.blockentity.SpawnerRenderer.submitEntityInSpawner(pose, collector,
                        state.displayEntity, entities, state.spin, state.scale, camera);
            }
            submitCores(pose, collector, state.core, state.lightCoords);
        }
    }

    // ---- Shared entity bookkeeping -------------------------------------------------------

    private static final Map<EntityType<?>, Entity> DISPLAY = new HashMap<>();

    /** A cached, never-ticked instance of the type, for rendering. */
    static Entity displayEntity(EntityType<?> type) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || type == null) return null;
        Entity entity = DISPLAY.get(type);
        // A cached entity is reused only while it belongs to the current client level. After a
        // level change, a new one replaces it.
        if (entity != null && entity.level() == level) return entity;
        try {
            // Some types fail to construct standalone — a missing model is a fine price for
            // not crashing the frame.
            entity = type.create(level, EntitySpawnReason.LOAD);
        } catch (RuntimeException e) {
            entity = null;
        }
        // Failures are not cached, so construction is tried again on every call.
        if (entity == null) return null; // not instantiable standalone
        entity.setId(-1);
        DISPLAY.put(type, entity);
        return entity;
    }

    /** The render clock: game time in ticks, wrapped at 72000, plus the frame's fraction of a tick. */
    static float time() {
        // Wrapping keeps the tick count small enough for float precision. At the wrap, the spins
        // are whole turns: 72000 × 10° = 2000 turns and 72000 × 3° = 600 turns, so they do not
        // jump.
        var minecraft = Minecraft.getInstance();
        return minecraft.level == null ? 0.0F
                : minecraft.level.getGameTime() % 72000L + minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }

    /** Renders an entity at the pose's origin, through the world's own entity renderer. */
    static void submitEntity(PoseStack pose, net.minecraft.client.renderer.SubmitNodeCollector collector,
                             Entity entity, int light) {
        var dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        // Partial tick 0: the entity is never ticked, so there is nothing to interpolate.
        var state = dispatcher.extractEntity(entity, 0.0F);
        state.lightCoords = light;
        // Zero offsets and a fresh camera state put the entity at the pose's origin.
        dispatcher.submit(state, new net.minecraft.client.renderer.state.level.CameraRenderState(),
                0.0D, 0.0D, 0.0D, pose, collector);
    }

    // ---- The embedded item renderers -----------------------------------------------------

    /** What the spawner item renders: its tier and the captured mob's type id, if any. */
    public record SpawnerData(int tier, Identifier soul) {}

    /** One spawner in an inventory: the turning mob and the tier's cores. */
    public static final class SpawnerItem implements net.minecraft.client.renderer.special.SpecialModelRenderer<SpawnerData> {

        public static final Identifier TYPE = DraconicNext.id("stabilized_spawner");

        private final net.minecraft.client.renderer.item.ItemStackRenderState core =
                new net.minecraft.client.renderer.item.ItemStackRenderState();

        @Override
        public void submit(SpawnerData data, PoseStack pose, net.minecraft.client.renderer.SubmitNodeCollector collector,
                           int light, int overlay, boolean glint, int outline) {
            // With no data, neither the mob nor the cores are drawn.
            if (data == null) return;

            // A missing or unknown soul id gives no mob, but the cores below are still drawn.
            var type = data.soul() == null ? null
                    : BuiltInRegistries.ENTITY_TYPE.getOptional(data.soul()).orElse(null);
            Entity entity = displayEntity(type);
            if (entity != null) {
                // Shrinks mobs larger than one block and never enlarges smaller ones. For example,
                // a 2-block-tall mob gets 0.53125 / 2 ≈ 0.266, and a 0.5-block mob stays at
                // 0.53125.
                float scale = 0.53125F / Math.max(1.0F, Math.max(entity.getBbWidth(), entity.getBbHeight()));
                pose.pushPose();
                // Spins about the block's vertical centre line. The drop of 0.2 after the spin is
                // still straight down, because a Y rotation leaves Y unchanged.
                pose.translate(0.5, 0.40, 0.5);
                // 10 degrees per tick, which is one turn every 36 ticks.
                pose.mulPose(Axis.YP.rotationDegrees(time() * 10.0F));
                pose.translate(0.0, -0.2, 0.0);
                pose.mulPose(Axis.XP.rotationDegrees(-30.0F));
                pose.scale(scale, scale, scale);
                submitEntity(pose, collector, entity, light);
                pose.popPose();
            }

            // The cores: this item's tier, this renderer's own bookkeeping.
            Minecraft.getInstance().getItemModelResolver().updateForTopItem(core, coreStack(data.tier()),
                    ItemDisplayContext.NONE, null, null, 0);
            submitCores(pose, collector, core, light);
        }

        /**
         * The bounds are the whole unit block.
         */
        public void getExtents(java.util.function.Consumer<org.joml.Vector3fc> output) {
            output.accept(new Vector3f(0.0F, 0.0F, 0.0F));
            output.accept(new Vector3f(1.0F, 1.0F, 1.0F));
        }

        @Override
        public SpawnerData extractArgument(ItemStack stack) {
            var content = MachinesContent.get();
            // A stack without a tier renders as tier 0. A stack without a soul has a null id.
            return new SpawnerData(stack.getOrDefault(content.spawnerTier.get(), 0), stack.get(content.mobSoul.get()));
        }

        public record Unbaked() implements net.minecraft.client.renderer.special.SpecialModelRenderer.Unbaked<SpawnerData> {
            /**
             * The renderer has no fields, so the codec reads and writes nothing.
             */
            public static final MapCodec<Unbaked> MAP_CODEC = MapCodec.unit(new Unbaked());

            public MapCodec<Unbaked> type() {
                return MAP_CODEC;
            }

            @Override
            public net.minecraft.client.renderer.special.SpecialModelRenderer<SpawnerData> bake(
                    net.minecraft.client.renderer.special.SpecialModelRenderer.BakingContext context) {
                return new SpawnerItem();
            }
        }
    }

    /** A captured soul in an inventory: the mob, slowly rocking and spinning. */
    public static final class SoulItem implements net.minecraft.client.renderer.special.SpecialModelRenderer<EntityType<?>> {

        public static final Identifier TYPE = DraconicNext.id("mob_soul");

        @Override
        public void submit(EntityType<?> type, PoseStack pose, net.minecraft.client.renderer.SubmitNodeCollector collector,
                           int light, int overlay, boolean glint, int outline) {
            Entity entity = displayEntity(type);
            if (entity == null) return;

            // Fit the box whatever the mob's dimensions.
            float scale = 0.6F / Math.max(0.1F, Math.max(entity.getBbWidth(), entity.getBbHeight()));
            float t = time();

            pose.pushPose();
            // Lifts the mob's base 0.175 above the bottom of the item box.
            pose.translate(0.5, 0.175, 0.5);
            pose.scale(scale, scale, scale);
            // A slow rocking tilt, then the idle spin about the vertical.
            pose.mulPose(Axis.of(new Vector3f(1.0F, 0.0F, -0.5F).normalize()).rotationDegrees((float) Math.sin(t / 50.0F) * 15.0F));
            // 3 degrees per tick, which is one full turn every 120 ticks.
            pose.mulPose(Axis.YP.rotationDegrees(t * 3.0F));
            submitEntity(pose, collector, entity, light);
            pose.popPose();
        }

        public void getExtents(java.util.function.Consumer<org.joml.Vector3fc> output) {
            output.accept(new Vector3f(0.0F, 0.0F, 0.0F));
            output.accept(new Vector3f(1.0F, 1.0F, 1.0F));
        }

        @Override
        public EntityType<?> extractArgument(ItemStack stack) {
            return MobSoulItem.entityType(stack);
        }

        public record Unbaked() implements net.minecraft.client.renderer.special.SpecialModelRenderer.Unbaked<EntityType<?>> {
            public static final MapCodec<Unbaked> MAP_CODEC = MapCodec.unit(new Unbaked());

            public MapCodec<Unbaked> type() {
                return MAP_CODEC;
            }

            @Override
            public net.minecraft.client.renderer.special.SpecialModelRenderer<EntityType<?>> bake(
                    net.minecraft.client.renderer.special.SpecialModelRenderer.BakingContext context) {
                return new SoulItem();
            }
        }
    }
}
