package net.calvolor.draconicnext.common.client.render.energy;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.crystal.CrystalController;
import net.calvolor.draconicnext.api.crystal.GridPosition;
import net.calvolor.draconicnext.api.crystal.WirelessCrystalController;
import net.calvolor.draconicnext.api.crystal.WirelessReceiver;
import net.calvolor.draconicnext.common.block.CrystalBlockEntity;
import net.calvolor.draconicnext.common.block.CrystalRelayBlock;
import net.calvolor.draconicnext.common.client.shader.DEShaders;
import net.calvolor.draconicnext.common.client.shader.ShaderSettings;
import net.calvolor.draconicnext.common.wireless.CrystalEffects;
import net.calvolor.draconicnext.common.wireless.WirelessCrystalBlockEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws relay, direct and wireless energy crystals: the crystal model (optionally with the crystal
 * shader), a glow or particle ring around it, beams along its links and, for wireless crystals,
 * sparks travelling to and from paired receivers.
 *
 * <p>While the player holds a crystal binder, every link is drawn as a thick blue beam and wireless
 * crystals also draw a red beam to the side of each paired receiver.
 */
public final class CrystalRenderer<T extends BlockEntity>
        implements BlockEntityRenderer<T, CrystalRenderer.State> {
    /**
     * These are ARGB colours: binder beams are blue and receiver beams red.
     */
    private static final int WRENCH_COLOUR = 0xFF0000FF, LINK_COLOUR = 0xFFFF0000, WHITE = 0xFFFFFFFF;

    /** Which of the three crystals is being drawn; decides the gem, the rings and where links are grounded. */
    enum Kind { RELAY, DIRECT, WIRELESS }

    /**
     * One outgoing line this frame, in state-local space. Everything needed to draw is baked at
     * extraction time: positions, scale, where each end stops, the tier, and (for the binder
     * overlay) a colour that overrides the voltage one.
     */
    record Beam(Vector3f source, Vector3f target, float scale,
                boolean terminateSource, boolean terminateTarget, int tier, int colour) { }

    /**
     * Everything a crystal needs to be drawn. Mutable so it can be reset and refilled in place on
     * every extraction instead of reallocated.
     */
    public static final class State extends BlockEntityRenderState {
        /** Which crystal this is; from that comes the gem, the rings and the link grounding. */
        Kind kind = Kind.RELAY;
        /** Which tier's palette tints everything on it. */
        int tier;
        /** Offset added to the ring animation clock, so two crystals' rings are not in lockstep. */
        int phase;
        /** The face a Direct crystal is mounted on. */
        Direction facing = Direction.DOWN;

        /** Animation clock in ticks, taken from the world's game time. */
        float time;
        /** 0 = up close, 1 = far; from the squared distance to the camera. */
        float shaderMip;
        /** 0 = up close, 1 = far; from the squared distance to the block's centre. */
        float ringMip;
        /** The shader's clock, wrapped at 15000 ticks. */
        float shaderTicks;

        /** The link beams, filled by {@link #extractRenderState}; cleared and refilled every frame. */
        final List<Beam> beams = new ArrayList<>();
        /**
         * Power-transfer particle positions, three floats apiece, in state-local space. Only the
         * first {@link #sparkCount} entries are valid.
         */
        float[] sparks = new float[0];
        int sparkCount;
    }

    private final CrystalModels models = new CrystalModels();

    public CrystalRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(T blockEntity, State state, float partialTicks, Vec3 pos,
                                   ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
        BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTicks, pos, crumblingOverlay);
        Level level = blockEntity.getLevel();
        BlockPos self = blockEntity.getBlockPos();

        // The state is reused between frames, so last frame's beams and sparks must be dropped
        // first.
        state.beams.clear();
        state.sparkCount = 0;

        List<WirelessReceiver> receivers = List.of();
        boolean output = true;
        CrystalController controller;
        CrystalEffects effects;
        if (blockEntity instanceof WirelessCrystalBlockEntity wireless) {
            state.kind = Kind.WIRELESS;
            controller = wireless.controller();
            effects = wireless.effects;
            receivers = wireless.controller().receivers();
            output = !wireless.controller().inputMode();
        } else if (blockEntity instanceof CrystalBlockEntity crystal) {
            state.kind = crystal.direct() ? Kind.DIRECT : Kind.RELAY;
            controller = crystal.controller();
            effects = crystal.effects;
            if (crystal.getBlockState().hasProperty(CrystalRelayBlock.FACING))
                state.facing = crystal.getBlockState().getValue(CrystalRelayBlock.FACING);
        } else return;
        state.tier = controller.tier();
        state.phase = effects.phase;
        long gameTime = level == null ? 0L : level.getGameTime();
        // The clock is wrapped below 2,000,000 because a float's precision falls as it grows. Near
        // that bound a float can only hold steps of 0.125, so the partial tick is kept to within
        // an eighth.
        state.time = (gameTime % 2_000_000) + partialTicks;
        state.shaderTicks = DEShaders.wrap((double) DEShaders.ticks() + partialTicks, 15000.0);

        double dx = self.getX() - pos.x, dy = self.getY() - pos.y, dz = self.getZ() - pos.z;
        // Nothing is reduced up to 5 squared blocks, about 2.2 blocks away, and the value reaches
        // 1 at 517, about 22.7 blocks away.
        state.shaderMip = (float) Math.max(0, Math.min(1, (dx * dx + dy * dy + dz * dz - 5) / 512));
        //Ring detail is measured to the block's centre rather than its corner.
        double cx = dx + 0.5, cy = dy + 0.5, cz = dz + 0.5;
        // The value stays 0 up to 20 squared blocks, about 4.5 blocks, and reaches 1 at 620, about
        // 24.9 blocks.
        state.ringMip = (float) Math.max(0, Math.min(1, (cx * cx + cy * cy + cz * cz - 20) / 600));

        // Without a level only the model and ring are drawn, because beams and sparks were already
        // cleared.
        if (level == null) return;
        boolean wrench = binderHeld();

        List<GridPosition> links = controller.links();
        for (int i = 0; i < links.size(); i++) {
            BlockPos target = CrystalBlockEntity.blockPos(links.get(i));
            // Unloaded targets are skipped before their block entity is queried.
            if (!level.isLoaded(target)) continue;
            BlockEntity met = level.getBlockEntity(target);
            Kind kind = met instanceof WirelessCrystalBlockEntity ? Kind.WIRELESS
                    : met instanceof CrystalBlockEntity crystal ? (crystal.direct() ? Kind.DIRECT : Kind.RELAY)
                    : null;
            if (kind == null) continue;
            // The power is looked up by the link's index in links(), so the effects and the link
            // list must keep the same order.
            float power = effects.linkPower(i);
            //Off plus no binder: nothing to draw.
            if (power < 0.02F && !wrench) continue;

            int colour = wrench ? WRENCH_COLOUR : WHITE;
            // The thickness runs from 0.03 with no power to 0.10 at full power, and a held binder
            // forces 0.10. Direct crystals are not terminated at their end.
            state.beams.add(new Beam(beamPos(state.kind, self, target, self),
                    beamPos(kind, target, self, self),
                    wrench ? 0.10F : 0.03F + 0.07F * power,
                    state.kind != Kind.DIRECT, kind != Kind.DIRECT, state.tier, colour));
        }

        if (state.kind != Kind.WIRELESS) return;

        //With a binder held, a red beam runs to the paired side of each receiver.
        if (wrench) for (WirelessReceiver receiver : receivers) {
            BlockPos device = CrystalBlockEntity.blockPos(receiver.position());
            // The side is stored as a 3D data value, 0 to 5.
            Direction side = Direction.from3DDataValue(receiver.side());
            // The end sits 0.6 from the receiver's centre towards the paired side, 0.1 past that
            // face.
            Vector3f end = new Vector3f(device.getX() - self.getX() + 0.5F + side.getStepX() * 0.6F,
                    device.getY() - self.getY() + 0.5F + side.getStepY() * 0.6F,
                    device.getZ() - self.getZ() + 0.5F + side.getStepZ() * 0.6F);
            // LINK_COLOUR beams always take the tier-0 beam texture in submit, so the tier given
            // here is 0.
            state.beams.add(new Beam(beamPos(Kind.WIRELESS, self, device, self), end, 0.10F,
                    true, true, 0, LINK_COLOUR));
        }

        //Power transfer: sparks travel from the crystal to each receiver, or back in input mode.
        List<CrystalEffects.Spark> sparks = effects.sparks();
        // The array only ever grows and is sized for every spark, including skipped ones, so
        // sparkCount never exceeds its length divided by three.
        if (state.sparks.length < sparks.size() * 3)
            state.sparks = new float[sparks.size() * 3];
        for (CrystalEffects.Spark spark : sparks) {
            // Sparks whose receiver index is past the current receiver list are dropped.
            if (spark.receiver >= receivers.size()) continue;
            float progress = (spark.age + partialTicks) / spark.travel;
            // In input mode the same timing runs backwards, so sparks travel from the receiver to
            // the crystal.
            if (!output) progress = 1 - progress;
            // A spark outside the open range 0 to 1 has not left yet or has already arrived.
            if (progress <= 0 || progress >= 1) continue;
            BlockPos device = CrystalBlockEntity.blockPos(receivers.get(spark.receiver).position());
            Vector3f beam = beamPos(Kind.WIRELESS, self, device, self);
            float tx = device.getX() - self.getX() + spark.offsetX,
                    ty = device.getY() - self.getY() + spark.offsetY,
                    tz = device.getZ() - self.getZ() + spark.offsetZ;
            int at = state.sparkCount++ * 3;
            state.sparks[at] = beam.x() + (tx - beam.x()) * progress;
            state.sparks[at + 1] = beam.y() + (ty - beam.y()) * progress;
            state.sparks[at + 2] = beam.z() + (tz - beam.z()) * progress;
        }
    }

    private static boolean binderHeld() {
        LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
        return player != null && ((player.getMainHandItem().getItem() instanceof net.calvolor.draconicnext.common.item.CrystalBinderItem) || (player.getOffhandItem().getItem() instanceof net.calvolor.draconicnext.common.item.CrystalBinderItem));
    }

    /** Where a beam leaves one of this kind, in the state's own coordinates. */
    static Vector3f beamPos(Kind kind, BlockPos self, BlockPos other, BlockPos at) {
        // Coordinates are relative to at, plus 0.5 to reach the block's centre.
        float x = self.getX() - at.getX() + 0.5f, y = self.getY() - at.getY() + 0.5f, z = self.getZ() - at.getZ() + 0.5f;
        //A direct crystal's beam starts at the block's centre.
        if (kind == Kind.DIRECT) return new Vector3f(x, y, z);
        //Otherwise the beam starts 0.3 towards the other block horizontally; a link straight up
        //or down has no horizontal direction, so it is offset vertically instead.
        double ox = other.getX() - self.getX(), oz = other.getZ() - self.getZ();
        double length = Math.sqrt(ox * ox + oz * oz);
        // A target in the same column has no horizontal direction, so the start moves 0.3 towards
        // it vertically. At the same height it moves up.
        if (length == 0) return new Vector3f(x, y + (self.getY() > other.getY() ? -0.3f : 0.3f), z);
        // Take a target 3 east and 4 south: the length is 5 and the start moves by 0.18 in x and
        // 0.24 in z.
        return new Vector3f(x + (float) (ox / length * 0.3), y, z + (float) (oz / length * 0.3));
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        // The shader is used only while shaderMip is below 1. With crystal shaders turned on and
        // the crystal far away, both shader and standard are false.
        boolean shader = ShaderSettings.useCrystalShaders() && state.shaderMip < 1;
        boolean standard = !ShaderSettings.useCrystalShaders();
        pose.pushPose();
        if (state.kind == Kind.DIRECT) {
            //Models are drawn facing up, so turn by the opposite of the mounted face.
            pose.translate(0.5, 0.5, 0.5);
            pose.mulPose(state.facing.getOpposite().getRotation());
            // After the rotation the model is moved half a block back, so its base sits on the
            // mounted face.
            pose.translate(0.0, -0.5, 0.0);
            pose.scale(0.5f, 0.5f, 0.5f);
            CrystalModels.base(pose, collector, models.base, EnergyFx.light(200));
            CrystalModels.spin(pose, state.time);
            CrystalModels.body(pose, collector, models.half, state.tier, state.shaderTicks,
                               state.shaderMip, shader, standard, false);
        } else {
            pose.translate(0.5, 0.5, 0.5);
            CrystalModels.spin(pose, state.time);
            pose.scale(0.5f, 0.5f, 0.5f);
            CrystalModels.body(pose, collector, models.full, state.tier, state.shaderTicks,
                               state.shaderMip, shader, standard, false);
        }
        pose.popPose();

        // The lambdas capture this copy rather than the camera's own quaternion.
        Quaternionf orientation = new Quaternionf(camera.orientation);
        //Direct crystals get a glow; the others get the particle ring.
        if (state.kind == Kind.DIRECT) {
            // The halo is the plain tier colour. The core is lighter: green is moved halfway
            // towards 1, blue most of the way, and alpha is 0.9.
            int halo = EnergyFx.argb(1.0F, EnergyFx.FX_R[state.tier], EnergyFx.FX_G[state.tier], EnergyFx.FX_B[state.tier]);
            int core = EnergyFx.argb(0.9F, 1.0F, 0.5F + 0.5F * EnergyFx.FX_G[state.tier], 0.35F + 0.65F * EnergyFx.FX_B[state.tier]);
            collector.submitCustomGeometry(pose, EnergyFx.glow(EnergyFx.SOFT_GLOW), (matrix, buffer) -> {
                EnergyFx.billboard(matrix, buffer, orientation, 0.5F, 0.5F, 0.5F, 0.24F, 0, 0, 1, 1, halo);
                EnergyFx.billboard(matrix, buffer, orientation, 0.5F, 0.5F, 0.5F, 0.10F, 0, 0, 1, 1, core);
            });
        } else submitRing(state, pose, collector, orientation);

        for (Beam beam : state.beams) {
            Identifier texture = beam.colour() == LINK_COLOUR ? EnergyFx.BEAM[0] : EnergyFx.BEAM[beam.tier()];
            collector.submitCustomGeometry(pose, EnergyFx.glow(texture), (matrix, buffer) ->
                    EnergyFx.beam(matrix, buffer, orientation, beam.source(), beam.target(), beam.scale(),
                            beam.terminateSource(), beam.terminateTarget(), state.time, beam.colour()));
        }

        //All sparks share one animated frame of the particle sheet. The held floats are copied
        //rather than referenced, since the state is refilled in place.
        if (state.sparkCount > 0) {
            // There are five frames, each an eighth of the sheet wide, in the second row. The
            // frame advances once per tick.
            float u0 = Math.floorMod((int) state.time, 5) / 8.0F, v0 = 0.125F;
            float[] positions = state.sparks.clone();
            int count = state.sparkCount;
            int colour = EnergyFx.argb(1.0F, EnergyFx.FX_R[state.tier], EnergyFx.FX_G[state.tier], EnergyFx.FX_B[state.tier]);
            collector.submitCustomGeometry(pose, EnergyFx.glow(EnergyFx.PARTICLE_SHEET), (matrix, buffer) -> {
                for (int i = 0; i < count; i++)
                    EnergyFx.billboard(matrix, buffer, orientation, positions[i * 3], positions[i * 3 + 1], positions[i * 3 + 2],
                            0.07F, u0, v0, u0 + 0.125F, v0 + 0.125F, colour);
            });
        }
    }

    /**
     * Two rings of glowing points around the crystal: an outer ring in the tier's colour and a
     * tilted inner ring turning the other way.
     */
    private static void submitRing(State state, PoseStack pose, SubmitNodeCollector collector, Quaternionf orientation) {
        float t = state.time + state.phase;
        //Fewer points with distance.
        float mip = state.ringMip;
        // The ring has 40 points up close and 12 at full distance.
        int count = 12 + (int) (28 * (1 - mip));
        //Wireless crystals get a red inner ring.
        boolean wireless = state.kind == Kind.WIRELESS;
        // The FX colour arrays are indexed by tier, so the tier must lie within their bounds.
        int bright = EnergyFx.argb(1.0F, EnergyFx.FX_R[state.tier], EnergyFx.FX_G[state.tier], EnergyFx.FX_B[state.tier]);
        int core = wireless ? 0xFFFF3020 : 0xFF40E0FF;
        // The ring's frame advances every two ticks.
        float sparkle = Math.floorMod((int) (t / 2f), 5) / 8.0F;
        collector.submitCustomGeometry(pose, EnergyFx.glow(EnergyFx.PARTICLE_SHEET), (matrix, buffer) -> {
            for (int i = 0; i < count; i++) {
                // Each point's angle is evenly spaced around the circle. The outer ring turns once
                // about every 565 ticks, which is 2π × 90.
                double dot = (double) i / count * Math.PI * 2;
                double orb = dot + t / 90.0;
                float x = (float) Math.sin(orb) * 0.42F + 0.5F,
                        y = (float) Math.sin(dot * 3 + t / 25.0) * 0.06F + 0.5F,
                        z = (float) Math.cos(orb) * 0.42F + 0.5F;
                // A point's size pulses between 0.025 and 0.045 and grows by up to 0.12 with
                // distance, so a sparse far ring still reads.
                float size = 0.025F + 0.020F * (float) (0.5 + 0.5 * Math.sin(dot * 5 + t / 13.0)) + 0.12F * mip;
                EnergyFx.billboard(matrix, buffer, orientation, x, y, z, size, sparkle, 0.125F, sparkle + 0.125F, 0.25F, bright);
                // The inner ring turns the opposite way, once about every 880 ticks.
                double hot = dot - t / 140.0;
                float cx = (float) Math.sin(hot) * 0.30F, cz = (float) Math.cos(hot) * 0.30F;
                // Its radius is 0.3, tilted about 20° by the 0.35 and 0.94 factors, whose squares
                // sum to about 1.
                EnergyFx.billboard(matrix, buffer, orientation, 0.5F + cx, 0.5F + cz * 0.35F, 0.5F + cz * 0.94F, 0.015F + 0.04F * mip, 0, 0, 0.125F, 0.125F, core);
            }
        });
    }

    /**
     * This is true so that beams still draw when the crystal's own block is off screen.
     */
    public boolean shouldRenderOffScreen() {
        return true;
    }

    public int getViewDistance() {
        return 128;
    }

    /**
     * Covers every linked crystal and paired receiver, so beams stay visible while any part of
     * them is on screen.
     */
    public AABB getRenderBoundingBox(BlockEntity blockEntity) {
        BlockPos self = blockEntity.getBlockPos();
        AABB box = new AABB(self);
        CrystalController controller;
        if (blockEntity instanceof WirelessCrystalBlockEntity wireless) controller = wireless.controller();
        else if (blockEntity instanceof CrystalBlockEntity crystal) controller = crystal.controller();
        else return box;
        for (GridPosition link : controller.links()) box = box.minmax(new AABB(CrystalBlockEntity.blockPos(link)));
        if (controller instanceof WirelessCrystalController wireless) for (WirelessReceiver receiver : wireless.receivers())
            box = box.minmax(new AABB(CrystalBlockEntity.blockPos(receiver.position())));
        // The box grows by a block so beam ends and the receiver-side points 0.1 past a face are
        // still covered.
        return box.inflate(1.0D);
    }
}
