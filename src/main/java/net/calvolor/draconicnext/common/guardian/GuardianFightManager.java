/*
 * Runs one guardian fight at an arena origin, from a dormant spawn sequence through the living
 * guardian to its death. The owning saved data binds it to a level and calls tick, which refreshes
 * the tracked players every 20 ticks and holds a chunk ticket while anyone is tracked. While a
 * spawn sequence exists, its events raise crystals and finally summon the guardian. After that the
 * manager rescans for the guardian and recounts its crystals. Each tick it pushes music and
 * boss-bar payloads only to players whose synced state is stale. The guardian's death marks the
 * chaos crystal, spawns a dragon heart, may start the devourer ritual and removes the manager from
 * the saved data.
 */
package net.calvolor.draconicnext.common.guardian;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.guardian.CrystalHit;
import net.calvolor.draconicnext.api.guardian.GuardianPhase;
import net.calvolor.draconicnext.api.guardian.GuardianRules;
import net.calvolor.draconicnext.api.guardian.GuardianSpawnSequence;
import net.calvolor.draconicnext.api.guardian.GuardianTimeline;
import net.calvolor.draconicnext.api.guardian.MusicStage;
import net.calvolor.draconicnext.api.guardian.SpawnEvent;
import net.calvolor.draconicnext.api.guardian.SpawnStage;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.world.ChaosIslandFeature;
import net.calvolor.draconicnext.common.world.DragonHeartEntity;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Coordinates one guardian fight: the spawn sequence, the guardian, its crystals, the boss bar
 * and the fight music. The saved guardian UUID lets it reattach after reloads.
 */
