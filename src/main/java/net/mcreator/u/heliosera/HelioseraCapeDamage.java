package net.mcreator.u.heliosera;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Damage carried by the cape. {@code burn} is accumulated burn points from fire, lava and heat
 * (capped at {@link #MAX_BURN}); {@code tears} is a list of tears packed into ints as
 * {@code x | y << 8 | radius << 16}.
 */
public record HelioseraCapeDamage(int burn, List<Integer> tears) {
   /**
    * Default when a stack has no damage component.
    */
   public static final HelioseraCapeDamage NONE = new HelioseraCapeDamage(0, List.of());
   /**
    * Shown as 100% in the tooltip, where burn / 8 gives the percentage.
    */
   public static final int MAX_BURN = 800;
   /**
    * Adding past this drops the oldest tear first.
    */
   public static final int MAX_TEARS = 10;

   public static final Codec<HelioseraCapeDamage> CODEC = RecordCodecBuilder.create(i -> i.group(
           Codec.INT.fieldOf("burn").forGetter(HelioseraCapeDamage::burn),
           Codec.INT.listOf().fieldOf("tears").forGetter(HelioseraCapeDamage::tears))
           .apply(i, HelioseraCapeDamage::new));
   public static final StreamCodec<ByteBuf, HelioseraCapeDamage> STREAM_CODEC = StreamCodec.composite(
           ByteBufCodecs.VAR_INT, HelioseraCapeDamage::burn,
           ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), HelioseraCapeDamage::tears,
           HelioseraCapeDamage::new);

   /**
    * Only zero or lower burn together with no tears counts as undamaged; the anvil repair then
    * produces no output.
    */
   public boolean isNone() { return burn <= 0 && tears.isEmpty(); }
}
