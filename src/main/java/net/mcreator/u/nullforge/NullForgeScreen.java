/*
 * Draws a forge screen in which the player knocks cells out of a 5x5 grid, then casts the result.
 * Left clicks and drags on the grid, and clicks on the reset and craft buttons, go to the server
 * as container button ids. The server answers through the menu's broken mask, fluid amounts and
 * craft ticks, which are read again every frame. Cells knocked locally are kept in a pending mask
 * and merged with the server mask until the server confirms them, so the grid updates at once. The
 * merged mask picks the matched shape, and the shape drives the craft button state, the output
 * preview, the highlighted list row and the tooltips.
 */
package net.mcreator.u.nullforge;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.u.nullwater.Nullwater;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;

import org.joml.Matrix4f;

public class NullForgeScreen extends AbstractContainerScreen<NullForgeMenu> {

	/**
	 * BG is sampled as a 256x256 sheet. PARTS is 256x128: cell sprites sit at v=0, reset states at
	 * v=16, craft states at v=34, and the gauge, bar overlays and list outline at v=56.
	 */
	private static final ResourceLocation BG =
			ResourceLocation.fromNamespaceAndPath("u_", "textures/gui/null_forge.png");
	private static final ResourceLocation PARTS =
			ResourceLocation.fromNamespaceAndPath("u_", "textures/gui/null_forge_parts.png");

	// ---- layout in GUI pixels ----
	private static final int GAUGE_X = 10, GAUGE_Y = 20, GAUGE_W = 12, GAUGE_H = 72;
	/**
	 * Cell i has its top-left corner at GRID + (i%5, i/5) * PITCH. PITCH is one more than CELL,
	 * which leaves a 1px gap that cellAt treats as outside the grid.
	 */
	private static final int GRID_X = 32, GRID_Y = 18, PITCH = 15, CELL = 14;
	/**
	 * The reset button is 18x18; that size is written inline wherever it is hit-tested or drawn.
	 * OUTW is the corner of the output preview, and the item is drawn 5px inside it.
	 */
	private static final int RESET_X = 114, RESET_Y = 18, CRAFT_X = 114, CRAFT_Y = 74, CRAFT_W = 44, CRAFT_H = 18, OUTW_X = 114, OUTW_Y = 42;
	private static final int SCHEMA_X = 165, SCHEMA_Y = 18; // 18px row pitch
	/**
	 * Both reservoir bars share the same row and size and differ only in X.
	 */
	private static final int WBAR_X = 52, LBAR_X = 98, BAR_Y = 102, BAR_W = 20, BAR_H = 14;

	// Cells knocked locally but not yet confirmed by the server; each bit is
	// dropped once the server reports it broken.
	private int pending;

	// Swipe-to-knock: press a cell then drag to knock further cells in
	// one motion.
	private int lastDragCell = -1;

	/**
	 * The image is 216x222 and the label positions are fixed to match the background texture.
	 */
	public NullForgeScreen(NullForgeMenu menu, Inventory inv, Component title) {
		super(menu, inv, title);
		this.imageWidth = 216;
		this.imageHeight = 222;
		this.titleLabelX = 10;
		this.titleLabelY = 6;
		this.inventoryLabelX = 28;
		this.inventoryLabelY = 129;
	}

	/**
	 * Drops pending bits the server now reports, then returns the union. For example, server
	 * 0b0100 with pending 0b0110 leaves pending at 0b0010 and returns 0b0110. It is called many
	 * times per frame, which is harmless because repeating it changes nothing.
	 */
	private int broken() {
		int b = menu.broken();
		pending &= ~b;
		return b | pending;
	}

	private boolean crafting() {
		return menu.craftTicks() > 0;
	}

