// Stand-in for the maps client's BitmapDescriptor (no map renderer here): an icon handle that draws nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
