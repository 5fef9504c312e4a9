package net.mcreator.u.redolant.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.u.client.cloth.CapeCloth;
import net.mcreator.u.luminex.armor.LuminexArmor;
import net.mcreator.u.luminex.armor.accessory.AccessorySlotType;
import net.mcreator.u.redolant.RedolantGear;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** The Redolant Cape — a cloth-simulated back cloth rendered over the player model. */
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public class RedolantCapeLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
	private static final ResourceLocation TEXTURE =
			ResourceLocation.fromNamespaceAndPath("u_", "textures/entity/redolant/cape.png");

	public RedolantCapeLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
		super(parent);
	}

	/** Worn in the accessory cape slot. */
	public static boolean wearsCape(Player p) {
		return p.getData(LuminexArmor.ACCESSORIES).get(AccessorySlotType.CAPE)
				.is(RedolantGear.CAPE.get());
	}

	@Override
	public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player,
	                   float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
	                   float netHeadYaw, float headPitch) {
		// Returns before any cloth lookup, so invisible players, spectators and players without
		// the cape get no simulation or draw.
		if (player.isInvisible() || player.isSpectator() || !wearsCape(player)) return;

		// A gentle base breeze, strengthened by the flight visual's blend and hover.
		net.mcreator.u.flight.client.FlightClient.Visual v =
				net.mcreator.u.flight.client.FlightClient.visual(player.getId());
		// With no flight visual the breeze stays at 0.3. A visual adds 0.9 × blend × hover, so
		// blend 1 and hover 0.5 give 0.3 + 0.45 = 0.75.
		float intensity = 0.3f;
		if (v != null) {
			float energy = v.blend(partialTick) * v.hover;
			intensity += 0.9f * energy;
		}

		// The worn cape's damage drives the burn and tears; its wetness is passed on as well.
		net.mcreator.u.redolant.CapeDamage dmg = net.mcreator.u.redolant.CapeWearEvents
				.damage(player.getData(LuminexArmor.ACCESSORIES).get(AccessorySlotType.CAPE));
		CapeCloth cape = CapeCloth.get(player);

		// Pull the cloth contacts out to fit the suit chest, bracers and belt when worn.
		cape.backExtra = RedolantSuitLayer.wearsSuitChest(player) ? 0.15f : 0.0f;
		// Each contact field is written on every frame, zero included, so taking a piece off
		// returns the cloth to its plain fit.
		cape.armExtra = RedolantSuitLayer.wearsBracers(player) ? 0.65f : 0.0f;
		cape.belt = RedolantSuitLayer.wearsBelt(player);

		// Burn reaches the cloth as burn / 1000 and wetness as wetness / 100, so a burn of 250
		// arrives as 0.25 and a wetness of 40 as 0.4. Tears are passed unscaled.
		cape.render(getParentModel(), poseStack, buffer, TEXTURE,
				packedLight, player, partialTick, intensity,
				dmg.burn() / 1000f, dmg.tears(),
				net.mcreator.u.redolant.CapeWearEvents
						.wetness(player.getData(LuminexArmor.ACCESSORIES).get(AccessorySlotType.CAPE))
						/ 100f);

		// The rigid shoulder mantle, using the wetness of the cloth's top row.
		net.mcreator.u.redolant.client.RedolantMantle.render(
				getParentModel(), poseStack, buffer,
				packedLight, player, cape.topWetness());

	}

	/** Every player model (default + slim) gets the cape. */
	@SubscribeEvent
	public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
		for (PlayerSkin.Model skin : event.getSkins()) {
			EntityRenderer<? extends Player> renderer = event.getSkin(skin);
			if (renderer instanceof PlayerRenderer pr) {
				// One layer is added per skin renderer, so wide and slim players both get it.
				pr.addLayer(new RedolantCapeLayer(pr));
			}
		}
	}
}
