// Stand-in for Minecraft's Options (not served here): only what Draconic Next calls.
package net.minecraft.client;

import net.minecraft.server.level.ParticleStatus;
import org.lwjgl.glfw.GLFW;

/** The client options the mod reads. */
public class Options {
    /**
     * Holds the inventory key and three options at fixed defaults; unlike Minecraft's Options, it
     * reads no options file.
     */
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", GLFW.GLFW_KEY_E, KeyMapping.Category.INVENTORY);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>("options.particles", ParticleStatus.ALL);
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>("options.screenEffectScale", 1.0D);
    private final OptionInstance<Boolean> hideLightningFlash = new OptionInstance<>("options.hideLightningFlashes", false);

    public OptionInstance<ParticleStatus> particles() {
        return particles;
    }

    public OptionInstance<Double> screenEffectScale() {
        return screenEffectScale;
    }

    public OptionInstance<Boolean> hideLightningFlash() {
        return hideLightningFlash;
    }
}
