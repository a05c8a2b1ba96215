/*
 * Instances are built only through trigger and handed to the level's guardian fight data, which is
 * expected to call tick once per server tick until isFinished is true, or dispose to drop it
 * early. On the first tick the sequence spawns the ritual entity. From then on, each tick rebuilds
 * the boss bar's audience from the players in range. A player is sent the glitched bar payload
 * only the first time they join that audience. The sequence stops itself through end once the bar
 * time runs out or the spawn fails.
 */
package net.calvolor.draconicnext.common.guardian;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.DraconicNext;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Spawns the Devourer ritual entity for the summoner, when that entity type is registered,
 * and shows a glitched boss bar to nearby players for {@link #BAR_TICKS} ticks.
 */
public final class DevourerSummonSequence {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final Identifier RITUAL = Identifier.fromNamespaceAndPath("dog", "cosmic_worm_ritual");
    private static final String MESSAGE = "I'm not done yet...";
    public static final int BAR_TICKS = 140;
    private static final double BAR_RANGE = 192.0;

    private final ServerLevel level;
    private final BlockPos pos;
    private final @Nullable UUID summonerId;
    private final ServerBossEvent bar;
    /**
     * UUIDs of players already sent the glitched payload. An entry is removed when its player
     * leaves range, so a player who comes back is sent the payload again.
     */
    private final Set<UUID> barSynced = new HashSet<>();
    private int ticks;
    private boolean finished;

    private DevourerSummonSequence(ServerLevel level, BlockPos pos, @Nullable UUID summonerId) {
        this.level = level;
        this.pos = pos.immutable();
        this.summonerId = summonerId;
        this.bar = new ServerBossEvent(UUID.randomUUID(), Component.literal(MESSAGE),
                BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
        this.bar.setCreateWorldFog(true);
    }

    public static boolean canSummon() {
        return BuiltInRegistries.ENTITY_TYPE.containsKey(RITUAL);
    }

    public static void trigger(ServerLevel level, BlockPos pos, @Nullable UUID summonerId) {
        // When the ritual type is absent, no sequence is queued and no bar is shown.
        if (!canSummon()) return;
        GuardianFights.data(level).addSequence(new DevourerSummonSequence(level, pos, summonerId));
    }

    boolean isFinished() {
        return finished;
    }

    void tick() {
        if (finished) return;
        // ticks is zero only on the first call, so the ritual is spawned at most once, and before
        // any player is added to the bar.
        if (ticks == 0) spawnRitual();
        updateTrackedPlayers();
        // Pre-increment: with BAR_TICKS of 140, the 140th call brings ticks to 140 and ends the
        // sequence.
        if (++ticks >= BAR_TICKS) end();
    }

    private void spawnRitual() {
        Player summoner = resolveSummoner();
        if (summoner == null) {
            end();
            return;
        }

        Optional<EntityType<?>> type = BuiltInRegistries.ENTITY_TYPE.getOptional(RITUAL);
        if (type.isEmpty()) {
            end();
            return;
        }
        Entity ritual = type.get().create(level, EntitySpawnReason.EVENT);
        if (ritual == null) {
            end();
            return;
        }

        // Centred on the block. If setSummoner cannot be called, the next line moves the ritual
        // onto the summoner's position instead.
        ritual.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        if (!invokeSetSummoner(ritual, summoner.position())) {
            ritual.snapTo(summoner.getX(), summoner.getY(), summoner.getZ());
        }
        level.addFreshEntity(ritual);
    }

    private static boolean invokeSetSummoner(Entity ritual, Vec3 position) {
        try {
            // getMethod finds only public methods, inherited ones included, whose single parameter
            // is exactly Vec3.
            Method method = ritual.getClass().getMethod("setSummoner", Vec3.class);
            method.invoke(ritual, position);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.warn("Devourer ritual has no usable setSummoner(Vec3); spawning it at the summoner instead", e);
            return false;
        }
    }

    private @Nullable Player resolveSummoner() {
        // The recorded summoner is used only while present in this level and alive. Otherwise the
        // nearest player within 256 blocks of the block centre is used, which can also be null.
        if (summonerId != null) {
            Player player = level.getPlayerByUUID(summonerId);
            if (player != null && player.isAlive()) return player;
        }
        return level.getNearestPlayer(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 256.0, false);
    }

    private void updateTrackedPlayers() {
        // The one-block box grown by 192 on every side, checked by box overlap rather than true
        // distance.
        AABB box = new AABB(pos).inflate(BAR_RANGE);
        List<ServerPlayer> nearby = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (box.intersects(player.getBoundingBox())) nearby.add(player);
        }

        // Iterates over a copy because removePlayer changes the bar's own player collection.
        for (ServerPlayer player : new ArrayList<>(bar.getPlayers())) {
            if (nearby.contains(player)) continue;
            bar.removePlayer(player);
            barSynced.remove(player.getUUID());
        }

        for (ServerPlayer player : nearby) {
            // Called every tick for each nearby player. The vanilla boss event keeps its players
            // in a set, so re-adding a present player changes nothing.
            bar.addPlayer(player);
            if (barSynced.add(player.getUUID())) {
                DraconicNext.platform().sendToPlayer(player, GuardianBarPayload.glitched(bar.getId()));
            }
        }
    }

    private void end() {
        // Unlike dispose, this also hides the bar.
        bar.removeAllPlayers();
        bar.setVisible(false);
        finished = true;
    }

    void dispose() {
        bar.removeAllPlayers();
        finished = true;
    }
}
