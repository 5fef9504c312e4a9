package net.mcreator.u.client.ui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.mcreator.u.network.UModVariables;
import net.mcreator.u.skill.SkillUseClientState;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * The always-on in-game skill panel: one track of the active character's six slots at the
 * screen's right edge, showing each slot's icon, cooldown, stacks and charge, plus a keycap
 * tag in the theme's own colors.
 *
 * Reads only client-side state already on the player, so it sends nothing over the network.
 * Hidden with the rest of the GUI (F1) and behind any screen except chat.
 */
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class USkillHud {
    private USkillHud() {}

    // hud.png is the full 56x204 art with the panel at (13,24); the fx overlay is a
    // 16-frame vertical strip of the same size.
    private static final int HW = 56;
    private static final int HH = 204;
    private static final int OX = 13;
    private static final int OY = 24;
    /**
     * px = w - TW places the art's left at w - 43, so its 56px width runs 13px past the right
     * screen edge.
     */
    private static final int TW = OX + 17; // panel width 30
    private static final int TH = 172;     // panel height

    /** Slot plates inside the panel art (panel-local). */
    private static final int SX = 4;
    private static final int SY = 13;
    private static final int SP = 25;
    private static final int SS = 22;

    private static final int FRAMES = 16;
    private static final int FLASH = 8;

    private static final Map<String, Long> ANIM_START = new HashMap<>();
    /**
     * Resource presence cached per location, misses included. Nothing in this class clears it.
     */
    private static final Map<ResourceLocation, Boolean> TEX = new HashMap<>();

    private static boolean has(ResourceLocation rl) {
        return rl != null && TEX.computeIfAbsent(rl,
                k -> Minecraft.getInstance().getResourceManager().getResource(k).isPresent());
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Advances the HUD clock while a level is loaded and the game is not paused.
        Minecraft mc = Minecraft.getInstance();
        // The clock stops while paused, freezing cooldown timers shown on the HUD.
        if (mc.level != null && !mc.isPaused()) SkillUseClientState.tickClock();
    }

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui || mc.player.isSpectator()) return;
        // Chat is the one screen that keeps the HUD visible.
        if (mc.screen != null && !(mc.screen instanceof ChatScreen)) return;

        UModVariables.PlayerVariables v = mc.player.getData(UModVariables.PLAYER_VARIABLES);
        UCharacters.Info info = UCharacters.get(v.ActiveCharacter);
        // With no active character nothing is drawn, charge bar included.
        if (info == UCharacters.NONE) return;
        UTheme t = info.theme();

        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth(), h = g.guiHeight();
        // Vertically centered, lifted 12px, then kept at least 26 so the art top (py - OY) stays
        // 2px below the screen edge, and the panel bottom 2px above the lower edge. On a 240-tall
        // GUI, (240-172)/2-12 = 22, raised to 26. When the screen is too short, the lower bound
        // wins.
        int px = w - TW, py = Mth.clamp((h - TH) / 2 - 12, 26, Math.max(26, h - TH - 2));
        // HUD clock plus the partial tick, frozen while paused.
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // now is in ticks, matching cdEnd, so cooldown math below is tick-based. Left unchanged
        // while paused so bars do not creep.
        double now = SkillUseClientState.clock() + (mc.isPaused() ? 0 : pt);
        RenderSystem.enableBlend();
        // Blending is needed for the alpha fills and translucent art. Every path after this
        // reaches disableBlend, so early returns belong above it.
        RenderSystem.defaultBlendFunc();

        ResourceLocation base = has(t.hud()) ? t.hud() : UTheme.NEUTRAL.hud();
        if (has(base)) g.blit(base, px - OX, py - OY, 0, 0, HW, HH, HW, HH);
        if (has(t.hudFx())) {
            // Animated overlay: 16-frame strip at 80 ms per frame.
            int f = (int) ((Util.getMillis() / 80) % 16);
            // Source v offset into a strip FRAMES * HH (3264px) tall.
            g.blit(t.hudFx(), px - OX, py - OY, 0, f * HH, HW, HH, HW, FRAMES * HH);
        }

        // State is only meaningful for the character whose slots are on the bar — during a
        // switch (or with another character selected) show the bindings as idle.
        Map<String, SkillUseClientState.Slot> states = v.ActiveCharacter.equals(SkillUseClientState.character()) ? SkillUseClientState.slots() : Map.of();
        Font font = mc.font;
        for (int i = 0; i < 6; i++) {
            int sx = px + SX;
            int sy = py + SY + SP * i;
            UCharacters.SkillId sk = UCharacters.skill(slotValue(v, i));
            SkillUseClientState.Slot st = sk == null ? null : states.get(sk.id());
            // Java binds && tighter than ||, so this reads (state engaged or on) or (slot bound
            // and predicted); a prediction alone lights a slot even when the state map is empty.
            boolean live = st != null && (st.engaged || st.on) || sk != null && SkillUseClientState.predicted(mc.player, sk.id());

            if (sk != null) icon(g, info, sk, sx, sy, live, "hud" + i);

            if (st != null) {
                // Cooldown with no stacks left: a dark curtain over the plate, lowering as the
                // cooldown runs out, with the remaining time drawn on top.
                double left = st.cdEnd - now;
                // The curtain shows only at zero or negative stacks. A stacks value of -1 has no
                // readout (see below), so single-use skills also get the curtain.
                boolean curtain = left > 0 && st.cdTotal > 0 && st.stacks <= 0;
                if (curtain) {
                    // Fraction of the cooldown still left, capped at 1. With cdTotal 100 and 40
                    // ticks left, 0.4 of the 20px interior (8px) is covered.
                    curtain(g, sx, sy, (float) Math.min(1.0, left / (double) st.cdTotal));
                    String s = seconds(left);
                    // sx + 11 is the plate interior's center. The width minus 1 drops the glyph
                    // trailing column so the text centers on its ink.
                    g.drawString(font, s, sx + 11 - (font.width(s) - 1) / 2, sy + 7, 0xFFFFFFFF, true);
                } else if (left > 0 && st.cdTotal > 0) {
                    // Cooldown while stacks remain: a slim progress line along the plate's bottom.
                    float k = 1f - (float) Math.min(1.0, left / (double) st.cdTotal);
                    g.fill(sx + 1, sy + 20, sx + 21, sy + 21, 0x90000000);
                    fillW(g, sx + 1, sy + 20, 20f * k, 1, 0xFF000000 | tip(t));
                } else if (st.cdEnd > 0 && -left < 8) {
                    // Just-readied pop: the rim brightens and recedes over 8 ticks.
                    int a = (int) (255 * (1 + left / 8));
                    rim(g, sx, sy, (a << 24) | 0xFFF4D8);
                }
                // Stacks readout for multi-use skills, top-right.
                if (st.stacks >= 0) {
                    String n = String.valueOf(st.stacks);
                    g.drawString(font, n, sx + SS - 2 - font.width(n), sy + 1, st.stacks > 0 ? 0xFFFFE6A8 : 0xFFB06050, true);
                }
                // Charge progress fills the plate's underside as a left-to-right gradient.
                if (st.charge >= 0) {
                    // Dark backing rows 18-20, with the ramp drawn only on row 19.
                    g.fill(sx + 1, sy + 18, sx + 21, sy + 21, 0xC0000000);
                    int cw = Math.round(20 * st.charge);
                    for (int k = 0; k < cw; k++) {
                        g.fill(sx + 1 + k, sy + 19, sx + 2 + k, sy + 20,
                                ramp(t)[Math.min(ramp(t).length - 1, k * ramp(t).length / 20)]);
                    }
                }
            }
            if (live) {
                // Active: the slot's rim pulses in the theme's select color.
                float pulse = 0.65f + 0.35f * Mth.sin((float) (now * 0.31));
                rim(g, sx, sy, ((int) (255 * pulse) << 24) | (t.select() & 0xFFFFFF));
            }

            keycap(g, font, px - 1, sy + 11, UCharacterScreen.keyName(i), sk != null, t);
        }

        chargeBar(g, w, h, states, t);
        RenderSystem.disableBlend();
    }

    /**
     * "1.9" / "11" ... under 3 seconds shows one decimal, 3 seconds and up whole seconds
     * (rounded up).
     */
    static String seconds(double ticksLeft) {
        double sec = ticksLeft / 20.0;
        // Locale.ROOT keeps '.' as the decimal separator. 38 ticks gives "1.9"; 210 ticks (10.5 s)
        // gives "11".
        return sec >= 3.0 ? String.valueOf((int) Math.ceil(sec)) : String.format(Locale.ROOT, "%.1f", sec);
    }

    /**
     * Dark curtain over the plate's lower k fraction, with a partially transparent line at
     * its leading edge so the movement reads as continuous rather than stepping by pixels.
     */
    private static void curtain(GuiGraphics g, int sx, int sy, float k) {
        // Grows from the plate's bottom up. k = 0.43 gives 8.6: 8 full rows at alpha 0xB0, then
        // one row at 176 * 0.6 = 105.
        float hh = Mth.clamp(k, 0f, 1f) * 20f;
        int full = (int) hh;
        if (full > 0) g.fill(sx + 1, sy + 21 - full, sx + 21, sy + 21, 0xB0000000);
        float frac = hh - full;
        // 176 equals the 0xB0 curtain alpha, so the partial row blends into the full rows.
        if (frac > 0.01f && full < 20) {
            g.fill(sx + 1, sy + 20 - full, sx + 21, sy + 21 - full, ((int) (176 * frac)) << 24);
        }
    }

    /** A width-scaled fill with its partial pixel drawn at the matching alpha. */
    private static void fillW(GuiGraphics g, int x, int y, float w, int h, int argb) {
        int full = (int) w;
        if (full > 0) g.fill(x, y, x + full, y + h, argb);
        float frac = w - full;
        if (frac > 0.01f) {
            // The partial pixel scales the color's own alpha. w = 12.5 at alpha 255 puts a
            // 127-alpha pixel after 12 solid ones.
            g.fill(x + full, y, x + full + 1, y + h,
                    (((int) (((argb >>> 24) & 0xFF) * frac)) << 24) | (argb & 0xFFFFFF));
        }
    }

    // -- charge bar ------------------------------------------------------------------------

    // Smoothed shown value and fade alpha of the charge bar: fades in quickly, out more slowly.
    private static float barShown = -1f, barAlpha;
    private static long barLast;

    /**
     * A theme-styled charge gauge centered under the crosshair while any engaged slot is
     * charging, with per-theme fill effects and end caps.
     */
    private static void chargeBar(GuiGraphics g, int w, int h, Map<String, SkillUseClientState.Slot> states, UTheme t) {
        // -1 means no engaged slot is charging. Otherwise the highest charge wins.
        float target = -1f;
        for (SkillUseClientState.Slot st : states.values()) {
            if (st.engaged && st.charge >= 0) target = Math.max(target, st.charge);
        }
        long now0 = Util.getMillis();
        // The step is capped at 0.1 s so the first call (barLast 0) or a long stall cannot jump
        // the fade or the smoothing.
        float dt = Math.min(0.1f, (now0 - barLast) / 1000f);
        barLast = now0;
        // Fades in at 8 per second (about 125 ms) and out at 5 per second (200 ms). The bar keeps
        // drawing during the fade-out using the last barShown.
        barAlpha = Mth.clamp(barAlpha + (target >= 0 ? dt * 8f : -dt * 5f), 0f, 1f);
        // Snaps on first appearance, then eases toward the target at rate 14/s. At dt 0.016 each
        // frame closes about 22% of the gap.
        if (target >= 0) barShown = barShown < 0 ? target : barShown + (target - barShown) * Math.min(1f, dt * 14f);
        // Resetting to -1 makes the next appearance snap instead of easing from a stale value.
        if (barAlpha <= 0f) { barShown = -1f; return; }

        int bw = 61;
        // On a 320-wide GUI, x0 = 160 - 30 = 130. The 57px interior (iw) sits 2px inside the 61px
        // frame.
        int x0 = w / 2 - bw / 2, y0 = h / 2 + 9;
        int iw = bw - 4;
        // Shifting a full 255 into the top byte gives a negative int; OR-ing in the RGB still
        // forms the right ARGB.
        int a = (int) (barAlpha * 255) << 24;
        int fillW = Math.round(iw * Mth.clamp(barShown, 0f, 1f));
        int[] ramp = ramp(t);
        boolean sol = t == UTheme.SOLARION, ana = t == UTheme.ANASTASIA, red = t == UTheme.REDOLANT,
                hel = t == UTheme.HELIOSERA, bol = t == UTheme.BOLTBINDER, cam = t == UTheme.CAMARA;
        g.fill(x0, y0, x0 + bw, y0 + 5, a | (t.outline() & 0xFFFFFF));
        g.fill(x0 + 1, y0 + 1, x0 + bw - 1, y0 + 4, a | (t.keyOff() & 0xFFFFFF));

        // Per-column ramp index along the fill, nudged per theme; themes other than Solarion
        // and Anastasia also get a moving glint. Camara draws its fill separately.
        float spot = (now0 % 1300L) / 1300f * (fillW + 12) - 6;
        // Camara skips this loop entirely; coal draws its fill.
        for (int i = 0; i < fillW && !cam; i++) {
            // The ramp index comes from the column's position across the full interior width iw,
            // not fillW. A half-full bar therefore shows only the darker half of the ramp.
            int idx = i * ramp.length / iw;
            if (sol) {
                if (Mth.sin(now0 / 55f + i * 0.55f) > 0.55f) idx++;            // flaring plates
            } else if (ana) {
                if (Mth.sin(now0 / 38f + i * 0.83f) + 0.5f * Mth.sin(now0 / 23f - i * 1.7f) > 0.85f) idx++; // flickering steps
                if (i > fillW - 4) idx += 1;                                   // hotter tip
            } else if (hel) {
                // A skipped column leaves the keyOff channel color showing, which forms the gap.
                if (i % 7 == 6) continue;                                      // gaps
                else if (i % 7 == 0) idx++;                                    // bright hairline
            }
            if (!sol && !ana) {                                                // moving glint
                float d = Math.abs(i - spot);
                if (d < 3) idx += d < 1.2f ? 2 : 1;
            }
            // The theme nudges and the glint can push idx up to 3 past its base, so it must be
            // clamped before indexing.
            idx = Mth.clamp(idx, 0, ramp.length - 1);
            int col = ramp[idx] & 0xFFFFFF;
            g.fill(x0 + 2 + i, y0 + 2, x0 + 3 + i, y0 + 3, a | col);
            // Heliosera, Boltbinder and Redolant add shaded rows above and below the center line.
            if (hel) {
                g.fill(x0 + 2 + i, y0 + 1, x0 + 3 + i, y0 + 2, a | (ramp[Math.min(ramp.length - 1, idx + 1)] & 0xFFFFFF));
                g.fill(x0 + 2 + i, y0 + 3, x0 + 3 + i, y0 + 4, a | (ramp[Math.max(0, idx - 2)] & 0xFFFFFF));
            } else if (bol) {
                g.fill(x0 + 2 + i, y0 + 1, x0 + 3 + i, y0 + 2, a | (ramp[Math.max(0, idx - 2)] & 0xFFFFFF));
                g.fill(x0 + 2 + i, y0 + 3, x0 + 3 + i, y0 + 4, a | (ramp[Math.max(0, idx - 3)] & 0xFFFFFF));
            } else if (red) {
                g.fill(x0 + 2 + i, y0 + 1, x0 + 3 + i, y0 + 2, a | (ramp[Math.max(0, idx - 1)] & 0xFFFFFF));
                g.fill(x0 + 2 + i, y0 + 3, x0 + 3 + i, y0 + 4, a | (ramp[Math.max(0, idx - 2)] & 0xFFFFFF));
            }
        }

        // Anastasia: low flames along the fill's top and embers rising from the head.
        if (ana && fillW > 0) flames(g, x0, y0, fillW, ramp, now0);
        // Boltbinder: a jagged bolt across the fill, with sparks off the head while full.
        if (bol && fillW > 0) bolt(g, x0, y0, fillW, barShown >= 0.999f, now0);
        // Camara: a smoldering coal fill with ash falling and an ember at the head.
        if (cam && fillW > 0) coal(g, x0, y0, fillW, iw, ramp, now0);

        // Theme-specific end caps on both sides of the channel.
        if (sol) {
            for (int sx : new int[]{x0 - 3, x0 + bw}) {
                g.fill(sx, y0 - 1, sx + 3, y0 + 6, a | 0x1a0306);
                g.fill(sx, y0, sx + 3, y0 + 5, a | 0x96181f);
                g.fill(sx, y0, sx + 3, y0 + 1, a | 0xcc3a38);
                g.fill(sx + (now0 / 120 % 3 == 0 ? 1 : 0), y0 + 2, sx + 2, y0 + 3, a | 0x5e0a12);
            }
        } else if (ana) {
            for (int s = 0; s < 2; s++) {
                int sx = s == 0 ? x0 - 3 : x0 + bw;
                float glow = 0.5f + 0.5f * Mth.sin(now0 / 160f + s * 2.1f);
                g.fill(sx, y0 - 1, sx + 3, y0 + 6, a | 0x80606);
                g.fill(sx, y0, sx + 3, y0 + 5, a | 0x382c29);
                g.fill(sx, y0, sx + 3, y0 + 1, a | 0x76605a);
                g.fill(sx, y0 + 4, sx + 3, y0 + 5, a | 0x1b1615);
                g.fill(sx + 1, y0 + 2, sx + 2, y0 + 3, a | lerp(0xCE2E1A, 0xFFDC5C, glow));
                // Dim glow around the center pixel.
                g.fill(sx + 1, y0 + 1, sx + 2, y0 + 2, ((int) (barAlpha * glow * 150)) << 24 | 0xF47620);
                g.fill(sx + 1, y0 + 3, sx + 2, y0 + 4, ((int) (barAlpha * glow * 110)) << 24 | 0xF47620);
            }
        } else if (red) {
            for (int s = 0; s < 2; s++) {
                int sx = s == 0 ? x0 - 5 : x0 + bw;
                g.fill(sx + 1, y0 - 1, sx + 4, y0 + 6, a | 0x7080d);
                g.fill(sx, y0, sx + 5, y0 + 5, a | 0x7080d);
                g.fill(sx + 1, y0, sx + 4, y0 + 5, a | 0xc9a34a);
                g.fill(sx + 1, y0, sx + 3, y0 + 1, a | 0xf0da96);
                g.fill(sx + 1, y0 + 4, sx + 4, y0 + 5, a | 0x8a6a28);
                g.fill(sx + 2, y0 + 2, sx + 3, y0 + 3, a | ((now0 / 400 % 4 == 0) ? 0xE04A3A : 0xA3322A));
            }
        } else if (hel) {
            // Stepped flower-shaped caps with an occasional twinkle.
            int[][] cols = {{-1, 5}, {0, 4}, {1, 3}, {2, 2}};
            for (int s = 0; s < 2; s++) {
                int dir = s == 0 ? -1 : 1, bx = s == 0 ? x0 - 1 : x0 + bw;
                for (int i = 0; i < cols.length; i++) {
                    int cx = bx + dir * i;
                    g.fill(cx, y0 + cols[i][0] - 1, cx + 1, y0 + cols[i][1] + 2, a | 0x60504);
                }
                g.fill(bx + dir * 4, y0 + 2, bx + dir * 4 + 1, y0 + 3, a | 0x60504);
                for (int i = 0; i < cols.length; i++) {
                    int cx = bx + dir * i;
                    for (int y = cols[i][0]; y <= cols[i][1]; y++) {
                        int c = y < 2 ? 0xFFE9B8 : y == 2 ? 0xFFC23D : 0xB07818;
                        if (i == 0 && y != 2) c = y < 2 ? 0xE0A030 : 0x7A5010;
                        g.fill(cx, y0 + y, cx + 1, y0 + y + 1, a | c);
                    }
                }
                float tw = Mth.sin(now0 / 210f + s * 3f);
                if (tw > 0.6f) g.fill(bx + dir * 3, y0 + 2, bx + dir * 3 + 1, y0 + 3,
                        ((int) (barAlpha * (tw - 0.6f) / 0.4f * 255)) << 24 | 0xFFFFFF);
            }
            // Petals drift up off the fill.
            for (int i = 0; i < 3; i++) {
                if (fillW <= 4) break;
                float ph = ((now0 + i * 433L) % 1100L) / 1100f;
                // Petals start at 15%, 52% and 89% of the fill width. The sine makes each fade in
                // and out over its 1.1 s cycle.
                int mx = x0 + 2 + (int) ((i * 0.37f + 0.15f) * fillW), al = (int) (barAlpha * Mth.sin(ph * 3.1415927f) * 220);
                int my = y0 - 1 - (int) (ph * 3);
                g.fill(mx, my, mx + 1, my + 1, (al << 24) | 0xFFF2C8);
            }
        } else if (bol) {
            // Post caps that flash bright every ~630 ms.
            boolean hot = (now0 / 70L) % 9 == 0;
            for (int s = 0; s < 2; s++) {
                int sx = s == 0 ? x0 - 3 : x0 + bw;
                g.fill(sx, y0 - 3, sx + 3, y0 + 6, a | 0x8090f);
                g.fill(sx + 1, y0 - 1, sx + 2, y0 + 5, a | (hot ? 0xF6D0BA : 0xC06A4E));
                g.fill(sx, y0 - 2, sx + 3, y0, a | (hot ? 0xFFF0E6 : 0xE28460));
                g.fill(sx, y0 - 2, sx + 1, y0 - 1, a | (hot ? 0xFFFFFF : 0xF6B08A));
                g.fill(sx, y0 + 4, sx + 3, y0 + 5, a | 0x6c3226);
            }
        } else if (cam) {
            // Clamp-shaped caps with a slowly glowing hinge and teeth above and below.
            for (int s = 0; s < 2; s++) {
                int dir = s == 0 ? -1 : 1;
                int sx = s == 0 ? x0 - 3 : x0 + bw;
                float glow = 0.5f + 0.5f * Mth.sin(now0 / 420f + s * 2.4f);
                g.fill(sx, y0 - 1, sx + 3, y0 + 6, a | 0x60508);         // plate
                g.fill(sx, y0, sx + 3, y0 + 5, a | 0x26212b);
                g.fill(sx, y0, sx + 3, y0 + 1, a | 0x483e4c);            // top edge
                g.fill(sx + (s == 0 ? 0 : 2), y0 + 1, sx + (s == 0 ? 1 : 3), y0 + 4, a | 0x1b181f); // outer shade
                g.fill(sx, y0 + 4, sx + 3, y0 + 5, a | 0x121015);        // bottom edge
                g.fill(sx + 1, y0 + 2, sx + 2, y0 + 3, a | lerp(0x7A1E07, 0xFF6A1A, glow)); // hinge
                int ox = s == 0 ? sx - 1 : sx + 3;
                g.fill(ox, y0 - 2, ox + 1, y0, a | 0x1b181f);            // upper tooth
                g.fill(ox + dir, y0 - 3, ox + dir + 1, y0 - 2, a | 0x26212b); // upper tooth tip
                g.fill(ox, y0 + 5, ox + 1, y0 + 7, a | 0x1b181f);        // lower tooth
                g.fill(ox + dir, y0 + 7, ox + dir + 1, y0 + 8, a | 0x121015); // lower tooth tip
            }
        } else {
            for (int sx : new int[]{x0 - 2, x0 + bw}) {
                g.fill(sx, y0, sx + 2, y0 + 5, a | 0x6070b);
                g.fill(sx, y0 + 1, sx + 2, y0 + 4, a | 0x5c667a);
                g.fill(sx, y0 + 1, sx + 2, y0 + 2, a | 0xb4bece);
            }
        }

        // Leading head pixel in the theme's tip color; Heliosera and Anastasia add a
        // flickering fringe around it.
        if (fillW > 0) {
            // The head sits on the last filled column (fill columns run x0+2 .. x0+1+fillW) and
            // overdraws it.
            int tx = x0 + 1 + fillW;
            g.fill(tx, y0 + 1, tx + 1, y0 + 4, a | tip(t));
            if (hel || ana) {
                float fl = 0.5f + 0.5f * Mth.sin(now0 / 70f);
                g.fill(tx, y0, tx + 1, y0 + 1, ((int) (barAlpha * fl * 200)) << 24 | tip(t));
                g.fill(tx + 1, y0 + 2, tx + 2, y0 + 3, ((int) (barAlpha * fl * 160)) << 24 | pulse(t));
            }
        }

        // At full charge the lines above and below the channel pulse in the theme's pulse color.
        if (barShown >= 0.999f) {
            float pulse = 0.5f + 0.5f * Mth.sin(now0 / 90f);
            int pc = ((int) (barAlpha * pulse * 200)) << 24 | pulse(t);
            g.fill(x0, y0 - 1, x0 + bw, y0, pc);
            g.fill(x0, y0 + 5, x0 + bw, y0 + 6, pc);
        }
    }

    /**
     * Boltbinder: a jagged bolt along the fill whose path is re-rolled every 70 ms; while full,
     * a short spark sometimes climbs off the head.
     */
    private static void bolt(GuiGraphics g, int x0, int y0, int fillW, boolean full, long now) {
        // The seed changes every 70 ms. Between changes, hash returns the same values, so the bolt
        // path holds still for that window.
        int seed = (int) (now / 70L);
        int aw = ((int) (barAlpha * 255)) << 24;
        // The bolt sits on rows 1-3, jumping to a new row after a run of 2-4 pixels; the
        // vertical jump is drawn in a pale blue.
        int row = 1 + Math.floorMod(hash(seed, 0), 3);
        int run = 0;
        for (int k = 0; k < fillW; k++) {
            if (run <= 0) {
                int nr = 1 + Math.floorMod(hash(seed, k + 1), 3);
                for (int y = Math.min(row, nr); y <= Math.max(row, nr); y++)
                    g.fill(x0 + 2 + k, y0 + y, x0 + 3 + k, y0 + y + 1, aw | 0xD6DAFF);
                row = nr;
                run = 2 + Math.floorMod(hash(seed, k + 97), 3);
            }
            run--;
            g.fill(x0 + 2 + k, y0 + row, x0 + 3 + k, y0 + row + 1, aw | 0xFFFFFF);
        }
        if (full && Math.floorMod(hash(seed, 7), 4) == 0) {
            int x = x0 + 1 + fillW, y = y0;
            // A four-pixel spark climbing upward, wandering sideways and fading.
            for (int i = 0; i < 4; i++) {
                int nx = x + Math.floorMod(hash(seed, 20 + i), 3) - 1;
                g.fill(nx, y - 1, nx + 1, y, ((int) (barAlpha * (1 - i * 0.2f) * 255)) << 24 | (i == 0 ? 0xFFFFFF : 0xD6DAFF));
                x = nx; y--;
            }
        }
    }

    /**
     * Integer mixing hash. Multiplications wrap on int overflow, and equal inputs always give
     * equal outputs, which the animations rely on to stay steady between seed steps.
     */
    private static int hash(int a, int b) {
        int n = a * 374761393 + b * 668265263;
        n = (n ^ (n >>> 13)) * 1274126177;
        return n ^ (n >>> 16);
    }

    // -- Camara charge bar -----------------------------------------------------------------
    /**
     * Every pixel is hashed from its column shifted by a slow clock, so the coal pattern
     * regenerates in steps and drifts; the middle row always glows, the outer rows show
     * glowing cracks (more as the charge fills) or dark coal.
     */
    private static final long SHIFT_MS = 620L;     // period of the pattern shift, in ms

    private static void coal(GuiGraphics g, int x0, int y0, int fillW, int iw, int[] ramp, long now) {
        int aw = ((int) (barAlpha * 255)) << 24;
        // Hashing i - shift makes the pattern move one column right every 620 ms, not reshuffle.
        int shift = (int) (now / SHIFT_MS);
        int flick = (int) (now / 140L);
        // More of the outer rows open into glowing cracks as the charge fills.
        float depth = 0.25f + 0.6f * Mth.clamp(barShown, 0f, 1f);
        int[] pile = ramp;
        for (int i = 0; i < fillW; i++) {
            float depthX = (float) i / iw; // hotter toward the head
            for (int r = 1; r <= 3; r++) {
                int h = Math.floorMod(hash(i - shift, r * 31), 100);
                int p;
                if (r == 2) { // glowing middle row, hottest near the head
                    float glow = 0.15f + depthX * 0.55f
                            + (h / 100f) * 0.45f + (i > fillW - 4 ? 0.3f : 0f);
                    if (Math.floorMod(hash(i * 7 + r, flick), 100) < 7) glow += 0.25f; // brief flare
                    // glow can reach 1.7 with every bonus applied, so the index is clamped.
                    p = pile[Mth.clamp((int) (glow * (pile.length - 1)), 0, pile.length - 1)];
                } else {
                    // The open chance is a percentage of h (0..99). On a full bar at the head,
                    // depth 0.85 and depthX near 1 give about 85%.
                    boolean open = h < depth * 100f * (0.55f + 0.45f * depthX);
                    if (!open) { // dark coal
                        int f = Math.floorMod(hash(i - shift, r * 53 + 5), 4);
                        p = r == 1 ? (f == 0 ? 0x483E4C : f == 1 ? 0x26212B : 0x352D3A)
                                : (f == 0 ? 0x121015 : 0x1B181F);
                    } else { // glowing crack
                        float s = 0.05f + depthX * 0.4f + (h / 100f) * 0.3f;
                        // The clamp stops at length-2, so cracks never use the brightest ramp
                        // color, which stays unique to the middle row.
                        p = pile[Mth.clamp((int) (s * (pile.length - 1)), 0, pile.length - 2)];
                    }
                }
                g.fill(x0 + 2 + i, y0 + r, x0 + 3 + i, y0 + r + 1, aw | (p & 0xFFFFFF));
            }
        }
        // Ash specks falling below the channel behind the head.
        for (int i = 0; i < 3; i++) {
            if (fillW <= 3) break;
            // The 517 ms offsets stagger the three specks within their 1.4 s cycle.
            float phase = ((now + i * 517L) % 1400L) / 1400f;
            int ex = x0 + 1 + fillW - (int) (phase * 2f) - i * 5 + (int) (Mth.sin(phase * 9f + i) * 1.5f);
            int ey = y0 + 5 + (int) (phase * 6f);
            g.fill(ex, ey, ex + 1, ey + 1, ((int) (barAlpha * (1 - phase) * 200)) << 24 | (i == 1 ? 0x5C5458 : 0x7A7076));
        }
        // An ember rising from the head and fading.
        float ph = ((now + 211L) % 1100L) / 1100f;
        if (ph < 0.7f && fillW > 2) {
            int ex = x0 + 1 + fillW + (int) (Mth.sin(ph * 7f) * 1.5f), rise = (int) (ph * 6f);
            g.fill(ex, y0 - 1 - rise, ex + 1, y0 - rise, ((int) (barAlpha * (1 - ph / 0.7f) * 255)) << 24 | (ph < 0.3f ? 0xFFD27A : 0xFF6A1A));
        }
    }

    /** Anastasia: flames rising off the fill and embers shedding from the head. */
    private static void flames(GuiGraphics g, int x0, int y0, int fillW, int[] ramp, long now) {
        // A low flame along the whole surface, up to three rows tall, from two moving waves
        // plus extra height near the head.
        for (int i = 0; i < fillW; i++) {
            float v = Mth.sin(now / 65f + i * 0.9f) + 0.6f * Mth.sin(now / 97f - i * 0.43f)
                    + (i > fillW - 7 ? 0.7f : 0f);
            int hg = v > 1.15f ? 3 : v > 0.45f ? 2 : v > -0.25f ? 1 : 0;
            for (int j = 1; j <= hg; j++) {
                // j=1 sits just over the surface; higher rows use darker ramp colors and fade.
                int c = j == 1 ? ramp[2] : j == 2 ? ramp[1] : ramp[0];
                float al = j == 3 ? 0.7f : j == 2 ? 0.9f : 1f;
                int y = y0 + 1 - j;
                g.fill(x0 + 2 + i, y, x0 + 3 + i, y + 1, ((int) (barAlpha * al * 255)) << 24 | (c & 0xFFFFFF));
            }
        }
        // Ember dots shedding from the head, rising and fading.
        for (int i = 0; i < 3; i++) {
            if (fillW <= 2) break;
            float phase = ((now + i * 377L) % 900L) / 900f;
            int ex = x0 + 1 + fillW - (int) (phase * 3) + (i - 1);
            int ey = y0 - 2 - (int) (phase * 7);
            g.fill(ex, ey, ex + 1, ey + 1, ((int) (barAlpha * (1 - phase) * 255)) << 24 | (i == 1 ? 0xFFDC5C : 0xFFAC30));
        }
    }

    /** Per-channel linear blend of two RGB colors. */
    private static int lerp(int c0, int c1, float k) {
        int r = (int) Mth.lerp(k, (c0 >> 16) & 0xFF, (c1 >> 16) & 0xFF);
        int gr = (int) Mth.lerp(k, (c0 >> 8) & 0xFF, (c1 >> 8) & 0xFF);
        int b = (int) Mth.lerp(k, c0 & 0xFF, c1 & 0xFF);
        return (r << 16) | (gr << 8) | b;
    }

    // Fill color ramps, dark to bright.
    private static final int[] RAMP = {0xFFCE2E1A, 0xFFF47620, 0xFFFFAC30, 0xFFFFDC5C, 0xFFFFF4C8};
    private static final int[] RAMP_REDOLANT = {0xFF4A1410, 0xFF7E2620, 0xFFA3322A, 0xFFC9A34A, 0xFFF0DA96, 0xFFFFF6E0};
    private static final int[] RAMP_SOLARION = {0xFF5C0816, 0xFF961020, 0xFFD22228, 0xFFF65446, 0xFFFFA08C, 0xFFFFE8DE};
    private static final int[] RAMP_HELIOSERA = {0xFF8A5A10, 0xFFC98A1E, 0xFFFFC23D, 0xFFFFDC80, 0xFFFFF2D0, 0xFFFFFFFF};
    private static final int[] RAMP_BOLTBINDER = {0xFF161A34, 0xFF262E5E, 0xFF3E4896, 0xFF6470C8, 0xFF9EA6E8, 0xFFD6DAFF, 0xFFFFFFFF};
    private static final int[] RAMP_CAMARA = {0xFF3A0C05, 0xFF7A1E07, 0xFFC4360C, 0xFFFF6A1A, 0xFFFFA443, 0xFFFFD27A, 0xFFFFF0C8};
    private static final int[] RAMP_NEUTRAL = {0xFF4A5468, 0xFF7C889E, 0xFFB4BECE, 0xFFE0E6F0, 0xFFFFFFFF};

    /**
     * Anastasia uses the base RAMP. Any theme not listed falls back to neutral.
     */
    private static int[] ramp(UTheme t) {
        return t == UTheme.REDOLANT ? RAMP_REDOLANT : t == UTheme.SOLARION ? RAMP_SOLARION
                : t == UTheme.HELIOSERA ? RAMP_HELIOSERA : t == UTheme.BOLTBINDER ? RAMP_BOLTBINDER
                : t == UTheme.CAMARA ? RAMP_CAMARA
                : t == UTheme.ANASTASIA ? RAMP : RAMP_NEUTRAL;
    }

    /** Color of the leading head pixel — a nearly-white tint per theme. */
    private static int tip(UTheme t) {
        return t == UTheme.REDOLANT ? 0xF8EED6 : t == UTheme.SOLARION ? 0xFFE8DE
                : t == UTheme.HELIOSERA ? 0xFFFFFF : t == UTheme.BOLTBINDER ? 0xFFFFFF
                : t == UTheme.CAMARA ? 0xFFF0C8
                : t == UTheme.ANASTASIA ? 0xFFF4D8 : 0xF0F4FA;
    }

    /** Color of the full-charge pulse and the head flicker. */
    private static int pulse(UTheme t) {
        return t == UTheme.REDOLANT ? 0xE2C068 : t == UTheme.SOLARION ? 0xFF5A4A
                : t == UTheme.HELIOSERA ? 0xFFC23D : t == UTheme.BOLTBINDER ? 0xB4BCF4
                : t == UTheme.CAMARA ? 0xFF6A1A : t == UTheme.ANASTASIA ? 0xFF8A2A : 0xC8D2E4;
    }

    private static void rim(GuiGraphics g, int sx, int sy, int c) {
        g.fill(sx - 1, sy - 1, sx + SS + 1, sy, c);
        g.fill(sx - 1, sy + SS, sx + SS + 1, sy + SS + 1, c);
        g.fill(sx - 1, sy, sx, sy + SS, c);
        g.fill(sx + SS, sy, sx + SS + 1, sy + SS, c);
    }

    /**
     * Draw the slot icon for this frame: a 20px 16-frame strip filling the plate if the
     * character has one, else a 16px 16-frame strip, else a static 16px icon. `live` drives
     * the strips' playback; at rest they show frame 0.
     */
    private static void icon(GuiGraphics g, UCharacters.Info info, UCharacters.SkillId sk, int sx, int sy, boolean live, String key) {
        int f = frame(live, key);
        ResourceLocation big = info.iconSlot(sk); // 20px strip
        // The source strip is 20 * 16 = 320px tall, one 20px frame per step.
        if (has(big)) { g.blit(big, sx + 1, sy + 1, 0, f * 20, 20, 20, 20, 20 * 16); return; }
        ResourceLocation anim = info.iconAnim(sk); // 16px strip
        if (has(anim)) { g.blit(anim, sx + 3, sy + 3, 0, f * 16, 16, 16, 16, 16 * FRAMES); return; }
        ResourceLocation flat = info.icon(sk); // 16px centered
        if (has(flat)) g.blit(flat, sx + 3, sy + 3, 0, 0, 16, 16, 16, 16);
    }

    /**
     * The art's loop: a constant 12.5 Hz regardless of real fps (Util clock → frame),
     * restarted while off so a slot always enters at frame 0.
     */
    private static int frame(boolean live, String key) {
        // Dropping the start time when idle makes the next activation begin at frame 0.
        if (!live) { ANIM_START.remove(key); return 0; }
        long start = ANIM_START.computeIfAbsent(key, k -> Util.getMillis());
        // 80 ms per frame is 12.5 Hz, a 1.28 s loop over 16 frames.
        return (int) (((Util.getMillis() - start) / 80) % FRAMES);
    }

    // Themed keycap hanging off the panel's left edge, right-aligned at rx and centered on cy.
    // Labels wider than 12px are drawn at 0.75 scale, and any label is trimmed until it fits
    // 24px.
    private static void keycap(GuiGraphics g, Font font, int rx, int cy, String label, boolean on, UTheme t) {
        // Scale is chosen from the untrimmed label, so a trimmed label keeps 0.75 scale.
        boolean small = font.width(label) - 1 > 12;
        // Trims to at least one character and drops trailing spaces left by the cut. At 0.75 scale
        // the limit is 32 unscaled pixels.
        while (label.length() > 1 && (font.width(label) - 1) * (small ? 0.75f : 1f) > 24)
            label = label.substring(0, label.length() - 1).trim();
        int vis = font.width(label) - 1;
        int tw = small ? Math.round(vis * 0.75f) : vis;
        // Text width 9 or 10 both give a 14px cap.
        int capW = tw + 4 + (tw & 1); // padded, rounded up to an even width
        int x0 = rx - capW, y = cy - 5;
        g.fill(x0, y, x0 + capW, y + 11, t.outline());
        g.fill(x0 + 1, y + 1, x0 + capW - 1, y + 10, on ? t.key() : t.keyOff());
        g.fill(x0 + 1, y + 9, x0 + capW - 1, y + 10, 0x40000000); // bottom shade
        int col = on ? t.keyText() : t.dim();
        if (!small) {
            g.drawString(font, label, x0 + 2, y + 2, col, false);
        } else {
            g.pose().pushPose();
            g.pose().translate(x0 + 2, y + 3, 0);
            g.pose().scale(0.75f, 0.75f, 1f);
            g.drawString(font, label, 0, 0, col, false);
            g.pose().popPose();
        }
    }

    private static String slotValue(UModVariables.PlayerVariables v, int i) {
        return switch (i) {
            case 0 -> v.Slot_X;
            case 1 -> v.Slot_C;
            case 2 -> v.Slot_V;
            case 3 -> v.Slot_G;
            case 4 -> v.Slot_Y;
            // Any index other than 0-4 reads Slot_R. The loop passes only 0-5.
            default -> v.Slot_R;
        };
    }
}
