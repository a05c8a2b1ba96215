package net.calvolor.draconicnext.common.armor.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.armor.ArmorSettings;
import net.calvolor.draconicnext.common.armor.DraconicArmorItem;
import net.calvolor.draconicnext.common.client.obj.ObjModel;
import net.calvolor.draconicnext.common.client.obj.ObjModels;
import net.calvolor.draconicnext.common.client.render.DEEffects;
import net.calvolor.draconicnext.common.tools.ConfigurableItem;

/**
 * Draws the draconic armor set as 3D OBJ meshes parented to the bones of the
 * wearer's {@link HumanoidModel}, so each piece follows the bone's pose. Also
 * draws the shield-hit sphere.
 *
 * <p>Mesh vertices are mapped into the bone's local frame once at bake time by
 * the per-piece {@link Placement}s; no per-frame vertex transforms happen.
 */
public final class ArmorRenderer {

	private ArmorRenderer() {
	}

	/**
	 * Per-tier mesh names: every piece exists once per tier as
	 * {@code <tier>_<piece>.obj} and {@code textures/models/armor/<tier>_<piece>.png}.
	 */
	private static final String[] TIERS = { "wyvern", "draconic" };

	/**
	 * One humanoid model pixel.
	 */
	private static final float DEFAULT_SCALE = 1.0F / 16.0F;

	/**
	 * The piece slots and the bone each one rides, with the OBJ mesh name.
	 */
	enum Part {
		/**
		 * Declaration order is the column index of PLACEMENTS and BAKED through ordinal(), so
		 * reordering or inserting a constant means reordering every PLACEMENTS row to match.
		 */
		HELMET("helmet"), BODY("body"), BELT("belt"), RIGHT_ARM("right_arm"), LEFT_ARM("left_arm"),
		RIGHT_LEG("right_leg"), LEFT_LEG("left_leg"), RIGHT_BOOT("right_boot"), LEFT_BOOT("left_boot");

		/**
		 * The mesh name suffix after the tier prefix.
		 */
		final String mesh;

		Part(String mesh) {
			this.mesh = mesh;
		}

		/**
		 * The humanoid bone this piece is parented to.
		 */
		ModelPart of(HumanoidModel<?> model) {
			// BELT shares the body bone and the boots share the leg bones, so each pair moves
			// together and is told apart only by its Placement.
			return switch (this) {
				case HELMET -> model.head;
				case BODY, BELT -> model.body;
				case RIGHT_ARM -> model.rightArm;
				case LEFT_ARM -> model.leftArm;
				case RIGHT_LEG, RIGHT_BOOT -> model.rightLeg;
				case LEFT_LEG, LEFT_BOOT -> model.leftLeg;
			};
		}
	}

	/**
	 * One piece's placement: mesh scale and offset in the bone's local frame.
	 */
	private record Placement(float scale, float x, float y, float z) {
	}

	// [tier][part]
	private static final Placement[][] PLACEMENTS = {
			{ new Placement(0.0625F, 0.0F, -0.07F, 0.0F),
					new Placement(0.0625F, 0.0F, 0.755F, -0.03F),
					new Placement(0.0625F, 0.0F, 0.756F, -0.04F),
					new Placement(0.072992705F, -0.21F, 0.72F, 0.0F),
					new Placement(0.072992705F, 0.21F, 0.72F, 0.0F),
					new Placement(0.071428575F, -0.085F, 0.6F, 0.0F),
					new Placement(0.071428575F, 0.085F, 0.6F, 0.0F),
					new Placement(0.071428575F, -0.03F, 0.76F, 0.0F),
					new Placement(0.071428575F, 0.03F, 0.76F, 0.0F) },
			{ new Placement(0.07692308F, -0.033F, -0.1F, 0.1F),
					new Placement(0.0625F, 0.0F, 0.755F, -0.03F),
					new Placement(0.0625F, 0.0F, 0.756F, -0.04F),
					new Placement(0.07194245F, -0.205F, 0.72F, -0.05F),
					new Placement(0.07194245F, 0.21F, 0.72F, -0.06F),
					new Placement(0.071428575F, -0.085F, 0.6F, 0.0F),
					new Placement(0.071428575F, 0.085F, 0.6F, 0.0F),
					new Placement(0.071428575F, -0.03F, 0.76F, 0.0F),
					new Placement(0.071428575F, 0.03F, 0.76F, 0.0F) } };

