// Stand-in for Minecraft's MultiBufferSource (not served here): only what this mod calls.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    static BufferSource immediate(ByteBufferBuilder buffer) {
        return immediateWithBuffers(new LinkedHashMap<>(), buffer);
    }

    static BufferSource immediateWithBuffers(Map<RenderType, ByteBufferBuilder> fixed, ByteBufferBuilder shared) {
        return new BufferSource(shared, fixed);
    }

    VertexConsumer getBuffer(RenderType type);

    /** Hands out one counting BufferBuilder per open RenderType; ending a batch "draws" it and tallies its vertices. */
    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        protected final Map<RenderType, ByteBufferBuilder> fixedBuffers;
        protected final Map<RenderType, BufferBuilder> startedBuilders = new HashMap<>();
        private final Map<String, Integer> drawn = new LinkedHashMap<>();
        protected RenderType lastSharedType;

        public BufferSource(ByteBufferBuilder sharedBuffer, Map<RenderType, ByteBufferBuilder> fixedBuffers) {
            this.sharedBuffer = sharedBuffer;
            this.fixedBuffers = fixedBuffers;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            BufferBuilder builder = startedBuilders.get(type);
            // A started builder is always reused here; vanilla first ends the batch of a type that
            // cannot consolidate consecutive geometry (connected primitives such as line strips)
            // and starts a new one.
            if (builder != null) return builder;
            if (!fixedBuffers.containsKey(type) && lastSharedType != null && lastSharedType != type) {
                endBatch(lastSharedType);
            }
            builder = new BufferBuilder(fixedBuffers.getOrDefault(type, sharedBuffer), type.mode(), type.format());
            startedBuilders.put(type, builder);
            if (!fixedBuffers.containsKey(type)) lastSharedType = type;
            return builder;
        }

        public void endLastBatch() {
            if (lastSharedType != null) endBatch(lastSharedType);
            lastSharedType = null;
        }

        public void endBatch() {
            endLastBatch();
            for (RenderType type : new java.util.ArrayList<>(startedBuilders.keySet())) endBatch(type);
        }

        public void endBatch(RenderType type) {
            BufferBuilder builder = startedBuilders.remove(type);
            if (type == lastSharedType) lastSharedType = null;
            if (builder == null) return;
            int n = builder.vertices();
            MeshData mesh = builder.build();
            if (mesh != null) {
                drawn.merge(type.toString(), n, Integer::sum);
                type.draw(mesh);
            }
        }

        /** Vertices drawn so far, by render type name. */
        public Map<String, Integer> drawnVertices() {
            return drawn;
        }

        public void clearDrawn() {
            drawn.clear();
        }
    }
}
