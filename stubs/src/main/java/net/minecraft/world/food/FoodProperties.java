// Stand-in for Minecraft's FoodProperties (not served here): only what this mod calls.
package net.minecraft.world.food;

/** What eating an item gives: hunger points, saturation, whether it can be eaten when full, and how long it takes. */
public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat, float eatSeconds) {
    public int eatDurationTicks() {
        return (int) (eatSeconds * 20.0F);
    }
}
