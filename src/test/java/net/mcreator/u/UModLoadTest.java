/*
 * One test starts the Host and checks that the loader built a UMod. It checks that the
 * player-variables attachment and the aura skill menu are in their registries, and that the
 * player-variables sync payload is registered for two flows, one of them clientbound. It then runs
 * one tick and checks that the game clock moved.
 */
package net.mcreator.u;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.mcreator.u.example.Host;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.PayloadRegistration;
import org.junit.jupiter.api.Test;

/** The mod loads through the stand-in loader as the example starts it, and UMod registers its parts. */
class UModLoadTest {
    @Test
    void loaderConstructsUModAndRegistersItsParts() {
        Host host = Host.start();
        assertTrue(host.loader.mod() instanceof UMod);
        List<ResourceLocation> attachments = host.loader.registryEntries().get(ResourceLocation.parse("neoforge:attachment_types"));
        assertTrue(attachments.contains(ResourceLocation.parse("u_:player_variables")), "attachments: " + attachments);
        assertTrue(host.loader.registryEntries().get(ResourceLocation.parse("minecraft:menu")).contains(ResourceLocation.parse("u_:aura_skill_menu")));
        // orElseThrow fails the test at once if no payload has that id.
        PayloadRegistration<?> sync = host.loader.payloads().stream()
                .filter(p -> p.type().id().equals(ResourceLocation.parse("u_:player_variables_sync"))).findFirst().orElseThrow();
        // Two flows means the sync is registered in both directions; the next assertion pins one
        // of them to clientbound.
        assertEquals(2, sync.flows().size(), "registered both ways: " + sync.flows());
        assertTrue(sync.flows().contains(PacketFlow.CLIENTBOUND));
        host.tick();
        // One tick after start must give game time 1, so the level must start at 0.
        assertEquals(1, host.level.getGameTime());
    }
}
