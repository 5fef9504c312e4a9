// Stand-in for Minecraft's EntityArgument (not served here): only what this mod calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Parses a player name, a UUID or a selector (@p @a @r @s @e, without [options]). */
public class EntityArgument implements ArgumentType<EntitySelector> {
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_ENTITY = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.entity.toomany", "Only one entity is allowed, but the provided selector allows more than one"));
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.player.toomany", "Only one player is allowed, but the provided selector allows more than one"));
    public static final SimpleCommandExceptionType ERROR_ONLY_PLAYERS_ALLOWED = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.player.entities", "Only players may be affected by this command, but the provided selector includes entities"));
    public static final SimpleCommandExceptionType NO_ENTITIES_FOUND = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.entity.notfound.entity", "No entity was found"));
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.entity.notfound.player", "No player was found"));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_SELECTOR = new DynamicCommandExceptionType(
            s -> Component.translatableWithFallback("argument.entity.selector.unknown", "Unknown selector type '%s'", s));
    public static final SimpleCommandExceptionType ERROR_INVALID_NAME = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.entity.invalid", "Invalid name or UUID"));
    public static final SimpleCommandExceptionType ERROR_OPTIONS = new SimpleCommandExceptionType(
            Component.literal("Selector options are not supported here"));

    private final boolean single;
    private final boolean playersOnly;

    protected EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument entity() {
        return new EntityArgument(true, false);
    }

    public static EntityArgument entities() {
        return new EntityArgument(false, false);
    }

    public static EntityArgument player() {
        return new EntityArgument(true, true);
    }

    public static EntityArgument players() {
        return new EntityArgument(false, true);
    }

    public static Entity getEntity(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, EntitySelector.class).findSingleEntity(ctx.getSource());
    }

    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        Collection<? extends Entity> list = getOptionalEntities(ctx, name);
        if (list.isEmpty()) throw NO_ENTITIES_FOUND.create();
        return list;
    }

    public static Collection<? extends Entity> getOptionalEntities(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, EntitySelector.class).findEntities(ctx.getSource());
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, EntitySelector.class).findSinglePlayer(ctx.getSource());
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        List<ServerPlayer> list = ctx.getArgument(name, EntitySelector.class).findPlayers(ctx.getSource());
        if (list.isEmpty()) throw NO_PLAYERS_FOUND.create();
        return list;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector selector;
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            // A bare @ raises this unknown-selector error with "@" here; Minecraft raises a
            // separate missing-selector-type error.
            if (!reader.canRead() || "aeprs".indexOf(reader.peek()) < 0) {
                String found = reader.canRead() ? "@" + reader.peek() : "@";
                reader.setCursor(start);
                throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader, found);
            }
            char kind = reader.read();
            if (reader.canRead() && reader.peek() == '[') {
                reader.setCursor(start);
                throw ERROR_OPTIONS.createWithContext(reader);
            }
            selector = EntitySelector.selector(kind);
        } else {
            // Reads only unquoted text; Minecraft reads a possibly quoted string and refuses
            // non-UUID names over 16 characters, not 36.
            String text = reader.readUnquotedString();
            if (text.isEmpty() || text.length() > 36) {
                reader.setCursor(start);
                throw ERROR_INVALID_NAME.createWithContext(reader);
            }
            UUID uuid = null;
            // Tried as a UUID only at exactly 36 characters; Minecraft tries every name as a UUID
            // first.
            if (text.length() == 36) {
                try {
                    uuid = UUID.fromString(text);
                } catch (IllegalArgumentException ignored) {
                }
            }
            selector = uuid != null ? EntitySelector.uuid(uuid) : EntitySelector.name(text);
        }
        if (single && selector.getMaxResults() > 1) {
            // Points the error at the argument's start; Minecraft resets the cursor to 0 for this
            // and the players-only error.
            reader.setCursor(start);
            throw (playersOnly ? ERROR_NOT_SINGLE_PLAYER : ERROR_NOT_SINGLE_ENTITY).createWithContext(reader);
        }
        // No exemption for the self selector here; Minecraft lets @s pass a players-only argument
        // and checks it when the command runs.
        if (playersOnly && selector.includesEntities()) {
            reader.setCursor(start);
            throw ERROR_ONLY_PLAYERS_ALLOWED.createWithContext(reader);
        }
        return selector;
    }
}
