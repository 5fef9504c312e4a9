/*
 * Holds one pattern scroll, three material stacks and one output stack, and runs a timed stitch
 * that turns the materials into the scroll's result piece or, in copy mode, a fresh scroll. World
 * clicks go through worldAction/useFromWorld, which first map the hit point into model-local
 * pixels. Menu clicks go through button. Both funnel into the same shared actions, which refuse
 * changes while craftTicks is positive and call sync to save and push state to clients. serverTick
 * walks craftTicks through the LAY..DONE phases, playing sounds and syncing at phase boundaries,
 * then finish consumes the materials, fills output and wears the scroll. On the client, clientTick
 * advances its own copy of the clock and loadAdditional only snaps it on large drift, also
 * stamping placedAt/outAt and snapshotting the mats for the animation.
 */
package net.mcreator.u.tailor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class CuttingTableBlockEntity extends BlockEntity implements MenuProvider {
    /* ===== Positions (model/local space) ===== */
    public static final float SHEET_X = 0f, SHEET_Z = 18.5f;
    public static final float SHEET_SCALE = 1.6f;
    public static final float PATTERN_Z = 19.2f;
    /**
     * Coordinates are model pixels (1/16 block) in the frame toLocal produces, so the output spot
     * at (0,28) is hit-tested with a 5-pixel radius in worldAction.
     */
    public static final float OUT_X = 0f, OUT_Z = 28f;
    public static final float SCISSORS_X = -13f, SCISSORS_Z = 15f;

    /** Loose mat i of n, Z = the PLAY AREA — below the sheet, above the rack. */
    public static float[] spot(int i, int count) {
        // Every mat sits at z 6.5 and only x depends on how many needs there are. For count 2,
        // index 0 lands at x 5.5 and index 1 at -5.5. For count 3 the default gives 10, 0, -10.
        // spotAt never asks past index 2.
        float z = 6.5f;
        float x = switch (count) {
            case 1 -> 0;
            case 2 -> i == 0 ? 5.5f : -5.5f;
            default -> 10f - 10f * i;                   // 10, 0, -10
        };
        return new float[]{x, z};
    }

    /* ===== Menu buttons ===== */
    public static final int BTN_PLACE = 0, BTN_SCROLL = 1, BTN_MAT0 = 2;
    /**
     * Mat buttons use ids 2, 3 and 4 (BTN_MAT0 + slot), which is why BTN_CRAFT starts at 5.
     */
    public static final int BTN_CRAFT = 5, BTN_MODE = 6, BTN_OUT = 7;
    /**
     * BTN_MODE flips the mode with 1 - mode, so only these two values ever occur through the menu.
     */
    public static final int MODE_STITCH = 0, MODE_COPY = 1;

    /** Server stitch phases, in ticks. */
    public static final int LAY = 30, CHALK = 75, CUT = 120, TRIM = 135, FINISH = 185, DONE = 210;

    public ItemStack scroll = ItemStack.EMPTY;
    public final ItemStack[] mats = {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY};
    public ItemStack output = ItemStack.EMPTY;
    public int mode = MODE_STITCH;
    /**
     * finish shifts entries one place toward the end and writes the new piece's colour id at index
     * 0, dropping the last one. The length stays 4.
     */
    public final int[] scraps = {0, 12, 8, -1};          // scrap colour history, newest first
    /**
     * startStitch writes 1. serverTick pre-increments, so its first processed tick is 2, and
     * finish writes 0 again at DONE.
     */
    public int craftTicks;                   // 0 idle; >0 crafting; 1 = "just-started" edge
    /**
     * Long.MIN_VALUE means never stamped. loadAdditional sets these only on the client, when a
     * scroll or output appears.
     */
    public long placedAt = Long.MIN_VALUE, outAt = Long.MIN_VALUE; // client stamps for entrance tweens

    /** Menu data: 0 = craft clock, 1 = mode. */
    public final ContainerData data = new ContainerData() {
        @Override
        public int get(int i) {
            // Index 0 is the craft clock and every other index reads mode. getCount of 2 limits
            // menu syncing to these two slots.
            return i == 0 ? craftTicks : mode;
        }

        @Override
        public void set(int i, int v) {
            // Writes go straight to the fields, so a client-side menu update overwrites craftTicks
            // directly.
            if (i == 0) craftTicks = v;
            else mode = v;
        }

        @Override
        public int getCount() {
            return 2;
        }
    };

    public CuttingTableBlockEntity(BlockPos pos, BlockState state) {
        super(TailorRegistry.TABLE_BE.get(), pos, state);
    }

    /* ===== Derived ===== */

    public SuitPatterns.Piece piece() {
        // Null means no scroll is placed. needs() then returns an empty list and finish only
        // clears the mats.
        return scroll.isEmpty() ? null : PatternScrollItem.piece(scroll);
    }

    public List<SuitPatterns.Need> needs() {
        SuitPatterns.Piece p = piece();
        if (p == null) return List.of();
        // Copy mode replaces the scroll's own material list with SuitPatterns.copyNeeds. In both
        // modes, need i pairs with mats[i].
        return mode == MODE_COPY ? SuitPatterns.copyNeeds(p) : p.needs();
    }

    public boolean ready() {
        List<SuitPatterns.Need> n = needs();
        if (n.isEmpty()) return false;
        // Only counts are compared here, because insert only ever adds items that match need i to
        // slot i.
        for (int i = 0; i < n.size(); i++) if (mats[i].getCount() < n.get(i).count()) return false;
        // A waiting output blocks the next stitch, so the finished piece must be taken first.
        return output.isEmpty() && craftTicks == 0;
    }

    /** All contained items — drop source. */
    public List<ItemStack> contents() {
        // The list holds the live stacks themselves, not copies.
        List<ItemStack> l = new ArrayList<>();
        if (!scroll.isEmpty()) l.add(scroll);
        for (ItemStack m : mats) if (!m.isEmpty()) l.add(m);
        if (!output.isEmpty()) l.add(output);
        return l;
    }

    /** Cursor-first, inventory-second, drop-last. */
    private static void give(Player p, AbstractContainerMenu menu, ItemStack s) {
        if (s.isEmpty()) return;
        // With a menu open and an empty cursor, the whole stack goes onto the cursor. Otherwise
        // Inventory.add takes what fits and only the remainder is dropped.
        if (menu != null && menu.getCarried().isEmpty()) {
            menu.setCarried(s);
        } else if (!p.getInventory().add(s)) {
            p.drop(s, false);
        }
    }

    private void returnMats(Player p) {
        for (int i = 0; i < 3; i++) {
            // Every slot is cleared afterwards, whether its stack went into the inventory or onto
            // the ground.
            if (!mats[i].isEmpty() && !p.getInventory().add(mats[i])) p.drop(mats[i], false);
            mats[i] = ItemStack.EMPTY;
        }
    }

    /* ===== Shared actions (menu screen + world clicks) ===== */

    boolean placeScroll(ItemStack held, Player player) {
        // No level, a running craft or an occupied sheet each reject the placement.
        if (level == null || craftTicks > 0 || !scroll.isEmpty()) return false;
        if (!(held.getItem() instanceof PatternScrollItem)) return false;
        // ensurePiece is called with the level random before the reveal check, so it runs even for
        // a scroll that is then refused with the unread message.
        PatternScrollItem.ensurePiece(held, level.random);
        if (!PatternScrollItem.revealed(held)) {
            player.displayClientMessage(Component.translatable("gui.u_.cutting_table.unread"), true);
            return false;
        }
        // Only one scroll leaves the held stack; the rest stays with the player.
        scroll = held.split(1);
        sound(SoundEvents.BOOK_PAGE_TURN, 0.9f, 0.75f);
        sync();
        return true;
    }

    boolean insert(ItemStack held, int prefer) {
        // Materials can't be added while a finished output is waiting.
        if (level == null || craftTicks > 0 || held.isEmpty() || !output.isEmpty()) return false;
        List<SuitPatterns.Need> n = needs();
        // Pass 0 tries only the preferred slot and pass 1 tries every slot in order. A prefer of
        // -1 from the menu, or a miss, makes pass 0 find nothing. Example: needs [wool x3, string
        // x1], held string, prefer 0. Pass 0 checks wool and fails, then pass 1 fills slot 1.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < n.size(); i++) {
                if (pass == 0 && i != prefer) continue;
                SuitPatterns.Need need = n.get(i);
                if (mats[i].getCount() < need.count() && held.is(need.item().asItem())) {
                    // Exactly one item moves per call.
                    ItemStack moved = held.split(1);
                    if (mats[i].isEmpty()) mats[i] = moved;
                    else mats[i].grow(1);
                    // Pitch climbs with the stack, e.g. the fourth item plays at 1.0 + 4 × 0.04 =
                    // 1.16.
                    sound(SoundEvents.WOOL_PLACE, 0.55f, 1.0f + mats[i].getCount() * 0.04f);
                    sync();
                    return true;
                }
            }
        }
        return false;
    }

    ItemStack takeOne(int i) {
        // Out-of-range slots, empty slots and a running craft all yield EMPTY without sound or
        // sync.
        if (i < 0 || i > 2 || mats[i].isEmpty() || craftTicks > 0) return ItemStack.EMPTY;
        ItemStack one = mats[i].split(1);
        // Swaps the drained stack for the shared EMPTY stack.
        if (mats[i].isEmpty()) mats[i] = ItemStack.EMPTY;
        sound(SoundEvents.WOOL_STEP, 0.5f, 1.3f);
        sync();
        return one;
    }

    ItemStack takeOutput() {
        // No craft guard is needed: output is only set by finish, after craftTicks is back to 0.
        ItemStack o = output;
        output = ItemStack.EMPTY;
        // Nothing waiting means no sound and no sync.
        if (!o.isEmpty()) {
            sound(SoundEvents.ARMOR_EQUIP_LEATHER.value(), 0.7f, 1.1f);
            sync();
        }
        return o;
    }

    ItemStack takeScroll(Player player) {
        if (scroll.isEmpty() || craftTicks > 0) return ItemStack.EMPTY;
        // The mats go back first because the needs they satisfy come from this scroll.
        returnMats(player);
        ItemStack s = scroll;
        scroll = ItemStack.EMPTY;
        sound(SoundEvents.BOOK_PAGE_TURN, 0.7f, 1.15f);
        sync();
        return s;
    }

    boolean startStitch() {
        if (!ready()) return false;
        // Any positive value starts both tick loops. ready already checked that no craft is
        // running and the output is empty.
        craftTicks = 1;
        sound(SoundEvents.UI_LOOM_SELECT_PATTERN, 0.8f, 1.0f);
        sync();
        return true;
    }

    /** Decorative click spots: model-local {x,z}. */
    public static final float[][] DECOS = {
            {14f, 30f}, {-14f, 30f}, {14f, 13f}, {SCISSORS_X, SCISSORS_Z}};
    /**
     * Returns the first decoration within 2.6 px, or -1. The index lines up with pokedAt, and
     * index 3 is the scissors spot.
     */
    public static int decoAt(float[] l) {
        for (int i = 0; i < DECOS.length; i++)
            if (near(l, DECOS[i][0], DECOS[i][1], 2.6f)) return i;
        return -1;
    }

    /* ===== Hit-testing (local space via rotY -block facing) ===== */

    public static final int W_NONE = 0, W_TAKE_OUT = 1, W_START = 2, W_INSERT = 3,
            W_TAKE_ONE = 4, W_PLACE_SCROLL = 5, W_TAKE_SCROLL = 6, W_POKE = 7;

    public int worldAction(ItemStack held, double wx, double wz) {
        float[] l = toLocal(wx, wz);
        // Decorations win over everything, even mid-craft.
        if (decoAt(l) >= 0) return W_POKE;
        // Every other action is refused while stitching.
        if (craftTicks > 0) return W_NONE;
        // The output spot serves both to take a result and to start a stitch. When neither
        // applies, the click falls through to the checks below.
        if (near(l, OUT_X, OUT_Z, 5f)) {
            if (!output.isEmpty()) return W_TAKE_OUT;
            if (ready()) return W_START;
        }
        // The spot is computed here but only read by the empty-hand branch.
        int sp = spotAt(l, needs().size());
        if (!held.isEmpty()) {
            // Without a scroll, a held item can only be a revealed scroll to place, because
            // needs() is empty until then.
            if (scroll.isEmpty()) return held.getItem() instanceof PatternScrollItem && PatternScrollItem.revealed(held) ? W_PLACE_SCROLL : W_NONE;
            List<SuitPatterns.Need> n = needs();
            // Any unfilled matching need counts, wherever the click landed; insert then prefers
            // the clicked spot.
            if (output.isEmpty())
                for (int i = 0; i < n.size(); i++)
                    if (held.is(n.get(i).item().asItem()) && mats[i].getCount() < n.get(i).count())
                        return W_INSERT;
            return W_NONE;
        }
        if (sp >= 0 && !mats[sp].isEmpty()) return W_TAKE_ONE;
        // The scroll is taken from a box ±9 px wide and ±6 px deep around the sheet centre (0,
        // 18.5).
        if (!scroll.isEmpty() && Math.abs(l[0] - SHEET_X) < 9f && Math.abs(l[1] - SHEET_Z) < 6f)
            return W_TAKE_SCROLL;
        return W_NONE;
    }

    void useFromWorld(Player player, ItemStack held, double wx, double wz) {
        if (level == null) return;
        float[] l = toLocal(wx, wz);
        // worldAction is re-evaluated here, and each action re-checks its own guards. W_POKE and
        // W_NONE fall to default.
        switch (worldAction(held, wx, wz)) {
            case W_TAKE_OUT -> toInventory(player, takeOutput());
            case W_START -> startStitch();
            case W_INSERT -> insert(held, spotAt(l, needs().size()));
            case W_TAKE_ONE -> toInventory(player, takeOne(spotAt(l, needs().size())));
            case W_PLACE_SCROLL -> placeScroll(held, player);
            case W_TAKE_SCROLL -> toInventory(player, takeScroll(player));
            default -> {}
        }
    }

    private static void toInventory(Player p, ItemStack s) {
        // Unlike give, this never uses the cursor.
        if (!s.isEmpty() && !p.getInventory().add(s)) p.drop(s, false);
    }

    public static boolean near(float[] l, float x, float z, float r) {
        // Compares squared distances, so no square root is taken. A point exactly on the radius
        // counts as a hit.
        return (l[0] - x) * (l[0] - x) + (l[1] - z) * (l[1] - z) <= r * r;
    }

    public static int spotAt(float[] l, int count) {
        // Capped at three because there are three mat slots. It tests the same positions spot lays
        // out, each with a 3.4 px radius, e.g. around (5.5, 6.5) for the first of two needs.
        for (int i = 0; i < count && i < 3; i++) {
            float[] s = spot(i, count);
            if (near(l, s[0], s[1], 3.4f)) return i;
        }
        return -1;
    }

    /** Game time of the last poke per deco spot. */
    public final long[] pokedAt = {Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE};

    /* ===== Menu-side button handling ===== */

    void button(int id, Player player, AbstractContainerMenu menu) {
        // Every button is ignored while a craft runs.
        if (level == null || craftTicks > 0) return;
        ItemStack carried = menu.getCarried();
        switch (id) {
            case BTN_PLACE -> {
                if (carried.isEmpty()) return;
                // placeScroll and insert split items off the carried stack in place. The shrunk
                // stack is then set back on the cursor, and those calls sync themselves.
                if (scroll.isEmpty()) placeScroll(carried, player);
                else insert(carried, -1);
                menu.setCarried(carried);
                return;
            }
            case BTN_SCROLL -> {
                if (scroll.isEmpty()) return;
                // Mirrors takeScroll but hands the scroll back cursor-first, and falls through to
                // the shared sync at the end.
                returnMats(player);
                ItemStack s = scroll;
                scroll = ItemStack.EMPTY;
                give(player, menu, s);
                sound(SoundEvents.BOOK_PAGE_TURN, 0.7f, 1.15f);
            }
            case BTN_MAT0, BTN_MAT0 + 1, BTN_MAT0 + 2 -> {
                int i = id - BTN_MAT0;
                if (mats[i].isEmpty()) return;
                // The cursor must be empty, or hold the same item with the same components and
                // have room. A matching 63 of 64 takes one more; a full 64 is refused.
                if (!carried.isEmpty() && (!ItemStack.isSameItemSameComponents(carried, mats[i])
                        || carried.getCount() >= carried.getMaxStackSize())) return;
                // takeOne syncs by itself, hence the early return below.
                ItemStack one = takeOne(i);
                if (carried.isEmpty()) menu.setCarried(one);
                else carried.grow(one.getCount());
                return;
            }
            case BTN_CRAFT -> {
                startStitch();
                return;
            }
            case BTN_MODE -> {
                // Mats go back because the need list differs between the two modes.
                returnMats(player);
                mode = 1 - mode;
                sound(SoundEvents.UI_BUTTON_CLICK.value(), 0.3f, 1.3f);
            }
            // Falls through to the trailing sync even when the output was empty.
            case BTN_OUT -> give(player, menu, takeOutput());
            default -> {
                // Unknown ids return before the sync.
                return;
            }
        }
        sync();
    }

    /* ===== Common ===== */

    private void sound(SoundEvent s, float vol, float pitch) {
        // With a null player, the sound is sent to everyone nearby, including whoever clicked.
        if (level != null) level.playSound(null, worldPosition, s, SoundSource.BLOCKS, vol, pitch);
    }

    private void sync() {
        setChanged();
        // Flag 3 both notifies neighbours and sends the block to clients, which delivers
        // getUpdatePacket.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    /* ===== Tick ===== */

    /** Client-side effects per stitch tick. */
    public static Consumer<CuttingTableBlockEntity> clientFx = be -> {};
    /** Client-side hook for a poked deco spot. */
    public static BiConsumer<CuttingTableBlockEntity, Integer> clientPoke = (be, i) -> {};

    /** Server tick only ever runs mid-stitch; schedules the stitch sounds and the finish. */
    static void serverTick(Level level, BlockPos pos, BlockState s, CuttingTableBlockEntity be) {
        if (be.craftTicks <= 0) return;
        // Pre-increment: the 1 from startStitch becomes 2 on the first tick, so ticks 2..210 run
        // and finish fires at 210.
        int t = ++be.craftTicks;
        SuitPatterns.Piece p = be.piece();
        // Without a piece, the SUIT sound set is used.
        PatternCategory cat = p == null ? PatternCategory.SUIT : p.category();
        boolean copy = be.mode == MODE_COPY;
        // One random value per tick jitters whichever pitch plays.
        float r = level.random.nextFloat();
        // LAY: materials thump down
        if (t < LAY) {
            // Since t starts at 2, this fires at 8, 15, 22 and 29.
            if (t % 7 == 1) be.sound(SoundEvents.WOOL_PLACE, 0.35f, 0.8f + r * 0.2f);
        // CHALK: you're marking the chalk up — bookish in copy mode
        } else if (t < CHALK) {
            if (t % 5 == 1) be.sound(copy ? SoundEvents.VILLAGER_WORK_CARTOGRAPHER : SoundEvents.BRUSH_GENERIC,
                    copy ? 0.20f : 0.35f, 1.5f + r * 0.3f);
        // CUT: snips — paper rustle in copy mode
        } else if (t < CUT) {
            if (t % 6 == 0) be.sound(copy ? SoundEvents.BOOK_PAGE_TURN : SoundEvents.SHEEP_SHEAR,
                    0.4f, 1.2f + r * 0.25f);
        // TRIM: the waste falls away
        } else if (t < TRIM) {
            // A single snap at t = 122, inside the 120..134 trim window.
            if (t == CUT + 2) be.sound(SoundEvents.WOOL_BREAK, 0.4f, 1.3f);
        // FINISH (part 1): forming up — beats differ per piece
        } else if (t < FINISH) {
            // k restarts at 0 when TRIM is reached, giving 50 ticks up to FINISH.
            int k = t - TRIM;
            if (copy) {
                if (k % 6 == 0) be.sound(SoundEvents.VILLAGER_WORK_CARTOGRAPHER, 0.25f, 1.3f + r * 0.2f);
            } else switch (cat) {
                case HAND -> { if (k % 7 == 3) be.sound(SoundEvents.CHAIN_PLACE, 0.45f, 1.6f + r * 0.2f); }
                case WAIST -> {
                    // The gold clink plays at k 6 (t 141), then chain hits at k 18, 24 … 48.
                    if (k == 6) be.sound(SoundEvents.ARMOR_EQUIP_GOLD.value(), 0.6f, 1.2f);
                    else if (k > 14 && k % 6 == 0) be.sound(SoundEvents.CHAIN_HIT, 0.4f, 1.7f);
                }
                case CAPE -> {
                    // Wool hits at k 0, 4 … 28, then one elytra sound at k 34. Since 34 % 4 is 2,
                    // the else branch is reached.
                    if (k % 4 == 0 && k < 30) be.sound(SoundEvents.WOOL_HIT, 0.45f, 1.4f + r * 0.3f);
                    else if (k == 34)
                        be.sound(SoundEvents.ARMOR_EQUIP_ELYTRA.value(), 0.5f, 1.3f);
                }
                default -> { if (k % 4 == 0) be.sound(SoundEvents.WOOL_HIT, 0.45f, 1.4f + r * 0.3f); }
            }
        // FINISH (part 2): shared finale
        } else if (t == FINISH + 2) {
            // Sounds at t 187; after that the clock runs silently until DONE.
            be.sound(SoundEvents.ARMOR_EQUIP_LEATHER.value(), 0.6f, 1.25f);
        }
        // Phase-boundary syncs; clients animate in between via clientFx
        if (t == LAY || t == CHALK || t == CUT || t == TRIM || t == FINISH) be.sync();
        // Uses >= so a clock loaded at or past DONE still finishes.
        if (t >= DONE) be.finish((ServerLevel) level, pos);
    }

    private void finish(ServerLevel level, BlockPos pos) {
        craftTicks = 0;
        SuitPatterns.Piece p = piece();
        // Materials are consumed even when there is no piece to make.
        for (int i = 0; i < 3; i++) mats[i] = ItemStack.EMPTY; // consumed
        if (p == null) {
            sync();
            return;
        }
        if (mode == MODE_COPY) {
            // Copy mode yields a new scroll, and neither wears the source nor records scraps.
            output = PatternScrollItem.make(p, true);
            sound(SoundEvents.BOOK_PUT, 0.9f, 1.1f); // paper whisper, not a metal chime
        } else {
            output = new ItemStack(p.result());
            sound(SoundEvents.ARMOR_EQUIP_LEATHER.value(), 1.0f, 0.9f);
            // Wear: dye provenance shifts into the scrap ladder; the pattern is gone once its uses run out
            for (int i = scraps.length - 1; i > 0; i--) scraps[i] = scraps[i - 1];
            scraps[0] = p.color().getId();
            // Each stitch costs one use. When it reaches zero, the scroll is destroyed with 22
            // paper particles at the sheet centre, 16.3 px up.
            int u = PatternScrollItem.uses(scroll) - 1;
            if (u <= 0) {
                Vec3 c = toWorld(0f, 16.3f, SHEET_Z);
                level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.PAPER)),
                        c.x, c.y, c.z, 22, 0.30, 0.02, 0.20, 0.04);
                sound(SoundEvents.BOOK_PUT, 1.0f, 1.6f);
                sound(SoundEvents.ITEM_BREAK, 0.5f, 1.7f);
                scroll = ItemStack.EMPTY;
            } else {
                PatternScrollItem.setUses(scroll, u);
            }
        }
        sync();
    }

    /** Client-side: advances the animation clock and fires effects for crafts that reach it. */
    static void clientTick(Level level, BlockPos pos, BlockState s, CuttingTableBlockEntity be) {
        if (be.craftTicks <= 0) return;
        // The client clock stops at DONE and keeps firing clientFx until the server's finish sync
        // loads craftTicks 0.
        if (be.craftTicks < DONE) be.craftTicks++;
        clientFx.accept(be);
    }

    /* ===== Menu provider ===== */

    public Component getDisplayName() {
        return Component.translatable("block.u_.cutting_table");
    }

    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new CuttingTableMenu(id, inv, this);
    }

    /* ===== Persistence & sync ===== */

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider regs) {
        super.saveAdditional(tag, regs);
        if (!scroll.isEmpty()) tag.put("Scroll", scroll.save(regs));
        ListTag l = new ListTag();
        // Empty slots are saved as empty compounds so list positions stay aligned with mats
        // indices.
        for (ItemStack m : mats) l.add(m.isEmpty() ? new CompoundTag() : m.save(regs));
        tag.put("Mats", l);
        if (!output.isEmpty()) tag.put("Out", output.save(regs));
        tag.putInt("Mode", mode);
        tag.putIntArray("Scraps", scraps);
        // Saving the clock lets a stitch in progress resume after reload.
        tag.putInt("Craft", craftTicks);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider regs) {
        super.loadAdditional(tag, regs);
        // The old values are captured before they are overwritten, so the client branch can spot
        // what just appeared.
        boolean hadScroll = !scroll.isEmpty(), hadOut = !output.isEmpty();
        int oldCraft = craftTicks;
        scroll = tag.contains("Scroll") ? ItemStack.parseOptional(regs, tag.getCompound("Scroll")) : ItemStack.EMPTY;
        // 10 is the compound tag type id. Missing or short lists leave the remaining slots EMPTY.
        ListTag l = tag.getList("Mats", 10);
        for (int i = 0; i < 3; i++)
            mats[i] = i < l.size() ? ItemStack.parseOptional(regs, l.getCompound(i)) : ItemStack.EMPTY;
        output = tag.contains("Out") ? ItemStack.parseOptional(regs, tag.getCompound("Out")) : ItemStack.EMPTY;
        mode = tag.getInt("Mode");
        if (tag.contains("Scraps")) {
            int[] sc = tag.getIntArray("Scraps");
            // Copies only as many entries as both arrays have.
            for (int i = 0; i < scraps.length && i < sc.length; i++) scraps[i] = sc[i];
        }
        int c = tag.getInt("Craft");
        if (level != null && level.isClientSide) {
            long now = level.getGameTime();
            if (!hadScroll && !scroll.isEmpty()) placedAt = now;
            if (!hadOut && !output.isEmpty()) outAt = now;
            // Snapshot the rack at craft start so the animation can show mats being consumed
            if (c > 0 && oldCraft == 0) {
                List<ItemStack> fr = new ArrayList<>();
                for (ItemStack m : mats) fr.add(m.copy());
                craftingMats = fr;
            }
            // Clock rides the predicted client tick; only snap on big drift (resync/join)
            craftTicks = c == 0 ? 0 : (Math.abs(oldCraft - c) <= 6 && oldCraft != 0 ? oldCraft : c);
        } else craftTicks = c;
    }

    /** The pre-craft mat snapshot (client-side, during animation). */
    public List<ItemStack> craftingMats = List.of();

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider regs) {
        // Clients get the full saved state, which loadAdditional reads.
        return saveWithoutMetadata(regs);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // create builds its payload from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /* ===== Local/world space ===== */

    /** World x/z → model-local {x,z} in pixels, undoing the block facing. */
    public float[] toLocal(double wx, double wz) {
        double x = wx - worldPosition.getX(), z = wz - worldPosition.getZ();
        // Each quarter turn maps block-unit (x, z) to (z, 1 - x) before scaling to pixels. For
        // EAST, offset (0.25, 0.5) becomes (0.5, 0.75), i.e. (8, 12) px.
        for (int q = 0; q < turns(); q++) { double nx = z, nz = 1 - x; x = nx; z = nz; }
        return new float[]{(float) (x * 16), (float) (z * 16)};
    }

    /** Model-local position in pixels → world, for particles. */
    public Vec3 toWorld(float lx, float ly, float lz) {
        double x = lx / 16.0, z = lz / 16.0;
        // This is the inverse step of toLocal, (x, z) to (1 - z, x), so a round trip returns the
        // same point. Height is only scaled.
        for (int q = 0; q < turns(); q++) { double nx = 1 - z, nz = x; x = nx; z = nz; }
        return new Vec3(worldPosition.getX() + x, worldPosition.getY() + ly / 16.0, worldPosition.getZ() + z);
    }

    private int turns() {
        // NORTH and any other facing need no turn.
        return switch (getBlockState().getValue(CuttingTableBlock.FACING)) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
    }
}
