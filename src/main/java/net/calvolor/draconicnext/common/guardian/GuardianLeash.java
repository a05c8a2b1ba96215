package net.calvolor.draconicnext.common.guardian;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps the guardian over its arena. Phase targets are clamped into the arena's volume, flight
 * heading outward near the edge meets growing resistance, velocity may not carry it past the
 * leash, and a guardian that strays too far flies home until it is well inside again.
 *
 * <p>All distances are measured from the centre of the arena origin block; radii are horizontal,
 * heights relative to the origin's Y.</p>
 */
public final class GuardianLeash {

    /** Phase targets further out than this are pulled in to it. */
    private static final double GOAL_RADIUS = 128.0;

    /** Past this, flight heading outward starts to meet resistance. */
    private static final double PRESSURE_RADIUS = 104.0;

    /** The hard boundary: no velocity carries the guardian further out than this. */
    private static final double LEASH_RADIUS = 160.0;

    /** Straying past this sends the guardian home... */
    private static final double RETURN_RADIUS = 148.0;

    /** ...until it is back within this: the arena field's radius. */
    private static final double RELEASE_RADIUS = 96.0;

    /** The height of home: the shielded orbit's height. */
    private static final double HOME_HEIGHT = 36.0;

    /** The band phase targets are clamped into. */
    private static final double GOAL_FLOOR = -24.0;
    private static final double GOAL_CEILING = 112.0;

    /** Hard floor and ceiling. */
    private static final double FLOOR = -48.0;
    private static final double CEILING = 160.0;

    /** Vertical straying that sends the guardian home. */
    private static final double RETURN_BELOW = -40.0;
    private static final double RETURN_ABOVE = 136.0;

    private GuardianLeash() {
    }

    /**
     * Whether the guardian should be flying home: true once it strays past {@link #RETURN_RADIUS}
     * (or far above or below the arena), and it stays true until it is back within
     * {@link #RELEASE_RADIUS} and inside the target band.
     */
    public static boolean returning(boolean wasReturning, Vec3 pos, BlockPos origin) {
        double distance = horizontal(pos, origin);
        double height = pos.y - origin.getY();
        if (distance > RETURN_RADIUS || height < RETURN_BELOW || height > RETURN_ABOVE) {
            return true;
        }
        if (!wasReturning) {
            return false;
        }
        boolean home = distance <= RELEASE_RADIUS && height >= GOAL_FLOOR && height <= GOAL_CEILING;
        return !home;
    }

    /** Where a returning guardian flies: above the arena origin at orbit height. */
    public static Vec3 home(BlockPos origin) {
        return new Vec3(origin.getX() + 0.5, origin.getY() + HOME_HEIGHT, origin.getZ() + 0.5);
    }

    /** A phase's target, pulled into {@link #GOAL_RADIUS} and the target band. */
    public static Vec3 goal(Vec3 target, BlockPos origin) {
        double cx = origin.getX() + 0.5;
        double cz = origin.getZ() + 0.5;
        double dx = target.x - cx;
        double dz = target.z - cz;
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance > GOAL_RADIUS) {
            double scale = GOAL_RADIUS / distance;
            dx *= scale;
            dz *= scale;
        }
        double y = Mth.clamp(target.y, origin.getY() + GOAL_FLOOR, origin.getY() + GOAL_CEILING);
        if (distance <= GOAL_RADIUS && y == target.y) {
            return target;
        }
        return new Vec3(cx + dx, y, cz + dz);
    }

    /**
     * How hard, 0..1, the guardian pushes outward against the leash: zero inside
     * {@link #PRESSURE_RADIUS} or when heading inward, rising with depth past it and with how
     * squarely the heading points outward, 1 at {@link #LEASH_RADIUS} flying straight out.
     */
    public static double pressure(Vec3 pos, Vec3 heading, BlockPos origin) {
        double dx = pos.x - (origin.getX() + 0.5);
        double dz = pos.z - (origin.getZ() + 0.5);
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance <= PRESSURE_RADIUS) {
            return 0.0;
        }
        double length = Math.sqrt(heading.x * heading.x + heading.z * heading.z);
        if (length < 1.0E-6) {
            return 0.0;
        }
        double outward = (dx * heading.x + dz * heading.z) / (distance * length);
        if (outward <= 0.0) {
            return 0.0;
        }
        double depth = Mth.clamp((distance - PRESSURE_RADIUS) / (LEASH_RADIUS - PRESSURE_RADIUS), 0.0, 1.0);
        return Mth.clamp(Math.sqrt(depth) * outward, 0.0, 1.0);
    }

    /**
     * The velocity with whatever would carry the guardian past the leash removed: the outward
     * part beyond {@link #LEASH_RADIUS}, the upward part above the ceiling and the downward part
     * below the floor.
     */
    public static Vec3 constrain(Vec3 pos, Vec3 velocity, BlockPos origin) {
        double vx = velocity.x;
        double vy = velocity.y;
        double vz = velocity.z;
        Vec3 next = pos.add(velocity);

        double dx = next.x - (origin.getX() + 0.5);
        double dz = next.z - (origin.getZ() + 0.5);
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance > LEASH_RADIUS) {
            double rx = dx / distance;
            double rz = dz / distance;
            double radial = vx * rx + vz * rz;
            if (radial > 0.0) {
                vx -= rx * radial;
                vz -= rz * radial;
            }
        }

        double height = next.y - origin.getY();
        if (height > CEILING && vy > 0.0 || height < FLOOR && vy < 0.0) {
            vy = 0.0;
        }

        if (vx == velocity.x && vy == velocity.y && vz == velocity.z) {
            return velocity;
        }
        return new Vec3(vx, vy, vz);
    }

    private static double horizontal(Vec3 pos, BlockPos origin) {
        double dx = pos.x - (origin.getX() + 0.5);
        double dz = pos.z - (origin.getZ() + 0.5);
        return Math.sqrt(dx * dx + dz * dz);
    }
}
