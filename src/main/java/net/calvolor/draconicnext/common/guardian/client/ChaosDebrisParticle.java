package net.calvolor.draconicnext.common.guardian.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.client.particle.DEParticleLayers;
import net.calvolor.draconicnext.common.client.render.DEEffects;

/**
 * One chunk of chaos debris.
 *
 * <p>A chunk is one of three purple styles: a dark {@link #EMBER ember} that falls and shrinks, a quick
 * flickering {@link #SPARK vivid-violet spark}, or a large glowing {@link #SHARD shard} that drifts
 * upward and swells as it fades. Chunks never collide with the world; their motion is applied by hand
 * in {@link #tick()}.
 */
final class ChaosDebrisParticle extends SingleQuadParticle {
  /** The {@link #variant}: a falling dark-purple ember. */
  private static final int EMBER = 0;

  /** The {@link #variant}: a small vivid-violet spark that flickers and dies quickly. */
  private static final int SPARK = 1;

  /** The {@link #variant}: a larger glowing purple shard; also used for any other value. */
  private static final int SHARD = 2;

  /** Which of {@link #EMBER}/{@link #SPARK}/{@link #SHARD} this chunk is; drives its motion, scale, fade and cell. */
  private final int variant;

  /** The size this chunk starts at; the current size is derived from it each tick. */
  private final float startScale;

  /** A random phase so every spark flickers out of step. */
  private final float flickerPhase;

  /** The current size, recomputed every tick. */
  private float scale;

  /** The sprite cell column this chunk shows, in eighths of the sheet. */
  private int cellX;

  /** The sprite cell row this chunk shows, in eighths of the sheet. */
  private int cellY;

  private ChaosDebrisParticle(ClientLevel level, Vec3 at, Vec3 velocity, int variant, TextureAtlasSprite sprite) {
    super(level, at.x, at.y, at.z, sprite);

    this.variant = variant;
    // A phase in 0..10 offsets the sine in tick() so sparks flicker out of step.
    this.flickerPhase = random.nextFloat() * 10f;

    // No collision: the pieces are cosmetic.
    this.hasPhysics = false;
    // Gravity is applied per variant in tick() instead.
    this.gravity = 0f;
    this.xd = velocity.x;
    this.yd = velocity.y;
    this.zd = velocity.z;

    switch (variant) {
      case EMBER -> {
        // A dim, dark-purple ember from the second cell of the top row.
        this.cellX = 1;
        this.cellY = 0;
        // Embers live 45 to 89 ticks, sparks 12 to 29, shards 30 to 79.
        this.lifetime = 45 + random.nextInt(45);
        float shade = 0.10f + random.nextFloat() * 0.18f;
        // shade tops out at 0.28, so the caps at 1 never apply; a shade of 0.2 gives (0.28, 0.07,
        // 0.40).
        setColor(Math.min(1f, shade * 1.4f), shade * 0.35f, Math.min(1f, shade * 2f));
        this.startScale = 1.4f + random.nextFloat() * 2.6f;
      }
      case SPARK -> {
        // A short-lived spark from one of the first five cells of the second row.
        this.cellX = random.nextInt(5);
        this.cellY = 1;
        this.lifetime = 12 + random.nextInt(18);
        // Mostly the saturated violet, one in three glossed toward white.
        if (random.nextInt(3) == 0) {
          setColor(0.95f, 0.86f, 1.0f); // a brighter violet tip
        } else {
          setColor(0.78f, 0.16f, 1.0f); // the saturated vivid-violet core
        }
        this.startScale = 0.9f + random.nextFloat() * 1.3f;
      }
      default -> {
        // A large glowing purple shard from the first cell.
        this.cellX = 0;
        this.cellY = 0;
        this.lifetime = 30 + random.nextInt(50);
        setColor(0.62f, 0.08f, 1.0f);
        this.startScale = 2.2f + random.nextFloat() * 3.4f;
      }
    }

    // Set here so the first frame before any tick has a size.
    this.scale = startScale;
    this.alpha = 1f;
  }

