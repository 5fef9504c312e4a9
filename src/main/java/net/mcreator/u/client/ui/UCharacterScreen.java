package net.mcreator.u.client.ui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.u.init.UModKeyMappings;
import net.mcreator.u.network.AuraSkillMenuButtonMessage;
import net.mcreator.u.network.UModVariables;
import net.mcreator.u.skill.SkillUse;
import net.mcreator.u.skill.U13Progress;
import net.mcreator.u.ui.Preferences;
import net.mcreator.u.ui.SlotClearMessage;
import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Character menu. Left tabs switch between the skill page — a 3x3 skill
 * grid (actives on top, passives and ultimates below); click or drag a
 * skill onto one of the 6 skill slots, keycaps show their bound keys,
 * level + XP bar on the right — and the preferences page. The active
 * theme recolours frame and text. Geometry scales down to fit the screen.
 */
public class UCharacterScreen extends Screen {
	// --- template geometry ---
	static final int TW = 392;
	/**
	 * All layout coordinates are relative to the content origin (OX, OY) inside this template. The
	 * frame art is therefore drawn at (-OX, -OY), and the tabs sit at negative x.
	 */
	static final int TH = 292;
	static final int OX = 44;
	static final int OY = 52;
	static final int CELL = 18;
	static final int SLOT = 22;
	static final int MAX_LEVEL = 100;

	// fixed colours
	static final int LV = 0xFF4AD670; // level number and XP bar
	static final int LV_HI = 0xFFA0F5B4; // light green bar top
	static final int LOCK = 0xFFE0464E; // locked skills
	static final int PAS = 0xFF4FC8CD; // passive group rule
	static final int ULT = 0xFFF0BE46; // ultimate group rule

	static final String[] TAB_KEYS = {"u13.gui.tab.skills", "u13.gui.tab.prefs"};

	private static String tr(String key, Object... args) {
		return I18n.get(key, args);
	}

	private static final Map<ResourceLocation, Boolean> TEX_CACHE = new HashMap<>();

	private float s = 1; // template scale (auto-fit)
	private float ox, oy;

	private UCharacters.SkillId selected; // click-selected, waiting for a slot
	private UCharacters.SkillId dragging; // press started on a cell
	private UCharacters.SkillId inspected; // clicked assigned slot: show its text
	private final Map<String, Long> animStart = new HashMap<>(); // per-icon frame clock
	private double pressX, pressY;
	private int page; // 0 skills, 1 preferences

	private float ts = 1; // text scale, snapped to physical pixels
	private int descScroll; // description scroll, lines
	private String descKey = ""; // resets the scroll when the shown skill changes

	// description panel
	private static final int DESC_X = 19;
	private static final int DESC_TOP = 86;
	private static final int DESC_BOTTOM = 146; // slot row starts at y=165
	private static final int DESC_W = 184; // header occupies to x=203 (right-aligned)

	// preferences page
	private static final int PREF_Y = 84, PREF_W = 48, PREF_H = 12;
	private static final int PREF_X0 = 106, PREF_X1 = 156;
	private static final int FP_Y0 = 112, FP_DY = 12, FP_X = 163, FP_W = 40, FP_H = 11;
	private static final int FP_N = 3;

	public UCharacterScreen() {
		super(Component.translatable("u13.gui.title"));
	}

	@Override
	protected void init() {
		double gs = minecraft.getWindow().getGuiScale();
		float fit = Math.min(1f, Math.min(width / (float) TW, height / (float) TH));
		// Pixel-perfect: snap the scale to whole render pixels per GUI pixel,
		// and offsets to the physical pixel grid, so every texel maps to
		// integer screen pixels — no sub-pixel smearing of the pixel art.
		s = fit >= 1f ? 1f : (float) (Math.max(1, Math.floor(gs * fit)) / gs);
		// The offset is rounded in render pixels, not GUI pixels. With GUI scale 3, an offset of
		// 10.4 becomes round(31.2) / 3 = 31/3, so the origin lands on a physical pixel.
		ox = (float) (Math.round(((width - TW * s) / 2f + OX * s) * gs) / gs);
		oy = (float) (Math.round(((height - TH * s) / 2f + OY * s) * gs) / gs);
		TEX_CACHE.clear(); // textures may change after a resource reload
		// From 3 render pixels per GUI pixel on, text is shrunk by one
		// render pixel per GUI pixel, keeping glyph pixels on whole pixels.
		int px = (int) Math.round(gs * s);
		// Example: 4 render pixels per GUI pixel gives ts = 3/4, so each glyph pixel covers
		// exactly 3 render pixels. Below 3 the text stays at full size.
		ts = px >= 3 ? (float) (px - 1) / px : 1f;
	}