	/**
	 * Scale from placed mesh position to glint UV.
	 */
	private static final float GLINT_UV_SCALE = 0.75F;

	/**
	 * Ready-to-emit quads of one part, already placed in the bone frame. The glint
	 * pass is the same geometry with position-derived UVs.
	 */
	private record Baked(ObjModel source, Identifier texture, List<ObjModel.Quad> quads,
			List<ObjModel.Quad> glint) {
	}

	// [tier][part]
	private static final Baked[][] BAKED = new Baked[TIERS.length][Part.values().length];

	/**
	 * The cached baked mesh of one tier's piece; rebuilt when the loaded OBJ changes.
	 */
	private static Baked baked(int tier, Part part) {
		// For example, tier 0 with LEFT_BOOT gives "wyvern_left_boot". A tier outside TIERS throws
		// here.
		String name = TIERS[tier] + "_" + part.mesh;
		ObjModel source = ObjModels.get(DraconicNext.id("models/obj/armor/" + name + ".obj"));
		Baked baked = BAKED[tier][part.ordinal()];
		// This compares by reference, so a different ObjModel instance from ObjModels.get rebuilds
		// the cache even if its contents are equal.
		if (baked == null || baked.source != source) {
			Placement placement = PLACEMENTS[tier][part.ordinal()];
			List<ObjModel.Quad> quads = new ArrayList<>(source.quads().size());
			List<ObjModel.Quad> glintQuads = new ArrayList<>(source.quads().size());
			for (ObjModel.Quad quad : source.quads()) {
				ObjModel.Vertex a = place(quad.a(), placement);
				ObjModel.Vertex b = place(quad.b(), placement);
				ObjModel.Vertex c = place(quad.c(), placement);
				ObjModel.Vertex d = place(quad.d(), placement);
				quads.add(new ObjModel.Quad(a, b, c, d));
				glintQuads
						.add(new ObjModel.Quad(glint(a), glint(b), glint(c), glint(d)));
			}
			// List.copyOf freezes both lists, so the cached geometry can't be changed through the
			// record.
			baked = new Baked(source, DraconicNext.id("textures/models/armor/" + name + ".png"),
					List.copyOf(quads), List.copyOf(glintQuads));
			BAKED[tier][part.ordinal()] = baked;
		}
		return baked;
	}

	/**
	 * Positions a mesh vertex for its humanoid bone: the mesh axes are swapped
	 * (x and z exchanged) and negated, scaled and offset by the placement, and the
	 * texture V is flipped.
	 */
	private static ObjModel.Vertex place(ObjModel.Vertex vertex, Placement placement) {
		float scale = placement.scale;
		// Swapping x and z and then negating all three axes gives determinant +1, so this is a
		// rotation: winding order and handedness survive and the normals get the same mapping.
		// With scale 0.0625 and offset (0, 0.755, -0.03), vertex (2, 4, 1) lands at (-0.0625,
		// 0.505, -0.155).
		return new ObjModel.Vertex(placement.x - scale * vertex.z(),
				placement.y - scale * vertex.y(), placement.z - scale * vertex.x(), vertex.u(),
				1.0F - vertex.v(), -vertex.nz(), -vertex.ny(), -vertex.nx());
	}

	/**
	 * Glint copy of a placed vertex, using its position as a spatial UV.
	 */
	private static ObjModel.Vertex glint(ObjModel.Vertex vertex) {
		// The glint UV depends only on the placed position. For example, (0.2, 0.5, 0.1) gives u =
		// 0.3 * 0.75 = 0.225 and v = 0.375.
		return new ObjModel.Vertex(vertex.x(), vertex.y(), vertex.z(),
				(vertex.x() + vertex.z()) * GLINT_UV_SCALE, vertex.y() * GLINT_UV_SCALE,
				vertex.nx(), vertex.ny(), vertex.nz());
	}

