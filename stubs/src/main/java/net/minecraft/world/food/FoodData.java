// Stand-in for Minecraft's FoodData (not served here): only what Draconic Next calls.
package net.minecraft.world.food;

/** A player's hunger (0 to 20) and saturation. No exhaustion or starvation rules. */
public class FoodData {
    public static final int MAX_FOOD = 20;

    private int foodLevel = MAX_FOOD;
    private float saturationLevel = 5.0F;

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = Math.clamp(foodLevel, 0, MAX_FOOD);
    }

    public float getSaturationLevel() {
        return saturationLevel;
    }

    public void setSaturation(float saturation) {
        this.saturationLevel = saturation;
    }

    /** Adds the nutrition; saturation grows too, never above the food level. */
    public void eat(int nutrition, float saturation) {
        setFoodLevel(foodLevel + nutrition);
        saturationLevel = Math.clamp(saturationLevel + saturation, 0.0F, foodLevel);
    }

    public void eat(FoodProperties food) {
        eat(food.nutrition(), food.saturation());
    }

    public boolean needsFood() {
        return foodLevel < MAX_FOOD;
    }
}
