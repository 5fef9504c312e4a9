/*
 * Builds a 176 by 166 container screen over an AuraSkillMenuMenu, drawing one background texture
 * and sixteen labelled buttons. The constructor copies the menu's block position and player, then
 * init places every button relative to the centred panel. Each button click does two things with
 * the same arguments: sends an AuraSkillMenuButtonMessage carrying its own index (0 to 15) to the
 * server, and runs AuraSkillMenuButtonMessage.handleButtonAction on the client player. Escape
 * closes the container through the player rather than only dismissing the screen.
 */
package net.mcreator.u.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import net.mcreator.u.init.UModScreens;
import net.mcreator.u.network.AuraSkillMenuButtonMessage;
import net.mcreator.u.world.inventory.AuraSkillMenuMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Implements UModScreens.ScreenAccessor so updateMenuState can be called on this screen.
 */
public class AuraSkillMenuScreen extends AbstractContainerScreen<AuraSkillMenuMenu> implements UModScreens.ScreenAccessor {
	private final Level world;
	private final int x, y, z;
	private final Player entity;
	/**
	 * Set to true and back to false inside updateMenuState; nothing else reads it.
	 */
	private boolean menuStateUpdateActive = false;

	/**
	 * Button fields keep references to the widgets; init reassigns all sixteen on every call, so
	 * they point at the current widgets.
	 */
	private Button button_1;
	private Button button_2;
	private Button button_3;
	private Button button_4;
	private Button button_5;
	private Button button_6;
	private Button button_p1;
	private Button button_p2;
	private Button button_u1;
	private Button button_u2;
	private Button button_x;
	private Button button_c;
	private Button button_v;
	private Button button_g;
	private Button button_y;
	private Button button_r;

	/**
	 * Blitted whole in renderBg; the texture is assumed to be exactly imageWidth by imageHeight
	 * pixels.
	 */
	private static final ResourceLocation BACKGROUND = ResourceLocation.parse("u_:textures/screens/aura_skill_menu.png");

	/**
	 * Position and player come from the menu so every button sends the same coordinates the menu
	 * was opened with.
	 */
	public AuraSkillMenuScreen(AuraSkillMenuMenu container, Inventory inventory, Component text) {
		super(container, inventory, text);
		this.world = container.world;
		this.x = container.x;
		this.y = container.y;
		this.z = container.z;
		this.entity = container.entity;
		// Set after super so AbstractContainerScreen.init centres the panel from these sizes;
		// renderBg also uses them as both draw size and texture size.
		this.imageWidth = 176;
		this.imageHeight = 166;
	}

	@Override
	public void updateMenuState(int elementType, String name, Object elementState) {
		menuStateUpdateActive = true;
		menuStateUpdateActive = false;
	}