	/** Text in the menu's font, scaled by the snapped text scale. */
	private void txt(GuiGraphics g, String text, float x, float y, int col) {
		g.pose().pushPose();
		g.pose().translate(x, y, 0);
		g.pose().scale(ts, ts, 1f);
		g.drawString(this.font, text, 0, 0, col);
		g.pose().popPose();
	}

	/** Same as above for pre-split lines. */
	private void txt(GuiGraphics g, FormattedCharSequence text, float x, float y, int col) {
		g.pose().pushPose();
		g.pose().translate(x, y, 0);
		g.pose().scale(ts, ts, 1f);
		g.drawString(this.font, text, 0, 0, col);
		g.pose().popPose();
	}

	/** Visual text width in GUI pixels (true pixel font, no shadow column). */
	private float tw(String text) {
		return (this.font.width(text) - 1) * ts;
	}

	@Override
	public boolean isPauseScreen() {
		// The game keeps running while the menu is open.
		return false;
	}

	// ---- state ----

	private UModVariables.PlayerVariables vars() {
		return minecraft.player.getData(UModVariables.PLAYER_VARIABLES);
	}

	private UCharacters.Info info() {
		return UCharacters.get(vars().ActiveCharacter);
	}

	private int level() {
		return (int) vars().U13Level;
	}

	private boolean locked(UCharacters.SkillId sk) {
		return level() < sk.unlockLevel();
	}

	/**
	 * The order X, C, V, G, Y, R must match slotKey and the 10 + slot button ids. Any index
	 * outside 0..4 reads R.
	 */
	private String slotValue(int i) {
		UModVariables.PlayerVariables v = vars();
		return switch (i) {
			case 0 -> v.Slot_X;
			case 1 -> v.Slot_C;
			case 2 -> v.Slot_V;
			case 3 -> v.Slot_G;
			case 4 -> v.Slot_Y;
			default -> v.Slot_R;
		};
	}

	static KeyMapping slotKey(int i) {
		return switch (i) {
			case 0 -> UModKeyMappings.X_SKILL;
			case 1 -> UModKeyMappings.C_SKILL;
			case 2 -> UModKeyMappings.V_SKILL;
			case 3 -> UModKeyMappings.G_SKILL;
			case 4 -> UModKeyMappings.Y_PASSIVE;
			default -> UModKeyMappings.R_ULTI;
		};
	}

	static String keyName(int i) {
		KeyMapping k = slotKey(i);
		// ROOT casing keeps key names the same in every locale.
		return k.isUnbound() ? "-" : k.getTranslatedKeyMessage().getString().toUpperCase(java.util.Locale.ROOT);
	}

	/**
	 * Returns -1 if the skill is in no slot. If it is in several, the lowest slot wins.
	 */
	private int slotOf(UCharacters.SkillId sk) {
		for (int i = 0; i < 6; i++)
			if (sk.id().equals(slotValue(i)))
				return i;
		return -1;
	}

	/**
	 * Absence is cached too, so a missing texture is looked up only once until the next init
	 * clears the cache.
	 */
	private static boolean hasTexture(ResourceLocation location) {
		return TEX_CACHE.computeIfAbsent(location, k -> Minecraft.getInstance().getResourceManager()
				.getResource(k).isPresent());
	}

	/** Grid cell top-left, template coords (3x3 layout). */
	private static int[] cellPos(UCharacters.SkillId sk) {
		// Index is 1-based with a 22px pitch (18px cell plus a 4px gap). Passives and ultimates
		// share the y = 54 row: passive 2 is at x = 102 and ultimate 1 at x = 132.
		return switch (sk.kind()) {
			case ACTIVE -> new int[]{80 + (sk.index() - 1) * 22, 28};
			case PASSIVE -> new int[]{80 + (sk.index() - 1) * 22, 54};
			case ULTI -> new int[]{132 + (sk.index() - 1) * 22, 54};
		};
	}

	private double lx(double mx) {
		return (mx - ox) / s;
	}

