/*
 * Defines the operator-only /u13 command tree and routes each branch to a small handler that calls
 * into the skill, flare, progress and genesis helpers. Every handler sends a translatable reply
 * and returns an int, which becomes the command's result: a player count for level, xp and
 * genesis, 1 or 0 for the cooldown state, and 1 for flare status. Branches without a targets
 * argument act on the executing player, so they fail when the source is not a player.
 */
package net.mcreator.u.skill;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;

import net.mcreator.u.flare.SolarFlare;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** {@code /u13 cooldown [true|false]}, {@code /u13 genesis set <power>}, {@code /u13 flare <now|in seconds>}, {@code /u13 level set} and {@code /u13 xp add}. */
public final class U13Command {
    private U13Command() {
    }

    /**
     * Builds the whole tree and registers it with the dispatcher; the single requires check on the
     * root gates every subcommand behind permission level 2.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Build the genesis set subtree, one literal per power.
        LiteralArgumentBuilder<CommandSourceStack> genesis = Commands.literal("genesis");
        // The set node is filled in the loop before being attached to genesis, so each enum
        // constant becomes one literal, spelled exactly as its constant name, e.g. /u13 genesis
        // set CrimsonSoul.
        LiteralArgumentBuilder<CommandSourceStack> set = Commands.literal("set");
        for (U13Genesis.Power p : U13Genesis.Power.values()) {
            // Each power gets two executors: bare applies it to the caller through
            // getPlayerOrException, and with a targets selector applies it to every matched
            // player.
            set.then(Commands.literal(p.name())
                    .executes(ctx -> U13Command.genesis(ctx,
                            List.of(ctx.getSource().getPlayerOrException()), p))
                    .then(Commands.argument("targets", EntityArgument.players())
                            .executes(ctx -> U13Command.genesis(ctx,
                                    EntityArgument.getPlayers(ctx, "targets"), p))));
        }
        genesis.then(set);

        event.getDispatcher().register((LiteralArgumentBuilder) ((LiteralArgumentBuilder) ((LiteralArgumentBuilder) ((LiteralArgumentBuilder) ((LiteralArgumentBuilder) ((LiteralArgumentBuilder) Commands.literal("u13")
                .requires(s -> s.hasPermission(2)))
                // Read or set the global cooldown switch.
                .then(((LiteralArgumentBuilder) Commands.literal("cooldown")
                        .executes(ctx -> U13Command.report(ctx.getSource())))
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(ctx -> {
                                    // Setting the switch goes through the server-level setter, and
                                    // the reply is then read back by report, so the message shows
                                    // the state after the change.
                                    boolean enabled = BoolArgumentType.getBool(ctx, "enabled");
                                    SkillUse.setCooldownsEnabled(ctx.getSource().getServer(), enabled);
                                    return report(ctx.getSource());
                                })))
                .then(genesis))
                // Solar flare controls. `now` schedules the burst 600 ticks out; `in <seconds>` reschedules the
                // countdown; bare `flare` just reports the time left. Op-gated at `u13`.
                .then(((LiteralArgumentBuilder) Commands.literal("flare")
                        .executes(ctx -> U13Command.flareStatus(ctx.getSource())))
                        .then(Commands.literal("now")
                                .executes(ctx -> U13Command.flare(ctx.getSource(), 600)))
                        .then(Commands.literal("in")
                                .then(Commands.argument("seconds", IntegerArgumentType.integer(1))
                                        .executes(ctx -> U13Command.flare(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "seconds") * 20))))))
                // /u13 level set <level> [targets] — set the player's level directly.
                // Op-gated at `u13` (permission 2) like the rest of this tree.
                .then(Commands.literal("level")
                        .then(Commands.literal("set")
                                .then(Commands.argument("level", IntegerArgumentType.integer(0, 100))
                                        .executes(ctx -> U13Command.level(ctx,
                                                List.of(ctx.getSource().getPlayerOrException())))
                                        .then(Commands.argument("targets", EntityArgument.players())
                                                .executes(ctx -> U13Command.level(ctx,
                                                        EntityArgument.getPlayers(ctx, "targets"))))))))
                // /u13 xp add <amount> [targets] — grant raw XP into the progress track.
                .then(Commands.literal("xp")
                        .then(Commands.literal("add")
                                .then(Commands.argument("amount", IntegerArgumentType.integer(1))
                                        .executes(ctx -> U13Command.xp(ctx,
                                                List.of(ctx.getSource().getPlayerOrException())))
                                        .then(Commands.argument("targets", EntityArgument.players())
                                                .executes(ctx -> U13Command.xp(ctx,
                                                        EntityArgument.getPlayers(ctx, "targets"))))))))
        );
    }

    /** Schedule the solar flare {@code ticks} from now, then report the time left. */
    private static int flare(CommandSourceStack src, int ticks) {
        // Scheduling must come before the status call so the reported time reflects the new
        // schedule; e.g. "in 30" passes 600 ticks, the same as "now".
        SolarFlare.schedule(src.getServer(), ticks);
        return flareStatus(src);
    }

