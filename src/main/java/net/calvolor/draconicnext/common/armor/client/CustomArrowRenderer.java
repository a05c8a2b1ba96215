package net.calvolor.draconicnext.common.armor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.ArrowRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.armor.CustomArrow;
import net.calvolor.draconicnext.common.client.obj.ObjModel;
import net.calvolor.draconicnext.common.client.obj.ObjModels;
import net.calvolor.draconicnext.common.client.render.DEEffects;
import net.calvolor.draconicnext.common.client.render.DERenderTypes;

/**
 * Draws custom arrows with an OBJ mesh, switching to a simple low-detail mesh
 * at a distance. Energy bolts are drawn full-bright with a glow shell.
 */
public final class CustomArrowRenderer extends EntityRenderer<CustomArrow, CustomArrowRenderer.State> {

	private static final Identifier MESH = DraconicNext.id("models/obj/item/tools/arrow_common.obj");
	private static final Identifier ARROW = DraconicNext.id("textures/items/tools/obj/arrow_common.png");
	private static final Identifier ENERGY = DraconicNext.id("textures/models/reactor_core.png");
	/**
	 * Distance in blocks beyond which the low-detail mesh is drawn.
	 */
	private static final double LOD_DISTANCE = 14.0;

	/**
	 * Render state: vanilla's arrow fields plus the values resolved during extraction.
	 */
	public static final class State extends ArrowRenderState {
		/**
		 * Whether the arrow is an energy bolt.
		 */
		public boolean energy;
		/**
		 * Whether the arrow is beyond the LOD distance; draws the low-detail mesh.
		 */
		public boolean far;
		/**
		 * Render scale factor; energy bolts shrink to nothing while lying in the ground.
		 */
		public float size = 1.0F;
	}

	/**
	 * The far-LOD mesh: shaft, head and fletching as double-sided quads.
	 */
	private final List<ObjModel.Quad> lowDetail;

	private final ObjModel mesh;

	public CustomArrowRenderer(EntityRendererProvider.Context context) {
		super(context);
		// The mesh is loaded once per renderer, unlike the armor meshes, which are looked up again
		// on every call.
		this.mesh = ObjModels.load(context.getResourceManager(), MESH, false);
		this.lowDetail = lowDetail();
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public void extractRenderState(CustomArrow arrow, State state, float partialTickTime) {
		super.extractRenderState(arrow, state, partialTickTime);
		state.xRot = arrow.getXRot(partialTickTime);
		state.yRot = arrow.getYRot(partialTickTime);
		// Subtracting the partial tick makes the wobble decay smoothly between ticks. Zero or
		// below means no wobble.
		state.shake = arrow.shakeTime - partialTickTime;
		state.energy = arrow.energyBolt();
		// Squared distances avoid a square root. A 14-block cutoff compares against 196.
		state.far = state.distanceToCameraSq > LOD_DISTANCE * LOD_DISTANCE;
		// Energy bolts shrink from full size to nothing between 18 and 30 ticks in the ground.
		float age = arrow.groundTicks() + (arrow.groundTicks() > 0 ? partialTickTime : 0.0F);
		// Partial ticks count only once the arrow is grounded, so an arrow in flight has age 0.
		// Size is 1 while at least FIZZLE_SHRINK ticks remain and reaches 0 at FIZZLE_TICKS.
		float lived = CustomArrow.FIZZLE_TICKS - age;
		state.size = state.energy ? Math.clamp(lived / CustomArrow.FIZZLE_SHRINK, 0.0F, 1.0F) : 1.0F;
	}

	@Override
	public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
		pose.pushPose();
		// Vanilla's arrow pose.
		pose.mulPose(Axis.YP.rotationDegrees(state.yRot - 90.0F));
		pose.mulPose(Axis.ZP.rotationDegrees(state.xRot));
		if (state.shake > 0.0F) {
			pose.mulPose(Axis.ZP.rotationDegrees(-Mth.sin(state.shake * 3.0F) * state.shake));
		}
		pose.mulPose(Axis.YP.rotationDegrees(-90.0F));
		float scale = 0.3F * state.size;
		pose.scale(scale, scale, scale);

		int light = state.lightCoords;
		List<ObjModel.Quad> quads = state.far ? lowDetail : mesh.quads();
		// Once a bolt has fully shrunk, both the core and shell passes are skipped.
		if (!(state.size <= 0.0F)) {
			if (state.energy) {
				// The core ignores world light so it looks lit even in darkness.
				ObjModels.submit(pose, collector, quads, RenderTypes.entityCutout(ENERGY), DEEffects.FULL_BRIGHT,
						OverlayTexture.NO_OVERLAY, -1);
				// Slightly enlarged glow shell around the core.
				pose.translate(0.0, -0.05, 0.0);
				// 1.21 is 1.1 squared and 1.0404 is 1.02 squared, so the shell grows more across
				// the arrow than along its length.
				pose.scale(1.21F, 1.21F, 1.0404F);
				ObjModels.submit(pose, collector, state.far ? lowDetail : quads, DERenderTypes.glowUnsorted(ENERGY),
						DEEffects.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0x80FF2010);
			} else {
				ObjModels.submit(pose, collector, quads, RenderTypes.entityCutout(ARROW), light,
						OverlayTexture.NO_OVERLAY, -1);
			}
		}

		pose.popPose();
		// This runs after popPose, so it sees the caller's pose without the arrow's rotation and
		// scale.
		super.submit(state, pose, collector, camera);
	}