	private double ly(double my) {
		return (my - oy) / s;
	}

	private UCharacters.SkillId skillAt(double x, double y) {
		for (UCharacters.SkillId sk : UCharacters.SKILLS) {
			int[] p = cellPos(sk);
			if (in(x, y, p[0], p[1], CELL, CELL))
				return sk;
		}
		return null;
	}

	/**
	 * Slots are 22px squares at x = 59 + 32 * i on the y = 165 row. Slot 5 is at x = 219.
	 */
	private int slotAt(double x, double y) {
		for (int i = 0; i < 6; i++)
			if (in(x, y, 59 + i * 32, 165, SLOT, SLOT))
				return i;
		return -1;
	}

	private int minusAt(double x, double y) {
		for (int i = 0; i < 6; i++)
			if (UCharacters.skill(slotValue(i)) != null && in(x, y, 59 + i * 32 + 6, 159, 10, 7))
				return i;
		return -1;
	}

	private int tabAt(double x, double y) {
		for (int i = 0; i < TAB_KEYS.length; i++)
			if (in(x, y, -35, 20 + i * 26, 22, 22))
				return i;
		return -1;
	}

	/**
	 * Half-open ranges, so adjacent boxes never both match.
	 */
	private static boolean in(double x, double y, int x0, int y0, int w, int h) {
		return x >= x0 && x < x0 + w && y >= y0 && y < y0 + h;
	}

	// ---- render ----

