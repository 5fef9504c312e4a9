// Stand-in for Minecraft's DeltaTracker (not served here): only what this mod calls.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new Timer();

    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    /** The frame's timing, set by whoever drives the frames. */
    final class Timer implements DeltaTracker {
        private float deltaTicks;
        private float partialTick;
        private float pausedPartialTick;
        private boolean paused;

        public void set(float deltaTicks, float partialTick) {
            this.deltaTicks = deltaTicks;
            this.partialTick = partialTick;
        }

        public void pause(boolean paused) {
            if (paused && !this.paused) pausedPartialTick = partialTick;
            this.paused = paused;
        }

        @Override
        public float getGameTimeDeltaTicks() {
            return deltaTicks;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return !runsNormally && paused ? pausedPartialTick : partialTick;
        }

        @Override
        public float getRealtimeDeltaTicks() {
            // Here the real-time delta is just the game-time delta; Minecraft's Timer keeps
            // real-time ticks in a field of its own.
            return deltaTicks;
        }
    }
}
