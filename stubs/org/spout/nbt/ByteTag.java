// Stand-in for the Spout NBT library (org.spout.nbt.ByteTag), written for this app's callers.
package org.spout.nbt;

public class ByteTag extends Tag<Byte> {
    public ByteTag(String name, byte value) {
        super(1, name, value);
    }
}
