/*
 * Global loot modifier that adds one unread pattern scroll, with probability chance, to the loot
 * tables named in its list. The codec reads the usual conditions plus chance and tables from data,
 * and doApply runs after those conditions pass.
 */
package net.mcreator.u.tailor;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

/**
 * Adds an unread pattern scroll, rolled from {@link SuitPatterns#roll}, to the
 * listed loot tables with the configured chance.
 */
public class PatternLootModifier extends LootModifier {
	public static final MapCodec<PatternLootModifier> CODEC = RecordCodecBuilder.mapCodec(
			inst -> codecStart(inst)
					.and(Codec.FLOAT.fieldOf("chance").forGetter(m -> m.chance))
					.and(ResourceLocation.CODEC.listOf().fieldOf("tables").forGetter(m -> m.tables))
					.apply(inst, PatternLootModifier::new));

	private final float chance;
	private final List<ResourceLocation> tables;

	public PatternLootModifier(LootItemCondition[] conditions, float chance, List<ResourceLocation> tables) {
		super(conditions);
		this.chance = chance;
		this.tables = tables;
	}

	@Override
	protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext ctx) {
		// Tables not in the list pass through unchanged, even when the conditions matched.
		if (!tables.contains(ctx.getQueriedLootTableId()))
			return loot;
		// nextFloat lies in [0, 1), so with chance 0.25 a roll of 0.3 adds nothing and a roll of
		// 0.1 adds a scroll. Chance 1 always adds, and 0 never does.
		if (ctx.getRandom().nextFloat() >= chance)
			return loot;
		// The new scroll has progress 0 and three uses.
		loot.add(PatternScrollItem.make(SuitPatterns.roll(ctx.getRandom()), false));
		return loot;
	}

	@Override
	public MapCodec<? extends IGlobalLootModifier> codec() {
		return CODEC;
	}
}
