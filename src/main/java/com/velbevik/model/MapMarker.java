/*
 * Holds the display data of one map marker. a_2 receives either plain coordinates or a whole
 * PointOfInterest, and the PointOfInterest constructor also copies the same-named fields into this
 * object.
 */
package com.velbevik.model;

import org.mapsforge.a.a.a_2;

public class MapMarker extends a_2
{
  public MapMarker(double latitude, double longitude)
  {
    super(latitude, longitude);
  }

  public MapMarker(PointOfInterest poi)
  {
    super(poi);
    // categoryId, sortOrder, label and subtitle are not copied here and keep their defaults.
    poiId = poi.id;
    name = poi.name;
    score = poi.score;
    sizeX = poi.sizeX;
    sizeY = poi.sizeY;
    iconPath = poi.iconPath;
    enabled = poi.enabled;
    description = poi.description;
  }

  public MapMarker()
  {
  }

  public int poiId;
  public int categoryId;
  public String iconPath;
  public int sizeX;
  public int sizeY;
  public int sortOrder;
  public String label;
  public float score;
  public String name;
  public String subtitle;
  public String description;
  public boolean enabled;
}
