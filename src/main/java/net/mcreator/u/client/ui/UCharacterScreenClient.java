/*
 * Registers the character-menu key mapping. After each client tick, it opens UCharacterScreen if
 * that key was pressed. The key must be registered through the event before it can receive input.
 */
package net.mcreator.u.client.ui;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class UCharacterScreenClient {

	private UCharacterScreenClient() {
	}

	// Default key code 85 (U)
	public static final KeyMapping KEY_MENU =
			new KeyMapping("key.u13.menu", 85, "key.categories.u13");

	@SubscribeEvent
	public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
		event.register(KEY_MENU);
	}

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		// The loop drains every queued press so that clicks do not build up. The screen opens only
		// when a player exists and no other screen is open. Presses consumed while that condition
		// fails are dropped.
		while (KEY_MENU.consumeClick()) {
			if (mc.player != null && mc.screen == null)
				mc.setScreen(new UCharacterScreen());
		}
	}
}
