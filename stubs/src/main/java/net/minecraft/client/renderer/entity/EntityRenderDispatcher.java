// Stand-in for Minecraft's EntityRenderDispatcher (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

/**
 * The entity renderers by entity type. Types with no registered provider get a plain renderer whose state
 * fits the entity (item, living or plain); players get one that draws their armour layer.
 */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRendererProvider<?>> providers = new ConcurrentHashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new ConcurrentHashMap<>();
    private EntityRendererProvider.Context context;

    public <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        providers.put(type, provider);
        renderers.remove(type);
    }

    public void setContext(EntityRendererProvider.Context context) {
        this.context = context;
        renderers.clear();
    }

    private EntityRendererProvider.Context context() {
        if (context == null) {
            Minecraft minecraft = Minecraft.getInstance();
            context = new EntityRendererProvider.Context(this, minecraft.getItemModelResolver(),
                    minecraft.getResourceManager(), EntityModelSet.vanilla());
        }
        return context;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        EntityType<?> type = entity.getType();
        return (EntityRenderer<? super T, ?>) renderers.computeIfAbsent(type, key -> {
            EntityRendererProvider<?> provider = providers.get(key);
            // Renderers are built lazily here, one per type on first request, and a type with no
            // registered provider gets a fallback, while Minecraft builds all its renderers when
            // resources load.
            return provider != null ? provider.create(context()) : fallback(entity);
        });
    }

    /**
     * The fallback picks its state class in order (player, then item entity, then any living
     * entity, then a plain entity), so a player is matched before the living case that would also
     * fit it.
     */
    private EntityRenderer<?, ?> fallback(Entity entity) {
        if (entity instanceof Player) {
            return new Avatar(context());
        }
        if (entity instanceof ItemEntity) {
            return new Plain<>(context(), ItemEntityRenderState::new);
        }
        if (entity instanceof LivingEntity) {
            return new Plain<>(context(), LivingEntityRenderState::new);
        }
        return new Plain<>(context(), EntityRenderState::new);
    }

    @SuppressWarnings("unchecked")
    public <E extends Entity> EntityRenderState extractEntity(E entity, float partialTicks) {
        EntityRenderer<? super E, EntityRenderState> renderer = (EntityRenderer<? super E, EntityRenderState>) getRenderer(entity);
        return renderer.createRenderState(entity, partialTicks);
    }

    @SuppressWarnings("unchecked")
    public <S extends EntityRenderState> void submit(S state, CameraRenderState camera, double x, double y, double z,
                                                     PoseStack poseStack, SubmitNodeCollector collector) {
        EntityRenderer<?, S> renderer = (EntityRenderer<?, S>) renderers.get(state.entityType);
        if (renderer == null) {
            return;
        }
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        renderer.submit(state, poseStack, collector, camera);
        poseStack.popPose();
    }

    /** A player: the humanoid model (drawing nothing) with the armour layer over it. */
    private static final class Avatar extends EntityRenderer<Player, AvatarRenderState>
            implements RenderLayerParent<AvatarRenderState, HumanoidModel<AvatarRenderState>> {
        private final HumanoidModel<AvatarRenderState> model;
        private final HumanoidArmorLayer<AvatarRenderState, HumanoidModel<AvatarRenderState>> armor;

        Avatar(EntityRendererProvider.Context context) {
            super(context);
            Map<String, ModelPart> parts = new java.util.HashMap<>();
            // Every part has no cubes and no children, so this humanoid model draws nothing, while
            // Minecraft's player renderer draws the full player model with its layers.
            for (String name : new String[] {"head", "body", "right_arm", "left_arm", "right_leg", "left_leg"}) {
                parts.put(name, new ModelPart(java.util.List.of(), Map.of()));
            }
            this.model = new HumanoidModel<>(new ModelPart(java.util.List.of(), parts));
            this.armor = new HumanoidArmorLayer<>(this);
        }

        @Override
        public HumanoidModel<AvatarRenderState> getModel() {
            return model;
        }

        @Override
        public AvatarRenderState createRenderState() {
            return new AvatarRenderState();
        }

        @Override
        public void extractRenderState(Player player, AvatarRenderState state, float partialTicks) {
            super.extractRenderState(player, state, partialTicks);
            state.id = player.getId();
            state.isCrouching = player.isCrouching();
            state.headEquipment = player.getItemBySlot(EquipmentSlot.HEAD).copy();
            state.chestEquipment = player.getItemBySlot(EquipmentSlot.CHEST).copy();
            state.legsEquipment = player.getItemBySlot(EquipmentSlot.LEGS).copy();
            state.feetEquipment = player.getItemBySlot(EquipmentSlot.FEET).copy();
        }

        @Override
        public void submit(AvatarRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
            super.submit(state, poseStack, collector, camera);
            armor.submit(poseStack, collector, state.lightCoords, state, 0.0F, 0.0F);
        }
    }

    /** A renderer that only extracts the common state. */
    private static final class Plain<S extends EntityRenderState> extends EntityRenderer<Entity, S> {
        private final Supplier<S> factory;

        Plain(EntityRendererProvider.Context context, Supplier<S> factory) {
            super(context);
            this.factory = factory;
        }

        @Override
        public S createRenderState() {
            return factory.get();
        }
    }
}
