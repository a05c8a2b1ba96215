// Stand-in for Minecraft's ServerLevel (not served here): a Level on the server, with what only the server side has
// (its server, players as ServerPlayers, saved data, chunk tickets, the seed). Particles sent to clients do nothing.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.dimension.end.EnderDragonFight;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.storage.DimensionDataStorage;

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