	@Override
	public void render(GuiGraphics g, int mx, int my, float pt) {
		super.render(g, mx, my, pt);
		UCharacters.Info info = info();
		UTheme t = info.theme();
		double x = lx(mx), y = ly(my);

		g.pose().pushPose();
		g.pose().translate(ox, oy, 0);
		g.pose().scale(s, s, 1f);
		RenderSystem.enableBlend();

		// frame art, flat under everything
		g.blit(t.base(), -OX, -OY, 0, 0, TW, TH, TW, TH);
		// theme fx animation on top, if the theme has one
		if (t.fx() != null) {
			// 80 ms per frame. Frames are stacked vertically in the fx sheet, each TH pixels high.
			int f = (int) ((Util.getMillis() / 80) % t.fxFrames());
			g.blit(t.fx(), -OX, -OY, 0, f * TH, TW, TH, TW, TH * t.fxFrames());
		}

		// left tabs
		int hoverTab = tabAt(x, y);
		for (int i = 0; i < TAB_KEYS.length; i++) {
			int ty = 23 + i * 26;
			ResourceLocation icon = ResourceLocation.fromNamespaceAndPath("u_", "textures/gui/menu/tab_" + i + ".png");
			if (hasTexture(icon))
				g.blit(icon, -33, ty, 0, 0, 16, 16, 16, 16);
			if (i == page) {
				outline(g, -35, ty - 2, 20, 20, t.select());
			} else if (i == hoverTab) {
				outline(g, -35, ty - 2, 20, 20, t.dim());
			}
		}

		// character emblem: 16-frame animated sheet (52x52 per frame),
		// falling back to the still emblem
		if (hasTexture(info.emblemAnim()))
			g.blit(info.emblemAnim(), 16, 18, 0, (int) ((Util.getMillis() / 80) % 16) * 52, 52, 52, 52, 832);
		else if (hasTexture(info.emblem()))
			g.blit(info.emblem(), 16, 18, 0, 0, 52, 52, 52, 52);
		txt(g, info.displayTitle().toUpperCase(Locale.ROOT), 80, 15, t.title());

		// There is no hover highlight while dragging or on the preferences page.
		UCharacters.SkillId hoverSkill = dragging == null && page == 0 ? skillAt(x, y) : null;
		if (page == 1) {
			preferences(g, x, y, t);
		} else {
			// skill grid
			for (UCharacters.SkillId sk : UCharacters.SKILLS) {
				int[] p = cellPos(sk);
				drawIcon(g, info, sk, p[0] + 1, p[1] + 1, sk == hoverSkill || sk == selected, "grid:" + sk.id());
				if (locked(sk)) {
					g.fill(p[0], p[1], p[0] + CELL, p[1] + CELL, 0xAA000000);
					lock(g, p[0] + 11, p[1] + 10);
				}
				if (sk == selected) {
					outline(g, p[0] - 2, p[1] - 2, SLOT, SLOT, t.select());
				} else if (sk == hoverSkill) {
					outline(g, p[0] - 1, p[1] - 1, SLOT - 2, SLOT - 2, t.dim());
				}
			}

			// coloured rules above the passive and ultimate groups
			g.fill(80, 50, 120, 51, PAS);
			g.fill(132, 50, 172, 51, ULT);

			// description / hover text panel
			UCharacters.SkillId shown = hoverSkill != null ? hoverSkill : selected != null ? selected : inspected;
			UCharacters.SkillText skillText = shown != null ? info.skill(shown) : info.aboutText();
			if (skillText != null) {
				description(g, info, shown, skillText, t);
			} else {
				txt(g, tr("u13.gui.hint1"), DESC_X, (float) DESC_TOP, t.dim());
				txt(g, tr("u13.gui.hint2"), DESC_X, DESC_TOP + 11f, t.dim());
			}
		}

		// level + XP bar
		int lv = level();
		txt(g, tr("u13.gui.level"), 233, 106, t.dim());
		// level number at double size
		g.pose().pushPose();
		g.pose().translate(233f, 118f, 0);
		g.pose().scale(2f, 2f, 1f);
		g.drawString(font, String.valueOf(lv), 0, 0, LV);
		g.pose().popPose();
		int need = U13Progress.need(lv);
		int xp = (int) vars().U13XP;
		// long counters shrink to fit the 48px space
		String xpText = lv >= MAX_LEVEL ? tr("u13.gui.max") : tr("u13.gui.xp", xp, need);
		// The max(1, ...) keeps the divisor positive for empty or one-glyph text. A 60px counter
		// is drawn at 0.8 scale.
		float xs = Math.min(1f, 48f / Math.max(1f, tw(xpText)));
		g.pose().pushPose();
		g.pose().translate(233f, 137f, 0);
		g.pose().scale(xs, xs, 1f);
		txt(g, xpText, 0f, 0f, t.dim());
		g.pose().popPose();
		// The bar is 133px tall with its bottom at y = 149. For example, 50 of 200 XP gives
		// round(33.25) = 33px. Maximum level always shows a full bar.
		int fh = lv >= MAX_LEVEL ? 133 : Math.round(133f * Math.min(1f, (float) xp / need));
		if (fh > 0) {
			g.fill(285, 149 - fh, 291, 149, LV);
			g.fill(285, 149 - fh, 291, 150 - fh, LV_HI);
		}

		// skill slots + hotbar-style keycaps
		int hoverMinus = minusAt(x, y);
		// Over a minus button the slot below counts as not hovered, so the clear tooltip wins.
		int hoverSlot = hoverMinus >= 0 ? -1 : slotAt(x, y);
		for (int i = 0; i < 6; i++) {
			int sx = 59 + i * 32;
			UCharacters.SkillId slotSkill = UCharacters.skill(slotValue(i));
			if (slotSkill != null)
				drawSlotIcon(g, info, slotSkill, sx, hoverSlot == i || slotSkill == selected || slotSkill == inspected, "slot:" + i);
			if (hoverSlot == i)
				outline(g, sx - 2, 163, 26, 26, dragging != null || selected != null ? t.select() : t.dim());
			if (slotSkill != null)
				minus(g, sx + 6, 159, hoverMinus == i, t);
			keycap(g, sx + 11, 189, keyName(i), slotSkill != null, t);
		}
		g.pose().popPose();

		// body avatar in the right frame — same widget as the inventory
		InventoryScreen.renderEntityInInventoryFollowsMouse(g, (int) (ox + 230 * s), (int) (oy + 18 * s), (int) (ox + 274 * s),
				(int) (oy + 92 * s), Math.max(8, (int) (30 * s)), 0.0625f, mx, my, minecraft.player);

		// drag ghost
		if (dragging != null && (Math.abs(mx - pressX) > 2 || Math.abs(my - pressY) > 2)) {
			g.pose().pushPose();
			g.pose().translate(0, 0, 300);
			// If the skill has no icon texture, an outline stands in for the ghost.
			if (!drawIcon(g, info, dragging, mx - 8, my - 8, true, "drag")) {
				outline(g, mx - 9, my - 9, CELL, CELL, t.select());
			}
			g.pose().popPose();
		}

		if (dragging == null) {
			if (hoverMinus >= 0) {
				g.renderTooltip(font, Component.translatable("u13.gui.clear_slot"), mx, my);
			} else if (hoverSlot >= 0) {
				UCharacters.SkillId slotSkill = UCharacters.skill(slotValue(hoverSlot));
				g.renderTooltip(font, Component.literal(keyName(hoverSlot) + ": "
						+ (slotSkill != null ? info.skill(slotSkill).name() : tr("u13.gui.empty"))), mx, my);
			} else if (hoverTab >= 0) {
				g.renderTooltip(font, Component.translatable(TAB_KEYS[hoverTab]), mx, my);
			}
		}
	}