	// ---- piece render ----

	/**
	 * Whether the player hid the piece through its {@code hideArmor} setting.
	 */
	public static boolean hidden(ItemStack stack) {
		return ConfigurableItem.flag(stack, "hideArmor");
	}

	/**
	 * Renders the parts a draconic set piece covers, parented to {@code model}.
	 * Returns {@code false} when the vanilla treatment should be used instead.
	 */
	public static boolean renderPiece(HumanoidModel<?> model, PoseStack poseStack,
			SubmitNodeCollector collector, ItemStack stack, EquipmentSlot slot, int light) {
		// This also returns false when the piece sits in a slot other than its own, so vanilla
		// draws it there.
		if (!(stack.getItem() instanceof DraconicArmorItem item) || item.slot() != slot) {
			return false;
		}
		// A hidden piece draws nothing, not even the vanilla model.
		if (hidden(stack)) {
			return true;
		}
		if (ArmorSettings.get().disable3DModels()) {
			return false; // vanilla model will draw instead
		}
		boolean foil = stack.hasFoil();
		int tier = item.tier();
		// Slots with no case, such as the hands, draw nothing but still return true, so vanilla is
		// skipped.
		switch (slot) {
		case HEAD -> submit(model, Part.HELMET, tier, poseStack, collector, light, foil);
		case CHEST -> {
			submit(model, Part.BODY, tier, poseStack, collector, light, foil);
			submit(model, Part.RIGHT_ARM, tier, poseStack, collector, light, foil);
			submit(model, Part.LEFT_ARM, tier, poseStack, collector, light, foil);
		}
		case LEGS -> {
			submit(model, Part.BELT, tier, poseStack, collector, light, foil);
			submit(model, Part.RIGHT_LEG, tier, poseStack, collector, light, foil);
			submit(model, Part.LEFT_LEG, tier, poseStack, collector, light, foil);
		}
		case FEET -> {
			submit(model, Part.RIGHT_BOOT, tier, poseStack, collector, light, foil);
			submit(model, Part.LEFT_BOOT, tier, poseStack, collector, light, foil);
		}
		default -> {
		}
		}
		return true;
	}

	private static void submit(HumanoidModel<?> model, Part part, int tier, PoseStack poseStack,
			SubmitNodeCollector collector, int light, boolean foil) {
		// The push and pop keep one part's bone transform from leaking into the next. The root is
		// applied before the bone because the bone pose is relative to it.
		poseStack.pushPose();
		model.root().translateAndRotate(poseStack); // root transform
		part.of(model).translateAndRotate(poseStack); // bone pose
		submit(baked(tier, part), poseStack, collector, light, foil);
		poseStack.popPose();
	}

	private static void submit(Baked baked, PoseStack poseStack, SubmitNodeCollector collector,
			int light, boolean foil) {
		// Color -1 is opaque white, so the texture is not tinted. The no-cull type keeps
		// inward-facing faces visible.
		ObjModels.submit(poseStack, collector, baked.quads, RenderTypes.armorCutoutNoCull(baked.texture),
				light, OverlayTexture.NO_OVERLAY, -1);
		// The glint pass reuses the same geometry with the position-derived UVs baked in glint().
		if (foil) {
			ObjModels.submit(poseStack, collector, baked.glint, RenderTypes.armorEntityGlint(), light,
					OverlayTexture.NO_OVERLAY, -1);
		}
	}

	// ---- shield hit sphere ----

	private static Baked shield;
	private static final float SHIELD_WIDTH = 1.1F;
	private static final float SHIELD_HEIGHT = 1.35F;
	/**
	 * Color factor of the emissive overlay pass.
	 */
	private static final float GLOW = 0.85F;

