package net.calvolor.draconicnext.common.client.render.energy;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.block.EnergyCoreBlockEntity;
import net.calvolor.draconicnext.common.block.EnergyCoreColour;
import net.calvolor.draconicnext.common.client.ClientRegistrar;
import net.calvolor.draconicnext.common.client.render.DERenderTypes;
import net.calvolor.draconicnext.common.client.shader.DEShaders;
import net.calvolor.draconicnext.common.client.shader.ShaderSettings;
import net.calvolor.draconicnext.common.mixin.client.RenderTypeInvoker;

import org.joml.Vector3f;

/**
 * The energy streams running from each beam origin towards an Energy Core, drawn as
 * tubes: a single channel, or for large cores a thick channel with three satellites.
 *
 * <p>With shaders on, the tubes are meshed for the beam shader. Without shaders,
 * additive flat tubes are drawn whose brightness follows how much each face turns
 * towards the eye. Motion comes from the core's measured transfer (see {@link #animate}).
 */
public final class EnergyCoreBeams {

	/** Tube radii in blocks: the main channel for single and large cores, and each satellite. */
	static final float RADIUS = 0.20F;
	static final float RADIUS_LARGE = 0.26F;
	static final float SATELLITE = 0.10F;

	/** The satellites' offset from the beam axis, in blocks. */
	static final float SATELLITE_OFFSET = 0.42F;

	/** Distance from the beam origin at which the tubes begin. */
	static final float START = 0.52F;
	static final float START_LARGE = 0.65F;

	/** Length of one stream band along the axis. */
	static final float SPACING = 2.2F;
	static final float SPACING_LARGE = 3.2F;

	/** Block distance over which a beam fades in at its start. */
	private static final float EMERGE = 0.20F;

	/** Radius multiplier the tube swells to at its far end. */
	private static final float FLARE = 1.4F;

	/** Period at which the motion phase wraps. */
	private static final float PHASE_WRAP = 256F;

	/** Fraction of the core radius the beam stops short of. */
	private static final float END = 0.93F;

	/** Minimum length, in blocks, kept visible once the beam is fully grown. */
	private static final float MIN_VISIBLE = 0.8F;

	private static final int SIDES = 20;

	/** Cross-section sides for the unshaded fallback, fewer than {@link #SIDES}. */
	private static final int FLAT_SIDES = 16;

	/**
	 * Tube offsets and radii in the beam's side/up frame: the main channel on the axis,
	 * then the satellites spaced 120 degrees apart.
	 */
	private static final float[][] SINGLE_TUBES = {
			{0F, 0F, RADIUS},
	};

	private static final float[][] LARGE_TUBES = new float[4][];

	static {
		LARGE_TUBES[0] = new float[]{0F, 0F, RADIUS_LARGE};
		for (int k = 0; k < 3; k++) {
			double a = 0.5 * Math.PI + k * Math.PI * 2.0 / 3.0;
			// Satellites sit at 90, 210 and 330 degrees. The first lies along up at (0, 0.42); the
			// second is at about (-0.364, -0.21).
			LARGE_TUBES[k + 1] = new float[]{(float) Math.cos(a) * SATELLITE_OFFSET, (float) Math.sin(a) * SATELLITE_OFFSET, SATELLITE};
		}
	}