	private boolean drawIcon(GuiGraphics g, UCharacters.Info info, UCharacters.SkillId sk, int x, int y, boolean active,
			String key) {
		// animated 16-frame sheet first
		ResourceLocation anim = info.iconAnim(sk);
		if (hasTexture(anim)) {
			g.blit(anim, x, y, 0, animFrame(active, key) * 16, 16, 16, 16, 16 * 16);
			return true;
		}
		// still icon
		ResourceLocation icon = info.icon(sk);
		if (hasTexture(icon)) {
			g.blit(icon, x, y, 0, 0, 16, 16, 16, 16);
			return true;
		}
		return false;
	}

	/** Slot icon: prefers the 20px 16-frame slot sheet; falls back to
	 *  the 16px grid icon. */
	private void drawSlotIcon(GuiGraphics g, UCharacters.Info info, UCharacters.SkillId sk, int sx, boolean active, String key) {
		ResourceLocation big = info.iconSlot(sk);
		if (hasTexture(big)) {
			g.blit(big, sx + 1, 166, 0, animFrame(active, key) * 20, 20, 20, 20, 20 * 16);
			return;
		}
		drawIcon(g, info, sk, sx + 3, 168, active, key);
	}

	/** Active icons animate from frame 0 on their own clock; idle ones
	 *  show their still. 16 frames, 80 ms each. */
	private int animFrame(boolean active, String key) {
		if (!active) {
			animStart.remove(key);
			return 0;
		}
		long start = animStart.computeIfAbsent(key, k -> Util.getMillis());
		return (int) (((Util.getMillis() - start) / 80) % 16);
	}

