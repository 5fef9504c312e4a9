/*
 * Runs a world-wide periodic flare on the server, timed by overworld game time and saved in
 * overworld SavedData as the next and last burst ticks. On every server tick, onServerTick
 * schedules the first burst if none exists, settles a due wave ARRIVE ticks after its moment, and
 * broadcasts the countdown built by msg; logins and schedule also push it. wave hands each
 * eligible player to touch, which gives a drained or powerless player a random power from the
 * genesis pool. init must run once so the payload and the tick and login subscribers are
 * registered.
 */
package net.mcreator.u.flare;

import java.util.Arrays;
import java.util.List;

import net.mcreator.u.UMod;
import net.mcreator.u.nullwater.PowerDrain;
import net.mcreator.u.skill.U13Genesis;
import net.mcreator.u.skill.U13Progress;
import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * U-13 世界级周期耀斑（服务端权威）：本类只管排期与结算，表现由客户端根据同步的剩余 tick 自行播放。
 * - 排期存于主世界 SavedData（next = 下一次耀斑时刻，last = 上一次耀斑时刻），按主世界游戏时间推进。
 * - 每 20 tick 及排期变化时向全服广播剩余 tick；玩家登录时单独同步一次。
 * - 耀斑结算：主世界内的非观察者玩家中，被抽干过或尚无力量者，从新起点池（Power.inGenesisPool）随机获得一个力量，
 *   尽量不与被抽干前的旧力量重复。
 */
public final class SolarFlare {
    private SolarFlare() {}

    public static final int FIRST_DELAY = 6000;           // 首次耀斑延迟（5 分钟）
    public static final int INTERVAL = 288000;            // 耀斑周期（4 小时）
    public static final int REACT = 600;                  // 30 秒反应窗
    public static final int ARRIVE = 100;                 // 5 秒：过点后再等这么久才结算
    public static final boolean OVERWORLD_ONLY = true;    // 只对主世界玩家生效

