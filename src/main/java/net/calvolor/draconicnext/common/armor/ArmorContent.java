/*
 * Builds the single armor registry holder. Through Platform suppliers it registers a persisted,
 * network-synced ShieldData component, a variable-range sound, the custom arrow entity type, and
 * for each tier four armor pieces and a bow. It then binds the armor packets to their handlers.
 * Every item supplier is stored both in this object's ordered map and in DEContent's item map.
 * get() returns the instance once it is constructed and throws before that, and a second
 * construction throws.
 */
package net.calvolor.draconicnext.common.armor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.calvolor.draconicnext.common.DEContent;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.armor.client.ArmorClient;
import net.calvolor.draconicnext.common.item.PortableEnergyData;
import net.calvolor.draconicnext.common.network.DEPayloads;
import net.calvolor.draconicnext.common.platform.Platform;

/**
 * Registers the armor shield component, the shield strike sound, the custom arrow entity, the
 * four armor pieces and the bow of each of the two tiers, and the armor payloads.
 */
public final class ArmorContent {
  private static ArmorContent instance;

  public final Supplier<DataComponentType<ShieldData>> shield;
  public final Supplier<SoundEvent> shieldStrike;
  public final Supplier<EntityType<CustomArrow>> arrow;
  public final Map<String, Supplier<Item>> items = new LinkedHashMap<>();

  public ArmorContent(final Platform platform, final DEContent content) {
    if (instance != null) {
      throw new IllegalStateException("Armor content was created twice");
    }

    // instance is set before any registration, so get() already works for code reached from the
    // rest of this constructor.
    instance = this;
    shield = platform.register(
        Registries.DATA_COMPONENT_TYPE,
        DraconicNext.id("armor_shield"),
        () -> DataComponentType.<ShieldData>builder()
            .persistent(ShieldData.CODEC)
            .networkSynchronized(ShieldData.STREAM_CODEC)
            .build());
    shieldStrike = platform.register(
        Registries.SOUND_EVENT,
        DraconicNext.id("shield_strike"),
        () -> SoundEvent.createVariableRangeEvent(DraconicNext.id("shield_strike")));
    // One key serves both as the registry name and as the argument to build, so the two cannot
    // differ.
    final ResourceKey<EntityType<?>> arrowKey =
        ResourceKey.create(Registries.ENTITY_TYPE, DraconicNext.id("custom_arrow"));
    // The arrow has a 0.5 by 0.5 box, is tracked within 8 chunks, sends position updates every
    // tick and drops no loot.
    arrow = platform.register(
        Registries.ENTITY_TYPE,
        arrowKey.identifier(),
        () -> EntityType.Builder.<CustomArrow>of(CustomArrow::new, MobCategory.MISC)
            .noLootTable()
            .sized(0.5F, 0.5F)
            .eyeHeight(0.13F)
            .clientTrackingRange(8)
            .updateInterval(1)
            .build(arrowKey));

    final String[] tiers = {"wyvern", "draconic"};

    // Tier index 0 is wyvern and 1 is draconic. The same index goes to the items and to the
    // enchantability lookup. Pieces register from index 3 down to 0, so each tier's map order is
    // piece 3, 2, 1, 0, then the bow.
    for (int tier = 0; tier < 2; tier++) {
      for (int piece = 3; piece >= 0; --piece) {
        // The lambda needs effectively final copies of the loop counters.
        final int itemTier = tier;
        final int itemPiece = piece;
        final String name = tiers[tier] + "_" + DraconicArmorItem.PIECE_NAMES[piece];
        // Each armor item starts with empty portable energy. Its base properties then pass through
        // DraconicArmorItem.properties together with the tier and piece.
        register(
            platform,
            content,
            name,
            () ->
                new DraconicArmorItem(
                    DraconicArmorItem.properties(
                        properties(name)
                            .component(content.portableEnergy.get(), PortableEnergyData.EMPTY),
                        itemTier,
                        itemPiece),
                    itemTier,
                    itemPiece));
      }

      final int bowTier = tier;
      final String bow = tiers[tier] + "_bow";
      // A bow stacks to 1, resists fire and starts with empty portable energy. Its enchantability
      // comes from the core's tool rules for its tier, and that call runs inside the supplier, so
      // DraconicNext.core() must be set whenever the factory is invoked.
      register(
          platform,
          content,
          bow,
          () ->
              new DraconicBowItem(
                  properties(bow)
                      .stacksTo(1)
                      .fireResistant()
                      .enchantable(DraconicNext.core().toolRules().enchantability(bowTier))
                      .component(content.portableEnergy.get(), PortableEnergyData.EMPTY),
                  bowTier));
    }

    // Action packets are handled on the server by ArmorActionPayload.handle. Shield hit and shield
    // state packets go to ArmorClient.
    DEPayloads.serverbound(
        ArmorActionPayload.TYPE, ArmorActionPayload.STREAM_CODEC, ArmorActionPayload::handle);
    DEPayloads.clientbound(
        ShieldHitPayload.TYPE, ShieldHitPayload.STREAM_CODEC, payload -> ArmorClient.onShieldHit(payload));
    DEPayloads.clientbound(
        ShieldStatePayload.TYPE, ShieldStatePayload.STREAM_CODEC, payload -> ArmorClient.onShieldState(payload));
  }

  /**
   * Registers the item as draconicnext:name and puts the returned supplier into both maps. A
   * repeated name would replace the earlier map entries.
   */
  private void register(
      final Platform platform,
      final DEContent content,
      final String name,
      final Supplier<Item> factory) {
    final Supplier<Item> item =
        platform.register(Registries.ITEM, DraconicNext.id(name), factory);
    items.put(name, item);
    content.items.put(name, item);
  }

  /**
   * The item id set here is the same key that register uses, so properties(name) must get the same
   * name as the registration.
   */
  private static Item.Properties properties(final String name) {
    return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, DraconicNext.id(name)));
  }

  public static ArmorContent get() {
    return Objects.requireNonNull(instance, "Armor content is not initialized");
  }
}
