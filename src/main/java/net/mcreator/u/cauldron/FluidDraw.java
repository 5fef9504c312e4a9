package net.mcreator.u.cauldron;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Shared fluid geometry: surfaces, channels, falling columns, pours and
 * boxes, all built with the same UV/light/tint setup. Whole surfaces tile the
 * atlas sprite instead of spanning the face.
 *
 * Coordinates are block-local pixels (0..16).
 */
public final class FluidDraw {
	public final VertexConsumer vc;
	public final TextureAtlasSprite still, flow;
	public final int r, g, b, a, light;

	/**
	 * Splits an ARGB tint into channels once, so every vertex reuses the same colour.
	 */
	private FluidDraw(VertexConsumer vc, TextureAtlasSprite still,
			TextureAtlasSprite flow, int tint, int light) {
		this.vc = vc;
		this.still = still;
		this.flow = flow;
		this.r = tint >> 16 & 0xFF;
		this.g = tint >> 8 & 0xFF;
		this.b = tint & 0xFF;
		// A tint with zero alpha is drawn fully opaque rather than invisible. For example,
		// 0x3F76E4 gives a = 255.
		int al = tint >>> 24;
		this.a = al == 0 ? 255 : al;
		this.light = light;
	}

	public static FluidDraw of(FluidStack stack, Level level, BlockPos pos,
			MultiBufferSource buffers, int light) {
		Fluid f = stack.getFluid();
		IClientFluidTypeExtensions ext = IClientFluidTypeExtensions.of(f);
		Function<ResourceLocation, TextureAtlasSprite> atlas =
				Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS);
		// Water takes the biome water colour when a level is given. The OR forces alpha to 0xFF
		// because that colour carries no alpha.
		int tint;
		if (f.getFluidType() == NeoForgeMod.WATER_TYPE.value() && level != null)
			tint = 0xFF000000 | BiomeColors.getAverageWaterColor(level, pos);
		else
			tint = ext.getTintColor();
		// A fluid with any light level is drawn at full brightness (0xF000F0), ignoring the packed
		// light passed in.
		int lt = f.getFluidType().getLightLevel(stack) > 0 ? 0xF000F0 : light;
		return new FluidDraw(buffers.getBuffer(Sheets.translucentCullBlockSheet()),
				atlas.apply(ext.getStillTexture(stack)),
				atlas.apply(ext.getFlowingTexture(stack)), tint, lt);
	}

	/** Rotate the pose about the block's vertical centre axis to face the
	 *  given horizontal direction (north is unrotated). */
	public static void face(PoseStack pose, Direction d) {
		// Translate, rotate, translate back, so the turn pivots on the block centre (0.5, 0.5). UP
		// and DOWN leave the pose unrotated.
		pose.translate(0.5, 0, 0.5);
		float deg = switch (d) {
			case EAST -> -90f;
			case SOUTH -> 180f;
			case WEST -> 90f;
			default -> 0f;
		};
		pose.mulPose(Axis.YP.rotationDegrees(deg));
		pose.translate(-0.5, 0, -0.5);
	}

	private void v(PoseStack.Pose e, float x, float y, float z, float u, float vv,
			float nx, float ny, float nz) {
		vc.addVertex(e, x, y, z).setColor(r, g, b, a).setUv(u, vv)
				.setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
				.setNormal(e, nx, ny, nz);
	}

	/**
	 * Each quad is emitted twice, the second time with reversed winding and negated normal, so it
	 * shows from both sides in the culling buffer. Corners a, b, c, d take UVs (u0,v0), (u1,v0),
	 * (u1,v1), (u0,v1).
	 */
	private void quad(PoseStack.Pose e, float ax, float ay, float az, float bx,
			float by, float bz, float cx, float cy, float cz, float dx, float dy,
			float dz, float u0, float u1, float v0, float v1, float nx, float ny,
			float nz) {
		v(e, ax, ay, az, u0, v0, nx, ny, nz);
		v(e, bx, by, bz, u1, v0, nx, ny, nz);
		v(e, cx, cy, cz, u1, v1, nx, ny, nz);
		v(e, dx, dy, dz, u0, v1, nx, ny, nz);
		// back face, reversed winding
		v(e, dx, dy, dz, u0, v1, -nx, -ny, -nz);
		v(e, cx, cy, cz, u1, v1, -nx, -ny, -nz);
		v(e, bx, by, bz, u1, v0, -nx, -ny, -nz);
		v(e, ax, ay, az, u0, v0, -nx, -ny, -nz);
	}

	/** Upward-facing surface from (x0,z0) to (x1,z1), at height yA along z0
	 *  and yB along z1, tiling the sprite (not spanning it). Flowing surfaces
	 *  use half the flow sprite; towardMinusZ mirrors V along Z. */
	public void top(PoseStack.Pose e, float x0, float z0, float x1, float z1,
			float yA, float yB, boolean isFlow) {
		top(e, x0, z0, x1, z1, yA, yB, isFlow, false);
	}

	public void top(PoseStack.Pose e, float x0, float z0, float x1, float z1,
			float yA, float yB, boolean isFlow, boolean towardMinusZ) {
		TextureAtlasSprite s = isFlow ? flow : still;
		// The flow sprite is sampled at half scale, so 16px of flowing surface spans half the
		// sprite.
		float sc = isFlow ? 0.5f : 1f;
		// Snaps the UV origin to the 16px tile holding the minimum corner. For z from -3 to 0, sz
		// is -16, so tz runs 13 to 16.
		float sx = (float) Math.floor(Math.min(x0, x1) / 16) * 16;
		float sz = (float) Math.floor(Math.min(z0, z1) / 16) * 16;
		float tx0 = x0 - sx, tx1 = x1 - sx, tz0 = z0 - sz, tz1 = z1 - sz;
		// Mirrors V inside that tile. With towardMinusZ, tz 13..16 becomes 3..0.
		if (towardMinusZ) {
			tz0 = 16 - tz0;
			tz1 = 16 - tz1;
		}
		float u0 = s.getU(tx0 / 16 * sc), u1 = s.getU(tx1 / 16 * sc);
		float v0 = s.getV(tz0 / 16 * sc), v1 = s.getV(tz1 / 16 * sc);
		float X0 = x0 / 16f, X1 = x1 / 16f, Z0 = z0 / 16f, Z1 = z1 / 16f;
		float YA = yA / 16f, YB = yB / 16f;
		// Emitted once, with an upward normal and no back face.
		v(e, X0, YA, Z0, u0, v0, 0, 1, 0);
		v(e, X0, YB, Z1, u0, v1, 0, 1, 0);
		v(e, X1, YB, Z1, u1, v1, 0, 1, 0);
		v(e, X1, YA, Z0, u1, v0, 0, 1, 0);
	}

	/** Channel of flowing fluid over x0..x1, z0..z1 between yBot and yTop:
	 *  a flowing top surface, west/east side walls inset by 0.1px, and end
	 *  walls at z0 (zMin) and z1 (zMax) when requested. */
	public void channel(PoseStack.Pose e, float x0, float z0, float x1, float z1,
			float yBot, float yTop, boolean towardMinusZ, boolean zMin, boolean zMax) {
		top(e, x0, z0, x1, z1, yTop, yTop, true, towardMinusZ);
		float sz = (float) Math.floor(Math.min(z0, z1) / 16) * 16;
		// U runs along Z at half scale (px / 32), matching the flowing top.
		float ua = flow.getU((z0 - sz) / 32), ub = flow.getU((z1 - sz) / 32);
		float va = flow.getV(0), vb = flow.getV((yTop - yBot) / 32);
		// The 0.1px inset keeps the side walls just inside x0..x1 rather than on them.
		float X0 = (x0 + 0.1f) / 16f, X1 = (x1 - 0.1f) / 16f;
		float Z0 = z0 / 16f, Z1 = z1 / 16f, YB = yBot / 16f, YT = yTop / 16f;
		quad(e, X0, YT, Z1, X0, YT, Z0, X0, YB, Z0, X0, YB, Z1, ub, ua, va, vb, -1, 0, 0);
		quad(e, X1, YT, Z0, X1, YT, Z1, X1, YB, Z1, X1, YB, Z0, ua, ub, va, vb, 1, 0, 0);
		// The end walls use U from 0, so their texture starts at the channel's west edge rather
		// than at the tile origin.
		float u0 = flow.getU(0), u1 = flow.getU((x1 - x0) / 32);
		if (zMin)
			quad(e, X0, YT, Z0, X1, YT, Z0, X1, YB, Z0, X0, YB, Z0, u0, u1, va, vb, 0, 0, -1);
		if (zMax)
			quad(e, X1, YT, Z1, X0, YT, Z1, X0, YB, Z1, X1, YB, Z1, u0, u1, va, vb, 0, 0, 1);
	}

	/** Vertical column from y0 up to y1, split into segments of at most 16px
	 *  drawn from the top down. */
	public void column(PoseStack.Pose e, float x0, float y0, float z0, float x1,
			float y1, float z1) {
		float top = y1;
		// The 0.01px tolerance stops float leftovers from drawing slivers. For y0=0, y1=40, the
		// segments are 24..40, 8..24 and 0..8. A column no taller than 0.01px draws nothing.
		while (top > y0 + 0.01f) {
			float b = Math.max(y0, top - 16f);
			segment(e, x0, b, z0, x1, top, z1);
			top = b;
		}
	}

	private void segment(PoseStack.Pose e, float x0, float y0, float z0, float x1,
			float y1, float z1) {
		TextureAtlasSprite s = flow;
		// Only four sides are drawn, with no caps. U always covers a quarter of the sprite
		// whatever the width. Capping height at 16px keeps V within half the sprite.
		float u0 = s.getU(0), u1 = s.getU(0.25f);
		float v0 = s.getV(0), v1 = s.getV((y1 - y0) / 32);
		float X0 = x0 / 16f, X1 = x1 / 16f, Y0 = y0 / 16f, Y1 = y1 / 16f;
		float Z0 = z0 / 16f, Z1 = z1 / 16f;
		quad(e, X0, Y1, Z0, X1, Y1, Z0, X1, Y0, Z0, X0, Y0, Z0, u0, u1, v0, v1, 0, 0, -1);
		quad(e, X1, Y1, Z1, X0, Y1, Z1, X0, Y0, Z1, X1, Y0, Z1, u0, u1, v0, v1, 0, 0, 1);
		quad(e, X0, Y1, Z1, X0, Y1, Z0, X0, Y0, Z0, X0, Y0, Z1, u0, u1, v0, v1, -1, 0, 0);
		quad(e, X1, Y1, Z0, X1, Y1, Z1, X1, Y0, Z1, X1, Y0, Z0, u0, u1, v0, v1, 1, 0, 0);
	}

	/** Depth in px (along -Z from the pour start) of a poured stream. */
	public static final float FALL_DEPTH = 3.0f;

	/**
	 * A pour over the side d of origin: a flowing surface at spoutY, then a
	 * column falling to the landing surface found below the neighbouring
	 * block. When the landing cell holds no fluid and something was spilled,
	 * a puddle sized by the spilled amount (up to one bucket) is drawn there
	 * and the column stops on it. All positions are block-local px.
	 */
	public void pour(PoseStack.Pose e, Level level, BlockPos origin, Direction d,
			float z, float x0, float x1, float spoutY, float floorY,
			Fluid landingFluid, int spilledMb) {
		BlockPos lp = FluidFlow.landing(level, origin.relative(d), landingFluid);
		// Landing height relative to the origin block, in px. Landing two blocks down in an empty
		// cell gives -32.
		float landY = (lp.getY() - origin.getY()) * 16
				+ FluidFlow.landingSurfacePx(level, lp);
		float botZ = z - FALL_DEPTH;
		float topZ = z;
		if (level.getFluidState(lp).isEmpty() && spilledMb > 0) {
			// Puddle radius and height grow with the spilled amount.
			float amt = Math.min(1f, spilledMb / 1000f);
			float rr = 2.0f + 6.0f * amt;
			float hh = 0.4f + 1.4f * amt;
			float cx = (x0 + x1) / 2;
			float cz = (botZ + topZ) / 2;
			// Clamped to the one cell in front of the spout: x 0..16, z -16..0.
			float px0 = Math.max(0, cx - rr), px1 = Math.min(16, cx + rr);
			float pz0 = Math.max(-16, cz - rr), pz1 = Math.min(0, cz + rr);
			top(e, px0, pz0, px1, pz1, landY + hh, landY + hh, false);
			// The column then stops on the puddle's surface, not on the floor beneath it.
			landY = landY + hh;
		}
		top(e, x0, botZ, x1, topZ, spoutY, spoutY, true, true);
		// Nothing falls when the spout is at or below the landing surface.
		if (spoutY > landY)
			column(e, x0, landY, botZ, x1, spoutY, topZ);
	}

	/** Axis-aligned filled box exterior, block-local coords. */
	public void box(PoseStack.Pose e, float x0, float y0, float z0, float x1,
			float y1, float z1) {
		box(e, x0, y0, z0, x1, y1, z1, true);
	}

	/** Axis-aligned filled box, block-local coords. When withTop is false the
	 *  quad over the top face is omitted. */
	public void box(PoseStack.Pose e, float x0, float y0, float z0, float x1,
			float y1, float z1, boolean withTop) {
		// Boxes no taller than 0.01px are skipped entirely. No bottom face is drawn.
		if (y1 <= y0 + 0.01f)
			return;
		if (withTop)
			top(e, x0, z0, x1, z1, y1, y1, false);
		TextureAtlasSprite s = still;
		float X0 = x0 / 16f, X1 = x1 / 16f, Y0 = y0 / 16f, Y1 = y1 / 16f;
		float Z0 = z0 / 16f, Z1 = z1 / 16f;
		// V is measured down from the block top, so a box always shows the part of the sprite
		// level with its height. y 0..8 gives V 0.5..1.
		float v0 = s.getV(1 - y1 / 16f), v1 = s.getV(1 - y0 / 16f);
		quad(e, X0, Y1, Z0, X1, Y1, Z0, X1, Y0, Z0, X0, Y0, Z0,
				s.getU(x0 / 16f), s.getU(x1 / 16f), v0, v1, 0, 0, -1);
		// The south and west faces swap U so the texture reads the same way from outside.
		quad(e, X1, Y1, Z1, X0, Y1, Z1, X0, Y0, Z1, X1, Y0, Z1,
				s.getU(x1 / 16f), s.getU(x0 / 16f), v0, v1, 0, 0, 1);
		quad(e, X0, Y1, Z1, X0, Y1, Z0, X0, Y0, Z0, X0, Y0, Z1,
				s.getU(z1 / 16f), s.getU(z0 / 16f), v0, v1, -1, 0, 0);
		quad(e, X1, Y1, Z0, X1, Y1, Z1, X1, Y0, Z1, X1, Y0, Z0,
				s.getU(z0 / 16f), s.getU(z1 / 16f), v0, v1, 1, 0, 0);
	}
}
