// Stand-in for Minecraft's ClientLevel (not served here): only what this mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** The client's copy of a level; particles added to it go to the client's particle engine. */
public class ClientLevel extends Level {
    private final DimensionSpecialEffects effects;
    private final TickRateManager tickRateManager = new TickRateManager();
    private int skyFlashTime;

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, true, registryAccess);
        this.effects = dimension == NETHER ? DimensionSpecialEffects.NETHER
                : dimension == END ? DimensionSpecialEffects.END : DimensionSpecialEffects.OVERWORLD;
    }

    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof AbstractClientPlayer p) out.add(p);
        return out;
    }

    public TickRateManager tickRateManager() {
        return tickRateManager;
    }

    public DimensionSpecialEffects effects() {
        return effects;
    }

    public int getSkyFlashTime() {
        return skyFlashTime;
    }

    public void setSkyFlashTime(int time) {
        skyFlashTime = time;
    }

    /** Counts down the sky flash, once per client tick. */
    public void tickSkyFlash() {
        if (skyFlashTime > 0) skyFlashTime--;
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        super.addParticle(particle, x, y, z, dx, dy, dz);
        // The game sends this through the level renderer, which drops particles more than 32
        // blocks from the camera or by the particle setting unless the type overrides the limit;
        // this stub always creates one.
        Minecraft.getInstance().particleEngine.createParticle(particle, x, y, z, dx, dy, dz);
    }
}
