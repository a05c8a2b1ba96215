// Stand-in for Minecraft's MobEffects (not served here): the vanilla effects the mod names.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class MobEffects {
    private static final ResourceKey<Registry<MobEffect>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("mob_effect"));

    public static final Holder<MobEffect> NIGHT_VISION = register("night_vision", MobEffectCategory.BENEFICIAL, 0xC2FF66);

    private MobEffects() {}

    /**
     * These holders join no registry, unlike Minecraft's, registered in its built-in effect
     * registry.
     */
    private static Holder<MobEffect> register(String name, MobEffectCategory category, int color) {
        return new Holder.Reference<>(ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace(name)),
                new MobEffect(category, color));
    }
}
