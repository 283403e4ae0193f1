// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.CompoundTag: only what They Are Legion and the stand-in game call.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

// Values: Byte (booleans), Integer, Long, Double, String, UUID, long[], ListTag, CompoundTag.
public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public boolean m_128441_(String key) { return values.containsKey(key); }

    public void m_128473_(String key) { values.remove(key); }

    /**
     * Returns the replaced entry only when it was itself a tag; a replaced int, string or other
     * plain value gives null, where Minecraft returns its tag.
     */
    public Tag m_128365_(String key, Tag tag) { return values.put(key, tag) instanceof Tag old ? old : null; }

    public void m_128379_(String key, boolean v) { values.put(key, (byte) (v ? 1 : 0)); }

    public void m_128405_(String key, int v) { values.put(key, v); }

    public void m_128356_(String key, long v) { values.put(key, v); }

    public void m_128347_(String key, double v) { values.put(key, v); }

    public void m_128359_(String key, String v) { values.put(key, v); }

    /**
     * A UUID is kept as its own value, so m_128403_ is true only for values put by m_128362_,
     * while Minecraft stores a UUID as a four-int array.
     */
    public void m_128362_(String key, UUID v) { values.put(key, v); }

    public void m_128388_(String key, long[] v) { values.put(key, v); }

    public boolean m_128471_(String key) { return values.get(key) instanceof Number n && n.byteValue() != 0; }

    public int m_128451_(String key) { return values.get(key) instanceof Number n ? n.intValue() : 0; }

    public long m_128454_(String key) { return values.get(key) instanceof Number n ? n.longValue() : 0L; }

    public double m_128459_(String key) { return values.get(key) instanceof Number n ? n.doubleValue() : 0.0; }

    public String m_128461_(String key) { return values.get(key) instanceof String s ? s : ""; }

    public boolean m_128403_(String key) { return values.get(key) instanceof UUID; }

    public UUID m_128342_(String key) { return (UUID) values.get(key); }

    public long[] m_128467_(String key) { return values.get(key) instanceof long[] a ? a : new long[0]; }

    public ListTag m_128437_(String key, int elementType) {
        return values.get(key) instanceof ListTag l && (l.isEmpty() || l.elementType() == elementType) ? l : new ListTag();
    }

    // Own binary format: per entry a type byte, the key and the value; a 0 byte ends the compound.
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            out.writeByte(typeOf(e.getValue()));
            out.writeUTF(e.getKey());
            writeValue(out, e.getValue());
        }
        out.writeByte(0);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        CompoundTag tag = new CompoundTag();
        for (byte type; (type = in.readByte()) != 0; ) {
            String key = in.readUTF();
            tag.values.put(key, readValue(in, type));
        }
        return tag;
    }

    static byte typeOf(Object v) {
        // Ids follow NBT for the shared types, but 11 here is a UUID written as two longs, where
        // NBT's 11 is an int array.
        return (byte) (v instanceof Byte ? 1 : v instanceof Integer ? 3 : v instanceof Long ? 4 : v instanceof Double ? 6
                : v instanceof String ? 8 : v instanceof ListTag ? 9 : v instanceof CompoundTag ? 10 : v instanceof UUID ? 11 : 12);
    }

    static void writeValue(DataOutput out, Object v) throws IOException {
        if (v instanceof Byte b) out.writeByte(b);
        else if (v instanceof Integer i) out.writeInt(i);
        else if (v instanceof Long l) out.writeLong(l);
        else if (v instanceof Double d) out.writeDouble(d);
        else if (v instanceof String s) out.writeUTF(s);
        else if (v instanceof ListTag l) l.write(out);
        else if (v instanceof CompoundTag c) c.write(out);
        else if (v instanceof UUID u) {
            out.writeLong(u.getMostSignificantBits());
            out.writeLong(u.getLeastSignificantBits());
        } else {
            long[] a = (long[]) v;
            out.writeInt(a.length);
            for (long l : a) out.writeLong(l);
        }
    }

    static Object readValue(DataInput in, byte type) throws IOException {
        return switch (type) {
            case 1 -> in.readByte();
            case 3 -> in.readInt();
            case 4 -> in.readLong();
            case 6 -> in.readDouble();
            case 8 -> in.readUTF();
            case 9 -> ListTag.read(in);
            case 10 -> read(in);
            case 11 -> new UUID(in.readLong(), in.readLong());
            case 12 -> {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                yield a;
            }
            default -> throw new IOException("Unknown tag type " + type);
        };
    }
}
