// Stand-in for the Spout NBT library (org.spout.nbt.Tag), written for this app's callers; tag types without a class of their own are kept as plain Tags.
package org.spout.nbt;

public class Tag<T> {
    private final int type;
    private final String name;
    private final T value;

    /** type is the NBT type id (1 byte ... 12 long array). */
    public Tag(int type, String name, T value) {
        this.type = type;
        this.name = name;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }
}
