// Stand-in host: Minecraft's client in a client start (its connection to the server in this process, its level and
// player, its frame; not served here). The joining player's client gets a ClientLevel for the player's dimension (with
// client copies of the block entities near the player, loaded from their update tags), a LocalPlayer with the server
// player's id, position, look, inventory and game mode, and a game mode. Each client tick it follows the server: the
// blocks and block entity updates sent to the player, the entities near the player (client copies with the server's
// position and synced data, not ticked here), the menu open on the server (its registered screen over a client menu,
// data slots and slot contents kept in step) and the boss bars; then, after the client's tick, it draws one frame
// through the inert renderer: block-entity and entity renderers near the player, the boss bars, the HUD, the screen.
// Each tick the local player also follows the server player's sneaking, and the client works out what it looks at
// (Minecraft.hitResult: the block within its interaction range). The client level's particles are made by the
// providers the loader registered (with one inert sprite per type) and live in the client's particle engine.
// The console's lines are the local player's chat: "/" lines run as that player's commands (cheats on).
package net.fabricmc.loader.impl.standin;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

public final class StandinClient {
    /**
     * What a loader registered for the frame: the HUD elements in drawing order, the block-entity and entity renderers;
     * and the particle providers by type (each made from its type's sprites).
     */
    public record Registered(List<BiConsumer<GuiGraphicsExtractor, DeltaTracker>> hud,
                             Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> blockEntityRenderers,
                             Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers,
                             Map<ParticleType<?>, Function<SpriteSet, ParticleProvider<?>>> particleProviders) {
    }

    private final Minecraft minecraft;
    private final ServerPlayer player;
    private final Registered registered;
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> blockEntityRenderers = new HashMap<>();
    private BlockPos centre;
    private AbstractContainerMenu opened;

    /** The player joins: its connection's other end is this client, which gets its level, player and game mode. */
    @SuppressWarnings("unchecked")
    StandinClient(Minecraft minecraft, ServerPlayer player, Registered registered) {
        this.minecraft = minecraft;
        this.player = player;
        this.registered = registered;
        registered.entityRenderers().forEach((type, provider) ->
                minecraft.getEntityRenderDispatcher().register(type, (EntityRendererProvider<Entity>) provider));
        registered.particleProviders().forEach((type, provider) ->
                minecraft.particleEngine.register((ParticleType<ParticleOptions>) type, (ParticleProvider<ParticleOptions>) provider.apply(sprites(type))));
        player.connection.client = this::receive;
        minecraft.gameMode = new MultiPlayerGameMode(minecraft);
        follow();
    }

    /** A particle type's sprites: one, covering the whole particle atlas (nothing is drawn with it). */
    private static SpriteSet sprites(ParticleType<?> type) {
        TextureAtlasSprite sprite = new TextureAtlasSprite(Identifier.withDefaultNamespace("textures/atlas/particles.png"),
                BuiltInRegistries.PARTICLE_TYPE.getKey(type), 0.0F, 1.0F, 0.0F, 1.0F);
        return new SpriteSet() {
            @Override
            public TextureAtlasSprite get(int age, int lifetime) {
                return sprite;
            }

            @Override
            public TextureAtlasSprite get(RandomSource random) {
                return sprite;
            }

            @Override
            public TextureAtlasSprite first() {
                return sprite;
            }
        };
    }

    /** A packet from the server, handled on the client's next tick in the level it was sent for. */
    private void receive(Packet<?> packet) {
        ResourceKey<Level> dimension = player.level().dimension();
        minecraft.execute(() -> {
            ClientLevel level = minecraft.level;
            if (packet instanceof ClientboundBossEventPacket boss) {
                minecraft.gui.getBossOverlay().update(boss);
            } else if (level == null || level.dimension() != dimension) {
                return;
            } else if (packet instanceof ClientboundBlockUpdatePacket block) {
                level.setBlock(block.pos(), block.blockState(), Block.UPDATE_CLIENTS);
            } else if (packet instanceof ClientboundBlockEntityDataPacket data) {
                BlockEntity entity = level.getBlockEntity(data.getPos());
                if (entity != null && entity.getType() == data.getType() && !data.getTag().isEmpty()) {
                    entity.loadWithComponents(data.getTag(), level.registryAccess());
                }
            }
        });
    }

