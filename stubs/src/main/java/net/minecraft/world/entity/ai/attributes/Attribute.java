// Stand-in for Minecraft's Attribute (not served here): an attribute's name, default and allowed range.
package net.minecraft.world.entity.ai.attributes;

/**
 * Minecraft keeps min and max on its RangedAttribute subclass; this stub puts them here.
 */
public class Attribute {
    private final String descriptionId;
    private final double defaultValue;
    private final double minValue;
    private final double maxValue;

    public Attribute(String descriptionId, double defaultValue, double minValue, double maxValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public String getDescriptionId() { return descriptionId; }

    public double getDefaultValue() { return defaultValue; }

    public double getMinValue() { return minValue; }

    public double getMaxValue() { return maxValue; }

    public double sanitizeValue(double value) {
        return Double.isNaN(value) ? minValue : Math.clamp(value, minValue, maxValue);
    }
}