  /**
   * Throws a chunk into the world at {@code at}, carrying {@code velocity}.
   *
   * @param variant one of {@link #EMBER}, {@link #SPARK} or {@link #SHARD}.
   */
  static void spawn(Vec3 at, Vec3 velocity, int variant) {
    Minecraft minecraft = Minecraft.getInstance();
    // Without a client level there is nowhere to add the particle.
    if (minecraft.level == null) return;

    // All chunks draw from the guardian beam's shared sprite sheet.
    minecraft.particleEngine.add(new ChaosDebrisParticle(minecraft.level, at, velocity, variant, GuardianBeamParticle.sheet()));
  }

  @Override
  public void tick() {
    // The old position is saved before moving so rendering can interpolate between ticks.
    this.xo = this.x;
    this.yo = this.y;
    this.zo = this.z;

    // The check uses age before the increment, so life below runs from 1/lifetime up to exactly 1,
    // where shard and spark alpha reach zero.
    if (this.age++ >= this.lifetime) {
      this.remove();
      return;
    }

    float life = (float) this.age / this.lifetime;
    switch (this.variant) {
      case EMBER -> {
        // Bleeds off its throw and falls, shrinking a little.
        this.xd *= 0.955;
        // The fall settles near 0.022 / 0.045, about 0.49 blocks per tick downward.
        this.yd = this.yd * 0.955 - 0.022;
        this.zd *= 0.955;
        this.scale = this.startScale * (1f - life * 0.35f);
        // Fully visible for most of its life, then dissolves over the last 30%.
        this.alpha = life < 0.7f ? 1f : (1f - life) / 0.3f;
      }
      case SPARK -> {
        // Keeps most of its throw, sags slightly, and flickers as it fades.
        this.xd *= 0.990;
        // The sag settles near 0.5 blocks per tick downward.
        this.yd = this.yd * 0.990 - 0.005;
        this.zd *= 0.99;
        // flicker stays between 0.45 and 1, scaling both size and alpha.
        float flicker = 0.45f + 0.55f * Math.abs((float) Math.sin((this.age + this.flickerPhase) * 1.1f));
        this.scale = this.startScale * flicker;
        this.alpha = (1f - life) * flicker;
      }
      default -> {
        // A shard: loses its speed quickly, drifts upward and swells as it fades.
        this.xd *= 0.9;
        // The rise settles at 0.004 / 0.1, that is 0.04 blocks per tick upward.
        this.yd = this.yd * 0.9 + 0.004;
        this.zd *= 0.9;
        // Ends at 2.4 times its starting size.
        this.scale = this.startScale * (1f + life * 1.4f);
        this.alpha = (1f - life) * 0.85f;
      }
    }

    // Moved directly, with no collision checks.
    this.setPos(this.x + this.xd, this.y + this.yd, this.z + this.zd);
  }

  /** Scaled from a 0.1-block base quad. */
  @Override
  public float getQuadSize(float partialTicks) {
    // A shard with startScale 5 starts as a 0.5-block quad.
    return 0.1f * this.scale;
  }

  /** Embers take the world's light; sparks and shards are full-bright. */
  @Override
  protected int getLightCoords(float partialTicks) {
    if (this.variant == EMBER) {
      return super.getLightCoords(partialTicks);
    }
    return DEEffects.FULL_BRIGHT;
  }

  /** Embers draw in the depth-tested layer; sparks and shards in the overlay layer. */
  @Override
  protected SingleQuadParticle.Layer getLayer() {
    return this.variant == EMBER ? DEParticleLayers.DEPTH : DEParticleLayers.OVERLAY;
  }

  @Override
  protected float getU0() {
    // Cells are an eighth of the sprite each way; cellX 1 spans 0.125 to 0.25.
    return this.sprite.getU(this.cellX / 8.0f);
  }

  @Override
  protected float getU1() {
    return this.sprite.getU((this.cellX + 1) / 8.0f);
  }

  @Override
  protected float getV0() {
    return this.sprite.getV(this.cellY / 8.0f);
  }

  @Override
  protected float getV1() {
    return this.sprite.getV((this.cellY + 1) / 8.0f);
  }
}
