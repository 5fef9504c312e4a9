// Stand-in for Minecraft's EntitySelector (not served here): only what this mod calls.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * A parsed target: a player name, a UUID, or one of the selectors @p (nearest player), @a (all
 * players), @r (a random player), @s (the source entity) and @e (all entities).
 */
public class EntitySelector {
    private final char kind;
    private final String playerName;
    private final UUID uuid;

    EntitySelector(char kind, String playerName, UUID uuid) {
        this.kind = kind;
        this.playerName = playerName;
        this.uuid = uuid;
    }

    public static EntitySelector selector(char kind) {
        return new EntitySelector(kind, null, null);
    }

    public static EntitySelector name(String name) {
        return new EntitySelector('\0', name, null);
    }

    public static EntitySelector uuid(UUID uuid) {
        return new EntitySelector('\0', null, uuid);
    }

    public int getMaxResults() {
        return kind == 'a' || kind == 'e' ? Integer.MAX_VALUE : 1;
    }

    public boolean includesEntities() {
        return kind == 'e';
    }

    public boolean isSelfSelector() {
        return kind == 's';
    }

    /**
     * Selector arguments such as limit, sort, distance and type are not represented in this stub,
     * and no permission check runs first. Minecraft's EntitySelector applies those arguments and
     * checks the source's permission before each of its find methods.
     */
    public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        MinecraftServer server = source.getServer();
        List<Entity> out = new ArrayList<>();
        if (playerName != null) {
            ServerPlayer p = server.getPlayerList().getPlayerByName(playerName);
            if (p != null) out.add(p);
        } else if (uuid != null) {
            for (ServerLevel level : server.getAllLevels()) {
                Entity e = level.getEntity(uuid);
                if (e != null) {
                    out.add(e);
                    break;
                }
            }
        } else if (kind == 's') {
            if (source.getEntity() != null) out.add(source.getEntity());
        } else if (kind == 'e') {
            for (ServerLevel level : server.getAllLevels()) {
                for (Entity e : level.getAllEntities()) {
                    if (e.isAlive()) out.add(e);
                }
            }
        } else {
            out.addAll(findPlayers(source));
        }
        return out;
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        MinecraftServer server = source.getServer();
        List<ServerPlayer> all = server.getPlayerList().getPlayers();
        List<ServerPlayer> out = new ArrayList<>();
        if (playerName != null) {
            ServerPlayer p = server.getPlayerList().getPlayerByName(playerName);
            if (p != null) out.add(p);
        } else if (uuid != null) {
            ServerPlayer p = server.getPlayerList().getPlayer(uuid);
            if (p != null) out.add(p);
        } else if (kind == 's') {
            if (source.getEntity() instanceof ServerPlayer p) out.add(p);
        } else if (kind == 'a' || kind == 'e') {
            out.addAll(all);
        } else if (kind == 'p') {
            all.stream().filter(p -> p.isAlive())
                    .min(Comparator.comparingDouble(p -> p.distanceToSqr(source.getPosition())))
                    .ifPresent(out::add);
        } else if (kind == 'r') {
            List<ServerPlayer> alive = all.stream().filter(p -> p.isAlive()).toList();
            if (!alive.isEmpty()) out.add(alive.get(source.getLevel().getRandom().nextInt(alive.size())));
        }
        return out;
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> list = findEntities(source);
        if (list.isEmpty()) throw EntityArgument.NO_ENTITIES_FOUND.create();
        if (list.size() > 1) throw EntityArgument.ERROR_NOT_SINGLE_ENTITY.create();
        return list.get(0);
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> list = findPlayers(source);
        if (list.size() != 1) throw EntityArgument.NO_PLAYERS_FOUND.create();
        return list.get(0);
    }
}
