package net.mcreator.u.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.u.example.Host;
import net.mcreator.u.fx.client.GroundIdle;
import net.mcreator.u.fx.client.HeroRig;
import net.mcreator.u.fx.client.LimbJoints;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import org.junit.jupiter.api.Test;

/**
 * The shared pose rig on Camara's ground idle, seen from behind (F5). Mixins are not applied here, so after each
 * frame the test plays what PlayerGrabArmMixin adds at the end of the model's setupAnim, in its order: the rig's
 * snapshot, the idle pose, the rig's springs and joints, the bent limbs hidden for LimbJoints.Layer.
 */
class HeroRigTest {
    @Test
    void theIdleBendsTheElbowThroughTheRigUntilTheNextRenderPass() throws InterruptedException {
        Host host = Host.start();
        host.run("command /u13 genesis set CinderRoot");
        host.run("key f5");
        host.run("tick 400");
        LocalPlayer p = host.localPlayer;
        PlayerModel<AbstractClientPlayer> m = ((PlayerRenderer) host.minecraft.getEntityRenderDispatcher().getRenderer(p)).getModel();
        float age = p.tickCount + 1f;
        for (int i = 0; i < 30; i++) {
            host.run("frame");
            m.setupAnim(p, 0f, 0f, age, 0f, 0f);
            HeroRig.begin(m, p, age);
            GroundIdle.apply(m, p, 1f);
            GroundIdle.post(m, p, 1f);
            HeroRig.end(m, p, 1f);
            LimbJoints.hideBent(m, age);
            Thread.sleep(10);
        }
        assertTrue(LimbJoints.bend(m, LimbJoints.R_ARM) > 0.1f, "bent: " + LimbJoints.bend(m, LimbJoints.R_ARM));
        assertFalse(m.rightArm.visible, "the straight arm is hidden for the layer to draw it bent");

        host.run("frame");
        assertTrue(m.rightArm.visible, "the render pass gives the arm back");
        assertEquals(0f, LimbJoints.bend(m, LimbJoints.R_ARM));
    }
}
