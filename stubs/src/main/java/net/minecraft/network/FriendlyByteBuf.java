// Stand-in for Minecraft's FriendlyByteBuf (not served here): only what this mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

/** Wraps a real Netty buffer (every ByteBuf call goes to it) and adds Minecraft's helpers. */
public class FriendlyByteBuf extends ByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;
    protected final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public static int getVarIntSize(int value) {
        for (int i = 1; i < 5; i++) {
            if ((value & -1 << i * 7) == 0) return i;
        }
        return 5;
    }

    public static int readVarInt(ByteBuf buf) {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = buf.readByte();
            value |= (b & 127) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 128) != 0);
        return value;
    }

    public static ByteBuf writeVarInt(ByteBuf buf, int value) {
        while ((value & -128) != 0) {
            buf.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        buf.writeByte(value);
        return buf;
    }

    public static long readVarLong(ByteBuf buf) {
        long value = 0;
        int shift = 0;
        byte b;
        do {
            b = buf.readByte();
            value |= (long) (b & 127) << shift;
            shift += 7;
            if (shift > 70) throw new RuntimeException("VarLong too big");
        } while ((b & 128) != 0);
        return value;
    }

    public static ByteBuf writeVarLong(ByteBuf buf, long value) {
        while ((value & -128L) != 0L) {
            buf.writeByte((int) (value & 127L) | 128);
            value >>>= 7;
        }
        buf.writeByte((int) value);
        return buf;
    }

    public static String readUtf(ByteBuf buf, int maxLength) {
        int len = readVarInt(buf);
        // Minecraft throws Netty's DecoderException for a string that is too long or whose bytes
        // run past the readable end. This stub throws a plain RuntimeException for length, and
        // Netty's IndexOutOfBoundsException for a short buffer. A catch of DecoderException
        // therefore misses both.
        if (len > maxLength * 3 || len < 0) throw new RuntimeException("String too long: " + len);
        byte[] bytes = new byte[len];
        buf.readBytes(bytes);
        String s = new String(bytes, StandardCharsets.UTF_8);
        if (s.length() > maxLength) throw new RuntimeException("String too long: " + s.length() + " > " + maxLength);
        return s;
    }

    public static void writeUtf(ByteBuf buf, String s, int maxLength) {
        // Minecraft throws Netty's EncoderException when the string is too long, but this stub
        // throws a plain RuntimeException.
        if (s.length() > maxLength) throw new RuntimeException("String too long: " + s.length() + " > " + maxLength);
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    public int readVarInt() {
        return readVarInt(source);
    }

    public FriendlyByteBuf writeVarInt(int value) {
        writeVarInt(source, value);
        return this;
    }

    public long readVarLong() {
        return readVarLong(source);
    }

    public FriendlyByteBuf writeVarLong(long value) {
        writeVarLong(source, value);
        return this;
    }

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        return readUtf(source, maxLength);
    }

    public FriendlyByteBuf writeUtf(String s) {
        return writeUtf(s, MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        writeUtf(source, s, maxLength);
        return this;
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(source.readLong());
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        source.writeLong(pos.asLong());
        return this;
    }

    public UUID readUUID() {
        return new UUID(source.readLong(), source.readLong());
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    public ResourceLocation readResourceLocation() {
        return ResourceLocation.parse(readUtf());
    }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) {
        return writeUtf(id.toString());
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        return type.getEnumConstants()[readVarInt()];
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public byte[] readByteArray() {
        // Minecraft's readByteArray throws a DecoderException when the length prefix exceeds the
        // readable bytes, before allocating. This stub allocates the prefixed length first, so a
        // large prefix allocates that much before readBytes fails.
        byte[] bytes = new byte[readVarInt()];
        source.readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public CompoundTag readNbt() {
        try {
            // Minecraft reads network NBT with a 2 MiB accounting limit and wraps IOException in
            // Netty's EncoderException. This stub sets no size limit and throws
            // UncheckedIOException instead.
            return NbtIo.read(new ByteBufInputStream(source));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FriendlyByteBuf writeNbt(CompoundTag tag) {
        try {
            // Minecraft writes network NBT without a root name: a type byte, then the payload.
            // NbtIo.write also writes an empty name string here, so this stub's bytes differ from
            // Minecraft's wire format. This stub also wraps IOException in UncheckedIOException,
            // where Minecraft uses EncoderException.
            if (tag == null) source.writeByte(0);
            else NbtIo.write(tag, new ByteBufOutputStream(source));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    // ---- everything below hands the call to the wrapped buffer ----

    @Override
    public int refCnt() {
        return source.refCnt();
    }

    @Override
    public boolean release() {
        return source.release();
    }

    @Override
    public boolean release(int decrement) {
        return source.release(decrement);
    }

    @Override
    public ByteBufAllocator alloc() {
        return source.alloc();
    }

    @Override
    public byte[] array() {
        return source.array();
    }

    @Override
    public int arrayOffset() {
        return source.arrayOffset();
    }

    @Override
    public ByteBuf asReadOnly() {
        return source.asReadOnly();
    }

    @Override
    public int bytesBefore(byte a0) {
        return source.bytesBefore(a0);
    }

    @Override
    public int bytesBefore(int a0, byte a1) {
        return source.bytesBefore(a0, a1);
    }

    @Override
    public int bytesBefore(int a0, int a1, byte a2) {
        return source.bytesBefore(a0, a1, a2);
    }

    @Override
    public int capacity() {
        return source.capacity();
    }

    @Override
    public FriendlyByteBuf capacity(int a0) {
        source.capacity(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf clear() {
        source.clear();
        return this;
    }

    @Override
    public int compareTo(ByteBuf a0) {
        return source.compareTo(a0);
    }

    @Override
    public ByteBuf copy() {
        return source.copy();
    }

    @Override
    public ByteBuf copy(int a0, int a1) {
        return source.copy(a0, a1);
    }

    @Override
    public FriendlyByteBuf discardReadBytes() {
        source.discardReadBytes();
        return this;
    }

    @Override
    public FriendlyByteBuf discardSomeReadBytes() {
        source.discardSomeReadBytes();
        return this;
    }

    @Override
    public ByteBuf duplicate() {
        return source.duplicate();
    }

    @Override
    public int ensureWritable(int a0, boolean a1) {
        return source.ensureWritable(a0, a1);
    }

    @Override
    public FriendlyByteBuf ensureWritable(int a0) {
        source.ensureWritable(a0);
        return this;
    }

    @Override
    public boolean equals(java.lang.Object a0) {
        return source.equals(a0);
    }

    @Override
    public int forEachByte(int a0, int a1, io.netty.util.ByteProcessor a2) {
        return source.forEachByte(a0, a1, a2);
    }

    @Override
    public int forEachByte(io.netty.util.ByteProcessor a0) {
        return source.forEachByte(a0);
    }

    @Override
    public int forEachByteDesc(int a0, int a1, io.netty.util.ByteProcessor a2) {
        return source.forEachByteDesc(a0, a1, a2);
    }

    @Override
    public int forEachByteDesc(io.netty.util.ByteProcessor a0) {
        return source.forEachByteDesc(a0);
    }

    @Override
    public boolean getBoolean(int a0) {
        return source.getBoolean(a0);
    }

    @Override
    public byte getByte(int a0) {
        return source.getByte(a0);
    }

    @Override
    public FriendlyByteBuf getBytes(int a0, byte[] a1, int a2, int a3) {
        source.getBytes(a0, a1, a2, a3);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int a0, byte[] a1) {
        source.getBytes(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int a0, ByteBuf a1, int a2, int a3) {
        source.getBytes(a0, a1, a2, a3);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int a0, ByteBuf a1, int a2) {
        source.getBytes(a0, a1, a2);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int a0, ByteBuf a1) {
        source.getBytes(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int a0, java.io.OutputStream a1, int a2) throws java.io.IOException {
        source.getBytes(a0, a1, a2);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int a0, java.nio.ByteBuffer a1) {
        source.getBytes(a0, a1);
        return this;
    }

    @Override
    public int getBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException {
        return source.getBytes(a0, a1, a2, a3);
    }

    @Override
    public int getBytes(int a0, java.nio.channels.GatheringByteChannel a1, int a2) throws java.io.IOException {
        return source.getBytes(a0, a1, a2);
    }

    @Override
    public char getChar(int a0) {
        return source.getChar(a0);
    }

    @Override
    public java.lang.CharSequence getCharSequence(int a0, int a1, java.nio.charset.Charset a2) {
        return source.getCharSequence(a0, a1, a2);
    }

    @Override
    public double getDouble(int a0) {
        return source.getDouble(a0);
    }

    @Override
    public float getFloat(int a0) {
        return source.getFloat(a0);
    }

    @Override
    public int getInt(int a0) {
        return source.getInt(a0);
    }

    @Override
    public int getIntLE(int a0) {
        return source.getIntLE(a0);
    }

    @Override
    public long getLong(int a0) {
        return source.getLong(a0);
    }

    @Override
    public long getLongLE(int a0) {
        return source.getLongLE(a0);
    }

    @Override
    public int getMedium(int a0) {
        return source.getMedium(a0);
    }

    @Override
    public int getMediumLE(int a0) {
        return source.getMediumLE(a0);
    }

    @Override
    public short getShort(int a0) {
        return source.getShort(a0);
    }

    @Override
    public short getShortLE(int a0) {
        return source.getShortLE(a0);
    }

    @Override
    public short getUnsignedByte(int a0) {
        return source.getUnsignedByte(a0);
    }

    @Override
    public long getUnsignedInt(int a0) {
        return source.getUnsignedInt(a0);
    }

    @Override
    public long getUnsignedIntLE(int a0) {
        return source.getUnsignedIntLE(a0);
    }

    @Override
    public int getUnsignedMedium(int a0) {
        return source.getUnsignedMedium(a0);
    }

    @Override
    public int getUnsignedMediumLE(int a0) {
        return source.getUnsignedMediumLE(a0);
    }

    @Override
    public int getUnsignedShort(int a0) {
        return source.getUnsignedShort(a0);
    }

    @Override
    public int getUnsignedShortLE(int a0) {
        return source.getUnsignedShortLE(a0);
    }

    @Override
    public boolean hasArray() {
        return source.hasArray();
    }

    @Override
    public boolean hasMemoryAddress() {
        return source.hasMemoryAddress();
    }

    @Override
    public int hashCode() {
        return source.hashCode();
    }

    @Override
    public int indexOf(int a0, int a1, byte a2) {
        return source.indexOf(a0, a1, a2);
    }

    @Override
    public java.nio.ByteBuffer internalNioBuffer(int a0, int a1) {
        return source.internalNioBuffer(a0, a1);
    }

    @Override
    public boolean isContiguous() {
        return source.isContiguous();
    }

    @Override
    public boolean isDirect() {
        return source.isDirect();
    }

    @Override
    public boolean isReadOnly() {
        return source.isReadOnly();
    }

    @Override
    public boolean isReadable() {
        return source.isReadable();
    }

    @Override
    public boolean isReadable(int a0) {
        return source.isReadable(a0);
    }

    @Override
    public boolean isWritable() {
        return source.isWritable();
    }

    @Override
    public boolean isWritable(int a0) {
        return source.isWritable(a0);
    }

    @Override
    public FriendlyByteBuf markReaderIndex() {
        source.markReaderIndex();
        return this;
    }

    @Override
    public FriendlyByteBuf markWriterIndex() {
        source.markWriterIndex();
        return this;
    }

    @Override
    public int maxCapacity() {
        return source.maxCapacity();
    }

    @Override
    public int maxWritableBytes() {
        return source.maxWritableBytes();
    }

    @Override
    public long memoryAddress() {
        return source.memoryAddress();
    }

    @Override
    public java.nio.ByteBuffer nioBuffer() {
        return source.nioBuffer();
    }

    @Override
    public java.nio.ByteBuffer nioBuffer(int a0, int a1) {
        return source.nioBuffer(a0, a1);
    }

    @Override
    public int nioBufferCount() {
        return source.nioBufferCount();
    }

    @Override
    public java.nio.ByteBuffer[] nioBuffers() {
        return source.nioBuffers();
    }

    @Override
    public java.nio.ByteBuffer[] nioBuffers(int a0, int a1) {
        return source.nioBuffers(a0, a1);
    }

    @Override
    public java.nio.ByteOrder order() {
        return source.order();
    }

    @Override
    public ByteBuf order(java.nio.ByteOrder a0) {
        return source.order(a0);
    }

    @Override
    public boolean readBoolean() {
        return source.readBoolean();
    }

    @Override
    public byte readByte() {
        return source.readByte();
    }

    @Override
    public FriendlyByteBuf readBytes(byte[] a0, int a1, int a2) {
        source.readBytes(a0, a1, a2);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(byte[] a0) {
        source.readBytes(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(ByteBuf a0, int a1, int a2) {
        source.readBytes(a0, a1, a2);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(ByteBuf a0, int a1) {
        source.readBytes(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(ByteBuf a0) {
        source.readBytes(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(java.io.OutputStream a0, int a1) throws java.io.IOException {
        source.readBytes(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(java.nio.ByteBuffer a0) {
        source.readBytes(a0);
        return this;
    }

    @Override
    public int readBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException {
        return source.readBytes(a0, a1, a2);
    }

    @Override
    public ByteBuf readBytes(int a0) {
        return source.readBytes(a0);
    }

    @Override
    public int readBytes(java.nio.channels.GatheringByteChannel a0, int a1) throws java.io.IOException {
        return source.readBytes(a0, a1);
    }

    @Override
    public char readChar() {
        return source.readChar();
    }

    @Override
    public java.lang.CharSequence readCharSequence(int a0, java.nio.charset.Charset a1) {
        return source.readCharSequence(a0, a1);
    }

    @Override
    public double readDouble() {
        return source.readDouble();
    }

    @Override
    public float readFloat() {
        return source.readFloat();
    }

    @Override
    public int readInt() {
        return source.readInt();
    }

    @Override
    public int readIntLE() {
        return source.readIntLE();
    }

    @Override
    public long readLong() {
        return source.readLong();
    }

    @Override
    public long readLongLE() {
        return source.readLongLE();
    }

    @Override
    public int readMedium() {
        return source.readMedium();
    }

    @Override
    public int readMediumLE() {
        return source.readMediumLE();
    }

    @Override
    public ByteBuf readRetainedSlice(int a0) {
        return source.readRetainedSlice(a0);
    }

    @Override
    public short readShort() {
        return source.readShort();
    }

    @Override
    public short readShortLE() {
        return source.readShortLE();
    }

    @Override
    public ByteBuf readSlice(int a0) {
        return source.readSlice(a0);
    }

    @Override
    public short readUnsignedByte() {
        return source.readUnsignedByte();
    }

    @Override
    public long readUnsignedInt() {
        return source.readUnsignedInt();
    }

    @Override
    public long readUnsignedIntLE() {
        return source.readUnsignedIntLE();
    }

    @Override
    public int readUnsignedMedium() {
        return source.readUnsignedMedium();
    }

    @Override
    public int readUnsignedMediumLE() {
        return source.readUnsignedMediumLE();
    }

    @Override
    public int readUnsignedShort() {
        return source.readUnsignedShort();
    }

    @Override
    public int readUnsignedShortLE() {
        return source.readUnsignedShortLE();
    }

    @Override
    public int readableBytes() {
        return source.readableBytes();
    }

    @Override
    public int readerIndex() {
        return source.readerIndex();
    }

    @Override
    public FriendlyByteBuf readerIndex(int a0) {
        source.readerIndex(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf resetReaderIndex() {
        source.resetReaderIndex();
        return this;
    }

    @Override
    public FriendlyByteBuf resetWriterIndex() {
        source.resetWriterIndex();
        return this;
    }

    @Override
    public FriendlyByteBuf retain() {
        source.retain();
        return this;
    }

    @Override
    public FriendlyByteBuf retain(int a0) {
        source.retain(a0);
        return this;
    }

    @Override
    public ByteBuf retainedDuplicate() {
        return source.retainedDuplicate();
    }

    @Override
    public ByteBuf retainedSlice() {
        return source.retainedSlice();
    }

    @Override
    public ByteBuf retainedSlice(int a0, int a1) {
        return source.retainedSlice(a0, a1);
    }

    @Override
    public FriendlyByteBuf setBoolean(int a0, boolean a1) {
        source.setBoolean(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf setByte(int a0, int a1) {
        source.setByte(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int a0, byte[] a1, int a2, int a3) {
        source.setBytes(a0, a1, a2, a3);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int a0, byte[] a1) {
        source.setBytes(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int a0, ByteBuf a1, int a2, int a3) {
        source.setBytes(a0, a1, a2, a3);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int a0, ByteBuf a1, int a2) {
        source.setBytes(a0, a1, a2);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int a0, ByteBuf a1) {
        source.setBytes(a0, a1);
        return this;
    }

    @Override
    public int setBytes(int a0, java.io.InputStream a1, int a2) throws java.io.IOException {
        return source.setBytes(a0, a1, a2);
    }

    @Override
    public FriendlyByteBuf setBytes(int a0, java.nio.ByteBuffer a1) {
        source.setBytes(a0, a1);
        return this;
    }

    @Override
    public int setBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException {
        return source.setBytes(a0, a1, a2, a3);
    }

    @Override
    public int setBytes(int a0, java.nio.channels.ScatteringByteChannel a1, int a2) throws java.io.IOException {
        return source.setBytes(a0, a1, a2);
    }

    @Override
    public FriendlyByteBuf setChar(int a0, int a1) {
        source.setChar(a0, a1);
        return this;
    }

    @Override
    public int setCharSequence(int a0, java.lang.CharSequence a1, java.nio.charset.Charset a2) {
        return source.setCharSequence(a0, a1, a2);
    }

    @Override
    public FriendlyByteBuf setDouble(int a0, double a1) {
        source.setDouble(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf setFloat(int a0, float a1) {
        source.setFloat(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf setIndex(int a0, int a1) {
        source.setIndex(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf setInt(int a0, int a1) {
        source.setInt(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf setIntLE(int a0, int a1) {
        source.setIntLE(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf setLong(int a0, long a1) {
        source.setLong(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf setLongLE(int a0, long a1) {
        source.setLongLE(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf setMedium(int a0, int a1) {
        source.setMedium(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf setMediumLE(int a0, int a1) {
        source.setMediumLE(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf setShort(int a0, int a1) {
        source.setShort(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf setShortLE(int a0, int a1) {
        source.setShortLE(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf setZero(int a0, int a1) {
        source.setZero(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf skipBytes(int a0) {
        source.skipBytes(a0);
        return this;
    }

    @Override
    public ByteBuf slice() {
        return source.slice();
    }

    @Override
    public ByteBuf slice(int a0, int a1) {
        return source.slice(a0, a1);
    }

    @Override
    public java.lang.String toString() {
        return source.toString();
    }

    @Override
    public java.lang.String toString(java.nio.charset.Charset a0) {
        return source.toString(a0);
    }

    @Override
    public java.lang.String toString(int a0, int a1, java.nio.charset.Charset a2) {
        return source.toString(a0, a1, a2);
    }

    @Override
    public FriendlyByteBuf touch() {
        source.touch();
        return this;
    }

    @Override
    public FriendlyByteBuf touch(java.lang.Object a0) {
        source.touch(a0);
        return this;
    }

    @Override
    public ByteBuf unwrap() {
        return source.unwrap();
    }

    @Override
    public int writableBytes() {
        return source.writableBytes();
    }

    @Override
    public FriendlyByteBuf writeBoolean(boolean a0) {
        source.writeBoolean(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeByte(int a0) {
        source.writeByte(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(byte[] a0, int a1, int a2) {
        source.writeBytes(a0, a1, a2);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(byte[] a0) {
        source.writeBytes(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(ByteBuf a0, int a1, int a2) {
        source.writeBytes(a0, a1, a2);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(ByteBuf a0, int a1) {
        source.writeBytes(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(ByteBuf a0) {
        source.writeBytes(a0);
        return this;
    }

    @Override
    public int writeBytes(java.io.InputStream a0, int a1) throws java.io.IOException {
        return source.writeBytes(a0, a1);
    }

    @Override
    public FriendlyByteBuf writeBytes(java.nio.ByteBuffer a0) {
        source.writeBytes(a0);
        return this;
    }

    @Override
    public int writeBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException {
        return source.writeBytes(a0, a1, a2);
    }

    @Override
    public int writeBytes(java.nio.channels.ScatteringByteChannel a0, int a1) throws java.io.IOException {
        return source.writeBytes(a0, a1);
    }

    @Override
    public FriendlyByteBuf writeChar(int a0) {
        source.writeChar(a0);
        return this;
    }

    @Override
    public int writeCharSequence(java.lang.CharSequence a0, java.nio.charset.Charset a1) {
        return source.writeCharSequence(a0, a1);
    }

    @Override
    public FriendlyByteBuf writeDouble(double a0) {
        source.writeDouble(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeFloat(float a0) {
        source.writeFloat(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeInt(int a0) {
        source.writeInt(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeIntLE(int a0) {
        source.writeIntLE(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeLong(long a0) {
        source.writeLong(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeLongLE(long a0) {
        source.writeLongLE(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeMedium(int a0) {
        source.writeMedium(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeMediumLE(int a0) {
        source.writeMediumLE(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeShort(int a0) {
        source.writeShort(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeShortLE(int a0) {
        source.writeShortLE(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeZero(int a0) {
        source.writeZero(a0);
        return this;
    }

    @Override
    public int writerIndex() {
        return source.writerIndex();
    }

    @Override
    public FriendlyByteBuf writerIndex(int a0) {
        source.writerIndex(a0);
        return this;
    }

}