	/** Tests depth with GREATER_THAN_OR_EQUAL and never writes it. */
	private static final DepthStencilState TEST_NO_WRITE = new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false);

	public static final RenderPipeline PIPELINE = DEShaders.withFog(
			RenderPipeline.builder()
					.withLocation(DraconicNext.id("pipeline/energy_core_beam"))
					.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
					.withVertexShader(DraconicNext.id("core/energy_core_beam"))
					.withFragmentShader(DraconicNext.id("core/energy_core_beam"))
					.withVertexBinding(0, DEShaders.FX3N)
					.withPrimitiveTopology(PrimitiveTopology.QUADS)
					.withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
					.withDepthStencilState(TEST_NO_WRITE)
					.withCull(false))
			.build();

	public static final RenderType TYPE = DERenderTypes.afterTerrain(RenderTypeInvoker.draconicnext$create("draconicnext:energy_core_beam",
			RenderSetup.builder(PIPELINE)
					.sortOnUpload()
					.createRenderSetup()));

	private EnergyCoreBeams() {
	}

	public static void register(ClientRegistrar registrar) {
		registrar.renderPipeline(PIPELINE);
	}

	/** The charge colour for the given fill and crystal tier. */
	public static int chargeRgb(float fill, int tier) {
		return EnergyCoreColour.charge(fill, tier);
	}

	/** Per-core transfer state, held weakly so removed cores are released. */
	private static final class Motion {
		// sentinel: an impossible stored value, so the very first reading can never
		// be mistaken for an unchanged one
		long amount = Long.MIN_VALUE;
		long changedAt;
		double flow;
		double phase;
		double lastTime = Double.NaN;
		float level;
	}

	private static final Map<EnergyCoreBlockEntity, Motion> MOTION = new WeakHashMap<>();

	/**
	 * Advances a core's beam motion for this frame and returns the travel phase and
	 * the activity level.
	 */
	static float[] animate(EnergyCoreBlockEntity core, long gameTime, float partialTick, float fill, boolean large) {
		Motion motion = MOTION.computeIfAbsent(core, core_ -> new Motion());
		long amount = core.energy().amount();
		long capacity = core.energy().limits().capacity();
		if (motion.amount == Long.MIN_VALUE) {
			motion.amount = amount;
			motion.changedAt = gameTime;
		} else if (amount != motion.amount) {
			// average flow per tick since the last change
			motion.flow = ((double) amount - motion.amount) / Math.max(1, gameTime - motion.changedAt);
			motion.amount = amount;
			motion.changedAt = gameTime;
		} else if (gameTime - motion.changedAt > 45) {
			// no change for a while: treat the flow as stopped
			motion.flow = 0D;
		}
		// 0..1 on a log scale, reaching 1 at half a percent of capacity per tick
		double reference = Math.max(2D, capacity / 200D);
		float target = (float) Math.min(1D, Math.log1p(Math.abs(motion.flow)) / Math.log1p(reference));
		// level eases toward the target over time, not frames
		double time = gameTime + partialTick;
		// The first frame gets dt 0. Backward time steps give 0, and long gaps are capped at one
		// second of easing.
		double dt = Double.isNaN(motion.lastTime) ? 0D : Math.clamp(time - motion.lastTime, 0D, 20D);
		motion.lastTime = time;
		// Time constant of 20 ticks: a dt of 20 closes about 63% of the gap to the target.
		motion.level += (float) ((target - motion.level) * (1D - Math.exp(-dt / 20D)));
		// the phase always advances, faster with fill and activity
		double speed = 1.5D + 1.5D * fill + 6F * motion.level;
		// Speed is in blocks per second; dividing by 20 and the spacing gives bands per tick. At
		// fill 0 and level 0 with SPACING this is about 0.034 bands per tick. The wrap keeps the
		// float phase from losing precision.
		motion.phase = (motion.phase + (speed / 20D) * dt
				/ (large ? SPACING_LARGE : SPACING)) % PHASE_WRAP;
		return new float[]{(float) motion.phase, Math.min(1F, 0.3F * fill + 0.85F * motion.level)};
	}

	record Beam(float x, float y, float z, int index) {
	}

	private interface Sink {
		void vertex(float q, float s, int alpha, float x, float y, float z, float nx, float ny, float nz);
	}

	/** One beam's shape along its axis, shared by every tube of the beam. */
	private record Path(Vector3f centre, Vector3f axis, Vector3f side, Vector3f up, int axisIndex,
			float[] at, float[] alpha, float[] flare) {

		static Path of(Beam beam, boolean large, float coreRadius, float growth, float intensity) {
			Vector3f centre = new Vector3f(beam.x(), beam.y(), beam.z());
			// Points from the beam origin towards the block centre, the core's position in local
			// space.
			Vector3f axis = new Vector3f(0.5F, 0.5F, 0.5F).sub(centre);
			float total = axis.length();
			if (total < 0.001F) {
				return null;
			}
			axis.div(total);
			float begin = large ? START_LARGE : START;
			// Grows with growth but never reaches past END of the core radius from the centre.
			float end = Math.min(total * growth, total - coreRadius * END);
			// once fully grown, keep at least MIN_VISIBLE of it on screen
			if (growth >= 1F) {
				// Even the minimum length never comes within half a block of the centre.
				end = Math.max(end, Math.min(begin + MIN_VISIBLE, total - 0.5F));
			}
			// Callers skip beams that return null.
			if (end - begin <= 0.05F) {
				return null;
			}

			// Fade in at the start and out at the end (short ramps, clamped so a
			// short beam cannot crossfade past its own ends).
			float taper = Math.clamp(0.3F * (end - begin), 0.12F, large ? 2.4F : 1.6F);
			float[] at = {
					begin,
					Math.min(begin + EMERGE, end),
					Math.max(end - taper, begin),
					end,
			};
			// The clamped stops can cross on short beams. With begin 0.52 and end 0.62 they come
			// out as {0.52, 0.62, 0.52, 0.62} and sort to {0.52, 0.52, 0.62, 0.62}. The
			// zero-length segments this leaves are skipped by mesh.
			Arrays.sort(at);

			float[] alpha = new float[4];
			float[] flare = new float[4];
			for (int i = 0; i < 4; i++) {
				alpha[i] = intensity * Math.clamp((at[i] - begin) / EMERGE, 0F, 1F)
						* Math.clamp((end - at[i]) / taper, 0F, 1F);
				// swells over the fade-out from the beam's radius to FLARE times it at its tip
				flare[i] = 1F + (FLARE - 1F) * Math.clamp((at[i] - (end - taper)) / taper, 0F, 1F);
			}

			float ax = Math.abs(axis.x), ay = Math.abs(axis.y), az = Math.abs(axis.z);
			// The dominant axis of the beam direction; ties go to x, then y.
			int axisIndex = ax >= ay && ax >= az ? 0 : ay >= az ? 1 : 2;
			// The beam's own frame: one side direction perpendicular to the axis,
			// then the other perpendicular.
			Vector3f side = new Vector3f(axis)
					.cross(ay > 0.9F ? new Vector3f(1F, 0F, 0F) : new Vector3f(0F, 1F, 0F))
					.normalize();
			// The axis and side are unit and perpendicular, so up is already unit length.
			Vector3f up = new Vector3f(axis).cross(side);
			return new Path(centre, axis, side, up, axisIndex, at, alpha, flare);
		}

		void mesh(float[] tube, int sides, Sink sink) {
			Vector3f base = new Vector3f(side).mul(tube[0]).add(new Vector3f(up).mul(tube[1])).add(centre);
			for (int k = 0; k < at.length - 1; k++) {
				// Zero-length segments left by the sort emit nothing.
				if (at[k + 1] - at[k] < 0.0001F) {
					continue;
				}
				for (int i = 0; i < sides; i++) {
					vertex(sink, base, tube[2], sides, i, k);
					// Index i + 1 reaches sides on the last quad, which closes the ring at angle
					// 2π with q = 1.
					vertex(sink, base, tube[2], sides, i + 1, k);
					vertex(sink, base, tube[2], sides, i + 1, k + 1);
					vertex(sink, base, tube[2], sides, i, k + 1);
				}
			}
		}

		private void vertex(Sink sink, Vector3f base, float radius, int sides, int i, int k) {
			double a = Math.PI * 2D * i / sides;
			float c = (float) Math.cos(a);
			float s = (float) Math.sin(a);
			float nx = side.x * c + up.x * s;
			float ny = side.y * c + up.y * s;
			float nz = side.z * c + up.z * s;
			float r = radius * flare[k];
			sink.vertex(
					(float) i / sides,
					at[k],
					Math.round(255F * alpha[k]),
					base.x + axis.x * at[k] + nx * r,
					base.y + axis.y * at[k] + ny * r,
					base.z + axis.z * at[k] + nz * r,
					nx,
					ny,
					nz);
		}
	}

	/**
	 * Submits every beam, meshed for the beam shader when shaders are on and as
	 * additive flat tubes otherwise.
	 */
	static void submit(PoseStack pose, SubmitNodeCollector collector, List<Beam> beams, Vector3f eye,
			boolean large, float coreRadius, float growth, int rgb, float intensity, float clock, float phase, float activity) {
		if (beams.isEmpty()) {
			return;
		}
		float[][] tubes = large ? LARGE_TUBES : SINGLE_TUBES;
		if (ShaderSettings.useShaders()) {
			// the along-axis coordinate is measured in stream spacings
			float spacing = large ? SPACING_LARGE : SPACING;
			collector.submitCustomGeometry(pose, TYPE, (matrix, buffer) -> {
				for (Beam beam : beams) {
					Path path = Path.of(beam, large, coreRadius, growth, intensity);
					if (path == null) {
						continue;
					}
					// encodes the dominant axis, the beam index and the activity
					float code = 8 * path.axisIndex + (beam.index() & 7) + activity * 0.99F;
					for (float[] tube : tubes) {
						path.mesh(tube, SIDES, (q, s, alpha, x, y, z, nx, ny, nz) ->
								DEShaders.params(buffer.addVertex(matrix, x, y, z)
										.setColor((alpha << 24) | rgb)
										.setUv(q, s / spacing), clock, phase, code)
										.setNormal(matrix, nx, ny, nz));
					}
				}
			});
		} else {
			// a wide tube in the base colour plus a thinner, lighter core inside it
			int light = lighten(rgb, 0.6F);
			collector.submitCustomGeometry(pose, DERenderTypes.additiveColor(), (matrix, buffer) -> {
				for (Beam beam : beams) {
					Path path = Path.of(beam, large, coreRadius, growth, intensity);
					if (path == null) {
						continue;
					}
					for (float[] tube : tubes) {
						// A full-radius tube in the base colour at 0.6 strength, then a
						// 0.35-radius tube in the lighter colour at 0.85.
						flatTube(matrix, buffer, path, tube, 1F, 0.6F, rgb, eye);
						flatTube(matrix, buffer, path, tube, 0.35F, 0.85F, light, eye);
					}
				}
			});
		}
	}

	/**
	 * The unshaded stand-in: each tube quad facing the eye is drawn with its corners
	 * faded by how directly they face the eye.
	 */
	private static void flatTube(PoseStack.Pose matrix, VertexConsumer buffer,
			Path path, float[] tube, float scale, float strength, int rgb, Vector3f eye) {
		float[] scaled = {tube[0], tube[1], tube[2] * scale};
		// collect each quad's four corners, then emit it if it faces the eye
		float[][] quad = new float[4][];
		// A one-element array so the lambda can count corners; this relies on mesh emitting
		// vertices strictly in groups of four, one quad at a time.
		int[] corner = {0};
		path.mesh(scaled, FLAT_SIDES, (q, s, alpha, x, y, z, nx, ny, nz) -> {
			Vector3f toEye = new Vector3f(eye).sub(x, y, z).normalize();
			float facing = Math.max(0F, toEye.x * nx + toEye.y * ny + toEye.z * nz);
			// Brightness is strength times the vertex alpha fraction times facing^1.5, where
			// facing is clamped to 0 for corners turned away from the eye.
			quad[corner[0]] = new float[]{x, y, z, strength * alpha / 255F * (float) Math.pow(facing, 1.5), nx, ny, nz};
			if (++corner[0] < 4) {
				return;
			}
			corner[0] = 0;
			float cx = (quad[0][0] + quad[2][0]) / 2F, cy = (quad[0][1] + quad[2][1]) / 2F, cz = (quad[0][2] + quad[2][2]) / 2F;
			// Corners 0 and 1 share a ring at angles i and i+1, so the sum of their normals points
			// out of this face; faces turned away from the eye are dropped.
			float mx = quad[0][4] + quad[1][4], my = quad[0][5] + quad[1][5], mz = quad[0][6] + quad[1][6];
			if ((eye.x - cx) * mx + (eye.y - cy) * my + (eye.z - cz) * mz <= 0F) {
				return;
			}
			// emitted in both windings
			for (int pass = 0; pass < 2; pass++) {
				for (int i = 0; i < 4; i++) {
					float[] p = quad[pass == 0 ? i : 3 - i];
					// The fade is clamped to 0..1 before shifting into the alpha byte; rgb must
					// have its top byte clear.
					buffer.addVertex(matrix, p[0], p[1], p[2]).setColor(Math.round(Math.clamp(p[3], 0F, 1F) * 255F) << 24 | rgb);
				}
			}
		});
	}

	private static int lighten(int rgb, float toward) {
		// Each channel moves the given fraction toward 255; 0x20 at 0.6 becomes 166. The top byte
		// stays clear.
		int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
		return Math.round(r + (255 - r) * toward) << 16 | Math.round(g + (255 - g) * toward) << 8 | Math.round(b + (255 - b) * toward);
	}

	@SuppressWarnings("unused")
	private static float lerp(float a, float b, float f) {
		return a + (b - a) * f;
	}
}