    public static final class Data extends SavedData {
        /**
         * A value of -1 means next is not yet scheduled, or for last, that no flare has settled
         * yet.
         */
        long next = -1, last = -1;
        static Data load(CompoundTag tag, HolderLookup.Provider reg) {
            Data d = new Data(); d.next = tag.getLong("next");
            // A missing last key loads as -1, so msg sends the since-last value at its cap.
            d.last = tag.contains("last") ? tag.getLong("last") : -1; return d;
        }
        @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
            tag.putLong("next", next); tag.putLong("last", last); return tag;
        }
    }
    private static final SavedData.Factory<Data> FACTORY = new SavedData.Factory<>(Data::new, Data::load, null);
    private static Data data(MinecraftServer server) { return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "u13_solar_flare"); }
    private static long now(MinecraftServer server) { return server.overworld().getGameTime(); }

    public static void init(IEventBus modBus) {
        UMod.addNetworkMessage(FlareSyncMessage.TYPE, FlareSyncMessage.STREAM_CODEC, FlareSyncMessage::handleData);
        NeoForge.EVENT_BUS.register(SolarFlare.class);
    }

    /** 每服务器 tick 推进排期（首发 FIRST_DELAY 后每 INTERVAL 一次），到点结算本波并排下一次。 */
    @SubscribeEvent public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        ServerLevel ow = server.overworld();
        if (ow == null) return;
        Data d = data(server); long now = now(server); boolean changed = false;
        // Schedules the first flare lazily: a world first ticked at game time 0 gets next = 6000.
        if (d.next < 0) { d.next = now + FIRST_DELAY; d.setDirty(); changed = true; }
        // Example: with next = 6000, settlement happens at now = 6100, setting last = 6000 and
        // next = 294000.
        if (now >= d.next + ARRIVE) {                // 过点 ARRIVE tick 后结算本波
            d.last = d.next; d.next += INTERVAL;
            while (d.next + ARRIVE <= now) d.next += INTERVAL;   // 跳过错过的周期，不逐个补发
            d.setDirty(); wave(server); changed = true;
        }
        if (changed || now % 20 == 0) broadcast(server, d, now);    // 排期变化立即推送，平时每 20 tick 校正一次
    }

    /** 登录时同步当前剩余 tick。 */
    @SubscribeEvent public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && p.getServer() != null) {
            MinecraftServer server = p.getServer();
            // Nothing is sent before the first schedule exists; the player then gets the countdown
            // at the next 20-tick broadcast.
            Data d = data(server); if (d.next < 0) return;
            PacketDistributor.sendToPlayer(p, msg(d, now(server)));
        }
    }

    /** [1]距下一次耀斑的 tick，限制在 ±2^30 内；[2]距上次耀斑的 tick，从未发生过时取上限。 */
    private static FlareSyncMessage msg(Data d, long now) {
        // Both values are clamped before narrowing to int: to stays within [-2^30, 2^30-1], and a
        // never-settled flare sends since = 2^30-1.
        long to = d.next - now;
        long since = d.last < 0 ? Integer.MAX_VALUE : now - d.last;
        return new FlareSyncMessage(
                (int) Math.max(-(1L << 30), Math.min((1L << 30) - 1, to)),
                (int) Math.min((1L << 30) - 1, since));
    }
    private static void broadcast(MinecraftServer server, Data d, long now) {
        PacketDistributor.sendToAllPlayers(msg(d, now));
    }

    /** 距下一次耀斑的 tick；尚未排期时返回首发延迟。 */
    public static long ticksUntilBurst(MinecraftServer server) {
        // A negative result means the moment has passed and settlement is waiting out ARRIVE.
        Data d = data(server); return d.next < 0 ? FIRST_DELAY : (d.next - now(server));
    }
    /** 重设下一次耀斑时刻（至少 1 tick 后），并立即向所有玩家广播新倒计时。 */
    public static void schedule(MinecraftServer server, int ticksFromNow) {
        // Only next changes; last is kept, and the wave still settles ARRIVE ticks after the new
        // moment. A zero or negative ticksFromNow becomes 1.
        Data d = data(server); d.next = now(server) + Math.max(1, ticksFromNow); d.setDirty(); broadcast(server, d, now(server));
    }
    /** 倒计时显示格式（tick 向上取整到秒）：满 1 小时→时:分:秒，否则 分:秒。 */
    public static String format(long ticks) {
        // Rounds up to whole seconds: 1 tick gives 0:01 and 72000 ticks give 1:00:00. Negative
        // input yields 0:00, because integer division truncates toward zero and the result is
        // floored at 0.
        long s = Math.max(0, (ticks + 19) / 20); long h = s / 3600, m = (s / 60) % 60, sec = s % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, sec) : String.format("%d:%02d", m, sec);
    }

    /** 耀斑结算：对主世界内的非观察者玩家逐个处理。 */
    private static void wave(MinecraftServer server) {
        // Iterates over a copy of the player list, not the live list.
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) {
            // With OVERWORLD_ONLY false, every online player, spectators included, would be
            // touched.
            if (OVERWORLD_ONLY && (p.isSpectator() || p.level().dimension() != Level.OVERWORLD)) continue;
            touch(p);
        }
    }

    /** 被耀斑碰到的玩家：被抽干过或尚无力量者，从新起点池随机获得一个力量，尽量避开被抽干前的旧力量。 */
    private static void touch(ServerPlayer p) {
        boolean drained = PowerDrain.drained(p);
        if (!drained && U13Progress.hasPower(p)) return;   // 未被抽干且已有力量 → 不处理
        // Only a drained player has a remembered former power to steer away from.
        String old = drained ? PowerDrain.storedPower(p) : "";
        // The drain state is cleared before the new power is given.
        PowerDrain.clearForFlare(p);
        List<U13Genesis.Power> pool = Arrays.stream(U13Genesis.Power.values()).filter(w -> w.inGenesisPool).toList();
        List<U13Genesis.Power> pick = pool.stream().filter(w -> !w.character.equals(old)).toList();
        if (pick.isEmpty()) pick = pool;                  // 全部被排除时退回整个池
        // The choice is uniform and uses the player's own random source.
        U13Genesis.Power give = pick.get(p.getRandom().nextInt(pick.size()));
        U13Genesis.give(p, give);
        p.playNotifySound(SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1f, 0.7f);
        p.playNotifySound(SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1f, 0.8f);
        // 有旧力量者提示"重新觉醒"，首次获得者提示觉醒并附菜单按键
        Component name = Component.literal(U13Genesis.displayName(give)).withStyle(ChatFormatting.GOLD);
        // A player with a recorded former power gets the reawaken line; anyone else gets the
        // awakening text plus a hint showing their menu key binding.
        if (!old.isEmpty()) {
            p.sendSystemMessage(Component.translatable("u13.flare.reawaken", name)
                    .withStyle(ChatFormatting.GRAY));
        } else {
            p.sendSystemMessage(Component.translatable("u13.genesis.awaken", name)
                    .withStyle(ChatFormatting.GRAY));
            p.sendSystemMessage(Component.translatable("u13.genesis.hint",
                    Component.keybind("key.u13.menu").withStyle(ChatFormatting.AQUA))
                    .withStyle(ChatFormatting.GRAY));
        }
        // Passing true shows this on the action bar instead of in chat.
        p.displayClientMessage(Component.translatable("u13.flare.touched").withStyle(ChatFormatting.GOLD), true);
    }
}
