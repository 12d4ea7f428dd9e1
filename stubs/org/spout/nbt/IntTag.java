// Stand-in for the Spout NBT library (org.spout.nbt.IntTag), written for this app's callers.
package org.spout.nbt;

public class IntTag extends Tag<Integer> {
    public IntTag(String name, int value) {
        super(3, name, value);
    }
}