	/**
	 * Builds the low-detail mesh in arrow-model space: tip at z=-1.47, tail at z=+1.47.
	 */
	private static List<ObjModel.Quad> lowDetail() {
		List<ObjModel.Quad> out = new ArrayList<>();
		final float c = 0.28F; // shaft centre height
		final float h = 0.07F; // shaft half-thickness
		final float z0 = -0.85F;
		final float z1 = 1.05F;
		// Every vertex of a face shares one UV, so each face samples a single texel instead of a
		// mapped texture.
		final float su = 0.875F;
		final float sv = 0.125F;
		// Shaft: top, bottom and both sides.
		both(out, new float[][] { { -h, c + h, z0 }, { h, c + h, z0 }, { h, c + h, z1 }, { -h, c + h, z1 } },
				su, sv);
		both(out, new float[][] { { -h, c - h, z0 }, { h, c - h, z0 }, { h, c - h, z1 }, { -h, c - h, z1 } },
				su, sv);
		both(out, new float[][] { { h, c - h, z0 }, { h, c + h, z0 }, { h, c + h, z1 }, { h, c - h, z1 } },
				su, sv);
		both(out, new float[][] { { -h, c - h, z0 }, { -h, c + h, z0 }, { -h, c + h, z1 }, { -h, c - h, z1 } },
				su, sv);
		// Head: two crossed diamonds.
		final float hu = 0.375F;
		final float hv = 0.375F;
		// The head runs from the tip at -1.47 to -0.80, overlapping the shaft start at -0.85 so no
		// gap shows.
		both(out,
				new float[][] {
						{ 0.0F, c, -1.47F }, { 0.0F, c + 0.22F, -1.10F }, { 0.0F, c, -0.80F },
						{ 0.0F, c - 0.22F, -1.10F } },
				hu, hv);
		both(out,
				new float[][] {
						{ 0.0F, c, -1.47F }, { 0.09F, c, -1.10F }, { 0.0F, c, -0.80F },
						{ -0.09F, c, -1.10F } },
				hu, hv);
		// Fletching: two crossed plates at the tail.
		final float fu = 0.125F;
		final float fv = 0.125F;
		// The vertical plate spans y 0 to 0.56, centred on c = 0.28, and both plates overlap the
		// shaft end at 1.05.
		both(out,
				new float[][] {
						{ 0.0F, 0.0F, 0.95F }, { 0.0F, 0.56F, 0.95F }, { 0.0F, 0.56F, 1.47F },
						{ 0.0F, 0.0F, 1.47F } },
				fu, fv);
		both(out,
				new float[][] {
						{ -0.28F, c, 0.95F }, { 0.28F, c, 0.95F }, { 0.28F, c, 1.47F },
						{ -0.28F, c, 1.47F } },
				fu, fv);
		return List.copyOf(out);
	}

	/** One planar quad emitted in both windings, with opposite normals. */
	private static void both(List<ObjModel.Quad> out, float[][] p, float u, float v) {
		float ux = p[1][0] - p[0][0], uy = p[1][1] - p[0][1], uz = p[1][2] - p[0][2];
		float vx = p[2][0] - p[0][0], vy = p[2][1] - p[0][1], vz = p[2][2] - p[0][2];
		// The normal is edge p0→p1 crossed with edge p0→p2. For the shaft top, (0.14, 0, 0) ×
		// (0.14, 0, 1.9) gives (0, -0.266, 0), which normalizes to (0, -1, 0); the reversed copy
		// carries +y.
		float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
		// The first three points must not be collinear, or mag is 0 and every normal becomes NaN.
		float mag = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
		nx /= mag;
		ny /= mag;
		nz /= mag;
		ObjModel.Vertex[] cw = new ObjModel.Vertex[4];
		ObjModel.Vertex[] ccw = new ObjModel.Vertex[4];
		for (int i = 0; i < 4; i++) {
			cw[i] = new ObjModel.Vertex(p[i][0], p[i][1], p[i][2], u, v, nx, ny, nz);
			// Filling from index 3 downward reverses the vertex order for the back face.
			ccw[3 - i] = new ObjModel.Vertex(p[i][0], p[i][1], p[i][2], u, v, -nx, -ny, -nz);
		}
		out.add(new ObjModel.Quad(cw[0], cw[1], cw[2], cw[3]));
		out.add(new ObjModel.Quad(ccw[0], ccw[1], ccw[2], ccw[3]));
	}
}
