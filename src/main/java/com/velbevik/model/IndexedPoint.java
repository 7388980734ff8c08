/*
 * Pairs a latitude and longitude, passed on to a_2, with a public, mutable integer index.
 */
package com.velbevik.model;

import org.mapsforge.a.a.a_2;

public final class IndexedPoint extends a_2
{
  public int index;

  public IndexedPoint(int index, double latitude, double longitude)
  {
    super(latitude, longitude);
    this.index = index;
  }
}
