// Stand-in for the Spout NBT library (org.spout.nbt.StringTag), written for this app's callers.
package org.spout.nbt;

public class StringTag extends Tag<String> {
    public StringTag(String name, String value) {
        super(8, name, value);
    }
}
