// Stand-in for Minecraft's DefaultVertexFormat (not served here): only what this mod calls.
package com.mojang.blaze3d.vertex;

import static com.mojang.blaze3d.vertex.VertexFormatElement.COLOR;
import static com.mojang.blaze3d.vertex.VertexFormatElement.NORMAL;
import static com.mojang.blaze3d.vertex.VertexFormatElement.UV0;
import static com.mojang.blaze3d.vertex.VertexFormatElement.UV1;
import static com.mojang.blaze3d.vertex.VertexFormatElement.UV2;

/**
 * Each format gets only its list of elements, without the attribute names that Minecraft's format
 * builder gives them.
 */
public class DefaultVertexFormat {
    public static final VertexFormat BLOCK = new VertexFormat(VertexFormatElement.POSITION, COLOR, UV0, UV2, NORMAL);
    public static final VertexFormat NEW_ENTITY = new VertexFormat(VertexFormatElement.POSITION, COLOR, UV0, UV1, UV2, NORMAL);
    public static final VertexFormat PARTICLE = new VertexFormat(VertexFormatElement.POSITION, UV0, COLOR, UV2);
    public static final VertexFormat POSITION = new VertexFormat(VertexFormatElement.POSITION);
    public static final VertexFormat POSITION_COLOR = new VertexFormat(VertexFormatElement.POSITION, COLOR);
    public static final VertexFormat POSITION_TEX = new VertexFormat(VertexFormatElement.POSITION, UV0);
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat(VertexFormatElement.POSITION, UV0, COLOR);
    public static final VertexFormat POSITION_COLOR_LIGHTMAP = new VertexFormat(VertexFormatElement.POSITION, COLOR, UV2);
    public static final VertexFormat POSITION_COLOR_TEX_LIGHTMAP = new VertexFormat(VertexFormatElement.POSITION, COLOR, UV0, UV2);
    public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat(VertexFormatElement.POSITION, COLOR, NORMAL);
}