	/** Name + meta line (kind, key or level requirement, cooldown), then
	 *  usage (coloured, blank line) and the description. Long texts scroll
	 *  on the mouse wheel. */
	private void description(GuiGraphics g, UCharacters.Info info, UCharacters.SkillId shown,
			UCharacters.SkillText skillText, UTheme t) {
		// The about text has no skill, so it uses its own key. The scroll is then reset only when
		// the shown text really changes.
		String key = shown == null ? "about" : shown.id();
		if (!key.equals(descKey)) {
			descKey = key;
			descScroll = 0;
		}
		float lh = 10 * ts;
		// The wrap width is in unscaled font pixels, so it grows as text shrinks. At ts = 2/3 it
		// is 276.
		int wrap = (int) (DESC_W / ts);
		txt(g, skillText.name(), DESC_X, DESC_TOP, t.title());
		if (shown != null) {
			int slot = slotOf(shown);
			String meta = shown.kind().label() + " \u00b7 " + (locked(shown)
					? tr("u13.gui.level_req", shown.unlockLevel())
					: slot >= 0 ? keyName(slot) : tr("u13.gui.unassigned"));
			int cd = SkillUse.cooldownOf(info.id(), shown.id());
			if (cd > 0) {
				// The cooldown is in ticks, 20 per second: 40 shows "2" and 30 shows "1.5".
				// Locale.ROOT keeps the decimal point a dot.
				String sec = cd % 20 == 0 ? String.valueOf(cd / 20)
						: String.format(java.util.Locale.ROOT, "%.1f", cd / 20f);
				int stacks = SkillUse.maxStacks(info.id(), shown.id());
				meta += " \u00b7 " + (stacks > 0 ? tr("u13.gui.charges", stacks, sec)
						: tr("u13.gui.cooldown", sec));
			}
			// Right-aligned to x = DESC_X + DESC_W = 203, the same line as the name.
			txt(g, meta, DESC_X + DESC_W - tw(meta), DESC_TOP, locked(shown) ? LOCK : t.dim());
		}

		List<FormattedCharSequence> lines = new ArrayList<>();
		// This list stays parallel to lines, one colour per line. The blank separator gets 0
		// because it draws nothing.
		List<Integer> cols = new ArrayList<>();
		for (FormattedCharSequence line : this.font.split(Component.literal(skillText.usage()), wrap)) {
			lines.add(line);
			cols.add(t.select());
		}
		if (!skillText.usage().isEmpty()) {
			lines.add(FormattedCharSequence.EMPTY);
			cols.add(0);
		}
		for (FormattedCharSequence line : this.font.split(Component.literal(skillText.desc()), wrap)) {
			lines.add(line);
			cols.add(t.text());
		}

		float y0 = DESC_TOP + lh + 3 * ts;
		int fit = Math.max(1, (int) ((DESC_BOTTOM - y0) / lh));
		int max = Math.max(0, lines.size() - fit);
		// The wheel handler changes descScroll without bounds, so the value is clamped here on
		// every frame. Example at ts = 1: y0 = 99 and (146 - 99) / 10 gives 4 visible lines; 10
		// lines allow scrolling up to 6.
		descScroll = Math.max(0, Math.min(descScroll, max));
		for (int i = 0; i < fit && descScroll + i < lines.size(); i++)
			txt(g, lines.get(descScroll + i), DESC_X, y0 + i * lh, cols.get(descScroll + i));
		if (max > 0) {
			// scrollbar: subtle track + solid knob on the dark frame edge
			int top = (int) y0;
			int h = DESC_BOTTOM - top;
			// Example: h = 47, 4 of 10 lines shown gives a knob 18px high, moving over 29px across
			// 6 scroll steps.
			int bh = Math.max(4, h * fit / lines.size());
			int by = top + (h - bh) * descScroll / max;
			g.fill(205, top, 206, DESC_BOTTOM, 0x40FFFFFF);
			g.fill(205, by, 206, by + bh, t.select());
		}
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double sx, double sy) {
		// Covers the description panel area. Each wheel event moves exactly one line, whatever its
		// magnitude, and wheel up scrolls back.
		if (in(lx(mx), ly(my), 12, 80, 198, 70) && sy != 0) {
			descScroll += sy > 0 ? -1 : 1;
			return true;
		}
		return super.mouseScrolled(mx, my, sx, sy);
	}

	/**
	 * Each row's hit box starts 1px above the row and spans the full panel width.
	 */
	private static int fpRowAt(double x, double y) {
		for (int i = 0; i < FP_N; i++)
			if (in(x, y, DESC_X, FP_Y0 + i * FP_DY - 1, DESC_W, FP_H))
				return i;
		return -1;
	}

	/** Preferences page: gender picker + first-person toggles. */
	private void preferences(GuiGraphics g, double x, double y, UTheme t) {
		// dark panel over the menu art
		g.fill(78, 26, 210, 76, 0xE0000000);
		int hover = fpRowAt(x, y);
		boolean gHover = in(x, y, DESC_X, PREF_Y, 185, 12);
		txt(g, tr("u13.gui.prefs.title"), 84, 34, t.title());
		// the panel shows the hovered toggle's help text, three lines
		if (hover >= 0) {
			for (int line = 0; line < 3; line++)
				txt(g, tr("u13.gui.prefs.fp" + hover + ".h" + (line + 1)), 84, 47 + line * 10, t.dim());
		} else if (gHover) {
			txt(g, tr("u13.gui.prefs.hint1"), 84, 47, t.dim());
			txt(g, tr("u13.gui.prefs.hint2"), 84, 57, t.dim());
		} else {
			txt(g, tr("u13.gui.prefs.shared"), 84, 47, t.dim());
		}
		// gender
		txt(g, tr("u13.gui.prefs.gender"), DESC_X, PREF_Y + 2, t.title());
		boolean female = Preferences.female(minecraft.player);
		prefButton(g, PREF_X0, PREF_Y, PREF_W, PREF_H, tr("u13.gui.prefs.male"), !female, in(x, y, PREF_X0, PREF_Y, PREF_W, PREF_H), t);
		prefButton(g, PREF_X1, PREF_Y, PREF_W, PREF_H, tr("u13.gui.prefs.female"), female, in(x, y, PREF_X1, PREF_Y, PREF_W, PREF_H), t);

		// first-person toggles
		txt(g, tr("u13.gui.prefs.fp"), DESC_X, 100, t.title());
		for (int i = 0; i < FP_N; i++) {
			int ry = FP_Y0 + i * FP_DY;
			boolean on = FpPrefs.get(i);
			txt(g, tr("u13.gui.prefs.fp" + i), DESC_X, ry + 1, i == hover ? t.text() : t.dim());
			prefButton(g, FP_X, ry - 1, FP_W, FP_H, tr(on ? "u13.gui.prefs.on" : "u13.gui.prefs.off"), on, i == hover, t);
		}
	}

