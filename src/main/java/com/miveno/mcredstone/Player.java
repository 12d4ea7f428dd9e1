/*
 * Holds a player's position as one mutable Vector3f that starts at the origin and is replaced
 * whole by the setter.
 */
package com.miveno.mcredstone;

import com.miveno.mcredstone.builder.classes.Vector3f;

public class Player {
    private Vector3f location = new Vector3f(0, 0, 0);

    public Vector3f getLocation() {
        return location;
    }

    public void setLocation(Vector3f location) {
        this.location = location;
    }
}