    /**
     * Shared by bare flare and both scheduling branches; it only reads the time left and changes
     * nothing.
     */
    private static int flareStatus(CommandSourceStack src) {
        long t = SolarFlare.ticksUntilBurst(src.getServer());
        // The false flag keeps this reply out of the admin broadcast that the other handlers use.
        src.sendSuccess(() -> Component.translatable("u13.cmd.flare",
                Component.literal(SolarFlare.format(t)).withStyle(ChatFormatting.GOLD)), false);
        return 1;
    }

    /** Report the current state (and return it) without changing anything. */
    private static int report(CommandSourceStack src) {
        // The return value doubles as the state, so 1 means cooldowns are on and 0 means off.
        boolean on = SkillUse.cooldownsEnabled();
        src.sendSuccess(() -> Component.translatable(on ? "u13.cmd.cooldown.on" : "u13.cmd.cooldown.off"), true);
        return on ? 1 : 0;
    }

    /** /u13 level set <level> — set each target's level. */
    private static int level(CommandContext<CommandSourceStack> ctx, Collection<ServerPlayer> players)
            throws CommandSyntaxException {
        // The argument is bounded to 0 through 100 by its declaration, so values outside that
        // range are rejected before this method runs.
        int lv = IntegerArgumentType.getInteger(ctx, "level");
        for (ServerPlayer pl : players) {
            U13Progress.setLevel(pl, lv);
        }
        // The reply carries the level and how many players were changed, and the same count
        // becomes the command result.
        ctx.getSource().sendSuccess(() -> Component.translatable("u13.cmd.level", lv, players.size()), true);
        return players.size();
    }

    /** /u13 xp add <amount> — grant raw XP to each target. */
    private static int xp(CommandContext<CommandSourceStack> ctx, Collection<ServerPlayer> players)
            throws CommandSyntaxException {
        // The amount argument accepts only 1 or more, so this never grants zero or negative XP.
        int n = IntegerArgumentType.getInteger(ctx, "amount");
        for (ServerPlayer pl : players) {
            U13Progress.addXp(pl, n);
        }
        ctx.getSource().sendSuccess(() -> Component.translatable("u13.cmd.xp", n, players.size()), true);
        return players.size();
    }

    /**
     * Each target is handed to U13Genesis.give, which runs the chosen power's character select
     * procedure.
     */
    private static int genesis(CommandContext<CommandSourceStack> ctx, Collection<ServerPlayer> players,
                               U13Genesis.Power power) {
        for (ServerPlayer pl : players) U13Genesis.give(pl, power);
        // The display name comes from U13Genesis.displayName rather than the enum constant, so the
        // reply shows a spaced name such as Crimson Soul.
        ctx.getSource().sendSuccess(() -> Component.translatable("u13.cmd.genesis",
                Component.literal(U13Genesis.displayName(power)).withStyle(ChatFormatting.GOLD),
                players.size()), true);
        return players.size();
    }
}
