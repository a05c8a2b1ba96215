// Stand-in for Minecraft's EquipmentAsset (not served here): only what Draconic Next calls.
package net.minecraft.world.item.equipment;

/** Marker for the keys of equipment (worn-model) assets. */
public interface EquipmentAsset {
}