	/** Flat button: outline frame, solid face, bottom-edge shade; label in
	 *  the key text colour when on. */
	private void prefButton(GuiGraphics g, int x0, int y0, int w, int h, String label, boolean on, boolean hover, UTheme t) {
		g.fill(x0, y0, x0 + w, y0 + h, t.outline());
		g.fill(x0 + 1, y0 + 1, x0 + w - 1, y0 + h - 1, on ? t.key() : t.keyOff());
		g.fill(x0 + 1, y0 + h - 2, x0 + w - 1, y0 + h - 1, 0x40000000);
		if (hover && !on)
			outline(g, x0 - 1, y0 - 1, w + 2, h + 2, t.dim());
		int w2 = this.font.width(label) - 1; // true pixel font width
		// With h = 12 the label sits 3px down. The width drops the font's trailing column.
		g.drawString(this.font, label, x0 + (w - w2) / 2, y0 + (h - 8) / 2 + 1, on ? t.keyText() : t.text(), false);
	}

	/** Small minus button over a filled slot: outline, red body, lighter
	 *  top edge and a light bar. */
	private static void minus(GuiGraphics g, int x, int y, boolean hover, UTheme t) {
		g.fill(x, y, x + 10, y + 7, t.outline());
		g.fill(x + 1, y + 1, x + 9, y + 6, hover ? 0xFFC8402E : 0xFF6E2A20);
		g.fill(x + 1, y + 1, x + 9, y + 2, hover ? 0xFFE8705A : 0xFF8E3C2E);
		g.fill(x + 3, y + 3, x + 7, y + 4, 0xFFF2E6E0);
	}

	/** Hotbar-style keycap: key-filled when the slot is assigned. Long
	 *  labels render at 75% scale and are trimmed to fit. */
	private void keycap(GuiGraphics g, int cx, int y, String label, boolean on, UTheme t) {
		// The 75% size is chosen from the untrimmed width. Trimming then drops trailing characters
		// (and spaces) until the scaled width is at most 28, keeping at least one character.
		boolean small = this.font.width(label) - 1 > 20;
		for (; label.length() > 1
				&& (this.font.width(label) - 1) * (small ? 0.75f : 1f) > 28; label = label.substring(0,
						label.length() - 1).trim())
			;
		int vis = this.font.width(label) - 1; // true pixel font width
		int tw = small ? Math.round(vis * 0.75f) : vis;
		// 2px padding each side, width rounded up to even
		int capW = tw + 4 + (tw & 1);
		int x0 = cx - capW / 2;
		g.fill(x0, y, x0 + capW, y + 11, t.outline());
		g.fill(x0 + 1, y + 1, x0 + capW - 1, y + 10, on ? t.key() : t.keyOff());
		g.fill(x0 + 1, y + 9, x0 + capW - 1, y + 10, 0x40000000); // bottom-edge shade
		int col = on ? t.keyText() : t.dim();
		if (!small) {
			g.drawString(this.font, label, x0 + 2, y + 2, col, false);
		} else {
			g.pose().pushPose();
			g.pose().translate(x0 + 2, y + 3, 0);
			g.pose().scale(0.75f, 0.75f, 1f);
			g.drawString(this.font, label, 0, 0, col, false);
			g.pose().popPose();
		}
	}

	/**
	 * The side strips skip the top and bottom rows, so no corner pixel is drawn twice; this
	 * matters with translucent colours.
	 */
	private static void outline(GuiGraphics g, int x, int y, int w, int h, int c) {
		g.fill(x, y, x + w, y + 1, c);
		g.fill(x, y + h - 1, x + w, y + h, c);
		g.fill(x, y + 1, x + 1, y + h - 1, c);
		g.fill(x + w - 1, y + 1, x + w, y + h - 1, c);
	}

