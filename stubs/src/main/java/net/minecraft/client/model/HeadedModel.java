// Stand-in for Minecraft's HeadedModel (not served here): only what this mod calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public interface HeadedModel {
    ModelPart getHead();
}