    /** Before the client's own tick: its level, player, entities and screen follow the server's; then what the player looks at. */
    void tick() {
        follow();
        LocalPlayer local = minecraft.player;
        local.snapTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        local.setShiftKeyDown(player.isShiftKeyDown());
        local.setGameMode(player.gameMode());
        Inventory from = player.getInventory(), to = local.getInventory();
        for (int slot = 0; slot < from.getContainerSize(); slot++) {
            if (!ItemStack.matches(from.getItem(slot), to.getItem(slot))) to.setItem(slot, from.getItem(slot).copy());
        }
        to.setSelectedSlot(from.getSelectedSlot());
        followEntities(minecraft.level, player.level());
        followMenu(local);
        minecraft.hitResult = local.pick(local.blockInteractionRange(), 1.0F, false);
    }

    /**
     * A client level for the player's dimension, made anew when the player changed dimension or moved more than half
     * the view distance away: the block entities within the view distance, loaded from their update tags.
     */
    private void follow() {
        ServerLevel from = player.level();
        ClientLevel level = minecraft.level;
        if (level != null && level.dimension() == from.dimension() && centre != null
                && centre.distSqr(player.blockPosition()) < ServerLevel.VIEW_DISTANCE * ServerLevel.VIEW_DISTANCE / 4.0) return;
        level = new ClientLevel(from.dimension(), from.registryAccess());
        centre = player.blockPosition();
        for (BlockEntity entity : from.blockEntities()) {
            BlockPos pos = entity.getBlockPos();
            if (Math.max(Math.abs(pos.getX() - centre.getX()), Math.abs(pos.getZ() - centre.getZ())) > ServerLevel.VIEW_DISTANCE) continue;
            level.setBlock(pos, from.getBlockState(pos), Block.UPDATE_CLIENTS);
            BlockEntity copy = level.getBlockEntity(pos);
            if (copy != null) copy.loadWithComponents(entity.getUpdateTag(from.registryAccess()), from.registryAccess());
        }
        LocalPlayer local = minecraft.player;
        if (local == null) local = new LocalPlayer(level, new GameProfile(player.getUUID(), player.getGameProfile().name()));
        local.setLevel(level);
        local.setId(player.getId());
        level.addFreshEntity(local);
        minecraft.level = level;
        minecraft.player = local;
    }

    /** Client copies of the server's entities near the player (not players): position, look, age and synced data. */
    private void followEntities(ClientLevel level, ServerLevel from) {
        Set<Integer> seen = new HashSet<>();
        AABB view = new AABB(player.blockPosition()).inflate(ServerLevel.VIEW_DISTANCE, from.getHeight(), ServerLevel.VIEW_DISTANCE);
        for (Entity entity : from.getEntities((Entity) null, view, entity -> !(entity instanceof Player))) {
            Entity copy = level.getEntity(entity.getId());
            if (copy == null || copy.getType() != entity.getType()) {
                copy = entity.getType().create(level, EntitySpawnReason.LOAD);
                if (copy == null) continue;
                copy.setId(entity.getId());
                copy.setUUID(entity.getUUID());
                level.addFreshEntity(copy);
            }
            copy.snapTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
            copy.tickCount = entity.tickCount;
            copy.getEntityData().copyFrom(entity.getEntityData());
            seen.add(entity.getId());
        }
        for (Entity copy : level.getAllEntities()) {
            if (!(copy instanceof Player) && !seen.contains(copy.getId())) copy.discard();
        }
    }

