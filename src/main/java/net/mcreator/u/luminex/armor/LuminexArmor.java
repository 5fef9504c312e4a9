/*
 * Holds the mod's deferred registers under the u_ namespace and two entries. One is a menu type
 * that builds an AccessoryMenu from a window id and the player inventory. The other is a
 * serialisable player attachment whose default is a fresh AccessoryInventory. init attaches only
 * the attachment and menu registers to the mod bus.
 */
package net.mcreator.u.luminex.armor;

import java.util.function.Supplier;

import net.mcreator.u.luminex.armor.accessory.AccessoryInventory;
import net.mcreator.u.luminex.armor.accessory.AccessoryMenu;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ArmorMaterial;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Deferred registers for the Luminex accessory system: the accessory player
 * attachment and the accessory container-menu type.
 */
public final class LuminexArmor {
	private LuminexArmor() {
	}

	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("u_");
	public static final DeferredRegister<ArmorMaterial> MATERIALS = DeferredRegister.create(Registries.ARMOR_MATERIAL, "u_");
	public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS = DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "u_");
	public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "u_");

	public static final DeferredHolder<MenuType<?>, MenuType<AccessoryMenu>> ACCESSORY_MENU = MENUS.register("luminex_accessories",
			() -> IMenuTypeExtension.create((id, inv, buf) -> new AccessoryMenu(id, inv)));

	public static final Supplier<AttachmentType<AccessoryInventory>> ACCESSORIES = ATTACHMENTS.register("luminex_accessories",
			() -> AttachmentType.serializable(AccessoryInventory::new).build());

	/**
	 * Call once with the mod event bus during mod construction; holders such as ACCESSORIES and
	 * ACCESSORY_MENU resolve only after registration has run.
	 */
	public static void init(IEventBus modBus) {
		ATTACHMENTS.register(modBus);
		MENUS.register(modBus);
	}
}
