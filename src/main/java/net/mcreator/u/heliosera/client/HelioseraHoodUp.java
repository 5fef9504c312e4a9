package net.mcreator.u.heliosera.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.mcreator.u.UMod;
import net.mcreator.u.heliosera.HelioseraGear;
import net.mcreator.u.heliosera.HelioseraHoodMessage;
import net.mcreator.u.luminex.armor.LuminexArmor;
import net.mcreator.u.luminex.armor.accessory.AccessorySlotType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/**
 * Renders the puffed hood over the head while the Heliosera cape's hood is
 * raised. The vanilla hat layer is hidden meanwhile and redrawn from a copy of
 * the skin with the hood-covered pixels cleared.
 */
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class HelioseraHoodUp {
	private HelioseraHoodUp() {
	}

	private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("u_",
			"textures/entity/heliosera/hood_up.png");

	/**
	 * Both caches are built on first use and kept for the rest of the session.
	 */
	private static ModelPart hood;
	private static boolean[] mask;

	public static boolean active(AbstractClientPlayer p) {
		if (p.isInvisible() || p.isSpectator())
			return false;
		ItemStack cape = p.getData(LuminexArmor.ACCESSORIES).get(AccessorySlotType.CAPE);
		return cape.is(HelioseraGear.CAPE.get()) && HelioseraHoodMessage.hoodUp(cape);
	}

	private static ModelPart hood() {
		if (hood == null) {
			MeshDefinition mesh = new MeshDefinition();
			// An 8x8x8 box at texOffs (32, 0) in a 64x64 layout uses the same UV region as the
			// vanilla hat, which is the region mask() reads.
			mesh.getRoot().addOrReplaceChild("hood", CubeListBuilder.create()
					.texOffs(32, 0)
					.addBox(-4F, -8F, -4F, 8F, 8F, 8F, new CubeDeformation(0.5F)), PartPose.ZERO);
			hood = LayerDefinition.create(mesh, 64, 64).bakeRoot().getChild("hood");
		}
		return hood;
	}

	/** Hide the vanilla hat layer whenever the hood is up. */
	@SubscribeEvent
	public static void onRenderPre(RenderLivingEvent.Pre<?, ?> e) {
		if (!(e.getEntity() instanceof AbstractClientPlayer p))
			return;
		// The flag is cleared every frame the hood is up. render() draws the hat itself and puts
		// the flag back to whatever it found.
		if (e.getRenderer().getModel() instanceof PlayerModel<?> m && active(p))
			m.hat.visible = false;
	}

	/**
	 * Draws the hood with the head's pose, tinted darker while wet, then the
	 * masked hat layer if the player shows the hat.
	 */
	static void render(PlayerModel<AbstractClientPlayer> model, PoseStack ps, MultiBufferSource buffers, int light,
			AbstractClientPlayer player, float wetness) {
		if (!model.head.visible)
			return; // head not drawn, so neither is the hood
		int overlay = LivingEntityRenderer.getOverlayCoords(player, 0.0F);
		// Wetness 0 gives k = 255 (no tint); wetness 1 gives k = (int) 140.25 = 140. Alpha stays
		// at 0xFF.
		int k = (int) (255F * (1F - 0.45F * wetness));
		int color = 0xFF000000 | (k << 16) | (k << 8) | k;
		ModelPart h = hood();
		// Copies the head's pose so the hood turns and moves with it.
		h.copyFrom(model.head);
		h.render(ps, buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE)), light, overlay, color);
		// The hat layer was hidden in onRenderPre; draw it again from a copy of
		// the skin with the hood-covered pixels cleared, so it only shows where
		// the hood doesn't cover it.
		if (player.isModelPartShown(PlayerModelPart.HAT)) {
			ResourceLocation masked = masked(player.getSkin().texture());
			if (masked != null) {
				// Forced visible only for this one draw, then restored so the onRenderPre hiding
				// still holds.
				boolean vis = model.hat.visible;
				model.hat.visible = true;
				// Translucent, so the pixels cleared to alpha 0 leave holes where the hood shows
				// through.
				model.hat.render(ps, buffers.getBuffer(RenderType.entityTranslucent(masked)), light, overlay);
				model.hat.visible = vis;
			}
		}
	}

	/** Pixels of the hood texture's hat region (x 32-63, y 0-15) that are opaque. */
	private static boolean[] mask() {
		if (mask == null) {
			// Indexed y * 64 + x in 64x64 texture pixels; only the hat region (y 0-15, x 32-63) is
			// ever set.
			boolean[] m = new boolean[64 * 64];
			try (InputStream in = Minecraft.getInstance().getResourceManager().open(TEXTURE);
					NativeImage img = NativeImage.read(in)) {
				for (int y = 0; y < 16; y++)
					for (int x = 32; x < 64; x++)
						m[y * 64 + x] = img.getPixelRGBA(x, y) >>> 24 > 16;
			} catch (Exception ex) {
				UMod.LOGGER.warn("heliosera hood mask unreadable: {}", ex.toString());
			}
			// Cached even after a read failure. The mask then stays all false, so nothing is
			// cleared and the read is never retried.
			mask = m;
		}
		return mask;
	}

	/**
	 * Never emptied: one registered texture per distinct skin location.
	 */
	private static final Map<ResourceLocation, ResourceLocation> MASKED = new HashMap<>();

	/** The player's skin with the hood-covered hat pixels cleared, registered
	 *  once and reused. {@code null} if the skin can't be read or isn't a square
	 *  of a multiple of 64 pixels. */
	private static ResourceLocation masked(ResourceLocation skin) {
		ResourceLocation done = MASKED.get(skin);
		if (done != null)
			return done;
		try {
			Minecraft mc = Minecraft.getInstance();
			var tex = mc.getTextureManager().getTexture(skin);
			// Binding is needed so the size queries and downloadTexture below read this skin's
			// texture.
			RenderSystem.bindTexture(tex.getId());
			// GL_TEXTURE_2D, GL_TEXTURE_WIDTH / GL_TEXTURE_HEIGHT
			int w = GlStateManager._getTexLevelParameter(3553, 0, 4096);
			int h = GlStateManager._getTexLevelParameter(3553, 0, 4097);
			// A 64 or 128 square passes. A 96-wide skin fails (96 % 64 = 32), and so does a 64x32
			// skin (h != w). These null results aren't cached and are checked again on every call.
			if (w < 64 || w % 64 != 0 || h != w)
				return null; // only square skins in multiples of 64
			NativeImage img = new NativeImage(w, h, false);
			img.downloadTexture(0, false);
			// Scale from 64-pixel coordinates; a 128 skin gives s = 2, so mask pixel (40, 3)
			// clears x 80-81, y 6-7.
			int s = w / 64;
			boolean[] m = mask();
			for (int y = 0; y < 16; y++)
				for (int x = 32; x < 64; x++)
					if (m[y * 64 + x])
						for (int dy = 0; dy < s; dy++)
							for (int dx = 0; dx < s; dx++)
								img.setPixelRGBA(x * s + dx, y * s + dy, 0);
			ResourceLocation loc = ResourceLocation.fromNamespaceAndPath("u_",
					"heliosera_hood_hat/" + Integer.toHexString(skin.toString().hashCode()));
			mc.getTextureManager().register(loc, new DynamicTexture(img));
			MASKED.put(skin, loc);
			return loc;
		} catch (Exception ex) {
			// Failures aren't stored in MASKED, so the next render tries again.
			return null;
		}
	}
}
