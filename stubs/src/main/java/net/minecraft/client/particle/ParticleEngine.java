// Stand-in for Minecraft's ParticleEngine (not served here): only what this mod calls.
package net.minecraft.client.particle;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/**
 * The live particles and the providers that make them by type. A sprite set reads its particle definition
 * (assets/NS/particles/NAME.json, "textures") from the classpath the first time it is used.
 */
public class ParticleEngine {
    private static final RenderType SHEET = RenderType.create("particle_sheet", DefaultVertexFormat.PARTICLE,
            VertexFormat.Mode.QUADS, 1536, RenderType.CompositeState.builder().createCompositeState(false));
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private final TextureAtlas atlas;
    private ClientLevel level;

    public ParticleEngine(TextureAtlas atlas) {
        this.atlas = atlas;
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        providers.put(type, registration.create(new MutableSpriteSet(type)));
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
        particles.clear();
    }

    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle createParticle(T options, double x, double y, double z, double xd,
            double yd, double zd) {
        // The game returns null for a type with no registered provider; this stub makes a plain
        // sprite particle for minecraft types instead.
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.computeIfAbsent(options.getType(), this::plain);
        ClientLevel lvl = level != null ? level : net.minecraft.client.Minecraft.getInstance().level;
        if (provider == null || lvl == null) return null;
        Particle p = provider.createParticle(options, lvl, x, y, z, xd, yd, zd);
        if (p != null) add(p);
        return p;
    }

    /** The game's own particle types: a sprite particle moving as it was given (none for another mod's type). */
    private ParticleProvider<?> plain(ParticleType<?> type) {
        ResourceLocation id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
        if (id == null || !id.getNamespace().equals("minecraft")) return null;
        SpriteSet sprites = new MutableSpriteSet(type);
        return (options, lvl, x, y, z, xd, yd, zd) -> new TextureSheetParticle(lvl, x, y, z) {
            {
                setParticleSpeed(xd, yd, zd);
                pickSprite(sprites);
            }

            @Override
            public ParticleRenderType getRenderType() {
                return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
            }
        };
    }

    public void add(Particle particle) {
        // The game queues new particles until the next tick and caps each render type at 16384,
        // dropping the oldest; here they join the list at once, with no cap.
        particles.add(particle);
    }

    public void tick() {
        for (Particle p : new ArrayList<>(particles)) {
            if (p.isAlive()) p.tick();
        }
        particles.removeIf(p -> !p.isAlive());
    }

    /** Draws every live particle facing the camera (camera-relative positions). */
    public void render(Camera camera, float partialTick, MultiBufferSource.BufferSource buffers) {
        for (Particle p : particles) {
            if (p.getRenderType() == ParticleRenderType.NO_RENDER) continue;
            // The game draws each render type with its own setup; here every particle except
            // NO_RENDER goes into one buffer.
            p.render(buffers.getBuffer(SHEET), camera, partialTick);
        }
        buffers.endBatch(SHEET);
    }

    public List<Particle> particles() {
        return List.copyOf(particles);
    }

    public String countParticles() {
        return String.valueOf(particles.size());
    }

    /** The sprites of one particle type, read from its definition when first asked for. */
    private final class MutableSpriteSet implements SpriteSet {
        private final ParticleType<?> type;
        private List<TextureAtlasSprite> sprites;

        MutableSpriteSet(ParticleType<?> type) {
            this.type = type;
        }

        private List<TextureAtlasSprite> sprites() {
            if (sprites != null) return sprites;
            sprites = new ArrayList<>();
            ResourceLocation id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
            if (id != null) {
                String path = "/assets/" + id.getNamespace() + "/particles/" + id.getPath() + ".json";
                try (InputStream in = ParticleEngine.class.getResourceAsStream(path)) {
                    if (in != null) {
                        JsonObject def = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                                .getAsJsonObject();
                        if (def.has("textures")) {
                            for (JsonElement t : def.getAsJsonArray("textures")) {
                                sprites.add(atlas.getSprite(ResourceLocation.parse(t.getAsString())));
                            }
                        }
                    }
                } catch (java.io.IOException | RuntimeException e) {
                    sprites.clear();
                }
            }
            if (sprites.isEmpty()) sprites.add(atlas.getSprite(ResourceLocation.withDefaultNamespace("missingno")));
            return sprites;
        }

        @Override
        public TextureAtlasSprite get(int age, int lifetime) {
            List<TextureAtlasSprite> s = sprites();
            // The game indexes age * (size - 1) / lifetime unclamped, so a lifetime of 0 or an age
            // past the lifetime throws there; this stub clamps instead.
            return s.get(lifetime <= 0 ? 0 : Math.min(age * (s.size() - 1) / lifetime, s.size() - 1));
        }

        @Override
        public TextureAtlasSprite get(RandomSource random) {
            List<TextureAtlasSprite> s = sprites();
            return s.get(random.nextInt(s.size()));
        }
    }
}
