// Stand-in for the Spout NBT library (org.spout.nbt.ShortTag), written for this app's callers.
package org.spout.nbt;

public class ShortTag extends Tag<Short> {
    public ShortTag(String name, short value) {
        super(2, name, value);
    }
}
