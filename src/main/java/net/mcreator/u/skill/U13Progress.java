package net.mcreator.u.skill;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.mcreator.u.network.UModVariables;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/** Character XP/levels and the unlock ladder. All state lives in the U13* PlayerVariables. */
public final class U13Progress {
    public static final int MAX_LEVEL = 100;

    private U13Progress() {}

    /** Sub-skill slot → level it unlocks at. Insertion-ordered, ascending levels. */
    public static final Map<String, Integer> UNLOCKS = new LinkedHashMap<>();

    static {
        UNLOCKS.put("SKILL_1", 5);
        UNLOCKS.put("PASSIVE_1", 15);
        UNLOCKS.put("PASSIVE_2", 20);
        UNLOCKS.put("SKILL_2", 30);
        UNLOCKS.put("SKILL_3", 35);
        UNLOCKS.put("SKILL_4", 40);
        UNLOCKS.put("ULTI_1", 50);
        UNLOCKS.put("SKILL_5", 55);
        UNLOCKS.put("SKILL_6", 60);
        UNLOCKS.put("ULTI_2", 70);
    }

    /** XP needed to advance FROM {@code level} to {@code level + 1}. */
    public static int need(int level) {
        // Level 0 needs 10 and level 5 needs 20; going from 0 to MAX_LEVEL takes 10,900 XP in
        // total.
        return 10 + 2 * level;
    }

    /** True once the player holds a real character. */
    public static boolean hasPower(Player p) {
        String ch = p.getData(UModVariables.PLAYER_VARIABLES).ActiveCharacter;
        // Names containing "BOS" do not count as a character.
        return ch != null && !ch.isEmpty() && !ch.contains("BOS");
    }

    /** XP earned for killing {@code dead}: scales with its max health (hostile) vs. flat for passives. */
    static int xpFor(LivingEntity dead) {
        // Players give a flat 15 and non-hostile mobs 1, whatever their health.
        if (dead instanceof Player)
            return 15;
        if (!(dead instanceof Enemy))
            return 1;
        double hp = dead.getAttributes().hasAttribute(Attributes.MAX_HEALTH) ? dead.getMaxHealth() : 20.0;
        // A 20-health hostile gives ceil(20/4) = 5; the floor of 1 covers very low health.
        int xp = Math.max(1, (int) Math.ceil(hp / 4.0));
        if (dead.getType().is(Tags.EntityTypes.BOSSES))
            xp *= 3;
        return xp;
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.level().isClientSide())
            return;
        Entity src = event.getSource().getEntity();
        // Tamed mobs credit their owner.
        if (src instanceof OwnableEntity pet && !(src instanceof Player) && pet.getOwner() instanceof Player owner)
            src = owner;
        // No XP for dying by your own hand, or when the killer is not a server player.
        if (!(src instanceof ServerPlayer player) || player == dead)
            return;
        if (!hasPower(player))
            return;
        addXp(player, xpFor(dead));
    }

    /** Adds XP, levels up (with unlock/level messages) and syncs. Capped at {@link #MAX_LEVEL}. */
    public static void addXp(ServerPlayer player, int amount) {
        UModVariables.PlayerVariables v = player.getData(UModVariables.PLAYER_VARIABLES);
        int level = (int) v.U13Level;
        // At the cap, further XP is discarded rather than banked.
        if (level >= MAX_LEVEL)
            return;

        double xp = v.U13XP + amount;
        int from = level;
        // One call can cross several levels. Example: at level 0 with 0 XP, adding 25 leaves 15 at
        // level 1, then 3 at level 2, where 14 is needed.
        while (level < MAX_LEVEL && xp >= need(level)) {
            xp -= need(level);
            level++;
        }
        if (level >= MAX_LEVEL)
            xp = 0; // no pile-up at the cap

        v.U13XP = xp;
        v.U13Level = level;
        v.markSyncDirty();

        // onLevelUp gets the whole range, so every unlock crossed in one call is announced.
        if (level > from)
            onLevelUp(player, from, level, v.ActiveCharacter);
    }

    /** Admin/dev: set an exact level (resets progress toward the next one) and sync. */
    public static void setLevel(ServerPlayer player, int level) {
        UModVariables.PlayerVariables v = player.getData(UModVariables.PLAYER_VARIABLES);
        // Unlike addXp, this plays no sound and sends no level or unlock messages.
        v.U13Level = Math.max(0, Math.min(MAX_LEVEL, level));
        v.U13XP = 0;
        v.markSyncDirty();
    }

    private static void onLevelUp(ServerPlayer player, int from, int to, String character) {
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8f, 0.9f);
        player.displayClientMessage(Component.translatable("u13.level.up", to)
                .withStyle(ChatFormatting.GOLD), true);
        // Strip quotes and lowercase to build the skill keys.
        String ch = character.replace("\"", "").toLowerCase(Locale.ROOT);
        for (var e : UNLOCKS.entrySet()) {
            int at = e.getValue();
            // The range is half-open, from exclusive to inclusive, so an unlock at the starting
            // level is not announced again.
            if (at > from && at <= to) {
                Component name = Component
                        .translatable("u13.skill." + ch + "." + e.getKey().toLowerCase(Locale.ROOT) + ".name")
                        .withStyle(ChatFormatting.YELLOW);
                player.sendSystemMessage(Component.translatable("u13.level.unlock", name,
                        Component.keybind("key.u13.menu").withStyle(ChatFormatting.AQUA))
                        .withStyle(ChatFormatting.GRAY));
            }
        }
    }
}
