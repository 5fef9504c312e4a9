package net.mcreator.u.redolant;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * The cape's accumulated damage, stored as a data component: {@code burn} on a 0-800 scale and
 * the tears, each packed as {@code x | y << 8 | radius << 16}, with at most {@link #MAX_TEARS}
 * kept (the oldest are dropped first).
 */
public record CapeDamage(int burn, List<Integer> tears)
{
    public static final int MAX_BURN = 800;
    public static final int MAX_TEARS = 10;

    public static final CapeDamage NONE = new CapeDamage(0, List.of());

    public static final Codec<CapeDamage> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("burn").forGetter(CapeDamage::burn),
            Codec.INT.listOf().fieldOf("tears").forGetter(CapeDamage::tears)
    ).apply(i, CapeDamage::new));
    /**
     * Neither codec checks the 0-800 range or the tear limit. Stored values are decoded as they
     * are, and the limits are kept by the code that writes the component.
     */
    public static final StreamCodec<ByteBuf, CapeDamage> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CapeDamage::burn,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), CapeDamage::tears,
            CapeDamage::new
    );

    /**
     * Counts "<= 0" as no burn, so a negative value read from saved data also reads as undamaged.
     * Anvil repair and the tooltip both rely on this check.
     */
    public boolean isNone()
    {
        return burn <= 0 && tears.isEmpty();
    }
}
