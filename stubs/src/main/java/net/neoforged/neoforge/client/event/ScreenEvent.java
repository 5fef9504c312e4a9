// Stand-in for NeoForge's ScreenEvent (not served here): only what this mod calls.
package net.neoforged.neoforge.client.event;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;

/**
 * This stub class and its Init are concrete, whereas NeoForge declares both abstract.
 */
public class ScreenEvent extends Event {
    private final Screen screen;

    public ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    /** The screen (re)initialised its widgets; listeners can add or remove widgets. */
    public static class Init extends ScreenEvent {
        private final Consumer<GuiEventListener> add;
        private final Consumer<GuiEventListener> remove;

        public Init(Screen screen, Consumer<GuiEventListener> add, Consumer<GuiEventListener> remove) {
            super(screen);
            this.add = add;
            this.remove = remove;
        }

        public void addListener(GuiEventListener listener) {
            add.accept(listener);
        }

        public void removeListener(GuiEventListener listener) {
            remove.accept(listener);
        }

        /**
         * This stub's Init.Pre is not an ICancellableEvent, so it cannot be cancelled, whereas
         * NeoForge's Init.Pre is cancellable and cancelling it skips the screen's own init.
         */
        public static class Pre extends Init {
            public Pre(Screen screen, Consumer<GuiEventListener> add, Consumer<GuiEventListener> remove) {
                super(screen, add, remove);
            }
        }

        public static class Post extends Init {
            public Post(Screen screen, Consumer<GuiEventListener> add, Consumer<GuiEventListener> remove) {
                super(screen, add, remove);
            }
        }
    }
}
