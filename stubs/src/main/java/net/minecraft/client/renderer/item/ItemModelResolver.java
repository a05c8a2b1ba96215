// Stand-in for Minecraft's ItemModelResolver (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Fills item render states from stacks. */
public class ItemModelResolver {
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, Level level,
                                 LivingEntity owner, int seed) {
        appendItemLayers(state, stack, context);
    }

    public void updateForNonLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
                                   Entity entity) {
        appendItemLayers(state, stack, context);
    }

    public void updateForLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
                                LivingEntity entity) {
        appendItemLayers(state, stack, context);
    }

    /**
     * Only the stack and display context are kept here, and the level, owner, entity and seed are
     * ignored, while Minecraft resolves the stack's item model into render layers.
     */
    private void appendItemLayers(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context) {
        state.clear();
        if (!stack.isEmpty()) {
            state.set(stack, context);
        }
    }
}