public final class GuardianFightManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Chunks kept loaded around the obelisk while the fight is active. */
    private static final int TICKET_RADIUS = 9;

    /** Chunk radius that must be loaded before the guardian is looked for or crystals are counted. */
    private static final int LOAD_RADIUS = 2;

    /**
     * Ticks between crystal recounts during the guardian phase.
     */
    private static final int CRYSTAL_SCAN_INTERVAL = 80;

    /** How often, in ticks, the guardian is looked for again while its UUID is known. */
    private static final int GUARDIAN_SCAN_INTERVAL = 1200;

    /**
     * Only the identity, origin, guardian link, kill flag and spawn progress are saved; level,
     * data, bar, counters and sync sets are rebuilt after a load. A manager without a spawn
     * sequence writes no spawn_stage, because mapping to null gives an empty Optional, so it loads
     * with spawn left null.
     */
    public static final Codec<GuardianFightManager> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            UUIDUtil.CODEC.fieldOf("manager_id").forGetter(m -> m.id),
            BlockPos.CODEC.fieldOf("arena_origin").forGetter(m -> m.origin),
            UUIDUtil.CODEC.optionalFieldOf("guardian").forGetter(m -> Optional.ofNullable(m.guardianId)),
            Codec.BOOL.optionalFieldOf("guardian_killed", false).forGetter(m -> m.killed),
            Codec.STRING.optionalFieldOf("spawn_stage")
                    .forGetter(m -> Optional.ofNullable(m.spawn).map(s -> s.stage() == null ? null : s.stage().name())),
            Codec.INT.optionalFieldOf("spawn_ticks", 0)
                    .forGetter(m -> m.spawn == null ? 0 : m.spawn.ticks())
    ).apply(inst, GuardianFightManager::new));

    /**
     * Saved, and stamped onto each crystal as its manager link.
     */
    private final UUID id;
    private final BlockPos origin;

    /**
     * Null until a guardian is found or created; while null, tick looks for the guardian on every
     * loaded tick.
     */
    private @Nullable UUID guardianId;
    private boolean killed;
    /**
     * Non-null only while the spawn sequence runs; it is cleared on SUMMON_GUARDIAN or once the
     * sequence reports finished.
     */
    private @Nullable GuardianSpawnSequence spawn;

    /**
     * Transient, set by bind; tick does nothing while it is null.
     */
    private @Nullable ServerLevel level;
    private @Nullable GuardianFightData data;

    /**
     * Its player list doubles as the set of tracked players that music and bar payloads go to.
     */
    private final ServerBossEvent bar;

    private int ticksSinceGuardianSeen;
    private int aliveCrystals;

    /** Whether {@link #aliveCrystals} is a real count yet. Until it is, the true crystal count is unknown. */
    private boolean crystalsCounted;
    /**
     * Starts at the interval, so the first eligible tick counts crystals at once.
     */
    private int ticksSinceCrystalsScanned = CRYSTAL_SCAN_INTERVAL;
    /**
     * Starts at zero, so the first player scan, and with it any fight work, happens on the
     * twentieth tick after construction.
     */
    private int ticksSinceLastPlayerScan;
    /** Players in range and able to fight — spectators and creative flyers don't count. */
    private int engaged;
    private MusicStage musicStage = MusicStage.NONE;
    /**
     * UUIDs that already received the current music stage.
     */
    private final Set<UUID> musicSynced = new java.util.HashSet<>();
    /**
     * UUIDs that already received the current bar state.
     */
    private final Set<UUID> barSynced = new java.util.HashSet<>();
    private @Nullable GuardianBarPayload barState;

    /**
     * Stops the ticket being added twice and lets release skip when none is held.
     */
    private boolean ticketHeld;
    private boolean removed;

    /**
     * Built lazily from the configured offsets by crystalPositions.
     */
    private @Nullable List<BlockPos> crystalPositions;

    private GuardianFightManager(UUID id, BlockPos origin, Optional<UUID> guardianId,
                                 boolean killed, Optional<String> spawnStage, int spawnTicks) {
        this.id = id;
        this.origin = origin.immutable();
        this.guardianId = guardianId.orElse(null);
        this.killed = killed;

        // A missing stage leaves spawn null, which means the spawn sequence had already finished.
        if (spawnStage.isPresent()) {
            SpawnStage stage = SpawnStage.byName(spawnStage.get());
            this.spawn = DraconicNext.core().createGuardianSpawnSequence();
            if (stage == null) {
                spawn.restore(SpawnStage.DORMANT, 0); // corrupt data: re-anchor rather than throw
            } else {
                spawn.restore(stage, spawnTicks);
            }
        }

        // The bar id is random on every construction and never saved, so each load gets a new bar.
        this.bar = new ServerBossEvent(UUID.randomUUID(),
                Component.translatable("entity.draconicnext.draconic_guardian"),
                BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
        this.bar.setCreateWorldFog(true);
        this.bar.setProgress(0f);
    }

    /**
     * A new fight starts with no guardian, not killed, and a dormant spawn sequence at tick 0.
     */
    static GuardianFightManager create(BlockPos origin) {
        return new GuardianFightManager(UUID.randomUUID(), origin, Optional.empty(), false,
                Optional.of(SpawnStage.DORMANT.name()), 0);
    }

    /**
     * Bind transient references. Must run before the first tick; deserialized managers are inert
     * until this is called.
     */
    void bind(ServerLevel level, GuardianFightData data) {
        this.level = level;
        this.data = data;
    }

    public UUID id() {
        return id;
    }

    public BlockPos origin() {
        return origin;
    }

    public @Nullable UUID guardianId() {
        return guardianId;
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean isSpawning() {
        return spawn != null;
    }

    public int aliveCrystals() {
        return aliveCrystals;
    }

    /**
     * Counts configured positions, not living crystal entities.
     */
    public int totalCrystals() {
        return crystalPositions().size();
    }

    /** Whether {@link #aliveCrystals} is a real count yet. Until it is, the true count is unknown. */
    public boolean crystalsCounted() {
        return crystalsCounted;
    }

    /** Players in range and able to fight. */
    public int engagedPlayers() {
        return engaged;
    }

    public java.util.Collection<ServerPlayer> trackedPlayers() {
        return bar.getPlayers();
    }

    private static GuardianRules rules() {
        return DraconicNext.core().guardianRules();
    }

    /**
     * A no-op before bind, so changes made while unbound are not flagged for saving.
     */
    private void markDirty() {
        if (data != null) {
            data.setDirty();
        }
    }

    void tick() {
        if (level == null || removed) {
            return;
        }

        // The bar stays hidden after the kill and while the sequence is still dormant.
        bar.setVisible(!killed && (spawn == null || spawn.stage() != SpawnStage.DORMANT));

        if (++ticksSinceLastPlayerScan >= 20) {
            updatePlayers();
            ticksSinceLastPlayerScan = 0;
        }

        // All fight work needs at least one tracked player; with none, the ticket is released and
        // the chunks may unload.
        if (!bar.getPlayers().isEmpty()) {
            acquireTicket();
            boolean loaded = isFightAreaLoaded();

            if (spawn != null) {
                // Events are handled in the order the sequence returns them. SUMMON_GUARDIAN sets
                // spawn to null itself, hence the null check below.
                for (SpawnEvent event : spawn.tick(playerInTrigger(), crystalPositions().size())) {
                    handleSpawnEvent(event);
                }
                // Discard the sequence once it has finished; from then on the guardian owns the fight.
                if (spawn != null && spawn.finished()) {
                    spawn = null;
                }
                // Spawn progress is saved, so every spawning tick marks the data dirty.
                markDirty();
            }

            if (!killed && spawn == null) {
                // The scan counter is reset only after a scan in a loaded area, so while chunks
                // are missing it keeps climbing and the scan runs on the first loaded tick.
                // guardianUpdate also resets it, so a guardian that keeps reporting is not looked
                // for again.
                if (guardianId == null || ++ticksSinceGuardianSeen >= GUARDIAN_SCAN_INTERVAL) {
                    if (loaded) {
                        findOrCreateGuardian();
                        ticksSinceGuardianSeen = 0;
                    }
                }
                // The counter increments before the loaded check, so it stays past the threshold
                // until the area loads.
                if (++ticksSinceCrystalsScanned >= CRYSTAL_SCAN_INTERVAL && loaded) {
                    countCrystals();
                }
            }
        } else {
            releaseTicket();
        }

        // These run even with nobody tracked, so players who left still get their music stopped.
        updateMusic();
        updateBar();
    }

    /**
     * Push the shared bar state to every fighting player. A change resets everyone's sync set,
     * so the new state reaches each player on the next update. Players already holding the
     * identical state receive nothing.
     */
    private void updateBar() {
        // Builds a full payload from the guardian, or a zeroed one when there is none or it is
        // dead. The payload is resent only when it differs from the last one or a player has not
        // yet received it.
        DraconicGuardian guardian = guardian();
        GuardianBarPayload state;
        int total = totalCrystals();
        if (guardian != null && !killed) {
            float max = guardian.maxShield();
            float shield = guardian.getShieldPower();
            boolean dying = guardian.isDeathSequence();
            int status = guardian.isImmune() ? GuardianBarPayload.IMMUNE : (guardian.isExposed() ? GuardianBarPayload.EXPOSED : GuardianBarPayload.NORMAL);
            // The ward floor is turned into a bar fraction. For example, a floor of 200 with a max
            // shield of 1000 gives 0.2, and a max of zero gives 0 instead of dividing by zero.
            float gate = max <= 0 ? 0f : guardian.controller().wardFloor(aliveCrystals, total) / max;
            state = new GuardianBarPayload(bar.getId(), true, max <= 0 ? 0f : shield / max, gate,
                    aliveCrystals, total, status, dying ? 0f : guardian.getHealth(),
                    guardian.getMaxHealth(), shield, max, guardian.isDevourerDeath());
        } else {
            // Without a guardian the bar still shows, empty, until the kill, and the crystal
            // counts stay current.
            state = new GuardianBarPayload(bar.getId(), !killed, 0f, 0f,
                    aliveCrystals, total, GuardianBarPayload.NORMAL, 0f, 0f, 0f, 0f, false);
        }

        // Any change to the payload, compared by equals, clears the sync set so every tracked
        // player gets the new state.
        if (!state.equals(barState)) {
            barState = state;
            barSynced.clear();
        }

        java.util.Set<UUID> present = new java.util.HashSet<>();
        for (ServerPlayer player : bar.getPlayers()) {
            present.add(player.getUUID());
            if (barSynced.add(player.getUUID())) {
                DraconicNext.platform().sendToPlayer(player, state);
            }
        }
        // Forgetting players who left means they get the full state again if they return.
        barSynced.retainAll(present);
    }

    private void acquireTicket() {
        // When chaos guardian loading is off in the config, no ticket is ever taken.
        if (ticketHeld || !GuardianConfig.current().chaosGuardianLoading()) return;
        level.getChunkSource().addTicketWithRadius(GuardianContent.get().ticket.get(),
                ChunkPos.containing(origin), TICKET_RADIUS);
        ticketHeld = true;
    }

    private void releaseTicket() {
        // The level check lets dispose run on a manager that was never bound.
        if (!ticketHeld || level == null) return;
        level.getChunkSource().removeTicketWithRadius(GuardianContent.get().ticket.get(),
                ChunkPos.containing(origin), TICKET_RADIUS);
        ticketHeld = false;
    }

    /** Whether every chunk within {@link #LOAD_RADIUS} of the origin chunk is loaded. */
    private boolean isFightAreaLoaded() {
        // With a radius of 2 this checks a 5 by 5 square of 25 chunks centred on the origin chunk.
        ChunkPos centre = ChunkPos.containing(origin);
        for (int dx = -LOAD_RADIUS; dx <= LOAD_RADIUS; dx++)
            for (int dz = -LOAD_RADIUS; dz <= LOAD_RADIUS; dz++)
                if (!level.hasChunk(centre.x() + dx, centre.z() + dz)) return false;
        return true;
    }

    /**
     * Spectators and creative players never trigger the summon. Offsets are taken from the centre
     * of the origin block in x and z, and from its bottom face in y.
     */
    private boolean playerInTrigger() {
        for (ServerPlayer player : bar.getPlayers()) {
            if (player.isSpectator()) {
                continue;
            }
            if (player.isCreative()) {
                continue;
            }
            if (player.isAlive() && rules().inSummonTrigger(player.getX() - (origin.getX() + 0.5),
                    player.getY() - origin.getY(), player.getZ() - (origin.getZ() + 0.5))) {
                return true;
            }
        }
        return false;
    }

    private void handleSpawnEvent(SpawnEvent event) {
        switch (event.type()) {
            // The sky growl comes from 96 blocks above the origin at a lower pitch than the summon
            // growl.
            case GROWL_SKY -> growl(origin.getX() + 0.5, origin.getY() + 96, origin.getZ() + 0.5, 0.6f);
            case GROWL_SUMMON -> {
                BlockPos summon = summonPos();
                growl(summon.getX() + 0.5, summon.getY(), summon.getZ() + 0.5, 0.85f);
            }
            // The event's crystal index selects one of the configured crystal positions.
            case RAISE_CRYSTAL -> raiseCrystal(crystalPositions().get(event.crystalIndex()));
            case SUMMON_GUARDIAN -> {
                spawn = null;
                killed = false;
                // The count comes before the guardian is created, so its first bar and ward values
                // see the real number of raised crystals.
                countCrystals();
                createNewGuardian();
            }
            case RELEASE_CRYSTALS -> releaseCrystals();
        }
        markDirty();
    }

    private void growl(double x, double y, double z, float pitch) {
        // Pitch gets a random 0 to 0.2 added, and the sound reaches 256 blocks.
        GuardianSounds.play(level, x, y, z, SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE,
                5.0f, pitch + level.getRandom().nextFloat() * 0.2f, 256.0);
    }

    /**
     * Clear the space around a crystal position, rebuild its obelisk and place a new,
     * invulnerable crystal on top, beaming at the summon point.
     */
    private void raiseCrystal(BlockPos crystalPos) {
        BlockState air = Blocks.AIR.defaultBlockState();
        // Clears a 13 by 12 by 13 box, from 6 blocks out on each side and 3 below up to 8 above,
        // before the obelisk is rebuilt.
        for (BlockPos p : BlockPos.betweenClosed(crystalPos.offset(-6, -3, -6), crystalPos.offset(6, 8, 6))) {
            if (!level.getBlockState(p).isAir()) {
                level.setBlock(p, air, Block.UPDATE_ALL);
            }
        }
        ChaosIslandFeature.generateGuardianObelisk(level, crystalPos, level.getRandom());

        Supplier<Block> blockSupplier = DraconicNext.content().blocks.get("infused_obsidian");
        // Falls back to plain obsidian when the content registry has no infused_obsidian block.
        Block post = blockSupplier != null ? blockSupplier.get() : Blocks.OBSIDIAN;
        level.setBlock(crystalPos, post.defaultBlockState(), Block.UPDATE_ALL);

        GuardianCrystal crystal = GuardianContent.get().crystal.get().create(level,
                EntitySpawnReason.EVENT);
        // If the entity cannot be created, the rebuilt obelisk stays and aliveCrystals is not
        // raised.
        if (crystal == null) return;

        crystal.snapTo(crystalPos.getX() + 0.5, crystalPos.getY() + 1, crystalPos.getZ() + 0.5);
        crystal.setManagerId(id);
        crystal.setInvulnerable(true); // released by the spawn sequence's RELEASE_CRYSTALS event
        level.addFreshEntity(crystal);
        crystal.setBeamTarget(summonPos());
        crystal.setBeamPower(1f);
        // Incremented per raised crystal until countCrystals replaces it with a real count.
        aliveCrystals++;
    }

    private void updatePlayers() {
        // Range is compared squared against squared distance, which avoids a square root per
        // player.
        double range = rules().trackingRange();
        Vec3 centre = Vec3.atCenterOf(origin);
        java.util.Set<ServerPlayer> inRange = new java.util.HashSet<>(
                level.getPlayers(p -> p.isAlive() && p.position().distanceToSqr(centre) < range * range));

        for (ServerPlayer player : inRange) {
            bar.addPlayer(player);
        }
        // Iterates a copy because removePlayer changes the bar's player collection.
        for (ServerPlayer player : new java.util.ArrayList<>(bar.getPlayers())) {
            if (!inRange.contains(player)) {
                bar.removePlayer(player);
            }
        }

        // Only living players outside creative and spectator mode count as engaged.
        int fighters = 0;
        for (ServerPlayer player : bar.getPlayers()) {
            if (!player.isAlive()) continue;
            if (player.isCreative()) continue;
            if (player.isSpectator()) continue;
            fighters++;
        }
        engaged = fighters;
    }

    private void updateMusic() {
        DraconicGuardian guardian = guardian();
        // The rules pick the stage from the fight state. Until crystals have been counted, the
        // configured total stands in for the living count.
        MusicStage desired = rules().musicStage(killed,
                guardian != null && guardian.isDeathSequence(),
                guardian != null && guardian.isDevourerDeath(),
                spawn == null ? null : spawn.stage(),
                guardian != null,
                guardian == null ? 0f : guardian.shieldFraction(),
                crystalsCounted ? aliveCrystals : totalCrystals());

        if (desired != musicStage) {
            musicStage = desired;
            musicSynced.clear();
        }

        java.util.Set<UUID> present = new java.util.HashSet<>();
        for (ServerPlayer player : bar.getPlayers()) {
            present.add(player.getUUID());
            if (musicSynced.add(player.getUUID())) {
                sendMusic(player, desired);
            }
        }

        // Players who left the bar are told to stop the music if they are still online; offline
        // ones are simply forgotten.
        for (UUID gone : new java.util.ArrayList<>(musicSynced)) {
            if (present.contains(gone)) continue;
            musicSynced.remove(gone);
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(gone);
            if (player != null) {
                sendMusic(player, MusicStage.NONE);
            }
        }
    }

    private static void sendMusic(ServerPlayer player, MusicStage stage) {
        DraconicNext.platform().sendToPlayer(player, new GuardianMusicPayload(stage));
    }

    /**
     * Sends NONE to everyone tracked and clears the sync set, so a later stage change resends to
     * all.
     */
    private void stopMusic() {
        musicStage = MusicStage.NONE;
        for (ServerPlayer player : bar.getPlayers()) {
            sendMusic(player, MusicStage.NONE);
        }
        musicSynced.clear();
    }

    /**
     * Attach to a guardian already near the arena origin, or summon a new one if there is none.
     */
    private void findOrCreateGuardian() {
        // Searches 300 blocks around the origin block and adopts the first guardian found; with
        // none, it summons a fresh one.
        List<DraconicGuardian> nearby = level.getEntitiesOfClass(DraconicGuardian.class,
                new AABB(origin).inflate(300.0));
        if (nearby.isEmpty()) {
            createNewGuardian();
            return;
        }
        DraconicGuardian existing = nearby.getFirst();
        guardianId = existing.getUUID();
        existing.setFight(this);
        markDirty();
    }

    /** Where a new guardian appears: the configured offset from the arena origin. */
    private BlockPos summonPos() {
        GuardianRules.Offset off = rules().summonOffset();
        return origin.offset(off.x(), off.y(), off.z());
    }

    private void createNewGuardian() {
        // A new guardian appears at the summon point with a random yaw and full shield, starts in
        // the CIRCLE phase, and is linked back to this manager and origin.
        DraconicGuardian guardian = GuardianContent.get().guardian.get().create(level, EntitySpawnReason.EVENT);
        if (guardian == null) return;

        BlockPos spawnAt = summonPos();
        guardian.snapTo(spawnAt.getX() + 0.5, spawnAt.getY(), spawnAt.getZ() + 0.5,
                level.getRandom().nextFloat() * 360f, 0);
        guardian.setFight(this);
        guardian.setArenaOrigin(origin);
        guardian.setShieldPower(guardian.controller().maxShield());
        guardian.phases().set(GuardianPhase.CIRCLE);

        level.addFreshEntity(guardian);
        guardianId = guardian.getUUID();
        markDirty();
    }

    /**
     * Returns null when the guardian's entity is not loaded in this level, or the UUID now belongs
     * to a different entity type.
     */
    public @Nullable DraconicGuardian guardian() {
        if (guardianId == null || level == null) return null;
        Entity entity = level.getEntity(guardianId);
        return entity instanceof DraconicGuardian guardian ? guardian : null;
    }

    /** Mirror the guardian's state onto the boss bar. */
    public void guardianUpdate(DraconicGuardian guardian) {
        // Updates from any guardian other than the linked one are ignored.
        if (!guardian.getUUID().equals(guardianId)) {
            return;
        }
        float shieldFraction = guardian.shieldFraction();
        // While shield remains, the bar is purple and shows the shield fraction. After that it
        // turns red and shows health capped at 1, or 0 during the death sequence.
        if (shieldFraction > 0) {
            bar.setColor(BossEvent.BossBarColor.PURPLE);
            bar.setProgress(shieldFraction);
        } else {
            bar.setColor(BossEvent.BossBarColor.RED);
            bar.setProgress(guardian.isDeathSequence() ? 0f
                    : Math.min(1f, guardian.getHealth() / guardian.getMaxHealth()));
        }
        ticksSinceGuardianSeen = 0;

        // The arena origin is set back on the guardian whenever it disagrees with this manager.
        if (!origin.equals(guardian.arenaOrigin())) {
            guardian.setArenaOrigin(origin);
        }
    }

    public void markCrystalDefeated() {
        if (level == null) return;
        if (level.getBlockEntity(origin) instanceof ChaosCrystalBlockEntity crystal
                && !crystal.isDefeated()) {
            crystal.setDefeated();
        }
    }

    /**
     * End this fight: stop the bar and music, mark the chaos crystal defeated, spawn the dragon
     * heart and, if {@link GuardianTimeline} says so, start the devourer ritual.
     */
    public void processGuardianDeath(DraconicGuardian guardian) {
        // Only the first death report counts; later reports, or reports before bind, do nothing.
        if (killed || level == null) {
            return;
        }
        bar.setProgress(0f);
        bar.setVisible(false);
        killed = true;
        stopMusic();
        markCrystalDefeated();

        // The dragon heart appears twenty blocks above the arena origin.
        BlockPos heart = origin.above(20);
        DragonHeartEntity.spawn(level, new Vec3(heart.getX() + 0.5, heart.getY(), heart.getZ() + 0.5));

        if (data != null) {
            // The returned total includes this kill and decides whether the devourer timeline
            // fires.
            int totalKills = data.incrementGuardiansKilled();

            if (GuardianTimeline.shouldSummonDevourer(totalKills)
                    && DevourerSummonSequence.canSummon()) {
                startDevourerRitual(guardian, totalKills);
            }
        }
        // Releases the ticket, clears the bar and removes this manager from the saved data, so it
        // never ticks again.
        cleanUpAndDispose();
    }

    /**
     * Shatter the chaos crystal at the origin, spawn the shatter entity above the fallen guardian
     * and trigger the devourer summon sequence.
     */
    private void startDevourerRitual(DraconicGuardian guardian, int killCount) {
        // The shatter entity is placed 3 blocks above the fallen guardian and carries the kill
        // count. The summon sequence starts at the guardian's block position with its killer's id.
        if (level.getBlockEntity(origin) instanceof ChaosCrystalBlockEntity crystal) {
            crystal.shatterForDevourer();
        }

        ChaosCrystalShatter body = GuardianContent.get().shatter.get().create(level, EntitySpawnReason.EVENT);
        if (body != null) {
            body.snapTo(guardian.getX(), guardian.getY() + 3.0, guardian.getZ());
            body.setKillCount(killCount);
            level.addFreshEntity(body);
        }

        DevourerSummonSequence.trigger(level, guardian.blockPosition(), guardian.killerId());
    }

    /** Whether the next guardian death would summon the devourer. */
    public boolean willSummonDevourer() {
        // Checks the kill count plus one, so it predicts the outcome of the next death without
        // changing the saved total.
        return data != null && DevourerSummonSequence.canSummon()
                && GuardianTimeline.shouldSummonDevourer(data.guardiansKilled() + 1);
    }

    private void cleanUpAndDispose() {
        releaseTicket();
        bar.removeAllPlayers();
        removed = true;
        if (data != null) {
            data.remove(this);
        }
    }

    /** Release resources without removing from the saved data. */
    void dispose() {
        releaseTicket();
        bar.removeAllPlayers();
    }

    public List<BlockPos> crystalPositions() {
        // Offsets are read from the rules once; later rule changes do not affect a manager that
        // has already built its list.
        if (crystalPositions == null) {
            List<BlockPos> positions = new ArrayList<>();
            for (GuardianRules.Offset offset : rules().crystalOffsets()) {
                positions.add(origin.offset(offset.x(), offset.y(), offset.z()));
            }
            this.crystalPositions = List.copyOf(positions);
        }
        return crystalPositions;
    }

    public List<GuardianCrystal> crystals() {
        List<GuardianCrystal> found = new ArrayList<>();
        if (level == null) return found;
        for (BlockPos p : crystalPositions()) {
            // Looks 3 blocks out from each configured position and collects every crystal entity
            // found there.
            found.addAll(level.getEntitiesOfClass(GuardianCrystal.class, new AABB(p).inflate(3)));
        }
        return found;
    }

    private void countCrystals() {
        // Resets the scan timer, so an event-driven recount also delays the next periodic one.
        ticksSinceCrystalsScanned = 0;
        aliveCrystals = 0;
        for (GuardianCrystal crystal : crystals()) {
            if (crystal.isRemoved()) continue;
            // Re-assert the crystal's link to this manager on every count.
            if (!id.equals(crystal.managerId())) {
                crystal.setManagerId(id);
            }
            aliveCrystals++;
        }
        // After the first count, music and the bar use the living count instead of the total.
        crystalsCounted = true;
    }

    /** Called when one of this fight's crystals is destroyed. */
    public void onCrystalDestroyed(GuardianCrystal crystal, DamageSource source) {
        // The recount comes first, so the guardian's handler sees the reduced crystal count.
        countCrystals();
        DraconicGuardian guardian = guardian();
        if (guardian != null) {
            guardian.onCrystalDestroyed(crystal, source);
        }
    }

    private void releaseCrystals() {
        for (GuardianCrystal crystal : crystals()) {
            // Makes every crystal near the fight damageable and stops its beam once the spawn
            // sequence releases them.
            crystal.setInvulnerable(false);
            crystal.setBeamTarget(null);
        }
    }

    void logState() {
        LOGGER.debug("Guardian fight {} at {} killed={} spawning={} crystals={}/{}",
                id, origin, killed, spawn != null, aliveCrystals, totalCrystals());
    }

    /** Classify what a crystal was hit by. */
    public CrystalHit.Source crystalHitSource(DamageSource source) {
        // Hits caused by the guardian itself or its projectiles.
        if (source.getEntity() instanceof DraconicGuardian
                || source.getDirectEntity() instanceof GuardianProjectile) {
            return CrystalHit.Source.GUARDIAN;
        }
        // Chaotic-tier gear or a top-tier draconic weapon.
        if (isChaoticTool(source) || isTopTierWeapon(source)) {
            return CrystalHit.Source.CHAOTIC;
        }
        return CrystalHit.Source.OTHER;
    }

    /** Whether the attacker holds one of the draconic top-tier weapons in the main hand. */
    private static boolean isTopTierWeapon(DamageSource source) {
        // Only the main hand counts, and the item id must be in the draconicnext namespace with
        // one of the five listed paths.
        if (!(source.getEntity() instanceof net.minecraft.world.entity.LivingEntity living)) return false;
        net.minecraft.resources.Identifier id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(
                living.getMainHandItem().getItem());
        if (!"draconicnext".equals(id.getNamespace())) return false;
        String path = id.getPath();
        return path.equals("draconic_sword") || path.equals("draconic_bow")
                || path.equals("draconic_staff_of_power") || path.equals("draconic_spear")
                || path.equals("draconic_mace");
    }

    /**
     * Whether a chaotic entity or item was involved, resolved from registry ids containing
     * "chaotic".
     */
    private static boolean isChaoticTool(DamageSource source) {
        // The direct entity, such as a projectile, is checked by type id. Then the attacker's
        // main-hand and off-hand items are checked.
        Entity direct = source.getDirectEntity();
        if (direct != null && net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(direct.getType())
                .getPath().contains("chaotic")) {
            return true;
        }
        if (source.getEntity() instanceof net.minecraft.world.entity.LivingEntity living) {
            return isChaoticItem(living.getMainHandItem()) || isChaoticItem(living.getOffhandItem());
        }
        return false;
    }

    private static boolean isChaoticItem(ItemStack stack) {
        // Empty stacks are skipped before the item's registry path is checked for "chaotic".
        if (stack.isEmpty()) return false;
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().contains("chaotic");
    }
}
