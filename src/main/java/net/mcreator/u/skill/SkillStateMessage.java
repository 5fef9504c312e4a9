/*
 * Carries a snapshot of each skill's state for one character from server to client. The codec
 * writes the character, an entry count and each entry's fields in a fixed order, and the reader
 * rebuilds them in that same order. On receipt, handleData queues SkillUseClientState.apply with
 * the receiving player.
 */
package net.mcreator.u.skill;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S→C：把本侧角色 [SkillUse] 每个技能的运行时状态快照推给客户端镜像。
 * 状态变化才发。空 [entries] = 清镜像（角色无技能定义）。
 */
public record SkillStateMessage(String character, List<Entry> entries) implements CustomPacketPayload {

	public static final Type<SkillStateMessage> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("u_", "skill_state"));

	/** flags 位：1=engaged, 2=blocking, 4=on, 8=recovering(断点后残留)；left=cooldown 剩 tick；charge=0..100(-1=非蓄力点)；stacks=库存(-1=非库存键) */
	public record Entry(String id, byte flags, int left, int total, byte charge, byte stacks) {
	}

	/**
	 * Field order must match the decoder below. Flags, charge and stacks are single signed bytes,
	 * so a -1 charge or stack value round-trips, while left and total use VarInts.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, SkillStateMessage> STREAM_CODEC = StreamCodec.of((buf, m) -> {
		buf.writeUtf(m.character());
		buf.writeVarInt(m.entries().size());
		for (Entry e : m.entries()) {
			buf.writeUtf(e.id());
			buf.writeByte(e.flags());
			buf.writeVarInt(e.left());
			buf.writeVarInt(e.total());
			buf.writeByte(e.charge());
			buf.writeByte(e.stacks());
		}
	}, buf -> {
		String ch = buf.readUtf();
		int n = buf.readVarInt();
		List<Entry> list = new ArrayList<>(n);
		for (int i = 0; i < n; i++)
			list.add(new Entry(buf.readUtf(), buf.readByte(), buf.readVarInt(), buf.readVarInt(), buf.readByte(), buf.readByte()));
		return new SkillStateMessage(ch, list);
	});

	@Override
	public Type<SkillStateMessage> type() {
		return TYPE;
	}

	public static void handleData(SkillStateMessage message, IPayloadContext context) {
		// apply changes client-side mirror state, so a payload flowing the other way is dropped.
		if (context.flow() != PacketFlow.CLIENTBOUND)
			return;
		// enqueueWork moves the mirror update off the network thread onto the game thread.
		context.enqueueWork(() -> SkillUseClientState.apply(context.player(), message));
	}
}
