// Stand-in for the geocoding library: finds the phone's country (LocationManager, then Geocoder)
// and reports it when it differs from the country code the device gave.
package com.xiaoshu.geocodinglibrary.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

public class CountrySettingUtils {
    private final Context context;
    private final String countryCode;
    private String found;
    private DissimilarityListener listener;

    /** Throws SecurityException when location permission is missing. */
    public CountrySettingUtils(Context context, String countryCode) {
        this.context = context;
        this.countryCode = countryCode;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The newest last known fix of the enabled providers.
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        if (best != null) {
            onLocation(best);
            return;
        }
        // No fix yet: ask for one.
        String provider = lm.getProviders(true).contains(LocationManager.NETWORK_PROVIDER)
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        lm.requestSingleUpdate(provider, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                onLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        }, Looper.getMainLooper());
    }

    private void onLocation(Location location) {
        try {
            List<Address> list = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (list == null || list.isEmpty() || list.get(0).getCountryCode() == null) return;
            String code = list.get(0).getCountryCode();
            if (code.equalsIgnoreCase(countryCode)) return;
            found = code;
            if (listener != null) listener.onDissimilarity(found);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** When a different country was already found, the listener hears it at once. */
    public void setDissimilarityListener(DissimilarityListener listener) {
        this.listener = listener;
        if (found != null) listener.onDissimilarity(found);
    }

    public interface DissimilarityListener {
        void onDissimilarity(String countryCode);
    }
}
