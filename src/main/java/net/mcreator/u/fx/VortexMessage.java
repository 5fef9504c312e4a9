/*
 * Carries one flame vortex cast step from client to server as a six-field payload. send builds the
 * message from a kind, a data byte, a value and a position, narrowing the position to floats, and
 * sends it to the server. On arrival handleData drops anything not flowing serverbound and queues
 * the rest as deferred work. That work checks that the sender is a server player, rejects
 * non-finite numbers for every kind but CANCEL, and dispatches by kind to FlameVortexProcedure.
 */
package net.mcreator.u.fx;

import net.mcreator.u.procedures.FlameVortexProcedure;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-&gt;server flame vortex cast input.
 * <ul>
 *   <li>{@link #LAUNCH} - (value, point) launch the vortex.</li>
 *   <li>{@link #END} - (data, point, value) end the cast; value&gt;0.5 is passed on as a flag.</li>
 *   <li>{@link #CANCEL} - cancel the cast.</li>
 * </ul>
 */
public record VortexMessage(byte kind, byte data, float value, float x, float y, float z) implements CustomPacketPayload {

	public static final byte LAUNCH = 0;
	public static final byte END = 1;
	public static final byte CANCEL = 2;

	public static final Type<VortexMessage> TYPE =
			new Type<>(ResourceLocation.fromNamespaceAndPath("u_", "flame_vortex"));
	/**
	 * Writer and reader must keep the same order, two bytes then four floats (18 bytes);
	 * reordering one side misreads every field after it.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, VortexMessage> STREAM_CODEC = StreamCodec.of(
			(RegistryFriendlyByteBuf buffer, VortexMessage m) -> {
				buffer.writeByte(m.kind()); buffer.writeByte(m.data()); buffer.writeFloat(m.value());
				buffer.writeFloat(m.x()); buffer.writeFloat(m.y()); buffer.writeFloat(m.z());
			},
			(RegistryFriendlyByteBuf buffer) -> new VortexMessage(
					buffer.readByte(), buffer.readByte(), buffer.readFloat(),
					buffer.readFloat(), buffer.readFloat(), buffer.readFloat()));

	@Override
	public Type<VortexMessage> type() {
		return TYPE;
	}

	public static void handleData(final VortexMessage m, final IPayloadContext context) {
		if (context.flow() != PacketFlow.SERVERBOUND)
			return;
		context.enqueueWork(() -> {
			if (context.player() instanceof ServerPlayer player) {
				// CANCEL skips the check because its floats are never used, while NaN or infinite
				// numbers stop LAUNCH and END before they reach the procedure.
				if (m.kind() != CANCEL && !isFinite(m))
					return;
				Vec3 v = new Vec3(m.x(), m.y(), m.z());
				// A kind outside 0 to 2 matches no case, so it does nothing.
				switch (m.kind()) {
					case LAUNCH -> FlameVortexProcedure.onLaunch(player, m.value(), v);
					// The test is strictly greater, so a value of 1.0 passes true and 0.5 passes
					// false.
					case END -> FlameVortexProcedure.onEnd(player, m.data(), v, m.value() > 0.5F);
					case CANCEL -> FlameVortexProcedure.onCancel(player);
				}
			}
		});
	}

	private static boolean isFinite(VortexMessage m) {
		return Float.isFinite(m.value()) && Float.isFinite(m.x()) && Float.isFinite(m.y()) && Float.isFinite(m.z());
	}

	public static void send(byte kind, byte data, float value, Vec3 v) {
		// The double-to-float cast loses precision, so far coordinates arrive slightly rounded.
		PacketDistributor.sendToServer(new VortexMessage(kind, data, value, (float) v.x, (float) v.y, (float) v.z));
	}
}
