package net.mcreator.u.skill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

import net.mcreator.u.UMod;
import net.mcreator.u.network.UModVariables;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server: gates skills by character and streams charge/engaged/blocking state to the client. Procedures register
 *  their skills and consult {@code allow}; the tick iterates only each player's registered skills. Tracks the
 *  per-skill cooldown, recovery and stacked charges; {@code allow} is the single gate. */
public final class SkillUse {
    private SkillUse() {}

    /* ---- definitions: per-skill policy + live signals ---- */

    /** Default cooldown in ticks when none is given. */
    public static final int DEFAULT_COOLDOWN = 100;

    /** {@code engaged} = the skill is in use; {@code blocking} = it locks out other skills while engaged;
     *  {@code on} = a toggle's ON state; {@code charge} feeds the HUD (negative = none). {@code cooldown} = ticks
     *  before the skill is ready again after it disengages; {@code recover} = ticks right after it disengages during
     *  which it and the other skills stay blocked. */
    public record Def(String id, int cooldown, int recover, Predicate<Player> engaged, Predicate<Player> blocking,
                      Predicate<Player> on, ToDoubleFunction<Player> charge) {}

    /**
     * Inner maps are LinkedHashMaps, so lockout checks and streamed entries follow registration
     * order.
     */
    private static final Map<String, Map<String, Def>> DEFS = new HashMap<>();                 // character -> id -> def

    /**
     * Default 100-tick cooldown and no recovery. Engagement also serves as blocking and ON, and
     * there is no HUD charge.
     */
    public static void register(String character, String id, Predicate<Player> engaged) {
        register(character, id, engaged, engaged, engaged, p -> -1);
    }

    /**
     * As above, but with a HUD charge.
     */
    public static void register(String character, String id, Predicate<Player> engaged, ToDoubleFunction<Player> charge) {
        register(character, id, engaged, engaged, engaged, charge);
    }

    /**
     * Default cooldown, no recovery.
     */
    public static void register(String character, String id, Predicate<Player> engaged,
                                Predicate<Player> blocking, Predicate<Player> on, ToDoubleFunction<Player> charge) {
        register(character, id, DEFAULT_COOLDOWN, 0, engaged, blocking, on, charge);
    }

    /** Full registration with an explicit cooldown. */
    public static void register(String character, String id, int cooldown,
                                Predicate<Player> engaged, Predicate<Player> blocking,
                                Predicate<Player> on, ToDoubleFunction<Player> charge) {
        register(character, id, cooldown, 0, engaged, blocking, on, charge);
    }

    /** Full registration with an explicit cooldown and recovery. {@code recover} = the ticks right after the skill
     *  disengages during which it cannot be re-activated and blocks the character's other skills. */
    public static void register(String character, String id, int cooldown, int recover,
                                Predicate<Player> engaged, Predicate<Player> blocking,
                                Predicate<Player> on, ToDoubleFunction<Player> charge) {
        // Re-registering an id replaces its Def but keeps its original position. A cooldown or
        // recovery of 0 or less is never started on release.
        DEFS.computeIfAbsent(character, c -> new LinkedHashMap<>())
            .put(id, new Def(id, cooldown, recover, engaged, blocking, on, charge));
    }

    /* ---- global cooldown switch: when off, cooldowns and stack counts are not enforced. ---- */
    private static boolean cooldownsEnabled = true;

    public static boolean cooldownsEnabled() { return cooldownsEnabled; }

    /** Sets enforcement and persists it into the world; when switched off, clears every running cooldown and
        forces a resend of the state stream. */
    public static void setCooldownsEnabled(MinecraftServer server, boolean on) {
        // One static switch for the whole server, affecting every player.
        cooldownsEnabled = on;
        Settings d = Settings.get(server);
        d.cooldowns = on;
        d.setDirty();
        // Running recoveries and stored stack counts are left alone; plain stacks read as full
        // while the switch is off. Clearing lastSent makes the next tick resend, since no
        // signature equals null.
        if (!on) for (PState s : STATES.values()) { s.cooldown.clear(); s.lastSent = null; }   // drop cooldowns; force resync
    }

