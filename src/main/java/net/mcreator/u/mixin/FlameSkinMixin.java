/*
 * Replaces the texture chosen for every rendered player with whatever FlameFormClient.textureOr
 * returns for that player.
 */
package net.mcreator.u.mixin;

import net.mcreator.u.fx.client.FlameFormClient;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A player in Flame Form is drawn with the Form's composite skin (FlameFormClient.compose). */
@Mixin(PlayerRenderer.class)
public abstract class FlameSkinMixin {
	/**
	 * Injected at the head and cancelled with a return value, so vanilla's own lookup never runs;
	 * players outside the form get their normal skin only if textureOr returns it.
	 */
	@Inject(method = "getTextureLocation(Lnet/minecraft/client/player/AbstractClientPlayer;)Lnet/minecraft/resources/ResourceLocation;", at = @At("HEAD"), cancellable = true)
	private void u_fire$flameSkin(AbstractClientPlayer player, CallbackInfoReturnable<ResourceLocation> cir) {
		cir.setReturnValue(FlameFormClient.textureOr(player));
	}
}
