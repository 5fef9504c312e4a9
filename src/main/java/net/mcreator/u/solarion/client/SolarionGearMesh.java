package net.mcreator.u.solarion.client;

/**
 * Quad tables for the Solarion wraps, ankle bands, headband and belt, drawn by
 * {@link SolarionSuitLayer#mesh} off the 128x64 gear atlas, and the ribbon texel rectangles
 * {u0,v0,u1,v1} that {@link SolarionRibbons} reads. Each quad is 19 floats: four corners {x,y,z} in
 * part-local pixels (wound in the order of the UV rectangle's corners), then u0,v0,u1,v1 in atlas
 * texels, then the normal. Placeholder art: one quad per piece on the front face of its part.
 */
final class SolarionGearMesh {
    private SolarionGearMesh() {}

    static final float[] WRAP_R_WIDE = {-3.35f, 6, -2.35f, 1.35f, 6, -2.35f, 1.35f, 10, -2.35f, -3.35f, 10, -2.35f, 0, 0, 4, 4, 0, 0, -1};
    static final float[] WRAP_R_SLIM = {-2.35f, 6, -2.35f, 1.35f, 6, -2.35f, 1.35f, 10, -2.35f, -2.35f, 10, -2.35f, 0, 0, 3, 4, 0, 0, -1};
    static final float[] WRAP_L_WIDE = {-1.35f, 6, -2.35f, 3.35f, 6, -2.35f, 3.35f, 10, -2.35f, -1.35f, 10, -2.35f, 4, 0, 8, 4, 0, 0, -1};
    static final float[] WRAP_L_SLIM = {-1.35f, 6, -2.35f, 2.35f, 6, -2.35f, 2.35f, 10, -2.35f, -1.35f, 10, -2.35f, 4, 0, 7, 4, 0, 0, -1};
    static final float[] ANKLE = {-2.5f, 9, -2.5f, 2.5f, 9, -2.5f, 2.5f, 10, -2.5f, -2.5f, 10, -2.5f, 0, 4, 4, 5, 0, 0, -1};
    static final float[] HEAD = {-4.3f, -6, -4.3f, 4.3f, -6, -4.3f, 4.3f, -5, -4.3f, -4.3f, -5, -4.3f, 0, 5, 8, 6, 0, 0, -1};
    static final float[] BELT = {-4.6f, 10, -2.6f, 4.6f, 10, -2.6f, 4.6f, 12, -2.6f, -4.6f, 12, -2.6f, 0, 6, 8, 8, 0, 0, -1};

    static final float[] RIBBON_NAVY = {0, 8, 2, 16};
    static final float[] RIBBON_RED = {2, 8, 4, 16};
}
