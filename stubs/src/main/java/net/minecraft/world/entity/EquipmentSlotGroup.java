// Stand-in for Minecraft's EquipmentSlotGroup (not served here): the slots an item's attribute modifiers apply in.
package net.minecraft.world.entity;

import java.util.List;

public enum EquipmentSlotGroup {
    ANY("any", List.of(EquipmentSlot.values())),
    MAINHAND("mainhand", List.of(EquipmentSlot.MAINHAND)),
    OFFHAND("offhand", List.of(EquipmentSlot.OFFHAND)),
    HAND("hand", List.of(EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND)),
    FEET("feet", List.of(EquipmentSlot.FEET)),
    LEGS("legs", List.of(EquipmentSlot.LEGS)),
    CHEST("chest", List.of(EquipmentSlot.CHEST)),
    HEAD("head", List.of(EquipmentSlot.HEAD)),
    ARMOR("armor", List.of(EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD, EquipmentSlot.BODY)),
    BODY("body", List.of(EquipmentSlot.BODY)),
    SADDLE("saddle", List.of(EquipmentSlot.SADDLE));

    private final String key;
    private final List<EquipmentSlot> slots;

    EquipmentSlotGroup(String key, List<EquipmentSlot> slots) {
        this.key = key;
        this.slots = slots;
    }

    public boolean test(EquipmentSlot slot) { return slots.contains(slot); }

    public List<EquipmentSlot> slots() { return slots; }

    public String getSerializedName() { return key; }

    public static EquipmentSlotGroup bySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> MAINHAND;
            case OFFHAND -> OFFHAND;
            case FEET -> FEET;
            case LEGS -> LEGS;
            case CHEST -> CHEST;
            case HEAD -> HEAD;
            case BODY -> BODY;
            case SADDLE -> SADDLE;
        };
    }
}
