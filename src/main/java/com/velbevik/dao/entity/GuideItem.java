/*
 * Holds a guide's fixed id and the flags that the download steps read; only id is set at
 * construction, and the flags start false.
 */
package com.velbevik.dao.entity;

/**
 * A guide as the download steps see it.
 */
public final class GuideItem {
    public final int id;
    public boolean isPreview;
    public boolean silent;
    public boolean offline;
    // Set when the trip data is already in the database, so that step only finishes.
    public boolean tripDataReady;

    public GuideItem(int id) {
        this.id = id;
    }

    public boolean isTripDataReady() {
        return tripDataReady;
    }
}
