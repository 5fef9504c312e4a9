/*
 * Binds six client keys to skill messages by detecting press and release edges inside each
 * mapping's setDown override, rather than by reading queued clicks. Each anonymous mapping keeps
 * its own previous-state flag and, on press, writes a static timestamp that its release branch
 * reads back to get the hold time. The mappings reach the game through the mod-bus registration
 * event. A separate nested listener on the default game bus empties their click counters each
 * tick, so the two nested subscribers sit on different buses.
 */
package net.mcreator.u.init;

import net.mcreator.u.network.CSkillMessage;
import net.mcreator.u.network.GSkillMessage;
import net.mcreator.u.network.RUltiMessage;
import net.mcreator.u.network.VSkillMessage;
import net.mcreator.u.network.XSkillMessage;
import net.mcreator.u.network.YPassiveMessage;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The six skill keys. A press sends the key's message with type 0 and runs the same action on the client; a
 * release sends type 1 with the milliseconds the key was held.
 */
@EventBusSubscriber(modid = "u_", bus = EventBusSubscriber.Bus.MOD, value = {Dist.CLIENT})
public class UModKeyMappings {
	// Default key code 88 (X)
	public static final KeyMapping X_SKILL = new KeyMapping("key.u13.x_skill", 88, "key.categories.u13") {
		// Last state seen by setDown for this key; comparing against it turns repeated calls with
		// an unchanged value into no-ops, so only a real up-to-down or down-to-up change sends a
		// message.
		private boolean isDownOld = false;

		@Override
		public void setDown(boolean isDown) {
			// The inherited state is set before the skill logic, so isDown() on this mapping
			// already reports the new state while the action runs.
			super.setDown(isDown);
			// Both branches need a client player: with none, the change is still stored in
			// isDownOld below, but no message is sent and no timestamp is taken.
			if (isDownOld != isDown && isDown && Minecraft.getInstance().player != null) {
				PacketDistributor.sendToServer(new XSkillMessage(0, 0));
				XSkillMessage.pressAction(Minecraft.getInstance().player, 0, 0);
				// Taken after the send and the local action, so the measured hold starts once both
				// have run.
				X_SKILL_LASTPRESS = System.currentTimeMillis();
			} else if (isDownOld != isDown && !isDown && Minecraft.getInstance().player != null) {
				// Hold time is the wall-clock gap since this key's last press: a press at
				// 1,000,000 ms and a release at 1,000,350 ms give dt 350, narrowed to int for the
				// message.
				int dt = (int) (System.currentTimeMillis() - X_SKILL_LASTPRESS);
				PacketDistributor.sendToServer(new XSkillMessage(1, dt));
				XSkillMessage.pressAction(Minecraft.getInstance().player, 1, dt);
			}
			// Set on every call, including those with no player, so the next call compares against
			// the newest state.
			isDownOld = isDown;
		}
	};
	// Static so the anonymous mapping can reach it; each key has its own field, so holding two
	// keys at once times each one separately.
	private static long X_SKILL_LASTPRESS = 0;

	// Default key code 67 (C)
	public static final KeyMapping C_SKILL = new KeyMapping("key.u13.c_skill", 67, "key.categories.u13") {
		// Same edge logic as X_SKILL, with CSkillMessage and its own flag and timestamp.
		private boolean isDownOld = false;

		@Override
		public void setDown(boolean isDown) {
			super.setDown(isDown);
			if (isDownOld != isDown && isDown && Minecraft.getInstance().player != null) {
				PacketDistributor.sendToServer(new CSkillMessage(0, 0));
				CSkillMessage.pressAction(Minecraft.getInstance().player, 0, 0);
				C_SKILL_LASTPRESS = System.currentTimeMillis();
			} else if (isDownOld != isDown && !isDown && Minecraft.getInstance().player != null) {
				int dt = (int) (System.currentTimeMillis() - C_SKILL_LASTPRESS);
				PacketDistributor.sendToServer(new CSkillMessage(1, dt));
				CSkillMessage.pressAction(Minecraft.getInstance().player, 1, dt);
			}
			isDownOld = isDown;
		}
	};
	private static long C_SKILL_LASTPRESS = 0;

	// Default key code 86 (V)
	public static final KeyMapping V_SKILL = new KeyMapping("key.u13.v_skill", 86, "key.categories.u13") {
		// Same edge logic as X_SKILL, with VSkillMessage and its own flag and timestamp.
		private boolean isDownOld = false;

		@Override
		public void setDown(boolean isDown) {
			super.setDown(isDown);
			if (isDownOld != isDown && isDown && Minecraft.getInstance().player != null) {
				PacketDistributor.sendToServer(new VSkillMessage(0, 0));
				VSkillMessage.pressAction(Minecraft.getInstance().player, 0, 0);
				V_SKILL_LASTPRESS = System.currentTimeMillis();
			} else if (isDownOld != isDown && !isDown && Minecraft.getInstance().player != null) {
				int dt = (int) (System.currentTimeMillis() - V_SKILL_LASTPRESS);
				PacketDistributor.sendToServer(new VSkillMessage(1, dt));
				VSkillMessage.pressAction(Minecraft.getInstance().player, 1, dt);
			}
			isDownOld = isDown;
		}
	};
	private static long V_SKILL_LASTPRESS = 0;

