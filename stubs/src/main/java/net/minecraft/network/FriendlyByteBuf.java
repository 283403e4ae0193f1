// Stand-in for Minecraft 1.20.1's net.minecraft.network.FriendlyByteBuf: a growing byte array with VarInts.
package net.minecraft.network;

import java.util.Arrays;

public class FriendlyByteBuf {
    private byte[] bytes = new byte[16];
    private int writerIndex;
    private int readerIndex;

    public FriendlyByteBuf m_130130_(int value) {
        do {
            if (writerIndex == bytes.length) {
                bytes = Arrays.copyOf(bytes, bytes.length * 2);
            }
            bytes[writerIndex++] = (byte) ((value & 0x7F) | (value >>> 7 != 0 ? 0x80 : 0));
            value >>>= 7;
        } while (value != 0);
        return this;
    }

    public int m_130242_() {
        int value = 0;
        // There is no five-byte limit here, while Minecraft rejects a longer VarInt as too big.
        for (int shift = 0; ; shift += 7) {
            if (readerIndex >= writerIndex) {
                throw new IndexOutOfBoundsException("No VarInt left in the buffer");
            }
            byte next = bytes[readerIndex++];
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) {
                return value;
            }
        }
    }
}
