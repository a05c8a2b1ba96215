// Stand-in for Minecraft's ServerLevel (not served here): a Level on the server, with what only the server side has
// (its server, players as ServerPlayers, saved data, chunk tickets, the seed, explosions). Particles sent to clients do
// nothing.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.dimension.end.EnderDragonFight;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final RecipeManager recipes;
    private boolean spawnerBlockEnabled = true;
    private EnderDragonFight dragonFight;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        this(server, dimension, server.getRecipeManager());
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, RecipeManager recipes) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
        this.recipes = recipes;
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, RecipeManager recipes, int minY, int height) {
        super(dimension, server.registryAccess(), false, minY, height);
        this.server = server;
        this.recipes = recipes;
    }

    @Override
    protected ChunkSource createChunkSource() {
        return new ServerChunkCache(this);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return (ServerChunkCache) super.getChunkSource();
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public long getSeed() {
        return server.getWorldSeed();
    }

    /** The End's dragon fight, its exit portal at the origin; none in the other levels. */
    public EnderDragonFight getDragonFight() {
        if (dragonFight == null && dimension() == Level.END) dragonFight = new EnderDragonFight(this, BlockPos.ZERO);
        return dragonFight;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    @Override
    public RecipeManager recipeAccess() {
        return recipes;
    }

    /** The server's difficulty (no regional or moon-phase scaling). */
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance(server.getWorldDifficulty());
    }

    // ---- weather: the times are kept but not counted down (no weather cycle runs here)

    private int clearWeatherTime;
    private int rainTime;

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearTime;
        this.rainTime = weatherTime;
        setRainLevel(raining ? 1.0F : 0.0F);
        setThunderLevel(thundering ? 1.0F : 0.0F);
    }

    public int getClearWeatherTime() {
        return clearWeatherTime;
    }

    public int getRainTime() {
        return rainTime;
    }

    public boolean isSpawnerBlockEnabled() {
        return spawnerBlockEnabled;
    }

    public void setSpawnerBlockEnabled(boolean enabled) {
        this.spawnerBlockEnabled = enabled;
    }

    // ---- players and entities

    @Override
    public List<ServerPlayer> players() {
        return getEntities(EntityTypeTest.forClass(ServerPlayer.class), player -> true);
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> found = new ArrayList<>();
        for (ServerPlayer player : players()) if (filter.test(player)) found.add(player);
        return found;
    }

    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    public void removePlayerImmediately(ServerPlayer player) {
        player.discard();
    }

    /** Adds the entity and its passengers; false if the entity is already here. */
    public boolean tryAddFreshEntityWithPassengers(Entity entity) {
        if (getEntity(entity.getUUID()) != null) return false;
        addFreshEntity(entity);
        for (Entity passenger : entity.getPassengers()) addFreshEntity(passenger);
        return true;
    }

    // ---- particles sent to players: nothing is shown

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double xDist, double yDist, double zDist, double speed) {
        return 0;
    }

    public <T extends ParticleOptions> int sendParticles(T particle, boolean overrideLimiter, boolean alwaysShow,
                                                         double x, double y, double z, int count,
                                                         double xDist, double yDist, double zDist, double speed) {
        return 0;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean overrideLimiter,
                                                             boolean alwaysShow, double x, double y, double z, int count,
                                                             double xDist, double yDist, double zDist, double speed) {
        return false;
    }

    // ---- ticking (driven by MinecraftServer.tickServer)

    /** One tick: time, due block ticks, entities, then block entities. */
    public void tick(BooleanSupplier hasTimeLeft) {
        tickTime();
        runBlockTicks();
        for (Entity entity : getAllEntities()) {
            if (!entity.isRemoved() && !entity.isPassenger()) entity.tick();
        }
        tickBlockEntities();
    }

    /**
     * The game's explosion from its centre, radius r, in its plainest form. Entities within 2r but the source take
     * (i*i + i)/2 * 7 * 2r + 1 damage, i = 1 - distance/(2r) (full exposure: no rays), from the damage source given or
     * else the explosion source for the source entity and its owner, and are pushed away from the centre by i. With an
     * interaction other than NONE, a block at distance d breaks when (resistance + 0.3) * 0.3 < r - 0.75 * d (the ray
     * strength with its random factor at 1; blocks in between don't shield) and drops by its loot table, which BLOCK and
     * MOB explosions hand the radius (drop decay). With fire, one in three cleared positions on a solid block catches fire.
     */
    @Override
    public void explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator,
                        double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        Vec3 centre = new Vec3(x, y, z);
        double diameter = radius * 2.0;
        if (damageSource == null) {
            Entity owner = source instanceof Projectile projectile ? projectile.getOwner() : source instanceof LivingEntity ? source : null;
            damageSource = damageSources().explosion(source, owner);
        }
        for (Entity entity : getEntities(source, new AABB(centre, centre).inflate(diameter))) {
            double distance = Math.sqrt(entity.distanceToSqr(centre));
            if (distance > diameter) continue;
            double i = 1.0 - distance / diameter;
            entity.hurtServer(this, damageSource, (float) ((i * i + i) / 2.0 * 7.0 * diameter + 1.0));
            Vec3 away = entity.position().subtract(centre);
            if (away.lengthSqr() > 0.0) entity.push(away.normalize().scale(i));
        }
        List<BlockPos> cleared = new ArrayList<>();
        int reach = (int) Math.ceil(radius / 0.75);
        BlockPos at = BlockPos.containing(centre);
        for (BlockPos pos : BlockPos.betweenClosed(at.offset(-reach, -reach, -reach), at.offset(reach, reach, reach))) {
            double strength = radius - 0.75 * Math.sqrt(Vec3.atCenterOf(pos).distanceToSqr(centre));
            if (strength <= 0.0 || isOutsideBuildHeight(pos)) continue;
            BlockState state = getBlockState(pos);
            if (!state.isAir()) {
                if (interaction == ExplosionInteraction.NONE || (state.getBlock().getExplosionResistance() + 0.3) * 0.3 >= strength) continue;
                LootParams.Builder params = new LootParams.Builder(this).withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                        .withParameter(LootContextParams.TOOL, ItemStack.EMPTY).withParameter(LootContextParams.BLOCK_STATE, state)
                        .withOptionalParameter(LootContextParams.BLOCK_ENTITY, getBlockEntity(pos))
                        .withOptionalParameter(LootContextParams.THIS_ENTITY, source);
                if (interaction == ExplosionInteraction.BLOCK || interaction == ExplosionInteraction.MOB) {
                    params.withParameter(LootContextParams.EXPLOSION_RADIUS, radius);
                }
                for (ItemStack drop : state.getDrops(params)) Block.popResource(this, pos, drop);
                state.spawnAfterBreak(this, pos, ItemStack.EMPTY, damageSource.getEntity() instanceof Player);
                setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
            cleared.add(pos.immutable());
        }
        if (!fire) return;
        for (BlockPos pos : cleared) {
            if (random.nextInt(3) == 0 && getBlockState(pos).isAir() && getBlockState(pos.below()).isSolid()) {
                setBlock(pos, Blocks.FIRE.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    /** Players here with a connection, within VIEW_DISTANCE blocks, are sent the block and its block entity's update packet. */
    @Override
    public void sendBlockUpdated(BlockPos pos, net.minecraft.world.level.block.state.BlockState old,
                                 net.minecraft.world.level.block.state.BlockState now, int flags) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.level() != this || player.connection == null
                    || Math.max(Math.abs(player.getX() - pos.getX()), Math.abs(player.getZ() - pos.getZ())) > VIEW_DISTANCE) continue;
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket(pos.immutable(), getBlockState(pos)));
            var entity = getBlockEntity(pos);
            var packet = entity == null ? null : entity.getUpdatePacket();
            if (packet != null) player.connection.send(packet);
        }
    }

    /** How far from a player (in blocks, across) the blocks that its client is sent reach. */
    public static final int VIEW_DISTANCE = 128;

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().identifier() + "]";
    }
}
