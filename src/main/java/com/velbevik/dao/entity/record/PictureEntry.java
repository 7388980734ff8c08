/*
 * Holds one ZPICTURE row as getPictures reads it, with ZIDMTRIP as id and ZURL as url.
 */
package com.velbevik.dao.entity.record;

// A picture of a guide (ZPICTURE) and the address of its archive.
public final class PictureEntry {
    public final int id;
    public final String url;

    public PictureEntry(int id, String url) {
        this.id = id;
        this.url = url;
    }
}
