/*
 * Per-player armor state (the shield toggle, the flight grant flag, entropy and the last-stand
 * cooldown). of() casts the Player, so a player that does not implement this throws
 * ClassCastException.
 */
package net.calvolor.draconicnext.common.armor;

import net.minecraft.world.entity.player.Player;

public interface ArmorPlayer {
  boolean de$shieldsDisabled();

  void de$setShieldsDisabled(boolean disabled);

  boolean de$armorFlight();

  void de$setArmorFlight(boolean armorFlight);

  float de$entropy();

  void de$setEntropy(float entropy);

  int de$emergencyCooldown();

  void de$setEmergencyCooldown(int cooldown);

  static ArmorPlayer of(final Player player) {
    return (ArmorPlayer) player;
  }
}