    /** The server's open menu gets its screen here (a client menu of its type and id); its data follows the server's. */
    private void followMenu(LocalPlayer local) {
        AbstractContainerMenu server = player.containerMenu;
        Screen screen = minecraft.screen();
        AbstractContainerMenu shown = screen instanceof MenuAccess<?> access ? access.getMenu() : null;
        if (server == player.inventoryMenu) {
            if (opened != null && shown == opened) minecraft.setScreen(null);
            opened = null;
            return;
        }
        if (shown == null || shown.containerId != server.containerId || shown.getType() != server.getType()) {
            AbstractContainerMenu menu = server.getType().create(server.containerId, local.getInventory());
            Screen created = MenuScreens.create(server.getType(), menu, local.getInventory(), player.menuTitle());
            if (created == null) return;
            local.containerMenu = menu;
            opened = shown = menu;
            minecraft.setScreen(created);
        }
        for (int id = 0; id < Math.min(server.getDataSlotCount(), shown.getDataSlotCount()); id++) {
            if (shown.getData(id) != server.getData(id)) shown.setData(id, server.getData(id));
        }
        for (int slot = 0; slot < Math.min(server.slots.size(), shown.slots.size()); slot++) {
            ItemStack stack = server.getSlot(slot).getItem();
            if (!ItemStack.matches(stack, shown.getSlot(slot).getItem())) shown.getSlot(slot).set(stack.copy());
        }
    }

    /** One frame after the client's tick: nothing shows, but every renderer and HUD element runs. */
    void frame() {
        ClientLevel level = minecraft.level;
        LocalPlayer local = minecraft.player;
        PoseStack poseStack = new PoseStack();
        SubmitNodeCollection collector = new SubmitNodeCollection();
        CameraRenderState camera = new CameraRenderState();
        camera.pos = local.getEyePosition();
        camera.initialized = true;
        for (BlockEntity entity : level.blockEntities()) drawBlockEntity(entity, camera, poseStack, collector);
        EntityRenderDispatcher entities = minecraft.getEntityRenderDispatcher();
        for (Entity entity : level.getAllEntities()) {
            if (!entity.shouldRenderAtSqrDistance(entity.distanceToSqr(camera.pos))) continue;
            EntityRenderState state = entities.extractEntity(entity, 1.0F);
            entities.submit(state, camera, state.x - camera.pos.x, state.y - camera.pos.y, state.z - camera.pos.z, poseStack, collector);
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(minecraft, new GuiRenderState());
        minecraft.gui.getBossOverlay().extractRenderState(graphics);
        for (BiConsumer<GuiGraphicsExtractor, DeltaTracker> element : registered.hud()) element.accept(graphics, minecraft.getDeltaTracker());
        Screen screen = minecraft.screen();
        if (screen != null) screen.extractRenderState(graphics, 0, 0, 1.0F);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void drawBlockEntity(BlockEntity entity, CameraRenderState camera, PoseStack poseStack, SubmitNodeCollection collector) {
        BlockEntityRenderer renderer = blockEntityRenderers.computeIfAbsent(entity.getType(), type -> {
            BlockEntityRendererProvider<?, ?> provider = registered.blockEntityRenderers().get(type);
            return provider == null ? null : provider.create(new BlockEntityRendererProvider.Context(
                    minecraft.getEntityRenderDispatcher(), minecraft.getItemModelResolver(), EntityModelSet.vanilla(), minecraft.font));
        });
        if (renderer == null || !renderer.shouldRender(entity, camera.pos)) return;
        BlockEntityRenderState state = renderer.createRenderState();
        renderer.extractRenderState(entity, state, 1.0F, camera.pos, null);
        BlockPos pos = entity.getBlockPos();
        poseStack.pushPose();
        poseStack.translate(pos.getX() - camera.pos.x, pos.getY() - camera.pos.y, pos.getZ() - camera.pos.z);
        renderer.submit(state, poseStack, collector, camera);
        poseStack.popPose();
    }

    /** A console line as the local player's chat: a "/" line runs as the player's command, others are said. */
    void chat(String line) {
        if (!line.startsWith("/")) {
            System.out.println("<" + player.getGameProfile().name() + "> " + line);
            return;
        }
        CommandSourceStack source = new CommandSourceStack(player.getServer(), player.position(), player.level(),
                Commands.LEVEL_OWNERS, player.getGameProfile().name(), Component.literal(player.getGameProfile().name()),
                player.getServer(), player);
        player.getServer().getCommands().performPrefixedCommand(source, line);
    }
}
