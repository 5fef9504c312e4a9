/*
 * Item for a pattern scroll whose piece id, reading progress and remaining uses live in the
 * stack's custom data component. Static helpers read a copy of that tag and write through
 * CustomData.update, so missing keys fall back to defaults: no piece, progress 0 and full uses.
 * Using the item assigns a piece on the server if it has none, then holds the item in use until
 * release, with page-turn sounds at start and end. The tooltip hides the piece until progress
 * reaches 1.
 */
package net.mcreator.u.tailor;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/**
 * A pattern scroll of one category. Its piece, reading progress and remaining
 * uses are kept in the stack's custom data.
 */
public class PatternScrollItem extends Item {
	public static final int USES = 3;
	public final PatternCategory category;

	public PatternScrollItem(PatternCategory category) {
		super(new Properties().stacksTo(1));
		this.category = category;
	}

	private static CompoundTag tag(ItemStack s) {
		// Returns a copy, so changes to it never reach the stack; writes must go through edit.
		return s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
	}

	private static void edit(ItemStack s, Consumer<CompoundTag> f) {
		CustomData.update(DataComponents.CUSTOM_DATA, s, f);
	}

	public static SuitPatterns.Piece piece(ItemStack s) {
		// An absent or unregistered id yields null.
		return SuitPatterns.get(tag(s).getString("Piece"));
	}

	public static float progress(ItemStack s) {
		return tag(s).getFloat("Progress");
	}

	public static boolean revealed(ItemStack s) {
		return progress(s) >= 1F;
	}

	public static int uses(ItemStack s) {
		CompoundTag t = tag(s);
		// A scroll without a Uses key counts as unused, with all 3 uses.
		return t.contains("Uses") ? t.getInt("Uses") : USES;
	}

	public static void setProgress(ItemStack s, float p) {
		// Caps at 1, so 1.4 is stored as 1 and the scroll counts as revealed.
		edit(s, t -> t.putFloat("Progress", Math.min(1F, p)));
	}

	public static void setUses(ItemStack s, int u) {
		edit(s, t -> t.putInt("Uses", u));
	}

	/** Creates a scroll for the given piece, optionally already fully read. */
	public static ItemStack make(SuitPatterns.Piece p, boolean read) {
		ItemStack s = new ItemStack(TailorRegistry.scroll(p.category()));
		edit(s, t -> {
			t.putString("Piece", p.id());
			t.putFloat("Progress", read ? 1F : 0F);
			t.putInt("Uses", USES);
		});
		return s;
	}

	/** Pieceless stacks get a random piece of their category the first time this is called. */
	public static SuitPatterns.Piece ensurePiece(ItemStack s, RandomSource rnd) {
		SuitPatterns.Piece p = piece(s);
		// Only pieceless scroll stacks are filled. A category with no pieces leaves the stack
		// unchanged and returns null.
		if (p == null && s.getItem() instanceof PatternScrollItem it) {
			List<SuitPatterns.Piece> ps = SuitPatterns.of(it.category);
			if (ps.isEmpty())
				return null;
			p = ps.get(rnd.nextInt(ps.size()));
			// Copied into a final local because the lambda cannot capture the reassigned p.
			final String id = p.id();
			edit(s, t -> t.putString("Piece", id));
		}
		return p;
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack s = player.getItemInHand(hand);
		// The piece is picked only on the server, so the client never rolls a different one; the
		// client sees it once the stack syncs.
		if (!level.isClientSide)
			ensurePiece(s, level.random);
		// Pitch varies between 0.85 and 1.05.
		level.playSound(player, player.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.8F, 0.85F + level.random.nextFloat() * 0.2F);
		player.startUsingItem(hand);
		return InteractionResultHolder.consume(s);
	}

	@Override
	public int getUseDuration(ItemStack stack, LivingEntity entity) {
		// A long duration keeps the scroll in use until the player lets go, which triggers
		// releaseUsing.
		return 72000;
	}

	@Override
	public UseAnim getUseAnimation(ItemStack stack) {
		return UseAnim.NONE;
	}

	@Override
	public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int left) {
		level.playSound(entity instanceof Player p ? p : null, entity.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.6F, 1.2F);
	}

	@Override
	public void appendHoverText(ItemStack s, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
		SuitPatterns.Piece p = piece(s);
		if (p == null || !revealed(s)) {
			float pr = progress(s);
			tip.add(Component.translatable("item.u_.pattern_scroll.unread").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
			// Partial progress shows as a rounded percent, so 0.374 shows as 37.
			if (pr > 0)
				tip.add(Component.translatable("item.u_.pattern_scroll.partial", Math.round(pr * 100)).withStyle(ChatFormatting.GRAY));
			tip.add(Component.translatable("item.u_.pattern_scroll.hint").withStyle(ChatFormatting.DARK_AQUA));
			return;
		}
		tip.add(p.result().getDescription().copy().withStyle(ChatFormatting.GOLD));
		int u = uses(s);
		// The line turns red on the last remaining use.
		tip.add(Component.translatable("item.u_.pattern_scroll.uses", u, USES).withStyle(u == 1 ? ChatFormatting.RED : ChatFormatting.GRAY));
	}
}
