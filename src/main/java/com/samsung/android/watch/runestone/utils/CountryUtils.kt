/*
 * Derives an ISO country code for the device by two independent routes. getNetworkCountry reads
 * the mobile network's country and falls back to "UNKNOWN". getIsoCountryFromLocation needs, in
 * order, an available network, a cached location fix no older than one hour, and a geocoder
 * result; it returns null as soon as any step fails. The private helpers serve only the location
 * route.
 */
package com.samsung.android.watch.runestone.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import androidx.core.app.ActivityCompat
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

object CountryUtils {
    private val LOG_TAG = "RUNESTONE-COUNTRY-UTILS"

    private var mSalesCode: String? = null
    private var mCountryCode: String? = null

    fun getNetworkCountry(context: Context?): String {
        if (context != null) {
            try {
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                var countryCode: String?
                if (tm.phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
                    countryCode = tm.networkCountryIso
                    // Only a two-letter value is accepted. An empty or malformed value falls
                    // through to UNKNOWN, and a lowercase one such as "de" is returned as "DE".
                    if (countryCode != null && countryCode.length == 2) {
                        countryCode = countryCode.uppercase(Locale.ROOT)
                        return countryCode
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return "UNKNOWN"
    }

    private fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the Wi-Fi connection info is checked instead; any non-null
        // WifiInfo counts as available here.
        val networkInfo = connectivityManager.activeNetworkInfo
        if (networkInfo == null) {
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            if (wifiInfo == null) {
                IaLog.w(LOG_TAG, "No Active Network.... return")
                return false
            }
            IaLog.w(LOG_TAG, "checkNetworkInfo wifiInfo : $wifiInfo")
        } else {
            IaLog.w(LOG_TAG, "checkNetworkInfo networkInfo : $networkInfo")
            if (!networkInfo.isConnected) {
                IaLog.e(LOG_TAG, "No networkInfo Connection.... return")
                return false
            }
        }

        return true
    }

    private fun getLastLocation(context: Context): Location? {
        // Without coarse location permission, no lookup is made and null is returned, which the
        // caller treats as no country.
        if (ActivityCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null
        }

        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS is tried first, and the network provider only when GPS has no cached fix. Both read
        // cached fixes and start no new request.
        var location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        if (location == null) {
            IaLog.w(LOG_TAG, "Trying get LastKnownLoacation from Network")
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            if (location == null) {
                IaLog.w(LOG_TAG, "get location from network fail")
            }
        } else {
            IaLog.w(LOG_TAG, "get last know location from gps successful")
        }

        return location
    }

    fun getIsoCountryFromLocation(context: Context?): String? {
        var countryCode: String? = null
        if (context != null) {
            val startTime = System.currentTimeMillis()
            if (!isNetworkAvailable(context)) {
                return countryCode
            }

            val lastKnownLocation = getLastLocation(context)
            if (lastKnownLocation != null) {
                // locations older than one hour are not trusted
                if (startTime - lastKnownLocation.time > TimeUnit.HOURS.toMillis(1L)) {
                    return countryCode
                }

                IaLog.d(LOG_TAG, "  lastKnownLocation  lat : ${lastKnownLocation.latitude} lng ${lastKnownLocation.longitude}")

                val geoCoder = Geocoder(context, Locale.getDefault())

                val addresses: List<Address>?
                try {
                    // getFromLocation blocks while it resolves the address. maxResults of 1 keeps
                    // a single address.
                    addresses = geoCoder.getFromLocation(
                            lastKnownLocation.latitude, lastKnownLocation.longitude,
                            1
                    )
                } catch (e: IOException) {
                    return countryCode
                } catch (e: IllegalArgumentException) {
                    return countryCode
                }

                if (addresses != null && !addresses.isEmpty()) {
                    // Address.countryCode can itself be null, so a result without a country still
                    // returns null.
                    countryCode = addresses[0].countryCode
                }
            }
            IaLog.d(LOG_TAG, "getIsoCountryFromLocation X ${System.currentTimeMillis() - startTime}")
        }
        return countryCode
    }
}
