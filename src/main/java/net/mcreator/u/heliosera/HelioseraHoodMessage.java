/*
 * Carries a field-less client-to-server request that flips the hood flag on the cape in the
 * sender's accessory CAPE slot. handleData rejects clientbound arrivals, then on the main thread
 * checks that the slot holds the Heliosera cape. It writes back a copy with the flag toggled,
 * pushes container changes and plays a leather sound pitched by the new state. hoodUp is the
 * shared reader that the renderer also uses.
 */
package net.mcreator.u.heliosera;

import net.mcreator.u.luminex.armor.LuminexArmor;
import net.mcreator.u.luminex.armor.accessory.AccessoryInventory;
import net.mcreator.u.luminex.armor.accessory.AccessorySlotType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: toggle the Heliosera cape's hood flag (a data component on the
 * cape stack, so it persists with the cape like the rest of its state).
 */
public record HelioseraHoodMessage() implements CustomPacketPayload {
    /**
     * Payload id "u_:heliosera_hood"; both sides must agree on it.
     */
    public static final Type<HelioseraHoodMessage> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("u_", "heliosera_hood"));

    /**
     * Unit codec: writes no bytes and always decodes to this one instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HelioseraHoodMessage> STREAM_CODEC =
            StreamCodec.unit(new HelioseraHoodMessage());

    @Override
    public Type<HelioseraHoodMessage> type() {
        return TYPE;
    }

    /** The hood flag of a cape. */
    public static boolean hoodUp(ItemStack cape) {
        // A missing component reads as false, which is how the handler stores a lowered hood.
        return cape.getOrDefault(HelioseraGear.HOOD_UP.get(), false);
    }

    public static void handleData(final HelioseraHoodMessage message, final IPayloadContext context) {
        // Drops the message if it came from the server.
        if (context.flow() != PacketFlow.SERVERBOUND) return;
        // Runs on the main server thread, since player data must not be touched from the network
        // thread.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            AccessoryInventory inv = player.getData(LuminexArmor.ACCESSORIES);
            ItemStack cape = inv.get(AccessorySlotType.CAPE);
            // An empty slot or any other item leaves everything unchanged.
            if (!cape.is(HelioseraGear.CAPE.get())) return;
            // Edits a copy and writes it back through set instead of changing the slot's stack in
            // place.
            ItemStack next = cape.copy();
            boolean up = !hoodUp(cape);
            // Lowering removes the component, so a lowered cape stack matches one that was never
            // hooded.
            if (up) next.set(HelioseraGear.HOOD_UP.get(), true);
            else next.remove(HelioseraGear.HOOD_UP.get());
            inv.set(AccessorySlotType.CAPE, next);
            player.containerMenu.broadcastChanges();
            // Plays for everyone nearby; pitch 1.15 when raising, 0.9 when lowering.
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 0.7f,
                    up ? 1.15f : 0.9f);
        });
    }
}
