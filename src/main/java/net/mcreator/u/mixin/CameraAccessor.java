package net.mcreator.u.mixin;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Gives write access to the camera's detached flag.
 */
@Mixin(Camera.class)
public interface CameraAccessor {
	/**
	 * Mixin generates this setter for Camera's detached field; callers cast a Camera to this
	 * interface.
	 */
	@Accessor
	void setDetached(boolean detached);
}
