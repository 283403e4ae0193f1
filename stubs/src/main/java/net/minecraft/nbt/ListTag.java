// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.ListTag: only what They Are Legion and the stand-in game call.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Any tag can be added, unlike Minecraft's list, which rejects elements whose type differs from
 * the first.
 */
public class ListTag extends ArrayList<Tag> implements Tag {
    public CompoundTag m_128728_(int i) {
        return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    byte elementType() { return isEmpty() ? 0 : CompoundTag.typeOf(get(0)); }

    void write(DataOutput out) throws IOException {
        out.writeByte(elementType());
        out.writeInt(size());
        for (Tag tag : this) {
            CompoundTag.writeValue(out, tag);
        }
    }

    static ListTag read(DataInput in) throws IOException {
        byte type = in.readByte();
        ListTag list = new ListTag();
        for (int n = in.readInt(); n > 0; n--) {
            list.add((Tag) CompoundTag.readValue(in, type));
        }
        return list;
    }
}
