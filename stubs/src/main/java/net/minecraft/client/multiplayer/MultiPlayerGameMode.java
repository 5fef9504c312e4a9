// Stand-in for Minecraft's MultiPlayerGameMode (not served here): only what this mod calls.
package net.minecraft.client.multiplayer;


/** The client side of container actions: each is handed to the server side set by the host. */
public class MultiPlayerGameMode {
    /** What the server does with the client's container actions. */
    public interface ServerSide {
        void buttonClick(int containerId, int buttonId);

        void slotClick(int containerId, int slotId, int button);

        void closeContainer(int containerId);
    }

    private ServerSide server;

    public void setServerSide(ServerSide server) {
        this.server = server;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        if (server != null) server.buttonClick(containerId, buttonId);
    }

    /** A pick-up click on a slot (or -999, outside the screen). */
    public void handleInventoryMouseClick(int containerId, int slotId, int button) {
        if (server != null) server.slotClick(containerId, slotId, button);
    }

    public void closeContainer(int containerId) {
        if (server != null) server.closeContainer(containerId);
    }
}
