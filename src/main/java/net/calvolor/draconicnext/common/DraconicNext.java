/*
 * Holds the mod-wide singletons that initialize sets once: the core factory, the platform, the
 * loaded configuration and the content. initialize must run before any accessor. Until then each
 * accessor throws NullPointerException with its message, and a second initialize throws
 * IllegalStateException.
 */
package net.calvolor.draconicnext.common;

import java.util.Objects;

import net.minecraft.resources.Identifier;
import net.calvolor.draconicnext.api.CoreFactory;
import net.calvolor.draconicnext.common.config.DEConfig;
import net.calvolor.draconicnext.common.platform.Platform;

/**
 * Entry point; holds the core, content, configuration and the current platform.
 */
public final class DraconicNext {
  public static final String MOD_ID = "draconicnext";

  private static CoreFactory core;
  private static DEContent content;
  private static Platform platform;
  private static DEConfig config;

  private DraconicNext() {
  }

  public static void initialize(final CoreFactory factory, final Platform platform) {
    // Only core is tested, because it is assigned first. Any later call throws here, even one made
    // after an earlier call failed partway.
    if (core != null) {
      throw new IllegalStateException("Draconic Next was initialized twice");
    }

    core = Objects.requireNonNull(factory);
    DraconicNext.platform = Objects.requireNonNull(platform);
    // Config is loaded before content is built, so code run by the DEContent constructor can
    // already read config(), core() and platform().
    config = DEConfig.load(platform.configDirectory());
    content = new DEContent(platform);
  }

  public static CoreFactory core() {
    return Objects.requireNonNull(core, "DE is not initialized");
  }

  public static DEContent content() {
    return Objects.requireNonNull(content, "DE content is not initialized");
  }

  public static DEConfig config() {
    return Objects.requireNonNull(config, "DE is not initialized");
  }

  public static Platform platform() {
    return Objects.requireNonNull(platform, "DE is not initialized");
  }

  /**
   * Builds an identifier in this mod's namespace, for example id("armor_action") gives
   * draconicnext:armor_action.
   */
  public static Identifier id(final String path) {
    return Identifier.fromNamespaceAndPath(MOD_ID, path);
  }
}
