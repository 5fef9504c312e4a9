// Stand-in for Minecraft's LocalPlayer (not served here): only what this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/** The client's own player: its input and view bob, mirrored from the server player by the host. */
public class LocalPlayer extends AbstractClientPlayer {
    public Input input = new Input();
    public float xBob;
    public float yBob;
    public float xBobO;
    public float yBobO;
    private boolean crouching;

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** Reads the input and follows the view with the bob angles, once per client tick. */
    public void aiStepInput() {
        input.tick(isMovingSlowly(), 0.3f);
        crouching = input.shiftKeyDown && !getAbilities().flying && !isSwimming() && !isPassenger();
        xBobO = xBob;
        yBobO = yBob;
        xBob += (getXRot() - xBob) * 0.5f;
        yBob += (getYRot() - yBob) * 0.5f;
    }

    /** The input of this tick (with MovementInputUpdateEvent) drives the player, which the client moves itself. */
    @Override
    public void aiStep() {
        aiStepInput();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.client.event.MovementInputUpdateEvent(this, input));
        xxa = input.leftImpulse;
        zza = input.forwardImpulse;
        setJumping(input.jumping);
        super.aiStep();
    }

    @Override
    public boolean isControlledByLocalInstance() {
        return true;
    }

    public boolean isMovingSlowly() {
        return isCrouching() || isVisuallyCrawling();
    }

    @Override
    public boolean isShiftKeyDown() {
        return input.shiftKeyDown;
    }

    @Override
    public boolean isCrouching() {
        return crouching;
    }

    /** Closes the open menu on the server side too (through the game mode) and here. */
    @Override
    public void closeContainer() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gameMode != null) mc.gameMode.closeContainer(containerMenu.containerId);
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        super.closeContainer();
        Minecraft.getInstance().setScreen(null);
    }
}
