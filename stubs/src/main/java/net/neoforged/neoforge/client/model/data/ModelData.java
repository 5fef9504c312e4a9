// Stand-in for NeoForge's ModelData (not served here): only what this mod calls.
package net.neoforged.neoforge.client.model.data;

/** Extra data a block model may read; this mod only passes the empty one. */
public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
