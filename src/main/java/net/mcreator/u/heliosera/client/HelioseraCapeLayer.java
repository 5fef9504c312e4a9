package net.mcreator.u.heliosera.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.u.flight.client.FlightClient;
import net.mcreator.u.heliosera.HelioseraCapeDamage;
import net.mcreator.u.heliosera.HelioseraCapeEvents;
import net.mcreator.u.heliosera.HelioseraGear;
import net.mcreator.u.heliosera.HelioseraHoodMessage;
import net.mcreator.u.luminex.armor.LuminexArmor;
import net.mcreator.u.luminex.armor.accessory.AccessorySlotType;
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

/**
 * Renders the Heliosera Cape worn in the CAPE accessory slot as a cloth strip
 * ({@link HelioseraCapeCloth}) — swayed by the flight hover, shaded by burn, tears and
 * wetness — plus the mantle and, when the hood flag is set, the hood. Renders nothing
 * for invisible or spectating players or players without the cape worn.
 */
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public class HelioseraCapeLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * This texture is passed to the cloth render.
     */
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("u_", "textures/entity/heliosera/cape.png");

    public HelioseraCapeLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    public static boolean wearsCape(Player player) {
        return player.getData(LuminexArmor.ACCESSORIES).get(AccessorySlotType.CAPE)
                .is(HelioseraGear.CAPE.get());
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int light,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Invisible and spectating players are skipped, and so are players whose cape slot lacks
        // the Heliosera cape.
        if (player.isInvisible() || player.isSpectator() || !wearsCape(player)) return;

        // Flight interactions: the replicated visual snapshot (hover strength).
        FlightClient.Visual visual = FlightClient.visual(player.getId());
        // Without a flight snapshot the cloth only gets the resting 0.3. At full blend and full
        // hover it reaches 0.3 + 0.9 = 1.2.
        float interaction = 0.3f;                        // the gentle resting breeze
        if (visual != null) {
            interaction += 0.9f * visual.blend(partialTick) * visual.hover;  // hovering whips the cloth about
        }

        HelioseraCapeDamage dmg = HelioseraCapeEvents.damage(
                player.getData(LuminexArmor.ACCESSORIES).get(AccessorySlotType.CAPE));
        // The cloth object is fetched per player. The belt, hood and arm fields below are reset
        // every frame before render, so no stale state is carried over.
        HelioseraCapeCloth cape = HelioseraCapeCloth.get(player);
        cape.belt = HelioseraGearLayer.wearsBelt(player);
        boolean hoodUp = HelioseraHoodMessage.hoodUp(
                player.getData(LuminexArmor.ACCESSORIES).get(AccessorySlotType.CAPE));
        cape.hoodUp = hoodUp;
        // Wearing the gloves adds 0.20 to armExtra; without gloves it is 0.
        cape.armExtra = HelioseraGearLayer.wearsGloves(player) ? 0.20f : 0f;
        // Burn and wetness are scaled the same way as the item-icon predicates: 1000 for burn and
        // 100 for wetness, giving fractions in 0..1.
        cape.render(getParentModel(), poseStack, buffers, TEXTURE, light, player,
                partialTick, interaction, dmg.burn() / 1000f, dmg.tears(),
                HelioseraCapeEvents.wetness(player.getData(LuminexArmor.ACCESSORIES)
                        .get(AccessorySlotType.CAPE)) / 100f);
        // The mantle is drawn whenever the cape is worn, hood or not
        HelioseraMantle.render(getParentModel(), poseStack, buffers, light, player,
                cape.topWetness());
        // The hood is drawn only when the flag is set
        if (hoodUp) HelioseraHoodUp.render(getParentModel(), poseStack, buffers, light, player,
                cape.topWetness());
    }

    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // The layer is added to every player skin model, wide and slim, so the cape renders
        // whichever model a player uses.
        for (PlayerSkin.Model skin : event.getSkins()) {
            EntityRenderer<? extends Player> renderer = event.getSkin(skin);
            if (renderer instanceof PlayerRenderer playerRenderer) {
                playerRenderer.addLayer(new HelioseraCapeLayer(playerRenderer));
            }
        }
    }
}