	/** The cell under the cursor, or -1 if outside the 5x5 grid. */
	private int cellAt(double mx, double my) {
		// The floor is taken before the int cast so that a point half a pixel left of the grid
		// gives -1 and is rejected. A plain cast would truncate it to 0 and land in column 0.
		int x = (int) Math.floor(mx) - leftPos - GRID_X;
		int y = (int) Math.floor(my) - topPos - GRID_Y;
		// The grid spans 0..74 on each axis, and a remainder of 14 is a gap pixel. For example,
		// x=44 gives 44%15=14 and is outside, while x=45 is column 3.
		if (x < 0 || y < 0 || x >= PITCH * 5 || y >= PITCH * 5 || x % PITCH >= CELL || y % PITCH >= CELL)
			return -1;
		// Row-major index: x=20, y=35 gives column 1, row 2, so cell 11.
		return (y / PITCH) * 5 + (x / PITCH);
	}

	/**
	 * A half-open rectangle test, with x and y relative to the GUI's top-left corner.
	 */
	private boolean in(double mx, double my, int x, int y, int w, int h) {
		return mx >= leftPos + x && my >= topPos + y && mx < leftPos + x + w && my < topPos + y + h;
	}

	/**
	 * Returns null when crafting is allowed, otherwise the reason. Both the click handler and the
	 * renderer use this same test, so the button looks disabled exactly when a click would be
	 * ignored.
	 */
	private Component blocker() {
		return NullForgeBlockEntity.blocker(NullShapes.match(broken()), menu.water(), menu.lava(),
				menu.nul(), menu.getSlot(NullForgeBlockEntity.SLOT_OUT).getItem(), menu.craftTicks());
	}

	/**
	 * Cells send their own index 0..24 as the id; reset and craft send the block entity's button
	 * constants.
	 */
	private void press(int id) {
		if (minecraft != null && minecraft.gameMode != null)
			minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
	}

