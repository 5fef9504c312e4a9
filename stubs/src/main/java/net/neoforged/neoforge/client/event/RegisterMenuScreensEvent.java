// Stand-in for NeoForge's RegisterMenuScreensEvent (not served here): only what this mod calls.
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** The screen constructor of each menu type (the host opens a menu's screen with it). */
public class RegisterMenuScreensEvent extends Event implements IModBusEvent {
    /**
     * The constructor as the mod writes it (a lambda or a constructor reference). Its result bound is only
     * {@code Screen}: javac cannot type an implicit lambda against MenuScreens.ScreenConstructor, whose own
     * declaration bounds the screen type by an intersection.
     */
    @FunctionalInterface
    public interface ScreenFactory<M extends AbstractContainerMenu, U extends Screen> {
        U create(M menu, Inventory inventory, Component title);
    }

    /** Starts with the game's own screens (here the anvil's), as the game's map does. */
    private final Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> screens = new LinkedHashMap<>(
            Map.of(MenuType.ANVIL, (MenuScreens.ScreenConstructor<AnvilMenu, AnvilScreen>) AnvilScreen::new));

    public <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(MenuType<? extends M> menuType,
            ScreenFactory<M, U> screenConstructor) {
        MenuScreens.ScreenConstructor<M, U> constructor = screenConstructor::create;
        if (screens.putIfAbsent(menuType, constructor) != null)
            throw new IllegalStateException("Menu type " + menuType + " already has a screen");
    }

    public Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> getScreens() {
        return Collections.unmodifiableMap(screens);
    }
}
