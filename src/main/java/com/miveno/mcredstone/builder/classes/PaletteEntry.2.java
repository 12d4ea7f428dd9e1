package com.miveno.mcredstone.builder.classes;

public class PaletteEntry {

    public String id;
    public int data;

    public PaletteEntry(){}

    public PaletteEntry(String _id,int _data){
        id = _id;
        data = _data;
    }

}
