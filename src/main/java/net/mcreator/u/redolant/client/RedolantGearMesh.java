package net.mcreator.u.redolant.client;

/**
 * Quad tables for the Redolant bracers and belt, drawn by {@link RedolantSuitLayer} off the 256x128
 * gear atlas. Each quad is 19 floats: four corners {x,y,z} in part-local pixels (wound in the order
 * of the UV rectangle's corners), then u0,v0,u1,v1 in atlas texels, then the normal.
 * Placeholder art: one quad per piece on the front face of its part.
 */
final class RedolantGearMesh {
	private RedolantGearMesh() {
	}

	static final float[] BRACER_R_WIDE = {-3.3F, 6, -2.3F, 1.3F, 6, -2.3F, 1.3F, 9, -2.3F, -3.3F, 9, -2.3F, 0, 0, 4, 3, 0, 0, -1};
	static final float[] BRACER_R_SLIM = {-2.3F, 6, -2.3F, 1.3F, 6, -2.3F, 1.3F, 9, -2.3F, -2.3F, 9, -2.3F, 0, 0, 3, 3, 0, 0, -1};
	static final float[] BRACER_L_WIDE = {-1.3F, 6, -2.3F, 3.3F, 6, -2.3F, 3.3F, 9, -2.3F, -1.3F, 9, -2.3F, 4, 0, 8, 3, 0, 0, -1};
	static final float[] BRACER_L_SLIM = {-1.3F, 6, -2.3F, 2.3F, 6, -2.3F, 2.3F, 9, -2.3F, -1.3F, 9, -2.3F, 4, 0, 7, 3, 0, 0, -1};
	static final float[] BELT = {-4.3F, 10, -2.3F, 4.3F, 10, -2.3F, 4.3F, 12, -2.3F, -4.3F, 12, -2.3F, 0, 3, 8, 5, 0, 0, -1};
}
