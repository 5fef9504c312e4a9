// Stand-in for Minecraft's LootContextParam (not served here): only what this mod calls.
package net.minecraft.world.level.storage.loot.parameters;

/** A typed key of a loot parameter. */
public class LootContextParam<T> {
    private final String name;

    public LootContextParam(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "<parameter " + name + ">";
    }
}
