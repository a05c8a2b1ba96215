package net.calvolor.draconicnext.common.armor.client;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.armor.DraconicBowItem;

/**
 * Item model property {@code draconicnext:bow_draw}: how far the holder has drawn this bow, from 0 to 1
 * at full draw. A bow's draw time depends on its tier and draw speed upgrade, so the pull stages follow
 * {@link DraconicBowItem#drawTicks} rather than vanilla's fixed 20 ticks. Reads 0 when the bow is not
 * being drawn.
 */
public record BowDrawProperty() implements RangeSelectItemModelProperty {

    public static final Identifier ID = DraconicNext.id("bow_draw");
    public static final MapCodec<BowDrawProperty> MAP_CODEC = MapCodec.unit(new BowDrawProperty());

    @Override
    public float get(ItemStack stack, ClientLevel level, LivingEntity owner, int seed) {
        if (owner == null || !owner.isUsingItem() || owner.getUseItem() != stack) {
            return 0.0F;
        }
        int drawn = stack.getUseDuration(owner) - owner.getUseItemRemainingTicks();
        return Math.clamp((float) drawn / Math.max(1, DraconicBowItem.drawTicks(stack)), 0.0F, 1.0F);
    }

    @Override
    public MapCodec<BowDrawProperty> type() {
        return MAP_CODEC;
    }
}
