// Stand-in for Minecraft's OutputTarget (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.rendertype;

/** Which render target a render type draws into. */
public record OutputTarget(String name) {
    public static final OutputTarget MAIN_TARGET = new OutputTarget("main_target");
    public static final OutputTarget OUTLINE_TARGET = new OutputTarget("outline_target");
    public static final OutputTarget TRANSLUCENT_TARGET = new OutputTarget("translucent_target");
    public static final OutputTarget PARTICLES_TARGET = new OutputTarget("particles_target");
    public static final OutputTarget WEATHER_TARGET = new OutputTarget("weather_target");
    public static final OutputTarget ITEM_ENTITY_TARGET = new OutputTarget("item_entity_target");
}
