/*
 * Registry of per-character display data: a fixed list of ten skill slots with unlock levels and
 * button ids, and a map from uppercase character id to an Info record. Info resolves each text
 * first from I18n keys built from the lowercased character id, then from its fallback map, then
 * from a generic label. Texture paths live under the "u_" namespace, and a per-skill suffix is
 * picked from live client state. Every entry registered in the static block has an empty fallback
 * map and a null about text, so their text comes from lang or the generic label. get returns NONE
 * for unknown ids.
 */
package net.mcreator.u.client.ui;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.u.fx.client.ObituaryClient;
import net.mcreator.u.skill.SkillUseClientState;
import net.mcreator.u.ui.Preferences;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;

/**
 * Karakter basina skill/pasif/ulti verileri, temalari ve ikon/emblem doku yollari.
 */
public final class UCharacters {
    private UCharacters() {}

    /** Skill turleri. */
    public enum Kind {
        ACTIVE("active"),
        PASSIVE("passive"),
        ULTI("ulti");

        private final String key;
        Kind(String key) { this.key = key; }
        /**
         * Looks up a lang key built from the enum's key, e.g. ACTIVE reads "u13.gui.kind.active".
         */
        public String label() { return I18n.get("u13.gui.kind." + key); }
    }

    /** Bir yetenegin kimligi (button id'si icin stabil index). */
    public record SkillId(String id, Kind kind, int index, int unlockLevel, int buttonId) {}

    /** Sabit skill dizilimi ve kilit seviyeleri. */
    public static final List<SkillId> SKILLS = List.of(
        new SkillId("SKILL_1", Kind.ACTIVE, 1, 5, 0),
        new SkillId("SKILL_2", Kind.ACTIVE, 2, 30, 1),
        new SkillId("SKILL_3", Kind.ACTIVE, 3, 35, 2),
        new SkillId("SKILL_4", Kind.ACTIVE, 4, 40, 3),
        new SkillId("SKILL_5", Kind.ACTIVE, 5, 55, 4),
        new SkillId("SKILL_6", Kind.ACTIVE, 6, 60, 5),
        new SkillId("PASSIVE_1", Kind.PASSIVE, 1, 15, 6),
        new SkillId("PASSIVE_2", Kind.PASSIVE, 2, 20, 7),
        new SkillId("ULTI_1", Kind.ULTI, 1, 50, 8),
        new SkillId("ULTI_2", Kind.ULTI, 2, 70, 9));

    /** Bir skill panelinde gosterilen tek metin blogu. */
    public record SkillText(String name, String usage, String desc) {}

