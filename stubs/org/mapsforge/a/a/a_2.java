// Stand-in for the map library's geographic point (latitude and longitude in degrees), which
// can't be had here.
package org.mapsforge.a.a;

public class a_2 {
    public double latitude, longitude;

    public a_2() {
    }

    public a_2(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public a_2(a_2 point) {
        this(point.latitude, point.longitude);
    }
}
