package net.mcreator.u.pet.client;

/**
 * Flame emitters on the koz, read by {@link KozRenderer} (one matrix per entry of {@link #PARTS},
 * recorded through {@link KozModel#translateToEmitPart}) and by {@link KozClient}. {@link #PARTS}
 * follows KozModel's emit chains 0-7. {@link #DATA} holds 8 floats per emitter: matrix index,
 * position x/y/z in part-local pixels, normal x/y/z, base size. One emitter per part, on the top of
 * its box in {@link KozModelLayer} (model y points down, so up is -y).
 */
public final class KozEmitters {
    private KozEmitters() {}

    public static final String[] PARTS = {"body", "head", "ear_l", "ear_r", "tail", "tail_2", "tail_3", "tail_tip"};

    public static final float[] DATA = {
            0, 0, -5, 0, 0, -1, 0, 1,
            1, 0, -7, -3, 0, -1, 0, 1,
            2, 0, -8, 0, 0, -1, 0, 1,
            3, 0, -8, 0, 0, -1, 0, 1,
            4, 0, -1.5f, 2, 0, -1, 0, 1,
            5, 0, -1, 1.2f, 0, -1, 0, 1,
            6, 0, -0.5f, 0.8f, 0, -1, 0, 1,
            7, 0, -5.5f, 0, 0, -1, 0, 1,
    };
}