	// Default key code 71 (G)
	public static final KeyMapping G_SKILL = new KeyMapping("key.u13.g_skill", 71, "key.categories.u13") {
		// Same edge logic as X_SKILL, with GSkillMessage and its own flag and timestamp.
		private boolean isDownOld = false;

		@Override
		public void setDown(boolean isDown) {
			super.setDown(isDown);
			if (isDownOld != isDown && isDown && Minecraft.getInstance().player != null) {
				PacketDistributor.sendToServer(new GSkillMessage(0, 0));
				GSkillMessage.pressAction(Minecraft.getInstance().player, 0, 0);
				G_SKILL_LASTPRESS = System.currentTimeMillis();
			} else if (isDownOld != isDown && !isDown && Minecraft.getInstance().player != null) {
				int dt = (int) (System.currentTimeMillis() - G_SKILL_LASTPRESS);
				PacketDistributor.sendToServer(new GSkillMessage(1, dt));
				GSkillMessage.pressAction(Minecraft.getInstance().player, 1, dt);
			}
			isDownOld = isDown;
		}
	};
	private static long G_SKILL_LASTPRESS = 0;

	// Default key code 89 (Y)
	public static final KeyMapping Y_PASSIVE = new KeyMapping("key.u13.y_passive", 89, "key.categories.u13") {
		// Same edge logic as X_SKILL, with YPassiveMessage and its own flag and timestamp.
		private boolean isDownOld = false;

		@Override
		public void setDown(boolean isDown) {
			super.setDown(isDown);
			if (isDownOld != isDown && isDown && Minecraft.getInstance().player != null) {
				PacketDistributor.sendToServer(new YPassiveMessage(0, 0));
				YPassiveMessage.pressAction(Minecraft.getInstance().player, 0, 0);
				Y_PASSIVE_LASTPRESS = System.currentTimeMillis();
			} else if (isDownOld != isDown && !isDown && Minecraft.getInstance().player != null) {
				int dt = (int) (System.currentTimeMillis() - Y_PASSIVE_LASTPRESS);
				PacketDistributor.sendToServer(new YPassiveMessage(1, dt));
				YPassiveMessage.pressAction(Minecraft.getInstance().player, 1, dt);
			}
			isDownOld = isDown;
		}
	};
	private static long Y_PASSIVE_LASTPRESS = 0;

	// Default key code 82 (R)
	public static final KeyMapping R_ULTI = new KeyMapping("key.u13.r_ulti", 82, "key.categories.u13") {
		// Same edge logic as X_SKILL, with RUltiMessage and its own flag and timestamp.
		private boolean isDownOld = false;

		@Override
		public void setDown(boolean isDown) {
			super.setDown(isDown);
			if (isDownOld != isDown && isDown && Minecraft.getInstance().player != null) {
				PacketDistributor.sendToServer(new RUltiMessage(0, 0));
				RUltiMessage.pressAction(Minecraft.getInstance().player, 0, 0);
				R_ULTI_LASTPRESS = System.currentTimeMillis();
			} else if (isDownOld != isDown && !isDown && Minecraft.getInstance().player != null) {
				int dt = (int) (System.currentTimeMillis() - R_ULTI_LASTPRESS);
				PacketDistributor.sendToServer(new RUltiMessage(1, dt));
				RUltiMessage.pressAction(Minecraft.getInstance().player, 1, dt);
			}
			isDownOld = isDown;
		}
	};
	private static long R_ULTI_LASTPRESS = 0;

	// Runs on the mod bus during client setup; registering adds each mapping to the game's key
	// options, so it shows in the controls screen and can be rebound.
	@SubscribeEvent
	public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
		event.register(X_SKILL);
		event.register(C_SKILL);
		event.register(V_SKILL);
		event.register(G_SKILL);
		event.register(Y_PASSIVE);
		event.register(R_ULTI);
	}

	@EventBusSubscriber(modid = "u_", value = {Dist.CLIENT})
	public static class KeyEventListener {
		/**
		 * The keys act through setDown, so their queued clicks are dropped while no screen is open.
		 */
		@SubscribeEvent
		public static void onClientTick(ClientTickEvent.Post event) {
			// Runs after every client tick; while a screen is open the counters are left as they
			// are.
			if (Minecraft.getInstance().screen == null) {
				X_SKILL.consumeClick();
				C_SKILL.consumeClick();
				V_SKILL.consumeClick();
				G_SKILL.consumeClick();
				Y_PASSIVE.consumeClick();
				R_ULTI.consumeClick();
			}
		}
	}
}
