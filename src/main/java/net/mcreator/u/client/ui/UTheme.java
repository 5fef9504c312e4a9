/*
 * Record for one character's screen theme: menu background and animation textures, the animation
 * frame count and eight colour ints, with static constants for each theme. tex builds menu texture
 * paths, while hud and hudFx build HUD paths from the lowercase theme id. A theme whose fx is null
 * also has hudFx null, so callers check for null before drawing effects.
 */
package net.mcreator.u.client.ui;

import net.minecraft.resources.ResourceLocation;

/**
 * Bir karakterin ekran temasi: arka-plan dokusu ({@code base}), animasyon dokusu ({@code fx})
 * ve renk seti.
 */
public record UTheme(String id, ResourceLocation base, ResourceLocation fx, int fxFrames,
                     int title, int text, int dim, int select,
                     int key, int keyText, int keyOff, int outline) {

    private static ResourceLocation tex(String name) {
        // E.g. tex("base_camara") gives "u_:textures/gui/menu/base_camara.png".
        return ResourceLocation.fromNamespaceAndPath("u_", "textures/gui/menu/" + name + ".png");
    }

    /** Bu temanın hud zemini. */
    public ResourceLocation hud() {
        // E.g. the SOLARION theme gives "u_:textures/gui/hud/hud_solarion.png"; it is built
        // whether or not fx exists.
        return ResourceLocation.fromNamespaceAndPath("u_", "textures/gui/hud/hud_" + id + ".png");
    }

    /** Hud efekt dokusu; temada fx yoksa null. */
    public ResourceLocation hudFx() {
        // Tied to fx, so a theme without a menu animation also has no HUD effect.
        return fx == null ? null : ResourceLocation.fromNamespaceAndPath("u_", "textures/gui/hud/hudfx_" + id + ".png");
    }

    /**
     * The only constant with a null fx and zero frames; it is used for NONE and for entries added
     * through add.
     */
    public static final UTheme NEUTRAL = new UTheme("neutral", tex("base_neutral"), null, 0,
        -1512204, -2696476, -8617326, -2695440, -3880232, -15460834, -14275784, -16382197);
    public static final UTheme REDOLANT = new UTheme("redolant", tex("base_redolant"), tex("fx_redolant"), 32,
        -988970, -2303792, -8484708, -1916816, -3562678, -14411770, -15064526, -16316403);
    public static final UTheme LUMINEX = new UTheme("luminex", tex("base_luminex"), tex("fx_luminex"), 32,
        -1186865, -2828582, -8748660, -1529782, -4158914, -14806008, -15065821, -16447992);
    public static final UTheme HELIOSERA = new UTheme("heliosera", tex("base_heliosera"), tex("fx_heliosera"), 32,
        -5704, -1647413, -7438232, -15811, -2056144, -14018044, -14804460, -16382716);
    public static final UTheme SOLARION = new UTheme("solarion", tex("base_solarion"), tex("fx_solarion"), 32,
        -728350, -2304286, -8488812, -38310, -2603972, -14023160, -15066064, -16382450);
    public static final UTheme BOLTBINDER = new UTheme("boltbinder", tex("base_boltbinder"), tex("fx_boltbinder"), 32,
        -1512705, -2696474, -8748904, -4932364, -7431976, -15855066, -15065552, -16447989);
    public static final UTheme CAMARA = new UTheme("camara", tex("base_camara"), tex("fx_camara"), 32,
        -859436, -2305330, -8030082, -30150, -3123684, -14415356, -14804448, -16382712);
    /**
     * Its animation has 16 frames, while the other animated themes here use 32.
     */
    public static final UTheme ANASTASIA = new UTheme("anastasia", tex("base_anastasia"), tex("fx_anastasia"), 16,
        -10592, -1255224, -5735320, -19402, -755680, -13627898, -15002091, -16251386);
}
