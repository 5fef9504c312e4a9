package net.mcreator.u.mixin;

import net.mcreator.u.client.radial.RadialMenu;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The local player's mouse turn steers an open radial wheel instead of the camera. */
@Mixin(Entity.class)
public abstract class RadialTurnMixin {
	@Inject(method = "turn(DD)V", at = @At("HEAD"), cancellable = true)
	private void u_radial$turn(double yRot, double xRot, CallbackInfo ci) {
		if ((Object) this instanceof LocalPlayer && RadialMenu.onTurn(yRot, xRot))
			ci.cancel();
	}
}
