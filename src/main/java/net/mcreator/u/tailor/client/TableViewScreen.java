package net.mcreator.u.tailor.client;

import net.mcreator.u.tailor.CuttingTableBlockEntity;
import net.mcreator.u.tailor.CuttingTableMenu;
import net.mcreator.u.tailor.PatternScrollItem;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** The table, full screen: a wood strip holding the player inventory and a console
 *  column, with the 3D table above it. Clicks above the strip are picked onto the
 *  table surface. */
public class TableViewScreen extends AbstractContainerScreen<CuttingTableMenu> {

    private static final ResourceLocation WOOD = ScrollArt.tex("textures/block/cutting_table_side.png");

    private static final ResourceLocation PARTS = ScrollArt.tex("textures/gui/tailor/parts.png");

    /**
     * All offsets here are relative to colX() and sy0. The two tabs sit 15 px apart, so 13 px high
     * tabs leave a 2 px gap (6 + 13 = 19, and the next tab starts at 21).
     */
    static final int COL_W = 60, TAB_Y1 = 6, TAB_Y2 = 21, TAB_W = 50, TAB_H = 13, BTN_Y = 72, BTN_W = 48, BTN_H = 17;

    /**
     * Strip bounds in screen px. The right and bottom edges are exclusive, and layout() recomputes
     * them every frame.
     */
    private int sx0, sx1; // table strip, screen px
    private int sy0, sy1;

    public TableViewScreen(CuttingTableMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // The strip only shows the player's own inventory. The inventory label is
        // pushed off-screen so the wood has no text on it.
        this.imageWidth = 178;
        // Matches the strip height, since layout() sets sy1 = sy0 + 96.
        this.imageHeight = 96;
        this.titleLabelX = 8;
        this.titleLabelY = 3;
        this.inventoryLabelY = -1000;
    }

    @Override
    protected void init() {
        super.init();
        // layout() reads the table edges from TableView, so the view is opened first.
        TableView.open(menu.pos);
        layout();
    }

    /** Goes wide: this is the focus. Table from left edge to right edge, the console as
     *  a dark column on the right, the panel centred in the gap. */
    private void layout() {
        int tl = TableView.tableLeftX(), tr = TableView.tableRightX();
        if (tr - tl < 240) {
            // Too narrow: fall back to a 240 px strip centred on the screen.
            tl = width / 2 - 120;
            tr = width / 2 + 120;
        }
        sx0 = tl;
        sx1 = tr;
        // The strip starts at the table's front edge but is lifted so all 96 px stay on screen.
        // For example, with height 240 and frontY 200, sy0 is 144.
        sy0 = Math.min(TableView.frontY(), height - 96);
        sy1 = sy0 + 96;
        // Inventory centres over the table space, not the whole screen — otherwise it
        // lands under the console.
        leftPos = (sx0 + sx1 - COL_W) / 2 - imageWidth / 2;
        // Slot and label coordinates are panel-relative, so the panel's top matches the strip's
        // top.
        topPos = sy0;
    }

    private int colX() {
        // The console column spans sx1 - 60 to sx1, and its contents start 5 px in. With sx1 480
        // that is x 425.
        return sx1 - COL_W + 5;
    }

    private boolean inAbs(double mx, double my, int x, int y, int w, int h) {
        // Absolute screen coordinates, half-open, so the right and bottom edges miss.
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    @Override
    public void removed() {
        // Pairs with TableView.open() in init().
        TableView.close();
        super.removed();
    }

    private CuttingTableBlockEntity be() {
        // Null when there is no client level or the block at menu.pos is not a cutting table.
        // Every caller then skips its work.
        return minecraft != null && minecraft.level != null && minecraft.level.getBlockEntity(menu.pos) instanceof CuttingTableBlockEntity b ? b : null;
    }

    /** Panel-relative hit test. */
    private boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= leftPos + x && my >= topPos + y && mx < leftPos + x + w && my < topPos + y + h;
    }

    private void press(int id) {
        // Sends the id to the server-side menu. Ids used: 0 place held item, 1 take scroll, 2 to 4
        // take a spot's material, 5 craft, 6 switch mode, 7 take output.
        if (minecraft != null && minecraft.gameMode != null)
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    private void ui(net.minecraft.sounds.SoundEvent s, float pitch, float vol) {
        net.minecraft.client.Minecraft.getInstance().getSoundManager()
                .play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(s, pitch, vol));
    }

    private static boolean near(float[] l, float x, float z, float r) {
        // Compares squared distances, so the radius is inclusive. Radius 4.5 means 20.25. A null
        // pick never matches.
        return l != null && (l[0] - x) * (l[0] - x) + (l[1] - z) * (l[1] - z) <= r * r;
    }

