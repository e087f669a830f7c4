// Stand-in for the maps client's OnMapReadyCallback (the maps library is not available here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
