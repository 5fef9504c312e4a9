package net.mcreator.u.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.u.client.ui.UCharacterScreen;
import net.mcreator.u.example.Host;
import net.mcreator.u.init.UModMenus;
import net.mcreator.u.network.UModVariables;
import net.mcreator.u.ui.Preferences;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import org.junit.jupiter.api.Test;

/**
 * The U key opens the character screen: an unlocked skill goes into its slot, a locked one does not, the minus
 * button clears a slot, and the preferences page sends the body choice. The legacy skill menu has its screen.
 */
class CharacterScreenTest {
    @Test
    void assignClearAndPreferences() {
        Host host = Host.start();
        for (String line : new String[] {"command /u13 genesis set LightRefraction", "command /u13 level set 20", "key U"})
            host.run(line);
        assertInstanceOf(UCharacterScreen.class, host.minecraft.screen);
        // PASSIVE_2 (level 20) into Y, SKILL_2 (level 30) into C
        for (String line : new String[] {"button 193.5 105", "button 237 161.5", "button 193.5 92", "button 189 161.5", "tick 1"})
            host.run(line);
        UModVariables.PlayerVariables v = host.localPlayer.getData(UModVariables.PLAYER_VARIABLES);
        assertEquals("PASSIVE_2", v.Slot_Y);
        assertEquals("BOS", v.Slot_C);
        assertTrue(host.run("hover 237 161.5").contains("tooltip at 237,161: \"Y: Prism Web\""));

        for (String line : new String[] {"button 237 154.75", "tick 1"})
            host.run(line);
        assertEquals("BOS", v.Slot_Y);

        for (String line : new String[] {"button 126 102", "button 228 118.5", "tick 1", "key U"})
            host.run(line);
        assertTrue(Preferences.female(host.player));
        assertTrue(Preferences.female(host.localPlayer));
        assertNull(host.minecraft.screen);

        assertTrue(host.loader.posted(RegisterMenuScreensEvent.class).getScreens().containsKey(UModMenus.AURA_SKILL_MENU.get()));
    }
}