    private static boolean onTable(float[] l) {
        // Table surface in pick coordinates: x from -16 to 16 and z from 0 to 32, inclusive.
        return l != null && l[0] >= -16 && l[0] <= 16 && l[1] >= 0 && l[1] <= 32;
    }

    private static boolean onScroll(float[] l) {
        // A box centred at (0, 18.5), covering x from -9 to 9 and z from 12.5 to 24.5.
        float hw = 9f, hd = 6f;
        return l != null && Math.abs(l[0] - 0f) <= hw && Math.abs(l[1] - 18.5f) <= hd;
    }

    /** Which spot the cursor is over, or -1. Spots follow the piece's materials. */
    private static int spotAt(float[] l, int count) {
        // Delegates so the screen and the block entity agree on spot positions.
        return CuttingTableBlockEntity.spotAt(l, count);
    }

    private static int spotAtOld(float[] l, int count) {
        for (int i = 0; i < count && i < 3; i++)
            if (near(l, CuttingTableBlockEntity.spot(i, count)[0], CuttingTableBlockEntity.spot(i, count)[1], 3.2f))
                return i;
        return -1;
    }

    /**
     * Returning false here keeps vanilla from treating the click as throwing the carried stack out
     * of the window.
     */
    @Override
    protected boolean hasClickedOutside(double mx, double my, int l, int t, int b) {
        // Clicks inside the strip, or above it over the table, never count as outside.
        return my >= sy0 && !inAbs(mx, my, sx0, sy0, sx1 - sx0, sy1 - sy0) && super.hasClickedOutside(mx, my, l, t, b);
    }

    /**
     * True only between a press that was not over the table and its release.
     */
    private boolean pressOutside;
    private double pressX, pressY;

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        var be = be();
        pressOutside = true; // cleared below for clicks on the table
        pressX = mx; // for telling a drag from a poke
        pressY = my;
        // The console hits lie inside the strip and return true, so vanilla slot handling never
        // sees them.
        if (button == 0 && be != null) {
            boolean busy = be.craftTicks > 0;
            if (inAbs(mx, my, colX(), sy0 + TAB_Y1, TAB_W, TAB_H)
                    || inAbs(mx, my, colX(), sy0 + TAB_Y2, TAB_W, TAB_H)) {
                // The upper tab is mode 0 (stitch) and the lower is mode 1 (copy), matching the
                // tab labels drawn in renderBg.
                int want = inAbs(mx, my, colX(), sy0 + TAB_Y1, TAB_W, TAB_H) ? 0 : 1;
                // No switch while crafting or on the active tab, but the click is still consumed.
                if (!busy && want != be.mode) {
                    press(6); // switch mode
                    ui(net.minecraft.sounds.SoundEvents.BOOK_PAGE_TURN, 1.3f, 0.6f);
                }
                return true;
            }
            if (inAbs(mx, my, colX(), sy0 + BTN_Y, BTN_W, BTN_H)) {
                if (be.ready()) {
                    press(5); // craft
                    ui(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK.value(), 1f, 0.5f);
                }
                return true;
            }
            if (my < sy0) { // over the table: everything here is for the table
                pressOutside = false; // suppress drag placement on this click
                float[] l = TableView.pick(mx, my);
                // Misses still return true, so clicks above the strip never reach vanilla
                // handling.
                if (!onTable(l)) return true;
                // Decorations react to clicks, but only with an empty hand.
                int deco = CuttingTableBlockEntity.decoAt(l);
                // With an item held, a decoration click falls through to placement instead.
                if (deco >= 0 && menu.getCarried().isEmpty()) {
                    CuttingTableBlockEntity.clientPoke.accept(be, deco);
                    return true;
                }
                // Pokes above still work while crafting; everything below does not.
                if (busy) return true;
                if (!menu.getCarried().isEmpty()) {
                    // Any held item is placed, even when over the output or scroll spot.
                    press(0); // place the held item
                    return true;
                }
                // The output spot is centred at (0, 28) with radius 4.5, the same area render()
                // uses for hover.
                if (near(l, 0, 28, 4.5f)) {
                    if (!be.output.isEmpty()) press(7); // take the output
                    else if (be.ready()) {
                        press(5); // craft from the table too
                        ui(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK.value(), 1f, 0.5f);
                    }
                    return true;
                }
                if (!be.scroll.isEmpty() && onScroll(l)) press(1); // take the scroll back
                return true;
            }
        }
        // Right-clicks above the strip are always consumed; material returns only when not
        // crafting.
        if (button == 1 && be != null && my < sy0) {
            // Right-click on a filled spot takes its material back.
            float[] l = TableView.pick(mx, my);
            if (be.craftTicks == 0 && onTable(l)) {
                int sp = spotAt(l, be.needs().size());
                // Spots 0 to 2 map to ids 2 to 4.
                if (sp >= 0 && !be.mats[sp].isEmpty()) press(2 + sp);
            }
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    /** Drag place: press outside the table with an item held, release over it. */
    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Vanilla release handling runs first regardless.
        boolean r = super.mouseReleased(mx, my, button);
        var be = be();
        // A deliberate drag onto the table places; a plain click doesn't.
        if (button == 0 && pressOutside && be != null && be.craftTicks == 0
                && !menu.getCarried().isEmpty() && my < sy0 && onTable(TableView.pick(mx, my))
                && Math.abs(mx - pressX) + Math.abs(my - pressY) > 6) {
            press(0);
        }
        // Reset so the next press starts fresh.
        pressOutside = false;
        return r;
    }

