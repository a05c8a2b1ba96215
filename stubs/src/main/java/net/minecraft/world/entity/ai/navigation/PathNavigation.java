// Stand-in for Minecraft's PathNavigation (not served here): remembers where the mob was sent and at what speed;
// no pathfinding, the mob does not walk there by itself.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private Vec3 target;
    private double speedModifier;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        this.speedModifier = speed;
        return true;
    }

    public void stop() { this.target = null; }

    public boolean isDone() { return target == null; }

    /** Where the mob was last sent, or null once stopped. */
    public Vec3 getTargetPos() { return target; }

    public double getSpeedModifier() { return speedModifier; }
}