    /** Persists the cooldown toggle in the overworld's data storage. */
    private static final class Settings extends SavedData {
        boolean cooldowns = true;
        /**
         * With no saved data the setting starts enabled. No data fixer type is given.
         */
        static final SavedData.Factory<Settings> FACTORY = new SavedData.Factory<>(Settings::new, (tag, r) -> {
            Settings d = new Settings();
            d.cooldowns = !tag.contains("cooldowns") || tag.getBoolean("cooldowns");   // absent -> enabled
            return d;
        }, null);
        static Settings get(MinecraftServer server) {
            // Stored in the overworld's data storage, so the overworld must be loaded.
            return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "u13_skill_settings");
        }
        @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider r) { tag.putBoolean("cooldowns", cooldowns); return tag; }
    }

    /** Load the saved toggle at server start. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Overwrites whatever the static held from an earlier server in the same process.
        cooldownsEnabled = Settings.get(event.getServer()).cooldowns;
    }

    /* ---- stacked-charge skills: N charges that recharge one at a time on {@code cooldown}. Two flavours: a plain
       {@code stacks(...)} counter tracked here, and {@code gate(...)} whose availability is computed character-side.
       Skills with neither use a single cooldown. ---- */

    /** A skill whose charge availability is computed character-side — {@code stacks(p)} = banked charges, {@code nextReady(p)}
        = the game tick the next one recharges (0 / past = ready now). */
    public record Gate(ToIntFunction<Player> stacks, ToLongFunction<Player> nextReady) {}

    /**
     * A max of 0 or less means a single-charge skill.
     */
    private static final Map<String, Integer> STACKS = new HashMap<>();   // character:id -> max stacks
    public static void stacks(String character, String id, int max) { STACKS.put(character + ":" + id, max); }

    private static final Map<String, Gate> GATES = new HashMap<>();       // character:id -> character-side availability
    /**
     * The gate's count is streamed only when max is above 0. allow consults the gate regardless of
     * max.
     */
    public static void gate(String character, String id, int max, ToIntFunction<Player> stacks, ToLongFunction<Player> nextReady) {
        STACKS.put(character + ":" + id, max);                            // keep maxStacks() accurate
        GATES.put(character + ":" + id, new Gate(stacks, nextReady));
    }
    public static boolean isGated(String character, String id) { return GATES.containsKey(character + ":" + id); }

    /** A slot's cooldown in ticks (0 when unregistered). */
    public static int cooldownOf(String character, String id) {
        // An unknown character or id yields 0 rather than failing.
        Def d = defs(character).get(id);
        return d == null ? 0 : d.cooldown();
    }

    /** The slot's max charges (0 = no stacks). */
    public static int maxStacks(String character, String id) { return STACKS.getOrDefault(character + ":" + id, 0); }

    /* ---- compatibility: pairs that may be engaged together ---- */

    /** Bidirectional pairs that MAY be engaged together (everything else stays mutually exclusive). Key: "character:a|b". */
    private static final Set<String> COMPAT = new HashSet<>();

    /**
     * Both orders are stored so a lookup is a single contains. Only allow consults these pairs;
     * othersBlocking does not.
     */
    public static void compatible(String character, String a, String b) {
        COMPAT.add(character + ":" + a + "|" + b);
        COMPAT.add(character + ":" + b + "|" + a);
    }

    public static boolean isCompatible(String character, String a, String b) {
        return COMPAT.contains(character + ":" + a + "|" + b);
    }

    /**
     * An unknown character gets an empty immutable map, so callers iterate without a null check.
     */
    static Map<String, Def> defs(String character) { return DEFS.getOrDefault(character, Map.of()); }

    public static String character(Player p) {
        return p.getData(UModVariables.PLAYER_VARIABLES).ActiveCharacter;
    }

    /* ---- gate: recovery + cooldown/stacks + lockout by other skills ---- */

    /** Whether the skill may be activated now. An engaged skill always passes (so it can be pressed again); otherwise
        it must not be recovering, must have a charge or be off cooldown, and no other incompatible skill may be
        blocking or recovering. */
    public static boolean allow(Player p, String character, String id) {
        if (p.level().isClientSide()) return SkillUseClientState.allow(p, character, id);   // client predicts from the synced stream
        Def d = defs(character).get(id);
        if (d == null) return true;                                          // unregistered: never lock a skill out
        if (d.engaged().test(p)) return true;                                // re-press while engaged
        // Created here too, since allow can run before the player's first tick.
        PState s = STATES.computeIfAbsent(p.getUUID(), k -> new PState());
        long now = p.level().getGameTime();
        if (recovering(s, character, id, now)) return false;                 // still recovering
        String key = character + ":" + id;
        int max = STACKS.getOrDefault(key, 0);
        Gate gate = GATES.get(key);
        if (gate != null) {
            // Order of precedence: gate, then stored stacks, then a plain cooldown. With cooldowns
            // off only this check is skipped; recovery and lockout still apply. As on the client, Shift
            // passes with no charge left: it recalls the shards the charges are out as.
            if (cooldownsEnabled && gate.stacks().applyAsInt(p) <= 0 && !p.isShiftKeyDown()) return false;   // no charge banked
        } else if (max > 0) {                                                // stacked charges — blocked when spent
            // No stored count reads as full.
            if (cooldownsEnabled && s.stacks.getOrDefault(key, max) <= 0) return false;
        } else {                                                             // single-charge cooldown
            Long until = s.cooldown.get(key);
            // Ready on the tick equal to the stored end, because the comparison is strict.
            if (cooldownsEnabled && until != null && now < until) return false;
        }
        // Lockout tests the other skill's blocking predicate even when it isn't engaged, plus its
        // recovery window.
        for (Def o : defs(character).values()) {                             // another blocking or recovering skill locks this one out unless paired
            if (o != d && (o.blocking().test(p) || recovering(s, character, o.id(), now))
                    && !isCompatible(character, id, o.id())) return false;
        }
        return true;
    }

    /** Another skill of this character is currently blocking or recovering. Query-only; a missing state reads as
        not recovering. */
    public static boolean othersBlocking(Player p, String character, String id) {
        if (!character.equals(character(p))) return false;                   // only the active character can block
        // No state is created here. A player who has never ticked can only be blocked by
        // predicates.
        PState s = STATES.get(p.getUUID());
        long now = p.level().getGameTime();
        for (Def o : defs(character).values()) {
            if (o.id().equals(id)) continue;
            if (o.blocking().test(p)) return true;
            if (s != null && recovering(s, character, o.id(), now)) return true;
        }
        return false;
    }

    /** A slot's recovery window is open right now. */
    private static boolean recovering(PState s, String character, String id, long now) {
        // The end tick is exclusive: a recovery ending at 1020 is over at tick 1020.
        Long r = s.recover.get(character + ":" + id);
        return r != null && now < r;
    }

    private static final class PState {
        final Map<String, Long> cooldown = new HashMap<>();                  // char:id -> ready-at tick (no entry = ready)
        final Map<String, Long> recover = new HashMap<>();                   // char:id -> recovery-ends tick (no entry = recovered)
        /** Banked charges per stacked skill (char:id -> count). Defaults to max, decremented on release,
            refilled one per recharge by the tick. */
        final Map<String, Integer> stacks = new HashMap<>();
        /**
         * Keyed by bare id, unlike the other maps, which is why a character switch clears it.
         */
        final Map<String, Boolean> engaged = new HashMap<>();                // id -> engaged last tick (detects release)
        String lastCharacter;                                                // drop stale engagement when the active character changes
        String lastSent;                                                     // last synced signature — resend only on change
    }

    /**
     * Kept only in memory and dropped on logout, so cooldowns, stacks and recoveries reset when a
     * player rejoins or the server restarts.
     */
    private static final Map<UUID, PState> STATES = new HashMap<>();

    public static void init() {
        // The state message type is added at the end of init, so init must run before any state is
        // sent.
        NeoForge.EVENT_BUS.register(SkillUse.class);
        NeoForge.EVENT_BUS.register(U13Command.class);
        NeoForge.EVENT_BUS.register(U13Progress.class);
        NeoForge.EVENT_BUS.register(U13Genesis.class);
        UMod.addNetworkMessage(SkillStateMessage.TYPE, SkillStateMessage.STREAM_CODEC, SkillStateMessage::handleData);
    }

    /** Track engagement edges, cooldowns and stacks, and stream the active character's skill state. Resends only
        when the signature changes. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server players; the client predicts from the stream.
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        String ch = character(p);
        Map<String, Def> defs = defs(ch);
        PState s = STATES.get(p.getUUID());
        // A character without skills leaves the state in place, so other characters' cooldowns
        // survive. An empty list is sent once to clear the client, and only after something
        // non-empty was sent. Setting "" stops repeats.
        if (defs.isEmpty()) {
            if (s != null && s.lastSent != null && !s.lastSent.isEmpty()) {
                s.lastSent = "";
                PacketDistributor.sendToPlayer(p, new SkillStateMessage(ch, List.of()));
            }
            return;
        }
        if (s == null) STATES.put(p.getUUID(), s = new PState());

        // Ids like SKILL_1 repeat across characters. Without this, the old character's engaged
        // flag would read as a release of the new one's slot.
        if (!ch.equals(s.lastCharacter)) { s.engaged.clear(); s.lastCharacter = ch; }   // character switched: drop stale edge state

        long now = p.level().getGameTime();
        List<SkillStateMessage.Entry> list = new ArrayList<>(defs.size());
        // Starting with the character forces a resend on a switch, even if every entry matches.
        StringBuilder sig = new StringBuilder(ch);
        for (Def d : defs.values()) {
            String key = ch + ":" + d.id();

            // 1. engagement now and last tick.
            boolean eng = d.engaged().test(p);
            // put returns the previous value. It is null on the first tick after a switch, so no
            // release is seen then.
            Boolean was = s.engaged.put(d.id(), eng);
            // current charges: from the gate, the stored count (default max), or -1 for single-charge skills.
            int max = STACKS.getOrDefault(key, 0);
            Gate gate = GATES.get(key);
            int stk = max > 0 ? (gate != null ? gate.stacks().applyAsInt(p) : s.stacks.getOrDefault(key, max)) : -1;

            // 2. release edge: start recovery, spend a stack and start the cooldown after the recovery.
            if (was != null && was && !eng) {
                // Example: recover 20, released at tick 1000, keeps this slot and the others
                // blocked until 1020.
                if (d.recover() > 0) s.recover.put(key, now + d.recover());
                if (gate == null) {                                          // gated skills track their own charges
                    if (max > 0) {                                           // stacked: this use costs a stack
                        stk = Math.max(0, stk - 1);
                        // A running recharge is not restarted, so quick reuses don't push back the
                        // next charge. The cooldown starts after the recovery: with recover 20,
                        // cooldown 100 and a release at 1000, the skill is ready at 1120.
                        // Single-charge skills use the same formula.
                        if (cooldownsEnabled && d.cooldown() > 0 && !s.cooldown.containsKey(key))
                            s.cooldown.put(key, now + d.recover() + d.cooldown());   // start a recharge only if none is running
                    } else if (cooldownsEnabled && d.cooldown() > 0) s.cooldown.put(key, now + d.recover() + d.cooldown());
                }
            }

            // 3. recovery only counts while the skill is disengaged.
            boolean rec = !eng && recovering(s, ch, d.id(), now);
            // An engaged skill loses any remaining recovery; the next release starts a fresh one.
            if (!rec) s.recover.remove(key);

            // 3a. cooldowns off: drop the cooldown and keep plain stacks full.
            if (!cooldownsEnabled) {
                s.cooldown.remove(key);
                if (max > 0 && gate == null) stk = max;
            }

            // 3b. recharge: a finished recharge restores one stack and starts the next until full.
            if (max > 0 && gate == null) {
                Long r = s.cooldown.get(key);
                if (r != null && now >= r) {
                    stk = Math.min(max, stk + 1);
                    // Example: max 3, cooldown 100, recover 0, uses at 1000 and 1010 leave 1
                    // stack. At 1100 it has 2, and at 1200 it has 3 and the entry is removed. At
                    // most one stack is restored per tick, and the next recharge counts from now.
                    if (stk < max) s.cooldown.put(key, now + d.cooldown());          // next recharge
                    else s.cooldown.remove(key);                                     // back at max
                }
                // Written every tick so allow reads the count settled here.
                s.stacks.put(key, stk);                                              // persist the count for allow + the broadcast
            }

            // 4. stream: flags, remaining cooldown, charge percentage and stacks.
            boolean blk = eng && d.blocking().test(p) || rec;
            boolean on = d.on().test(p);
            Long until = s.cooldown.get(key);
            if (gate != null) {                                                          // gated skills report their own next-ready tick
                long ready = gate.nextReady().applyAsLong(p);
                // Gated skills ignore the cooldown map entirely.
                until = ready > now ? ready : null;                                      // 0 / past = ready now
            }
            // Their stored end already includes the recovery, so the countdown appears once
            // recovery ends.
            if (rec && max <= 0) until = null;                                      // single-charge skills show no cooldown while recovering
            // Example: until 1120 at now 1030 gives 90.
            int left = until == null ? 0 : (int) Math.max(0L, until - now);          // ticks until ready
            if (left == 0 && until != null) s.cooldown.remove(key);                  // elapsed cooldown
            // Example: 0.456 becomes 46 and 1.7 becomes 100, so the percentage fits a byte. Any
            // negative becomes -1.
            double c = eng ? d.charge().applyAsDouble(p) : -1;                       // charge only while engaged
            // charge as a percentage capped at 100; -1 = not charging.
            byte charge = c < 0 ? -1 : (byte) Math.round(Math.min(1.0, c) * 100);
            // Bits: 1 engaged or recovering, 2 blocking, 4 ON, 8 recovering. A slot that is only
            // recovering sends 1|2|8 = 11.
            int flags = (eng || rec ? 1 : 0) | (blk ? 2 : 0) | (on ? 4 : 0) | (rec ? 8 : 0);
            /* `stk` = banked charges (or -1 for single-charge skills). The signature carries the cooldown end tick so a
               change in any field triggers a resend. */
            list.add(new SkillStateMessage.Entry(d.id(), (byte) flags, left, d.cooldown(), charge, (byte) stk));
            // Uses the absolute end tick, not `left`, so a running countdown doesn't change the
            // signature and the message isn't resent each tick. `left` is exact only at send time.
            sig.append('|').append(d.id()).append(flags).append(':').append(until == null ? 0 : until).append(':').append(charge).append(':').append(stk);
        }
        String signature = sig.toString();
        if (!signature.equals(s.lastSent)) {
            s.lastSent = signature;
            PacketDistributor.sendToPlayer(p, new SkillStateMessage(ch, list));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops every cooldown, stack count and recovery for this player.
        STATES.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        PState s = STATES.get(event.getEntity().getUUID());
        if (s != null) s.lastSent = null;               // resend state on login
    }
}