	/**
	 * Tooltips are drawn after super.render so they appear above the background and widgets.
	 */
	@Override
	public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
		super.render(guiGraphics, mouseX, mouseY, partialTicks);
		this.renderTooltip(guiGraphics, mouseX, mouseY);
	}

	@Override
	protected void renderBg(GuiGraphics guiGraphics, float partialTicks, int gx, int gy) {
		// Resets any tint left by earlier drawing so the texture appears with its own colours.
		RenderSystem.setShaderColor(1, 1, 1, 1);
		// Blending lets transparent pixels in the texture show what lies behind the panel.
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		// Source and texture size both equal imageWidth by imageHeight, so the image maps one
		// texel per GUI pixel at the panel's top-left corner.
		guiGraphics.blit(BACKGROUND, this.leftPos, this.topPos, 0, 0, this.imageWidth, this.imageHeight, this.imageWidth, this.imageHeight);
		// Turned off again so later drawing is not blended by this screen's state.
		RenderSystem.disableBlend();
	}

	@Override
	public boolean keyPressed(int key, int b, int c) {
		// 256 is the GLFW escape key code; returning true stops super from handling it as well.
		if (key == 256) {
			this.minecraft.player.closeContainer();
			return true;
		}
		return super.keyPressed(key, b, c);
	}

	/**
	 * Left empty so the default title and inventory labels are not drawn over the texture.
	 */
	@Override
	protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
	}

	@Override
	public void init() {
		// super.init sets leftPos and topPos, which every bounds call below depends on; for
		// example button_1 spans leftPos+4 to leftPos+34 and topPos+6 to topPos+26.
		super.init();
		// Top row: indices 0 to 5, each 30 wide, with left edges stepping by 29 from offset 4.
		button_1 = Button.builder(Component.translatable("gui.u_.aura_skill_menu.button_1"), e -> {
			// Local copies shadow the x and y fields; z is read straight from the field, giving
			// the same values.
			int x = this.x;
			int y = this.y;
			// The index is the only thing that tells the server which button was pressed, so it
			// must stay matched to the server-side handling.
			PacketDistributor.sendToServer(new AuraSkillMenuButtonMessage(0, x, y, z));
			// Runs the same action on the client right away, in addition to the packet sent to the
			// server.
			AuraSkillMenuButtonMessage.handleButtonAction(entity, 0, x, y, z);
		}).bounds(this.leftPos + 4, this.topPos + 6, 30, 20).build();
		this.addRenderableWidget(button_1);

		button_2 = Button.builder(Component.translatable("gui.u_.aura_skill_menu.button_2"), e -> {
			int x = this.x;
			int y = this.y;
			PacketDistributor.sendToServer(new AuraSkillMenuButtonMessage(1, x, y, z));
			AuraSkillMenuButtonMessage.handleButtonAction(entity, 1, x, y, z);
		}).bounds(this.leftPos + 33, this.topPos + 6, 30, 20).build();
		this.addRenderableWidget(button_2);

		button_3 = Button.builder(Component.translatable("gui.u_.aura_skill_menu.button_3"), e -> {
			int x = this.x;
			int y = this.y;
			PacketDistributor.sendToServer(new AuraSkillMenuButtonMessage(2, x, y, z));
			AuraSkillMenuButtonMessage.handleButtonAction(entity, 2, x, y, z);
		}).bounds(this.leftPos + 62, this.topPos + 6, 30, 20).build();
		this.addRenderableWidget(button_3);

		button_4 = Button.builder(Component.translatable("gui.u_.aura_skill_menu.button_4"), e -> {
			int x = this.x;
			int y = this.y;
			PacketDistributor.sendToServer(new AuraSkillMenuButtonMessage(3, x, y, z));
			AuraSkillMenuButtonMessage.handleButtonAction(entity, 3, x, y, z);
		}).bounds(this.leftPos + 91, this.topPos + 6, 30, 20).build();
		this.addRenderableWidget(button_4);

		button_5 = Button.builder(Component.translatable("gui.u_.aura_skill_menu.button_5"), e -> {
			int x = this.x;
			int y = this.y;
			PacketDistributor.sendToServer(new AuraSkillMenuButtonMessage(4, x, y, z));
			AuraSkillMenuButtonMessage.handleButtonAction(entity, 4, x, y, z);
		}).bounds(this.leftPos + 120, this.topPos + 6, 30, 20).build();
		this.addRenderableWidget(button_5);

		button_6 = Button.builder(Component.translatable("gui.u_.aura_skill_menu.button_6"), e -> {
			int x = this.x;
			int y = this.y;
			PacketDistributor.sendToServer(new AuraSkillMenuButtonMessage(5, x, y, z));
			AuraSkillMenuButtonMessage.handleButtonAction(entity, 5, x, y, z);
		}).bounds(this.leftPos + 149, this.topPos + 6, 30, 20).build();
		this.addRenderableWidget(button_6);

		// Second row: indices 6 and 7, 35 wide, at offsets 57 and 91, 44 pixels below the panel
		// top.
		button_p1 = Button.builder(Component.translatable("gui.u_.aura_skill_menu.button_p1"), e -> {
			int x = this.x;
			int y = this.y;
			PacketDistributor.sendToServer(new AuraSkillMenuButtonMessage(6, x, y, z));
			AuraSkillMenuButtonMessage.handleButtonAction(entity, 6, x, y, z);
		}).bounds(this.leftPos + 57, this.topPos + 44, 35, 20).build();
		this.addRenderableWidget(button_p1);

		button_p2 = Button.builder(Component.translatable("gui.u_.aura_skill_menu.button_p2"), e -> {
			int x = this.x;
			int y = this.y;
			PacketDistributor.sendToServer(new AuraSkillMenuButtonMessage(7, x, y, z));
			AuraSkillMenuButtonMessage.handleButtonAction(entity, 7, x, y, z);
		}).bounds(this.leftPos + 91, this.topPos + 44, 35, 20).build();
		this.addRenderableWidget(button_p2);

		// Third row: indices 8 and 9, same columns as the p buttons, 78 pixels below the top.
		button_u1 = Button.builder(Component.translatable("gui.u_.aura_skill_menu.button_u1"), e -> {
			int x = this.x;
			int y = this.y;
			PacketDistributor.sendToServer(new AuraSkillMenuButtonMessage(8, x, y, z));
			AuraSkillMenuButtonMessage.handleButtonAction(entity, 8, x, y, z);
		}).bounds(this.leftPos + 57, this.topPos + 78, 35, 20).build();
		this.addRenderableWidget(button_u1);

		button_u2 = Button.builder(Component.translatable("gui.u_.aura_skill_menu.button_u2"), e -> {
			int x = this.x;
			int y = this.y;
			PacketDistributor.sendToServer(new AuraSkillMenuButtonMessage(9, x, y, z));
			AuraSkillMenuButtonMessage.handleButtonAction(entity, 9, x, y, z);
		}).bounds(this.leftPos + 91, this.topPos + 78, 35, 20).build();
		this.addRenderableWidget(button_u2);

		// Bottom row: indices 10 to 15 at topPos+138, again 30 wide and stepping by 29 from offset
		// 3.
		button_x = Button.builder(Component.translatable("gui.u_.aura_skill_menu.button_x"), e -> {
			int x = this.x;
			int y = this.y;
			PacketDistributor.sendToServer(new AuraSkillMenuButtonMessage(10, x, y, z));
			AuraSkillMenuButtonMessage.handleButtonAction(entity, 10, x, y, z);
		}).bounds(this.leftPos + 3, this.topPos + 138, 30, 20).build();
		this.addRenderableWidget(button_x);

		button_c = Button.builder(Component.translatable("gui.u_.aura_skill_menu.button_c"), e -> {
			int x = this.x;
			int y = this.y;
			PacketDistributor.sendToServer(new AuraSkillMenuButtonMessage(11, x, y, z));
			AuraSkillMenuButtonMessage.handleButtonAction(entity, 11, x, y, z);
		}).bounds(this.leftPos + 32, this.topPos + 138, 30, 20).build();
		this.addRenderableWidget(button_c);

		button_v = Button.builder(Component.translatable("gui.u_.aura_skill_menu.button_v"), e -> {
			int x = this.x;
			int y = this.y;
			PacketDistributor.sendToServer(new AuraSkillMenuButtonMessage(12, x, y, z));
			AuraSkillMenuButtonMessage.handleButtonAction(entity, 12, x, y, z);
		}).bounds(this.leftPos + 61, this.topPos + 138, 30, 20).build();
		this.addRenderableWidget(button_v);

		button_g = Button.builder(Component.translatable("gui.u_.aura_skill_menu.button_g"), e -> {
			int x = this.x;
			int y = this.y;
			PacketDistributor.sendToServer(new AuraSkillMenuButtonMessage(13, x, y, z));
			AuraSkillMenuButtonMessage.handleButtonAction(entity, 13, x, y, z);
		}).bounds(this.leftPos + 90, this.topPos + 138, 30, 20).build();
		this.addRenderableWidget(button_g);

		button_y = Button.builder(Component.translatable("gui.u_.aura_skill_menu.button_y"), e -> {
			int x = this.x;
			int y = this.y;
			PacketDistributor.sendToServer(new AuraSkillMenuButtonMessage(14, x, y, z));
			AuraSkillMenuButtonMessage.handleButtonAction(entity, 14, x, y, z);
		}).bounds(this.leftPos + 119, this.topPos + 138, 30, 20).build();
		this.addRenderableWidget(button_y);

		button_r = Button.builder(Component.translatable("gui.u_.aura_skill_menu.button_r"), e -> {
			int x = this.x;
			int y = this.y;
			PacketDistributor.sendToServer(new AuraSkillMenuButtonMessage(15, x, y, z));
			AuraSkillMenuButtonMessage.handleButtonAction(entity, 15, x, y, z);
		}).bounds(this.leftPos + 148, this.topPos + 138, 30, 20).build();
		// Last of sixteen widgets added; the order of addRenderableWidget calls also sets the
		// order in which they are drawn.
		this.addRenderableWidget(button_r);
	}
}