    /** The scene owns the screen: only the strip, no dim. */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Recomputed per frame so the strip follows TableView's current edges and the window size.
        layout();
        renderBg(g, pt, mx, my);
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        strip(g);
        var be = be();
        // Without a block entity, only the strip and slot frames are drawn.
        if (be == null) return;
        boolean busy = be.craftTicks > 0;

        // Tabs
        int cx = colX();
        tab(g, cx, sy0 + TAB_Y1, be.mode == 0, Component.translatable("gui.u_.cutting_table.tab_stitch"));
        tab(g, cx, sy0 + TAB_Y2, be.mode == 1, Component.translatable("gui.u_.cutting_table.tab_copy"));

        // Button
        boolean ready = be.ready();
        boolean hover = inAbs(mx, my, cx, sy0 + BTN_Y, BTN_W, BTN_H);
        // The sprite row on the 128x128 sheet is picked by state: not ready, hovered, or idle.
        g.blit(PARTS, cx, sy0 + BTN_Y, 0, !ready ? 82 : hover ? 65 : 48, BTN_W, BTN_H, 128, 128);
        Component lbl = Component.translatable(busy ? "gui.u_.cutting_table.busy"
                : be.mode == 1 ? "gui.u_.cutting_table.copy" : "gui.u_.cutting_table.stitch");
        g.drawString(font, lbl, cx + BTN_W / 2 - font.width(lbl) / 2, sy0 + BTN_Y + 5,
                !ready && !busy ? 0xFF7A6A58 : 0xFF3A2414, false);
        // Status text on the console column
        Component note = Component.translatable(busy ? "gui.u_.cutting_table.working"
                : be.scroll.isEmpty() ? "gui.u_.cutting_table.drop"
                : !be.output.isEmpty() ? "gui.u_.cutting_table.take_first"
                : ready ? "gui.u_.cutting_table.ready" : "gui.u_.cutting_table.need_mats");
        // 64 px at 0.75 scale is 48 px on screen, the button width. At most 3 lines are drawn.
        var lines = font.split(note, 64);
        g.pose().pushPose();
        // cx + 25 is sx1 - 30, the middle of the 60 px column.
        g.pose().translate(cx + 25f, sy0 + 40, 0);
        g.pose().scale(0.75f, 0.75f, 1f);
        for (int i = 0; i < lines.size() && i < 3; i++) {
            g.drawString(font, lines.get(i), -font.width(lines.get(i)) / 2, i * 10, 0xFFF0E2C4, true);
        }
        g.pose().popPose();

