/*
 * Declares the mod's menu types in a deferred register under the u_ namespace; the aura skill menu
 * is built through NeoForge's menu extension, so its constructor also receives the opening
 * packet's extra data.
 */
package net.mcreator.u.init;

import net.mcreator.u.world.inventory.AuraSkillMenuMenu;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class UModMenus {
	public static final DeferredRegister<MenuType<?>> REGISTRY = DeferredRegister.create(Registries.MENU, "u_");
	/**
	 * The holder resolves only after register has bound REGISTRY to the mod bus and registration
	 * has run; get() before that fails.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<AuraSkillMenuMenu>> AURA_SKILL_MENU = REGISTRY.register("aura_skill_menu", () -> IMenuTypeExtension.create(AuraSkillMenuMenu::new));

	/**
	 * Call once from the mod's constructor with the mod bus.
	 */
	public static void register(IEventBus modBus) {
		REGISTRY.register(modBus);
	}
}
