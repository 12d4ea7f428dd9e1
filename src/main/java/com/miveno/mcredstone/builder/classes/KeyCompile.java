/*
 * Packs two ints and one or two trailing bytes into a little-endian byte array used as a lookup
 * key. Both methods write x and then z as four bytes each, then the tag, so the ten-byte key is
 * the nine-byte key with subChunk appended.
 */
package com.miveno.mcredstone.builder.classes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class KeyCompile {
    private static final int KEY_SIZE = 9;
    private static final int NEW_KEY_SIZE = KEY_SIZE + 1; // Размер ключа увеличиваем на 1

    /**
     * For example, x = 1, z = -1, tag = 5 gives the bytes 01 00 00 00 FF FF FF FF 05.
     */
    public static byte[] compileKey(int x, int z, byte tag) {
        return ByteBuffer.allocate(KEY_SIZE)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(x)
                .putInt(z)
                .put(tag)
                .array();
    }

    /**
     * Новый метод для компиляции ключа с дополнительным байтом.
     */
    public static byte[] compileNewKey(int x, int z, byte tag, byte subChunk) {
        return ByteBuffer.allocate(NEW_KEY_SIZE)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(x)
                .putInt(z)
                .put(tag)
                .put(subChunk)   // Дополнительный байт
                .array();
    }
}
