/*
 * Block entity for a portal block that remembers a master position and, on the client, spawns
 * portal particles. The master is stored as an offset from the block's own position, so setMaster
 * and master convert between absolute and relative coordinates, and the offset is saved under the
 * key receptacle. clientTick finds the local player and draws particles less often the farther
 * that player is. It places each particle on the portal face nearest the player and skips any
 * whose starting point a block hides from the player's eye.
 */
package net.calvolor.draconicnext.common.transport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.particle.CustomParticleOptions;

public final class DislocatorPortalBlockEntity extends BlockEntity {
    /**
     * Offset from worldPosition to the master; it is null until setMaster or a load supplies one,
     * and master then returns null.
     */
    private BlockPos masterOffset;

    public DislocatorPortalBlockEntity(BlockPos pos, BlockState state) { super(TransportContent.get().portalEntity.get(), pos, state); }
    /**
     * Example: a portal at (10,64,5) with its master at (8,64,5) stores the offset (-2,0,0), and
     * master gives back (8,64,5).
     */
    public void setMaster(BlockPos master) { masterOffset = master.subtract(worldPosition); setChanged(); }
    public BlockPos master() { return masterOffset == null ? null : worldPosition.offset(masterOffset); }

    public static void clientTick(Level level, BlockPos pos, BlockState state, DislocatorPortalBlockEntity portal) {
        Player player = null;
        // Keeps the last local player found; when there is none, the method returns before
        // spawning anything.
        for (Player candidate : level.players()) if (candidate.isLocalPlayer()) player = candidate;
        if (player == null || !(state.getBlock() instanceof DislocatorPortalBlock)) return;
        RandomSource random = level.getRandom();
        double squaredDistance = player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        // The spawn chance is 1/(1+d²/40), where d is the distance to the block centre: 1 at the
        // centre, 1/2 at d²=40 (about 6.3 blocks), 1/11 at 20 blocks.
        if (random.nextDouble() * (1.0 + squaredDistance / 40.0) > 1.0) return;
        // u and v pick a point on the face between 0.1 and 0.9, so particles stay 0.1 away from
        // the face's edges.
        double u = 0.1 + random.nextDouble() * 0.8;
        double v = 0.1 + random.nextDouble() * 0.8;
        // The particle's target lies 2.5 to 4 blocks past its start, on the far side from the
        // viewer.
        double drift = 2.5 + random.nextDouble() * 1.5;
        double startX, startY, startZ, travelX, travelY, travelZ;
        double faceX = pos.getX(), faceY = pos.getY(), faceZ = pos.getZ();
        // Spawn on the face nearest the viewer and drift through the portal.
        switch (state.getValue(DislocatorPortalBlock.AXIS)) {
            case X -> {
                // Face 0 is chosen when the player is on the low-x side; the particle then starts
                // at that face and travels toward +x, away from the player.
                double face = player.getX() < faceX + 0.5 ? 0.0 : 1.0;
                double direction = face == 0.0 ? drift : -drift;
                startX = faceX + face; startY = faceY + u; startZ = faceZ + v;
                travelX = startX + direction; travelY = startY; travelZ = startZ;
            }
            case Z -> {
                double face = player.getZ() < faceZ + 0.5 ? 0.0 : 1.0;
                double direction = face == 0.0 ? drift : -drift;
                startX = faceX + u; startY = faceY + v; startZ = faceZ + face;
                travelX = startX; travelY = startY; travelZ = startZ + direction;
            }
            default -> {
                // For the remaining axis, the eye height rather than the feet decides which
                // horizontal face is nearer.
                double face = player.getEyeY() < faceY + 0.5 ? 0.0 : 1.0;
                double direction = face == 0.0 ? drift : -drift;
                startX = faceX + u; startY = faceY + face; startZ = faceZ + v;
                travelX = startX; travelY = startY + direction; travelZ = startZ;
            }
        }
        Vec3 eye = player.getEyePosition();
        Vec3 origin = new Vec3(startX, startY, startZ);
        BlockHitResult hit = level.clip(new ClipContext(eye, origin, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A hit hides the particle only if it is closer than the starting point by more than 0.25
        // in squared distance, so a hit at or just before the starting point does not count.
        if (hit.getType() != HitResult.Type.MISS && hit.getLocation().distanceToSqr(eye) < origin.distanceToSqr(eye) - 0.25) return;
        // Always-visible spawning skips the client's particle distance cutoff; the distance-based
        // chance above already thins out far particles.
        level.addAlwaysVisibleParticle(CustomParticleOptions.effect(CustomParticleOptions.Kind.PORTAL, 0xFFFFFFFF, 1.0f, travelX, travelY, travelZ, 0), startX, startY, startZ, 0.0, 0.0, 0.0);
    }

    @Override protected void saveAdditional(ValueOutput output) { super.saveAdditional(output); output.storeNullable("receptacle", BlockPos.CODEC, masterOffset); }
    /**
     * A missing key loads as null, the same as a portal with no master.
     */
    @Override protected void loadAdditional(ValueInput input) { super.loadAdditional(input); masterOffset = input.read("receptacle", BlockPos.CODEC).orElse(null); }
}
