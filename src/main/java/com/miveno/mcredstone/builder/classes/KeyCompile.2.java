package com.miveno.mcredstone.builder.classes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class KeyCompile {

    private static final int NEW_KEY_SIZE = 4 + 4 + 1 + 1,
        KEY_SIZE = 4 + 4 + 1;

    public static byte[] compileKey(int chunkX, int chunkZ, byte keyType){
        return ByteBuffer.allocate(KEY_SIZE).order(ByteOrder.LITTLE_ENDIAN).putInt(chunkX).putInt(chunkZ).put(keyType).array();
    }

    public static byte[] compileNewKey(int chunkX, int chunkZ, byte keyType,byte subChunkIndex){
        return ByteBuffer.allocate(NEW_KEY_SIZE).order(ByteOrder.LITTLE_ENDIAN).putInt(chunkX).putInt(chunkZ).put(keyType).put(subChunkIndex).array();
    }

}
