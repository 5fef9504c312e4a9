// Stand-in for Minecraft's VertexFormat (not served here): only what this mod calls.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    private final List<VertexFormatElement> elements;

    /**
     * Keeps no byte offsets or vertex size, unlike Minecraft's VertexFormat.
     */
    public VertexFormat(VertexFormatElement... elements) {
        this.elements = List.of(elements);
    }

    public boolean contains(VertexFormatElement e) {
        return elements.contains(e);
    }

    public List<VertexFormatElement> getElements() {
        return elements;
    }

    public enum Mode {
        LINES(2), LINE_STRIP(2), DEBUG_LINES(2), DEBUG_LINE_STRIP(2), TRIANGLES(3), TRIANGLE_STRIP(3), TRIANGLE_FAN(3),
        QUADS(4);

        public final int primitiveLength;

        Mode(int primitiveLength) {
            this.primitiveLength = primitiveLength;
        }
    }
}
