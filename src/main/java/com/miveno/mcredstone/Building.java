/*
 * Describes one buildable item: the constructor derives an image resource name from a pack number
 * and a position number, and priority, size, favourite flag, id and name are filled in later
 * through setters.
 */
package com.miveno.mcredstone;

class Building {
    private String image ="";

    private Integer mPriority;
    private Boolean favourite;

    private String id;
    private String name;

    private Integer[] size;

    private Integer mPack;
    private Integer mPosition;

    Building(Integer mPack, Integer mPosition) {
        this.mPack = mPack;
        this.mPosition = mPosition;

        // Pack is padded to two digits and position to three, so pack 3 and position 45 give
        // "img_03_045"; values already that wide or wider are used unpadded.
        String A = mPack.toString();
        String B = mPosition.toString();

        if (this.mPack < 10) {
            A = "0" + mPack.toString();
        }

        if (this.mPosition < 10) {
            B = "00" + mPosition.toString();
        }
        else if (this.mPosition > 9 && this.mPosition < 100) {
            B = "0" + mPosition.toString();
        }

        this.image="img_" + A + "_" + B;

    }

    //Getters
    public Integer getPriority() {
        return mPriority;
    }

    public Integer[] getSize() {
        return this.size;
    }

    public String getName() {
        return this.name;
    }

    public String getImage() {
        return this.image;
    }

    /**
     * Pack and position are parsed from the id, read as "<pack>_<position>", not from the
     * constructor's fields, so setId must be called first and the two sources can differ.
     */
    public Integer getPack() {
        return Integer.parseInt(this.id.split("_")[0]);
    }

    public Integer getPosition() {
        return Integer.parseInt(this.id.split("_")[1]);
    }

    public Boolean getFavourite() {
        return this.favourite;
    }

    //Setters

    public void setPriority(Integer mPriority) {
        this.mPriority = mPriority;
    }

    public void setSize(Integer[] size) {
        this.size = size;
    }

    public void setFavourite(Boolean favourite) {
        this.favourite = favourite;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
