// Stand-in for Minecraft's RecipeBookComponent (not served here): only what this mod calls.
package net.minecraft.client.gui.screens.recipebook;

/** The recipe book panel: only whether it is shown. */
public class RecipeBookComponent {
    private boolean visible;

    public boolean isVisible() {
        return visible;
    }

    public void toggleVisibility() {
        visible = !visible;
    }
}
