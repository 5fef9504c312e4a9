package net.mcreator.u.client.cloth;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.u.display.client.MannequinDummy;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/** One rig per (entity, key), keyed by entity id so the map
 *  never keeps an Entity reference alive. */
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class ClothManager {
    private ClothManager() {
    }

    /**
     * The map holds only ids. Its entries go only through the age sweep or at logout.
     */
    private static final Map<Integer, Map<String, ClothRig>> RIGS = new HashMap<>();
    private static long frame;
    private static int tickCounter;

    /** The rig for this entity/key/panel set, created (or recreated when
     *  the panel set changed identity) on first use. */
    public static ClothRig rig(Entity entity, String key, List<ClothPanelDef> defs) {
        Map<String, ClothRig> byKey = RIGS.computeIfAbsent(entity.getId(), id -> new HashMap<>());
        ClothRig rig = byKey.get(key);
        // This is an identity check: a new list with equal contents still rebuilds the rig and
        // loses its state.
        if (rig == null || rig.defs != defs) {
            rig = new ClothRig(defs);
            byKey.put(key, rig);
        }
        return rig;
    }

    /** Impulse routing: every rig on the entity, then the cape cloth. */
    public static void impulse(int entityId, float x, float y, float z, float power) {
        Map<String, ClothRig> byKey = RIGS.get(entityId);
        // An entity without rigs still forwards the impulse to the cape cloth.
        if (byKey != null) for (ClothRig r : byKey.values()) r.impulse(x, y, z, power);
        CapeCloth.impulse(entityId, x, y, z, power);
    }

    /** Frame counter, incremented once per rendered frame. */
    static long frame() {
        return frame;
    }

    @SubscribeEvent
    public static void onFrame(RenderFrameEvent.Pre event) {
        // Pre fires once before each frame.
        frame++;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && !mc.isPaused()) { // pausing freezes the sim
            CapeCloth.tickAll(mc.level);
            for (var e : RIGS.entrySet()) {
                // Ids that no longer resolve are skipped here but kept until the age sweep.
                Entity ent = MannequinDummy.find(mc.level, e.getKey());
                if (ent != null) for (ClothRig r : e.getValue().values()) r.tick(ent);
            }
        }
        // The sweep runs every 200 client ticks, even while paused or with no level loaded.
        if (++tickCounter % 200 != 0) return;
        long now = System.nanoTime();
        // 10_000_000_000 ns is 10 s: rigs not seen for longer are dropped. The per-entity maps
        // they empty are removed on the next line.
        RIGS.values().forEach(m -> m.values().removeIf(r -> now - r.lastSeenNanos > 10_000_000_000L));
        RIGS.values().removeIf(Map::isEmpty);
        CapeCloth.cleanup(now);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        RIGS.clear();
        CapeCloth.clear();
    }

    private static Object irisApi;
    private static Method irisShadowPass, irisPackInUse;
    /**
     * irisChecked is set before the lookup, so a failed lookup is never retried.
     */
    private static boolean irisChecked;

    /** A shader pack is in use, asked on every call. False when Iris is absent. */
    public static boolean shadersOn() {
        // This must come before the null check below, since the one-time lookup happens there.
        isShadowPass(); // binds irisApi
        if (irisApi == null) return false;
        try {
            // The method is cached after the first success. Any failure answers false, and the
            // lookup is tried again on the next call.
            if (irisPackInUse == null) irisPackInUse = irisApi.getClass().getMethod("isShaderPackInUse");
            return (Boolean) irisPackInUse.invoke(irisApi);
        } catch (Throwable t) {
            return false;
        }
    }

    /** True only while Iris renders the shadow pass; false when Iris is
     *  absent. Reflection so the mod has no compile dependency. */
    public static boolean isShadowPass() {
        if (!irisChecked) {
            irisChecked = true;
            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisApi = api.getMethod("getInstance").invoke(null);
                // If this lookup throws after irisApi was assigned, the catch clears irisApi, and
                // Iris then counts as absent.
                irisShadowPass = api.getMethod("isRenderingShadowPass");
            } catch (Throwable ignored) {
                irisApi = null;
            }
        }
        if (irisApi == null) return false;
        try {
            return (Boolean) irisShadowPass.invoke(irisApi);
        } catch (Throwable t) {
            return false;
        }
    }
}
