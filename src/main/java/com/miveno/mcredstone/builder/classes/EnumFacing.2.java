package com.miveno.mcredstone.builder.classes;

public enum EnumFacing {

    NONE,
    DOWN,
    UP,
    NORTH,
    SOUTH,
    WEST,
    EAST

}