	/**
	 * Draws the shield-hit flash for one entity; does nothing while no hit is
	 * flashing there or the effect is disabled.
	 */
	public static void renderShieldHit(int entityId, PoseStack poseStack,
			SubmitNodeCollector collector) {
		if (ArmorSettings.get().disableShieldHitEffect()) {
			return;
		}
		ArmorClient.ShieldFlash flash = ArmorClient.shieldFlash(entityId);
		// A flash whose alpha has faded to zero or below counts as finished.
		if (flash == null || flash.alpha() <= 0) {
			return;
		}
		Baked dome = shieldSphere();
		LocalPlayer local = Minecraft.getInstance().player;
		poseStack.pushPose();
		// The sphere swells as the flash fades; it sits slightly higher for the local player.
		float swell = 1.05F + 0.15F * (1.0F - flash.alpha());
		// Clamping keeps the color ramp below inside its tuned range whatever power the flash
		// carries.
		float power = Math.clamp(flash.power(), 0.0F, 1.0F);
		poseStack.translate(0.0F, local != null && local.getId() == entityId ? 1.05F : 0.95F, 0.0F);
		poseStack.scale(swell * SHIELD_WIDTH, swell * SHIELD_HEIGHT, swell * SHIELD_WIDTH);
		// Color ramp by hit power: red towards yellow below 0.5, then shifting on.
		float red = power < 0.5F ? 1.0F : 1.0F - 1.6F * (power - 0.5F);
		float green = power < 0.5F ? 0.15F + 1.5F * power : 0.9F + 0.1F * (power - 0.5F) * 2.0F;
		float blue = power < 0.5F ? 0.1F : 0.1F + 0.3F * (power - 0.5F);
		float tone = flash.alpha();
		ObjModels.submit(poseStack, collector, dome.quads, RenderTypes.entityTranslucentEmissive(dome.texture),
				DEEffects.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
				ARGB.colorFromFloat(tone, red, green, blue));
		// Emissive overlay, slightly larger than the translucent sphere.
		poseStack.scale(1.01F, 1.01F, 1.01F);
		// Here tone scales the channels as well as the alpha, so the overlay fades faster than the
		// sphere. At alpha 0.5 the channels are multiplied by 0.425.
		ObjModels.submit(poseStack, collector, dome.quads, RenderTypes.eyes(dome.texture),
				DEEffects.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
				ARGB.colorFromFloat(tone, red * GLOW * tone, green * GLOW * tone, blue * GLOW * tone));
		poseStack.popPose();
	}

	private static Baked shieldSphere() {
		ObjModel dome = ObjModels.get(DraconicNext.id("models/obj/armor/shield_sphere.obj"));
		// As with armor pieces, the sphere is rebuilt only when ObjModels.get returns a different
		// instance.
		if (shield != null && shield.source == dome) {
			return shield;
		}
		// Each face is emitted in both windings so the sphere is visible from inside too.
		List<ObjModel.Quad> quads = new ArrayList<>(dome.quads().size() * 2);
		for (ObjModel.Quad quad : dome.quads()) {
			ObjModel.Vertex a = unflip(quad.a());
			ObjModel.Vertex b = unflip(quad.b());
			ObjModel.Vertex c = unflip(quad.c());
			ObjModel.Vertex d = unflip(quad.d());
			quads.add(new ObjModel.Quad(a, b, c, d));
			// The second copy lists the vertices in reverse order, and the normals are left as
			// they are.
			quads.add(new ObjModel.Quad(d, c, b, a));
		}

		// The glint list is empty because the sphere never takes a foil pass.
		shield = new Baked(dome, DraconicNext.id("textures/models/armor/shield_sphere.png"),
				List.copyOf(quads), List.of());
		return shield;
	}

	/**
	 * This flips V only, the same V flip place() applies, but without any axis remap or scale.
	 */
	private static ObjModel.Vertex unflip(ObjModel.Vertex vertex) {
		return new ObjModel.Vertex(vertex.x(), vertex.y(), vertex.z(), vertex.u(), 1.0F - vertex.v(),
				vertex.nx(), vertex.ny(), vertex.nz());
	}
}
