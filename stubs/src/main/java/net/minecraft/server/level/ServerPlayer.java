// Stand-in for Minecraft's ServerPlayer (not served here): only what this mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.Stat;
import net.minecraft.stats.StatsCounter;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** The server's player: its connection (vanilla packets for the client), menus, messages and statistics. */
public class ServerPlayer extends net.minecraft.world.entity.player.Player implements CommandSource {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private final StatsCounter stats = new StatsCounter();
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), serverLevel(), server.getProfilePermissions(getGameProfile()),
                getName().getString(), getDisplayName(), server, this);
    }

    @Override
    public void tick() {
        super.tick();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
        containerMenu.broadcastChanges();
    }

    /** The client moves its player (the host copies the moves in); the server does not. */
    @Override
    public boolean isControlledByLocalInstance() {
        return false;
    }

    /** The server's own moves of the player check no fall; the client's moves do, with its onGround. */
    @Override
    protected void checkFallDamage(double y, boolean onGround) {
    }

    public void doCheckFallDamage(double y, boolean onGround) {
        super.checkFallDamage(y, onGround);
    }

    @Override
    public void onUpdateAbilities() {
        connection.send(new net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket(getAbilities()));
    }

    // ---- messages

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        connection.send(new ClientboundSystemChatPacket(message, overlay));
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return true;
    }

    // ---- menus

    public int nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        return openMenu(provider, buf -> {
        });
    }

    /** Makes the menu, keeps it as the open one and sends the client its type, title and extra data. */
    @Override
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        int id = nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(id, getInventory(), this);
        // Unlike the game, this stub shows a spectator no message when the provider makes no menu;
        // it just returns empty.
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
        extraData.accept(buf);
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        buf.release();
        // The menu becomes the open one without the game's initMenu step, so no slot listener is
        // attached to push its contents to the client as they change.
        containerMenu = menu;
        connection.send(new ClientboundOpenScreenPacket(id, menu.getType(), provider.getDisplayName(), data));
        return OptionalInt.of(id);
    }

    @Override
    public void closeContainer() {
        // Unlike the game, which first sends the client a container-close packet, this stub only
        // tells the menu it was removed and falls back to the inventory menu.
        containerMenu.removed(this);
        super.closeContainer();
    }

    // ---- statistics

    @Override
    public void awardStat(Stat<?> stat, int amount) {
        // Only this counter goes up here; the game also adds the amount to any scoreboard
        // objectives that track the stat.
        stats.increment(stat, amount);
    }

    public StatsCounter getStats() {
        return stats;
    }
}