	/** Tiny padlock: shackle + body with keyhole. */
	private static void lock(GuiGraphics g, int x, int y) {
		g.fill(x + 1, y, x + 5, y + 1, LOCK); // shackle top
		g.fill(x + 1, y, x + 2, y + 3, LOCK);
		g.fill(x + 4, y, x + 5, y + 3, LOCK);
		g.fill(x, y + 3, x + 6, y + 7, LOCK);
		g.fill(x + 2, y + 4, x + 4, y + 6, 0xFF3A0A0D); // keyhole
	}

	// ---- input ----

	@Override
	public boolean mouseClicked(double mx, double my, int button) {
		if (button != 0)
			return super.mouseClicked(mx, my, button);
		double x = lx(mx), y = ly(my);
		int tab = tabAt(x, y);
		// Switching page drops every pending selection, drag and inspected slot.
		if (tab == 0 || tab == 1) {
			click();
			page = tab;
			inspected = null;
			dragging = null;
			selected = null;
			return true;
		}
		if (page == 1) {
			boolean male = in(x, y, PREF_X0, PREF_Y, PREF_W, PREF_H);
			boolean fem = in(x, y, PREF_X1, PREF_Y, PREF_W, PREF_H);
			if (male || fem) {
				click();
				Preferences.request(minecraft.player, fem);
				return true;
			}
			int fp = fpRowAt(x, y);
			if (fp >= 0) {
				click();
				FpPrefs.toggle(fp);
				return true;
			}
		}
		// Checked before skills and slots, and on both pages. The minus box (y 159..165) overlaps
		// the top row of the slot (from y 165), so the minus wins there.
		int minus = minusAt(x, y);
		if (minus >= 0) {
			click();
			PacketDistributor.sendToServer(new SlotClearMessage((byte) minus));
			inspected = null;
			return true;
		}
		UCharacters.SkillId sk = page == 0 ? skillAt(x, y) : null;
		if (sk != null) {
			inspected = null;
			// One press both selects the skill and starts a possible drag. Whether it counts as a
			// drag is decided on release.
			selected = sk;
			dragging = sk;
			pressX = mx;
			pressY = my;
			click();
			return true;
		}
		int slot = slotAt(x, y);
		if (slot >= 0) {
			if (selected != null) {
				assign(selected, slot);
				selected = null;
			} else {
				// show the slot's skill full text in the description panel
				inspected = UCharacters.skill(slotValue(slot));
			}
			return true;
		}
		// click on empty space deselects
		selected = null;
		inspected = null;
		return super.mouseClicked(mx, my, button);
	}

	@Override
	public boolean mouseReleased(double mx, double my, int button) {
		if (button == 0 && dragging != null) {
			int slot = slotAt(lx(mx), ly(my));
			// The slot is assigned only if the pointer moved more than 2px since the press. A
			// plain click keeps the skill selected so it can be clicked onto a slot instead.
			if (slot >= 0 && (Math.abs(mx - pressX) > 2 || Math.abs(my - pressY) > 2)) {
				assign(dragging, slot);
				selected = null;
			}
			// The drag ends on every left release, whether or not it landed on a slot.
			dragging = null;
			return true;
		}
		return super.mouseReleased(mx, my, button);
	}

	/**
	 * A locked skill only plays the refusal sound and sends nothing. Otherwise two button messages
	 * go out in a fixed order: the skill's button first, then 10 + slot (slots map to 10..15),
	 * along with the player's block position.
	 */
	private void assign(UCharacters.SkillId sk, int slot) {
		if (locked(sk)) {
			minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.VILLAGER_NO, 1));
			return;
		}
		// send the skill's button, then the slot's button (10 + slot)
		BlockPos p = minecraft.player.blockPosition();
		PacketDistributor.sendToServer(new AuraSkillMenuButtonMessage(sk.buttonId(), p.getX(), p.getY(), p.getZ()));
		PacketDistributor.sendToServer(new AuraSkillMenuButtonMessage(10 + slot, p.getX(), p.getY(), p.getZ()));
	}

	private void click() {
		minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1));
	}

	@Override
	public boolean keyPressed(int key, int scan, int mods) {
		// The menu key and the inventory key both close the screen.
		if (UCharacterScreenClient.KEY_MENU.matches(key, scan)
				|| minecraft.options.keyInventory.matches(key, scan)) {
			onClose();
			return true;
		}
		return super.keyPressed(key, scan, mods);
	}
}