    /** Karakter bilgisi — tema + skill/about metinleri. I18n varsa override eder. */
    public record Info(String id, String title, UTheme theme,
                       Map<String, SkillText> skills, SkillText about) {

        // SOLARION tekme ikonunun son bilinen hava/yer durumu; skill kullanilirken sabit kalir.
        private static boolean kickAir;

        private String lang() {
            // Uses Locale.ROOT so keys such as "solarion" stay the same under locales with special
            // casing rules, like Turkish dotless i.
            return id.toLowerCase(Locale.ROOT);
        }

        /** Unvan: lang öncelikli; yoksa ilk construct'taki varsayılan title. */
        public String displayTitle() {
            // For SOLARION this checks "u13.power.solarion.title"; if that key is absent the
            // constructor title, here "Crimson Soul", is shown.
            String k = "u13.power." + lang() + ".title";
            return I18n.exists(k) ? I18n.get(k) : title;
        }

        /** Yetenek metni — önce lang'daki {@code u13.skill.<id>.<skillId>.*}, yoksa fallback map. */
        public SkillText skill(SkillId s) {
            String k = "u13.skill." + lang() + "." + s.id().toLowerCase(Locale.ROOT);
            // Only the .name key is tested; .usage and .desc are then read as they are, so a lang
            // file should supply all three together.
            if (I18n.exists(k + ".name")) {
                return new SkillText(I18n.get(k + ".name"), I18n.get(k + ".usage"), I18n.get(k + ".desc"));
            }
            SkillText t = skills.get(s.id());
            if (t != null) return t;
            // Last resort, e.g. PASSIVE_2 with no lang or map entry gives the kind label plus "
            // 2", an empty usage and the no-description text.
            return new SkillText(s.kind().label() + " " + s.index(), "", I18n.get("u13.gui.no_desc"));
        }

        /** Hakkında panosu — lang varsa {@code u13.power.<id>.about.*}, yoksa fallback. */
        public SkillText aboutText() {
            String k = "u13.power." + lang() + ".about";
            // Existence is tested on .desc; the heading reuses displayTitle. The fallback about is
            // null for every registered entry and for NONE, so callers get null when the lang file
            // lacks the key.
            if (I18n.exists(k + ".desc")) {
                return new SkillText(displayTitle(), I18n.get(k + ".usage"), I18n.get(k + ".desc"));
            }
            return about;
        }

        // Karakter+skill'e gore ikon dokusu son eki ("_chop", "_air", "_f" ya da bos).
        private String variant(SkillId s) {
            Minecraft mc = Minecraft.getInstance();
            // Checks run in order and the first match wins; REDOLANTMAN's ULTI_1 shows its chop
            // icon while ObituaryClient reports the chop ready.
            if (this.id.equals("REDOLANTMAN") && s.id().equals("ULTI_1") && ObituaryClient.chopReady()) {
                return "_chop";
            }
            if (this.id.equals("SOLARION") && s.id().equals("SKILL_2")) {
                return solarionKickVariant(mc);
            }
            // Only ANASTASIA's PASSIVE_2 depends on the player's female preference; every other
            // pairing gets an empty suffix.
            return this.id.equals("ANASTASIA") && s.id().equals("PASSIVE_2") && Preferences.female(mc.player) ? "_f" : "";
        }

        // Skill kullanilmiyorken oyuncu havadaysa (suda degilse) hava varyanti secilir.
        private static String solarionKickVariant(Minecraft mc) {
            SkillUseClientState.Slot st = SkillUseClientState.slots().get("SKILL_2");
            // Because && binds tighter than ||, the skill counts as in use if its slot is engaged
            // or blocking, or if a player exists and the use is predicted.
            boolean using = st != null && (st.engaged || st.blocking)
                || mc.player != null && SkillUseClientState.predicted(mc.player, "SKILL_2");
            if (!using && mc.player != null) {
                // kickAir is static, so one value is shared by all Info instances; it is refreshed
                // on every icon lookup for SOLARION SKILL_2.
                kickAir = !mc.player.onGround() && !mc.player.isInWater();
            }
            return kickAir ? "_air" : "";
        }

        public ResourceLocation iconAnim(SkillId s) {
            // E.g. SOLARION SKILL_2 while airborne gives
            // "u_:textures/gui/skills/solarion/skill_2_air_anim.png".
            return ResourceLocation.fromNamespaceAndPath("u_",
                "textures/gui/skills/" + this.id.toLowerCase(Locale.ROOT)
                + "/" + s.id().toLowerCase(Locale.ROOT) + variant(s) + "_anim.png");
        }

        /**
         * Calls variant again, so the SOLARION hover state is re-read on each lookup.
         */
        public ResourceLocation iconSlot(SkillId s) {
            return ResourceLocation.fromNamespaceAndPath("u_",
                "textures/gui/skills/" + this.id.toLowerCase(Locale.ROOT)
                + "/" + s.id().toLowerCase(Locale.ROOT) + variant(s) + "_slot.png");
        }

        /**
         * Plain icon path with the same suffix rules, ending in ".png" with no "_anim" or "_slot"
         * part.
         */
        public ResourceLocation icon(SkillId s) {
            return ResourceLocation.fromNamespaceAndPath("u_",
                "textures/gui/skills/" + this.id.toLowerCase(Locale.ROOT)
                + "/" + s.id().toLowerCase(Locale.ROOT) + variant(s) + ".png");
        }
        /** Emblemin animasyon dokusu. */
        public ResourceLocation emblemAnim() {
            // Emblem paths take no variant, e.g. "u_:textures/gui/emblems/camara_anim.png".
            return ResourceLocation.fromNamespaceAndPath("u_",
                "textures/gui/emblems/" + this.id.toLowerCase(Locale.ROOT) + "_anim.png");
        }
        public ResourceLocation emblem() {
            return ResourceLocation.fromNamespaceAndPath("u_",
                "textures/gui/emblems/" + this.id.toLowerCase(Locale.ROOT) + ".png");
        }
    }

    /**
     * Keys are the exact uppercase ids; lookups are case-sensitive.
     */
    private static final Map<String, Info> BY_ID = new HashMap<>();
    /**
     * NONE is not stored in BY_ID; its null about text means aboutText returns null unless lang
     * defines "u13.power.bos.about.desc".
     */
    public static final Info NONE = new Info("BOS", "Güç Yok", UTheme.NEUTRAL, Map.of(), null);

    static {
        // Skill/about metinleri lang'dan okunur (u13.power.<id>.* + u13.skill.<id>.*);
        // her karakterin kendi temasi var.
        BY_ID.put("ANASTASIA", new Info("ANASTASIA", "Pyrokinesis",
            UTheme.ANASTASIA, Map.of(), null));
        BY_ID.put("REDOLANTMAN", new Info("REDOLANTMAN", "Absolute Flight",
            UTheme.REDOLANT, Map.of(), null));
        BY_ID.put("HELIOSERA", new Info("HELIOSERA", "Light Refraction",
            UTheme.HELIOSERA, Map.of(), null));
        BY_ID.put("BOLTBINDER", new Info("BOLTBINDER", "Lightning Dominion",
            UTheme.BOLTBINDER, Map.of(), null));
        BY_ID.put("SOLARION", new Info("SOLARION", "Crimson Soul",
            UTheme.SOLARION, Map.of(), null));
        BY_ID.put("CAMARA", new Info("CAMARA", "Cinder Root",
            UTheme.CAMARA, Map.of(), null));
    }

    /** Notr temali bir karakter kaydi ekler. */
    private static void add(String id, String title) {
        // Any existing entry with the same id is replaced, and the new one gets the neutral theme.
        BY_ID.put(id, new Info(id, title, UTheme.NEUTRAL, Map.of(), null));
    }

    public static Info get(String activeCharacter) {
        // An unknown id, including null since HashMap accepts null keys, yields NONE rather than
        // null.
        return BY_ID.getOrDefault(activeCharacter, NONE);
    }

    public static SkillId skill(String id) {
        // Linear scan over the ten entries; an unmatched or differently cased id returns null.
        for (SkillId s : SKILLS) if (s.id().equals(id)) return s;
        return null;
    }
}
