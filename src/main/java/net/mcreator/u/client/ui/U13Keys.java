/*
 * Sets the in-game key conflict context on the six skill key mappings from UModKeyMappings and on
 * the character-menu key, once during client setup. The array literal gathers them so that a
 * single loop applies the same setting to each one.
 */
package net.mcreator.u.client.ui;

import net.mcreator.u.init.UModKeyMappings;
import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

@EventBusSubscriber(modid = "u_", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class U13Keys {

    private U13Keys() {}

    @SubscribeEvent
    public static void onSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the loop to the main client thread, after parallel setup. With
        // IN_GAME, keys that share a binding conflict only with other in-game or universal keys,
        // not with GUI keys.
        event.enqueueWork(() -> {
            for (KeyMapping k : new KeyMapping[] {
                    UModKeyMappings.X_SKILL, UModKeyMappings.C_SKILL, UModKeyMappings.V_SKILL,
                    UModKeyMappings.G_SKILL, UModKeyMappings.Y_PASSIVE, UModKeyMappings.R_ULTI,
                    UCharacterScreenClient.KEY_MENU}) {
                k.setKeyConflictContext(KeyConflictContext.IN_GAME);
            }
        });
    }
}
