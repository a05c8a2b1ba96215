package net.calvolor.draconicnext.common.armor.client;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.armor.ArmorHandler;
import net.calvolor.draconicnext.common.armor.ArmorSettings;
import net.calvolor.draconicnext.common.armor.DraconicBowItem;
import net.calvolor.draconicnext.common.tools.ConfigurableItem;

/**
 * Client FOV adjustments: damps the FOV change caused by the armor's speed
 * modifier, and applies the draconic bow's zoom while it is drawn.
 */
public final class ArmorFov {

    private ArmorFov() {
    }

    /**
     * A zero effectScale skips the speed correction, which divides by it.
     */
    public static float modify(AbstractClientPlayer player, float effectScale, float fov) {
        if (effectScale > 0 && !ArmorSettings.get().disableArmorFOVCorrection()) {
            fov = correctSpeed(player, effectScale, fov);
        }
        ItemStack using = player.getUseItem();
        if (player.isUsingItem() && using.getItem() instanceof DraconicBowItem) {
            int zoom = ConfigurableItem.integer(using, "bowZoomModifier");
            fov = DraconicNext.core().armorRules().zoomFov(fov, zoom);
        }
        return fov;
    }

    private static float correctSpeed(AbstractClientPlayer player, float effectScale, float fov) {
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeModifier modifier = speed == null ? null : speed.getModifier(ArmorHandler.SPEED_ID);
        float walking = player.getAbilities().getWalkingSpeed();
        // A zero walking speed would divide by zero below.
        if (modifier == null || walking == 0) {
            return fov; // no armor speed modifier — nothing to correct
        }
        float current = (float) speed.getValue() / walking;
        // For example, modifier 0.5 and current 3.0 give base 2.0, oldMult 2.0 and newMult 1.5;
        // keeping 25% gives a target of 1.625.
        float base = current / (float) (1.0 + modifier.amount()); // speed without the modifier
        float oldMult = (current + 1.0F) / 2.0F; // multiplier with the modifier
        float newMult = (base + 1.0F) / 2.0F;
        boolean removeAll = ConfigurableItem.flag(player.getItemBySlot(EquipmentSlot.LEGS), "armorSpeedFOVWarp");
        // The leg item's flag removes the armor's speed warp entirely; otherwise a quarter of it
        // remains.
        float target = newMult + (oldMult - newMult) * (removeAll ? 0.0F : 0.25F);

        // Back out the FOV model: view = 1 + (fov − 1)/effectScale, replace
        // oldMult by target, then scale the effect back in.
        float view = 1.0F + (fov - 1.0F) / effectScale;
        // Continuing the example, the view is scaled by 1.625 / 2.0 = 0.8125.
        view *= target / oldMult;
        return 1.0F + (view - 1.0F) * effectScale;
    }

}
