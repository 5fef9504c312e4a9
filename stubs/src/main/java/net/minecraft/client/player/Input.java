// Stand-in for Minecraft's Input (not served here): only what this mod calls.
package net.minecraft.client.player;

/** The movement keys' state, read each tick from the key mappings. */
public class Input {
    public float leftImpulse;
    public float forwardImpulse;
    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;
    public boolean jumping;
    public boolean shiftKeyDown;

    public void tick(boolean slow, float slowFactor) {
    }

    public boolean hasForwardImpulse() {
        return forwardImpulse > 1.0E-5f;
    }
}
