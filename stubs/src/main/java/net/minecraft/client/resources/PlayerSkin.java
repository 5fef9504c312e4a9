// Stand-in for Minecraft's PlayerSkin (not served here): only what this mod calls.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture, String textureUrl, ResourceLocation capeTexture,
        ResourceLocation elytraTexture, Model model, boolean secure) {
    private static final String[] DEFAULT_SKINS = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny",
        "zuri"};

    /** The default skin for a player without one: picked by the UUID, as for a player whose skin is not loaded. */
    public static PlayerSkin defaultSkin(UUID uuid) {
        int i = Math.floorMod(uuid.hashCode(), DEFAULT_SKINS.length * 2);
        Model model = i < DEFAULT_SKINS.length ? Model.SLIM : Model.WIDE;
        String name = DEFAULT_SKINS[i % DEFAULT_SKINS.length];
        ResourceLocation tex = ResourceLocation.withDefaultNamespace("textures/entity/player/" + model.id() + "/" + name
                + ".png");
        return new PlayerSkin(tex, null, null, null, model, true);
    }

    public enum Model {
        SLIM("slim"), WIDE("default");

        private final String id;

        Model(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        public static Model byName(String name) {
            return "slim".equals(name) ? SLIM : WIDE;
        }
    }
}
