/*
 * On the client only, once menu screens are registered, binds the aura skill menu type to the
 * screen class that draws it, and declares a callback interface for pushing named menu state into
 * a screen.
 */
package net.mcreator.u.init;

import net.mcreator.u.client.gui.AuraSkillMenuScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(Dist.CLIENT)
public class UModScreens {
	@SubscribeEvent
	public static void clientLoad(RegisterMenuScreensEvent event) {
		event.register(UModMenus.AURA_SKILL_MENU.get(), AuraSkillMenuScreen::new);
	}

	public interface ScreenAccessor {
		void updateMenuState(int elementType, String name, Object elementState);
	}
}
