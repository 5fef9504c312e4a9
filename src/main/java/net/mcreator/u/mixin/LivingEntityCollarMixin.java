package net.mcreator.u.mixin;

import net.mcreator.u.procedures.CollarProcedure;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityCollarMixin {
	@Unique
	private boolean u_collar$held() {
		LivingEntity self = (LivingEntity) (Object) this;
		// The client relies on the synced CLIENT_HELD id set, while the server asks
		// CollarProcedure.isHeld.
		return self.level().isClientSide()
				? CollarProcedure.CLIENT_HELD.contains(self.getId())
				: CollarProcedure.isHeld(self);
	}

	/** Held mob is push-immune. */
	@Inject(method = "isPushable()Z", at = @At("HEAD"), cancellable = true)
	private void u_collar$noPush(CallbackInfoReturnable<Boolean> cir) {
		// Cancelling at HEAD makes the method return false before the vanilla logic runs.
		if (u_collar$held())
			cir.setReturnValue(false);
	}

	/** It also doesn't shove anything else while dangling. */
	@Inject(method = "pushEntities()V", at = @At("HEAD"), cancellable = true)
	private void u_collar$noPushOthers(CallbackInfo ci) {
		if (u_collar$held())
			ci.cancel();
	}

	/**
	 * On the client, a held mob's walk animation is driven by a fixed speed
	 * instead of its movement: faster while struggling, slow otherwise.
	 */
	@Inject(method = "calculateEntityAnimation(Z)V", at = @At("HEAD"), cancellable = true)
	private void u_collar$dangle(boolean flying, CallbackInfo ci) {
		LivingEntity self = (LivingEntity) (Object) this;
		if (!self.level().isClientSide() || !CollarProcedure.CLIENT_HELD.contains(self.getId()))
			return;
		// The target walk speed is 0.75 while struggling and 0.18 otherwise, and 0.3 is the blend
		// factor.
		self.walkAnimation.update(CollarProcedure.CLIENT_STRUGGLE.contains(self.getId()) ? 0.75f : 0.18f, 0.3f);
		ci.cancel(); // skip the vanilla movement-based animation
	}

	/**
	 * On the client, a held mob shows no fire animation unless it is the one in
	 * CollarProcedure.CLIENT_DRAWING; otherwise the vanilla rule applies.
	 */
	public boolean displayFireAnimation() {
		// This method is not an injection. It is merged into LivingEntity as an override, so it
		// applies to every living entity that does not override it again.
		LivingEntity self = (LivingEntity) (Object) this;
		// level() is checked for null before it is used.
		if (self.level() != null && self.level().isClientSide()
				&& CollarProcedure.CLIENT_HELD.contains(self.getId())
				&& CollarProcedure.CLIENT_DRAWING != self.getId())
			return false;
		// Outside the held case this matches the plain rule: the entity is burning and is not a
		// spectator.
		return self.isOnFire() && !self.isSpectator();
	}

}
