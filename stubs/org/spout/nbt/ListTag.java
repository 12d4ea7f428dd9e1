// Stand-in for the Spout NBT library (org.spout.nbt.ListTag), written for this app's callers.
package org.spout.nbt;

import java.util.Arrays;
import java.util.List;

public class ListTag<T extends Tag> extends Tag<List<T>> {
    private static final List<Class<?>> TYPES = Arrays.asList(null, ByteTag.class, ShortTag.class, IntTag.class, null,
            FloatTag.class, null, null, StringTag.class, ListTag.class, CompoundTag.class);
    private final int elementType;

    public ListTag(String name, Class<T> type, List<T> value) {
        this(name, TYPES.indexOf(type), value);
    }

    /** elementType is the NBT type id of the elements. */
    public ListTag(String name, int elementType, List<T> value) {
        super(9, name, value);
        this.elementType = elementType;
    }

    @Override
    public List<T> getValue() {
        return super.getValue();
    }

    public int getElementType() {
        return elementType;
    }
}
