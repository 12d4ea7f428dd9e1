// Stand-in for the Spout NBT library (org.spout.nbt.FloatTag), written for this app's callers.
package org.spout.nbt;

public class FloatTag extends Tag<Float> {
    public FloatTag(String name, float value) {
        super(5, name, value);
    }
}
