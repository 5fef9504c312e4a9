/*
 * Client-only event hooks for the accessory feature. On the mod bus, the accessory menu type is
 * bound to LuminexAccessoryScreen, so a menu opened by the server is shown with that screen. On
 * the game bus, the accessory button is added to the survival and the creative inventory screen
 * each time one finishes initialising.
 */
package net.mcreator.u.luminex.armor.client;

import net.mcreator.u.luminex.armor.LuminexArmor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

public final class LuminexArmorClient {
	private LuminexArmorClient() {
	}

	@EventBusSubscriber(modid = "u_", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
	public static final class ModEvents {
		@SubscribeEvent
		public static void onRegisterScreens(RegisterMenuScreensEvent event) {
			// The constructor reference matches the (menu, inventory, title) shape the screen
			// factory needs.
			event.register(LuminexArmor.ACCESSORY_MENU.get(), LuminexAccessoryScreen::new);
		}
	}

	@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
	public static final class GameEvents {
		private static boolean isInventoryScreen(Screen screen) {
			return screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen;
		}

		@SubscribeEvent
		public static void onScreenInit(ScreenEvent.Init.Post event) {
			// Runs after init, when the screen's left and top are already computed; the cast holds
			// because both accepted screen types extend AbstractContainerScreen.
			if (isInventoryScreen(event.getScreen()))
				event.addListener(LuminexAccessoryButton.forInventory((AbstractContainerScreen<?>) event.getScreen()));
		}
	}
}