	private void ui(SoundEvent s, float pitch, float vol) {
		Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(s, pitch, vol));
	}

	/**
	 * A cell that already shows as broken, whether confirmed or pending, is never sent again, so
	 * each click or swipe pass sends at most one request per cell.
	 */
	private void knock(int cell) {
		if (cell < 0 || crafting() || ((broken() >> cell) & 1) != 0)
			return;
		// The bit is set before sending so the grid draws the cell broken in this same frame.
		pending |= 1 << cell;
		press(cell);
		// The pitch varies between 1.3 and 1.7 so repeated knocks don't sound identical.
		ui(SoundEvents.AMETHYST_CLUSTER_BREAK, 1.3F + (float) Math.random() * 0.4F, 0.5F);
	}

	@Override
	public boolean mouseClicked(double mx, double my, int button) {
		if (button == 0) {
			// A click on a cell starts a swipe by recording it. Returning true keeps the container
			// from also treating the click as a slot click.
			int c = cellAt(mx, my);
			if (c >= 0) {
				knock(c);
				lastDragCell = c;
				return true;
			}
			// The reset area swallows the click even when reset is unavailable. Clearing pending
			// stops locally knocked cells from showing again after the server resets.
			if (in(mx, my, RESET_X, RESET_Y, 18, 18)) {
				if (!crafting() && broken() != 0) {
					pending = 0;
					press(NullForgeBlockEntity.BTN_RESET);
					ui(SoundEvents.UI_BUTTON_CLICK.value(), 1.2F, 0.4F);
				}
				return true;
			}
			if (in(mx, my, CRAFT_X, CRAFT_Y, CRAFT_W, CRAFT_H)) {
				if (blocker() == null) {
					press(NullForgeBlockEntity.BTN_CRAFT);
					ui(SoundEvents.UI_BUTTON_CLICK.value(), 0.8F, 0.5F);
				}
				return true;
			}
		}
		return super.mouseClicked(mx, my, button);
	}

	@Override
	public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
		// Only drags that began on a cell swipe. Gap pixels give -1 and are skipped, and
		// re-entering the same cell does nothing until the cursor reaches another cell.
		if (button == 0 && lastDragCell >= 0) {
			int c = cellAt(mx, my);
			if (c >= 0 && c != lastDragCell) {
				knock(c);
				lastDragCell = c;
			}
			return true;
		}
		return super.mouseDragged(mx, my, button, dx, dy);
	}

	@Override
	public boolean mouseReleased(double mx, double my, int button) {
		// Any button release ends a swipe and is consumed.
		if (lastDragCell >= 0) {
			lastDragCell = -1;
			return true;
		}
		return super.mouseReleased(mx, my, button);
	}

	@Override
	protected void renderBg(GuiGraphics g, float partial, int mx, int my) {
		int L = leftPos, T = topPos;
		g.blit(BG, L, T, 0, 0, imageWidth, imageHeight, 256, 256);

		// NUL: the fluid rises from the bottom of the gauge. Sprite-tiled so
		// the texture animates.
		float nf = Math.min(1f, menu.nul() / 4000f);
		// Fill height is proportional to 4000 mB, capped at full. For example, 1000 mB gives
		// 0.25*72 = 18px, drawn from 54px down the gauge; the PARTS overlay is then blitted on top
		// as a frame.
		int nh = Math.round(GAUGE_H * nf);
		fluid(g, Nullwater.SOURCE.get(), L + GAUGE_X, T + GAUGE_Y + GAUGE_H - nh, GAUGE_W, nh, 0xFF8CE6D2);
		g.blit(PARTS, L + GAUGE_X, T + GAUGE_Y, 0, 56, GAUGE_W, GAUGE_H, 256, 128);

		// Water and lava reservoirs, filled from the left.
		int ww = Math.round(BAR_W * Math.min(1f, menu.water() / 4000f));
		// Bars grow from the left: 2000 mB of water gives 10 of the 20 pixels.
		fluid(g, Fluids.WATER, L + WBAR_X, T + BAR_Y, ww, BAR_H, 0xFF3F76E4);
		g.blit(PARTS, L + WBAR_X, T + BAR_Y, 12, 56, BAR_W, BAR_H, 256, 128);

		int lw = Math.round(BAR_W * Math.min(1f, menu.lava() / 4000f));
		// A white tint leaves the lava texture uncoloured.
		fluid(g, Fluids.LAVA, L + LBAR_X, T + BAR_Y, lw, BAR_H, 0xFFFFFFFF);
		g.blit(PARTS, L + LBAR_X, T + BAR_Y, 12, 56, BAR_W, BAR_H, 256, 128);

		// Fragment grid. While crafting, the intact cells glow with heat.
		int broken = broken();
		// No hover highlight is drawn while crafting, because cells cannot be knocked then.
		int hover = crafting() ? -1 : cellAt(mx, my);
		int ct = menu.craftTicks();
		// Animation time counts in ticks plus the partial tick so the glow moves smoothly between
		// server updates.
		float time = ct > 0 ? ct + partial : 0f;
		for (int i = 0; i < 25; i++) {
			int x = L + GRID_X + (i % 5) * PITCH, y = T + GRID_Y + (i / 5) * PITCH;
			boolean b = ((broken >> i) & 1) != 0;
			// Sprite column: intact 0, intact hovered 14, broken 28, broken hovered 42.
			int u = (b ? 2 * CELL : 0) + (i == hover ? CELL : 0);
			g.blit(PARTS, x, y, u, 0, CELL, CELL, 256, 128);
			if (!b && ct > 0) {
				// Heat ramps up over 30 ticks, then fades out over 12.
				float heat = time < 30f ? time / 30f : Math.max(0f, 1f - (time - 30f) / 12f);
				// At time 15, heat is 0.5, which gives an outer alpha of 85 and a core alpha of
				// 0.25*120 = 30. The same values return at time 36 as the glow fades.
				int a = (int) (heat * 170f);
				if (a > 0)
					g.fill(x, y, x + CELL, y + CELL, (a << 24) | 0xFF5A14);
				// Squaring the heat makes the inner glow appear later and fade sooner than the
				// outer one.
				int core = (int) (heat * heat * 120f);
				if (core > 0)
					g.fill(x + 3, y + 3, x + CELL - 3, y + CELL - 3, (core << 24) | 0xFFC850);
			}
		}
		// Steam starts at tick 30 and is passed time measured from that point.
		if (ct >= 30)
			steam(g, broken, time - 30f);

		// RESET
		boolean canReset = !crafting() && broken != 0;
		// Reset sprite state: 0 normal, 1 hovered, 2 disabled, each 18px across the sheet.
		int rs = !canReset ? 2 : in(mx, my, RESET_X, RESET_Y, 18, 18) ? 1 : 0;
		g.blit(PARTS, L + RESET_X, T + RESET_Y, rs * 18, 16, 18, 18, 256, 128);

		// CAST / HEATING / QUENCH, with a progress fill while crafting
		boolean canCast = blocker() == null;
		// The crafting state (3) takes precedence over disabled and hover.
		int cs = crafting() ? 3 : !canCast ? 2 : in(mx, my, CRAFT_X, CRAFT_Y, CRAFT_W, CRAFT_H) ? 1 : 0;
		g.blit(PARTS, L + CRAFT_X, T + CRAFT_Y, cs * CRAFT_W, 34, CRAFT_W, CRAFT_H, 256, 128);
		if (crafting()) {
			// The 40px bar fills over 60 ticks, so time 45 gives 30px. Its colour switches from
			// orange to teal at tick 30, together with the label.
			int pw = (int) (40 * Math.min(1f, time / 60f));
			int col = time < 30f ? 0x90FF6A1A : 0x908CE6D2;
			g.fill(L + CRAFT_X + 2, T + CRAFT_Y + CRAFT_H - 4, L + CRAFT_X + 2 + pw, T + CRAFT_Y + CRAFT_H - 2, col);
		}
		Component label = Component.translatable(crafting()
				? (time < 30f ? "gui.u_.null_forge.heating" : "gui.u_.null_forge.quench")
				: "gui.u_.null_forge.craft");
		// The disabled label is grey and drawn without a shadow.
		int lc = cs == 2 ? 0xFF5E6878 : 0xFFE6FFFA;
		g.drawString(font, label, L + CRAFT_X + (CRAFT_W - font.width(label)) / 2, T + CRAFT_Y + 5, lc, cs != 2);

		// Output preview: the shape's result, shaded, while the output slot
		// is empty.
		NullShapes shape = crafting()
				? NullShapes.byIndex(menu.craftShape())
				: NullShapes.match(broken);
		if (shape != null && menu.getSlot(NullForgeBlockEntity.SLOT_OUT).getItem().isEmpty()) {
			ItemStack r = shape.result();
			g.renderFakeItem(r, L + OUTW_X + 5, T + OUTW_Y + 5);
			g.pose().pushPose();
			g.pose().translate(0, 0, 250); // over the fake item's own Z
			// The shade is darker (alpha A0) before a cast and lighter (60) during one.
			g.fill(L + OUTW_X + 5, T + OUTW_Y + 5, L + OUTW_X + 21, T + OUTW_Y + 21,
					crafting() ? 0x60181C24 : 0xA0181C24);
			g.pose().popPose();
		}

		// Shape list: each result with its mini pattern; the current shape
		// is outlined.
		NullShapes now = NullShapes.match(broken);
		NullShapes[] all = NullShapes.values();
		for (int i = 0; i < all.length; i++) {
			int x = L + SCHEMA_X, y = T + SCHEMA_Y + i * 18;
			// Outlines the shape the grid currently matches, and also the shape being crafted.
			if (all[i] == now || (crafting() && i == menu.craftShape()))
				g.blit(PARTS, x - 1, y - 1, 40, 56, 44, 17, 256, 128);
			g.renderFakeItem(all[i].result(), x + 1, y);
			// Mini pattern, offset by its bounds.
			int m = all[i].mask, w = 0, h = 0;
			// Finds the pattern's bounding box in cells: a mask of cells 0, 1, 5 and 6 gives w=2,
			// h=2.
			for (int c = 0; c < 25; c++)
				if (((m >> c) & 1) != 0) {
					w = Math.max(w, c % 5 + 1);
					h = Math.max(h, c / 5 + 1);
				}
			// Centres the pattern on the 3px mini grid: w=2 gives (5-2)*3/2 = 4px of offset.
			int ox = (5 - w) * 3 / 2, oy = (5 - h) * 3 / 2;
			// Draws the faint 5x5 dot backdrop without offset; the lit cells are then drawn on top
			// with the centring offset.
			for (int c = 0; c < 25; c++)
				g.fill(x + 22 + c % 5 * 3, y + 1 + c / 5 * 3, x + 24 + c % 5 * 3, y + 3 + c / 5 * 3, 0x40000000);
			for (int c = 0; c < 25; c++)
				if (((m >> c) & 1) != 0)
					g.fill(x + 22 + ox + c % 5 * 3, y + 1 + oy + c / 5 * 3, x + 24 + ox + c % 5 * 3,
							y + 3 + oy + c / 5 * 3, 0xFF8CE6D2);
		}
	}

	/** Wispy vapour drifting up through each intact cell during the quench. */
	private void steam(GuiGraphics g, int broken, float t) {
		// Puff start times spread over [0, 15) ticks after the quench begins, and each puff lives
		// 16 ticks.
		float span = 12f * 2.5f;
		for (int i = 0; i < 25; i++) {
			if (((broken >> i) & 1) != 0)
				continue;
			for (int k = 0; k < 3; k++) {
				// The seed depends only on the cell and puff index, so the puffs keep the same
				// positions from frame to frame.
				int seed = i * 31 + k * 17;
				float start = (seed % 11) / 11f * span * 0.5f;
				float life = t - start;
				if (life < 0 || life > 16f)
					continue;
				float f = life / 16f;
				int x = leftPos + GRID_X + (i % 5) * PITCH + 3 + seed % 8;
				// Each puff starts 8px into the cell and rises 1.4px per tick. Its alpha falls
				// from 150 to 0 over its life.
				int y = (int) (topPos + GRID_Y + (i / 5) * PITCH + 8 - life * 1.4f);
				int s = 2 + (int) (f * 2); // swells as it disperses
				int a = (int) ((1f - f) * 150f);
				g.fill(x, y, x + s, y + s, (a << 24) | 0xE8F2F4);
			}
		}
	}

	/** Sprite-tile a fluid's still texture into a rect, animation included. */
	private void fluid(GuiGraphics g, Fluid f, int x, int y, int w, int h, int tint) {
		// Empty tanks produce zero-width or zero-height rectangles and draw nothing.
		if (w <= 0 || h <= 0)
			return;
		IClientFluidTypeExtensions ext = IClientFluidTypeExtensions.of(f);
		TextureAtlasSprite sp = Minecraft.getInstance()
				.getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(ext.getStillTexture());
		// Pending GuiGraphics batches are flushed before raw tesselator drawing so that earlier
		// blits stay underneath the fluid.
		g.flush();
		RenderSystem.setShaderTexture(0, InventoryMenu.BLOCK_ATLAS);
		RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
		RenderSystem.enableBlend();
		Matrix4f m = g.pose().last().pose();
		BufferBuilder bb = Tesselator.getInstance()
				.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
		// The tint's alpha byte is ignored; every vertex is fully opaque.
		int r = (tint >> 16) & 0xFF, gr = (tint >> 8) & 0xFF, b = tint & 0xFF;
		// Tiles are 16px and stacked upward from the bottom edge, so a partial tile sits at the
		// top. For example, h=18 gives a 16px tile and then a 2px tile.
		for (int ty = 0; ty < h; ty += 16) {
			int th = Math.min(16, h - ty);
			for (int tx = 0; tx < w; tx += 16) {
				int tw = Math.min(16, w - tx);
				float u0 = sp.getU0(), v0 = sp.getV0();
				// The UVs cover only the tw/16 and th/16 share of the sprite, so partial tiles are
				// cropped instead of squashed.
				float u1 = sp.getU(tw / 16f), v1 = sp.getV(th / 16f);
				int x0 = x + tx, y1 = y + h - ty, y2 = y1 - th;
				bb.addVertex(m, x0, y1, 0).setUv(u0, v1).setColor(r, gr, b, 255);
				bb.addVertex(m, x0 + tw, y1, 0).setUv(u1, v1).setColor(r, gr, b, 255);
				bb.addVertex(m, x0 + tw, y2, 0).setUv(u1, v0).setColor(r, gr, b, 255);
				bb.addVertex(m, x0, y2, 0).setUv(u0, v0).setColor(r, gr, b, 255);
			}
		}
		BufferUploader.drawWithShader(bb.buildOrThrow());
		RenderSystem.disableBlend();
	}

	@Override
	protected void renderLabels(GuiGraphics g, int mx, int my) {
		// Labels are redrawn in custom colours without shadows.
		g.drawString(font, this.title, this.titleLabelX, this.titleLabelY, 0xFFCFEFE8, false);
		g.drawString(font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0xFF9AA4B4, false);
	}

	@Override
	public void render(GuiGraphics g, int mx, int my, float partial) {
		// Slot item tooltips come from renderTooltip. The custom tooltip below is built
		// separately, from whichever region the else-if chain matches first.
		super.render(g, mx, my, partial);
		this.renderTooltip(g, mx, my);

		List<Component> tip = new ArrayList<>();
		if (in(mx, my, GAUGE_X, GAUGE_Y, GAUGE_W, GAUGE_H)) {
			tip.add(Component.translatable("block.u_.nullwater").withStyle(ChatFormatting.DARK_AQUA));
			tip.add(Component.literal(menu.nul() + " / 4000 mB").withStyle(ChatFormatting.GRAY));
			tip.add(Component.translatable("gui.u_.null_forge.pipe_hint").withStyle(ChatFormatting.DARK_GRAY));
		} else if (in(mx, my, WBAR_X, BAR_Y, BAR_W, BAR_H)) {
			tip.add(Component.translatable("block.minecraft.water").withStyle(ChatFormatting.BLUE));
			tip.add(Component.literal(menu.water() + " / 4000 mB").withStyle(ChatFormatting.GRAY));
		} else if (in(mx, my, LBAR_X, BAR_Y, BAR_W, BAR_H)) {
			tip.add(Component.translatable("block.minecraft.lava").withStyle(ChatFormatting.GOLD));
			tip.add(Component.literal(menu.lava() + " / 4000 mB").withStyle(ChatFormatting.GRAY));
		} else if (in(mx, my, RESET_X, RESET_Y, 18, 18)) {
			tip.add(Component.translatable("gui.u_.null_forge.reset"));
		} else if (in(mx, my, CRAFT_X, CRAFT_Y, CRAFT_W, CRAFT_H)) {
			// Shows the matched shape's result name, if any, then either the blocking reason in
			// red or the ready line in green.
			Component why = blocker();
			NullShapes s = NullShapes.match(broken());
			if (s != null)
				tip.add(s.result().getHoverName().copy().withStyle(ChatFormatting.AQUA));
			if (why != null)
				tip.add(why.copy().withStyle(ChatFormatting.RED));
			else
				tip.add(Component.translatable("gui.u_.null_forge.ready").withStyle(ChatFormatting.GREEN));
		} else if (cellAt(mx, my) >= 0 && !crafting()) {
			tip.add(Component.translatable("gui.u_.null_forge.cell").withStyle(ChatFormatting.GRAY));
		} else {
			// A hovered list row shows the result with its count when above one, then the NUL cost
			// for that shape and the fixed water and lava costs.
			NullShapes[] all = NullShapes.values();
			for (int i = 0; i < all.length; i++) {
				if (in(mx, my, SCHEMA_X - 1, SCHEMA_Y - 1 + i * 18, 44, 17)) {
					ItemStack r = all[i].result();
					tip.add(r.getHoverName().copy()
							.append(r.getCount() > 1 ? " x" + r.getCount() : "")
							.withStyle(ChatFormatting.AQUA));
					tip.add(Component.translatable("gui.u_.null_forge.cost", all[i].nullCost(), NullShapes.WATER_COST, NullShapes.LAVA_COST)
							.withStyle(ChatFormatting.GRAY));
				}
			}
		}
		if (!tip.isEmpty())
			g.renderComponentTooltip(font, tip, mx, my);

	}
}
