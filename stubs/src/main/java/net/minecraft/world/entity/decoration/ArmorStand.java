// Stand-in for Minecraft's ArmorStand (not served here): only what Draconic Next calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    /**
     * Minecraft syncs this in entity data; here a plain field.
     */
    private boolean marker;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public boolean isMarker() { return marker; }

    public void setMarker(boolean marker) { this.marker = marker; }

    @Override
    public boolean isPickable() { return !marker; }

    @Override
    public boolean attackable() { return false; }
}