        if (TableView.ready() && !busy) {
            if (!be.output.isEmpty()) return; // the part is on the table; the 3D view shows it
            // Progress counts next to each material spot.
            var needs = be.needs();
            for (int i = 0; i < needs.size() && i < 3; i++) {
                var n = needs.get(i);
                float[] sp = CuttingTableBlockEntity.spot(i, needs.size());
                // Labels sit up and left of each spot: the text is right-aligned to the projected
                // point and raised 8 px.
                float[] at = TableView.project(sp[0] - 1.9f, sp[1] - 1.6f);
                boolean full = be.mats[i].getCount() >= n.count();
                String c = be.mats[i].getCount() + "/" + n.count();
                g.pose().pushPose();
                g.pose().translate(0, 0, 200); // above the 3D slot items
                g.drawString(font, c, Math.round(at[0]) - font.width(c), Math.round(at[1]) - 8,
                        full ? 0xFFB9E08A : 0xFFFFFFFF, true);
                g.pose().popPose();
            }
            return;
        }
    }

    private void strip(GuiGraphics g) {
        // Tiles cutting_table_side across the strip, scaled to the table's pixels per block.
        float tex = (float) (TableView.ppb() / 32.0);
        g.enableScissor(sx0, sy0, sx1, sy1);
        g.pose().pushPose();
        g.pose().translate(sx0, sy0, 0);
        g.pose().scale(tex, tex, 1);
        // One extra tile each way covers the partial edge tile; the scissor clips the overflow.
        int tw = (int) Math.ceil((sx1 - sx0) / tex) + 32, th = (int) Math.ceil((sy1 - sy0) / tex) + 32;
        for (int y = 0; y < th; y += 32)
            for (int x = 0; x < tw; x += 32)
                g.blit(WOOD, x, y, 0, 0, 32, 32, 32, 32);
        g.pose().popPose();
        g.disableScissor();
        g.fill(sx0, sy0, sx1, sy1, 0x40140A04); // bake the wood into shadow
        g.fill(sx0, sy0, sx1, sy0 + 2, 0x90140A04); // darker rim along the top
        g.fill(sx0, sy1 - 1, sx1, sy1, 0xC0140A04);
        g.fill(sx0, sy0, sx0 + 1, sy1, 0xC0140A04);
        g.fill(sx1 - 1, sy0, sx1, sy1, 0xC0140A04);
        // Console column
        g.fill(sx1 - COL_W, sy0 + 3, sx1 - 3, sy1 - 3, 0x50140A04);
        // Slot frames for the player inventory, vanilla layout.
        for (int r = 0; r < 4; r++) for (int c = 0; c < 9; c++) {
            // 18 px pitch. Row 3 is pushed down 4 px to separate it from the three rows above.
            int x = leftPos + 8 + c * 18, y = topPos + 14 + r * 18 + (r == 3 ? 4 : 0);
            // Nested fills: an 18 px dark outline, a 17 px light square, then a 16 px dark face,
            // leaving a 1 px light edge right and bottom.
            g.fill(x - 1, y - 1, x + 17, y + 17, 0xFF2A1A0E);
            g.fill(x, y, x + 17, y + 17, 0xFF8A6440);
            g.fill(x, y, x + 16, y + 16, 0xFF3E2A1A);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        // Title only; the inventory label is pushed off-screen.
        g.drawString(font, title, titleLabelX, titleLabelY, 0xFFEADBC0, false);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Drawn first so the tooltips below land on top.
        super.render(g, mx, my, pt); // background + slots + labels
        var be = be();
        if (be == null) return;
        java.util.List<Component> tip = new java.util.ArrayList<>();
        int hs = -1;
        boolean ho = false;
        float[] l = my < sy0 ? TableView.pick(mx, my) : null; // no 3D tooltips over the strip
        // While crafting, hs stays -1 and ho false, so the hover highlight clears.
        if (l != null && be.craftTicks == 0) {
            var needs = be.needs();
            hs = spotAt(l, needs.size());
            ho = !be.output.isEmpty() && near(l, 0, 28, 4.5f);
            // Tooltips need an empty hand, but the hover still goes to TableView.
            if (menu.getCarried().isEmpty()) {
                if (ho) {
                    tip.add(be.output.getHoverName().copy().withStyle(net.minecraft.ChatFormatting.GOLD));
                    tip.add(Component.translatable("gui.u_.cutting_table.take_out").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
                } else if (hs >= 0) {
                    var n = needs.get(hs);
                    // An empty spot shows the needed item instead.
                    var show = be.mats[hs].isEmpty() ? new ItemStack(n.item()) : be.mats[hs];
                    tip.add(show.getHoverName().copy().append(" x" + n.count()));
                    if (!be.mats[hs].isEmpty()) tip.add(Component.translatable("gui.u_.cutting_table.take_back").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
                } else if (!be.scroll.isEmpty() && onScroll(l) && be.piece() != null) {
                    tip.add(be.piece().result().getDescription().copy().withStyle(net.minecraft.ChatFormatting.GOLD));
                    tip.add(Component.translatable("item.u_.pattern_scroll.uses", PatternScrollItem.uses(be.scroll), 3).withStyle(net.minecraft.ChatFormatting.GRAY));
                    tip.add(Component.translatable("gui.u_.cutting_table.take_scroll").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
                }
            }
        }
        // Called every frame so the highlight clears as soon as nothing is hovered.
        TableView.hover(hs, ho);
        // Table tooltips take precedence over slot tooltips.
        if (!tip.isEmpty()) g.renderComponentTooltip(font, tip, mx, my);
        else renderTooltip(g, mx, my);
    }

    private void tab(GuiGraphics g, int x, int y, boolean active, Component c) {
        // The sprite row is picked by the active state.
        g.blit(PARTS, x, y, 64, active ? 48 : 61, TAB_W, TAB_H, 128, 128);
        g.drawString(font, c, x + TAB_W / 2 - font.width(c) / 2, y + 3,
                active ? 0xFF3A2414 : 0xFFCDB89A, false);
    }
}
