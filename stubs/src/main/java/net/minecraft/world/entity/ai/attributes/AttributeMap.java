// Stand-in for Minecraft's AttributeMap (not served here): an entity's attribute instances. Attributes that the
// entity type's supplier does not list are made on first use with their default value.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
        if (supplier != null) {
            supplier.baseValues().forEach((attribute, value) -> getInstance(attribute).setBaseValue(value));
        }
    }

    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, a -> new AttributeInstance(a));
    }

    public boolean hasAttribute(Holder<Attribute> attribute) { return attributes.containsKey(attribute); }

    public double getValue(Holder<Attribute> attribute) { return getInstance(attribute).getValue(); }

    public double getBaseValue(Holder<Attribute> attribute) { return getInstance(attribute).getBaseValue(); }

}
