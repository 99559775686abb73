/*
 * Converts between latitude/longitude and geohash strings, and answers spatial queries over
 * geohash cells. Encoding bisects the longitude range [-180, 180] and the latitude range [-90, 90]
 * in turn, starting with longitude, and packs five bits into each character of the BASE32
 * alphabet. Decoding and bound lookup replay the same bisection through refineInterval. The cell
 * bounds from getBoundByGeohash feed the center, list, adjacency and nearness queries, which
 * re-encode chosen points and compare prefixes at a requested level.
 */
package com.samsung.android.watch.runestone.utils

import com.samsung.android.watch.runestone.dataModel.GeohashBound
import com.samsung.android.watch.runestone.dataModel.GeohashLatLng

object Geohash {
    /**
     * A character's index here is its 5-bit value; a character not found gives -1, every bit of
     * which is set, so it refines as if all five bits were 1.
     */
    private const val BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz"

    fun encodeGeohash(latitude: Double, longitude: Double): String {
        val latLng = GeohashLatLng()
        latLng.lat = latitude
        latLng.lng = longitude
        return encodeGeohash(latLng)
    }

    /**
     * Halves the interval in place: a set bit keeps the upper half by raising the lower bound to
     * the midpoint, else the lower half is kept; e.g. [-180, 180] with the bit set becomes [0,
     * 180].
     */
    private fun refineInterval(
        interval: DoubleArray,
        cd: Int,
        mask: Int,
    ) {
        if (cd and mask != 0) {
            interval[0] = (interval[0] + interval[1]) / 2
        } else {
            interval[1] = (interval[0] + interval[1]) / 2
        }
    }

    /**
     * Masks run from the most to the least significant bit, so the first bisection of each
     * character lands in its top bit.
     */
    private val BITS = intArrayOf(0x10, 0x08, 0x04, 0x02, 0x01)

    /**
     * Always emits 20 characters, i.e. 100 bisections, 50 per axis; a coordinate exactly on a
     * midpoint goes to the lower half because the test is strict. Example (lat 10, lng 10): lng 10
     * > 0 sets 0x10, lat 10 > 0 sets 0x08, then 10 is not above 90, 45 or 45, so ch = 24 and the
     * first character is "s".
     */
    fun encodeGeohash(latLng: GeohashLatLng): String {
        val latInterval = doubleArrayOf(-90.0, 90.0)
        val lngInterval = doubleArrayOf(-180.0, 180.0)
        var geohash: StringBuffer? = StringBuffer()
        val latitude = latLng.lat
        val longitude = latLng.lng
        var bit = 0
        var ch = 0
        var even = true
        while (geohash!!.length < 20) {
            if (even) {
                val mid = (lngInterval[0] + lngInterval[1]) / 2
                if (longitude > mid) {
                    ch = ch or BITS[bit]
                    lngInterval[0] = mid
                } else {
                    lngInterval[1] = mid
                }
            } else {
                val mid = (latInterval[0] + latInterval[1]) / 2
                if (latitude > mid) {
                    ch = ch or BITS[bit]
                    latInterval[0] = mid
                } else {
                    latInterval[1] = mid
                }
            }
            even = !even
            // After the fifth bit (bit index 4) the character is complete, so it is appended and
            // both the bit position and the accumulator restart.
            if (bit < 4) {
                bit++
            } else {
                geohash.append(BASE32[ch])
                bit = 0
                ch = 0
            }
        }
        return geohash.toString()
    }

    /**
     * Replays each character's five bits onto the intervals, alternating axes from longitude.
     * GeohashBound receives lat min, lat max, lng min, lng max in that order; e.g. "s" gives lat
     * [0, 45] and lng [0, 45], and an empty array gives the whole world.
     */
    fun getBoundByGeohash(geohash: CharArray): GeohashBound {
        val latInterval = doubleArrayOf(-90.0, 90.0)
        val lngInterval = doubleArrayOf(-180.0, 180.0)
        var flag = true
        for (geoCode in geohash) {
            val cd = BASE32.indexOf(geoCode)
            for (mask in BITS) {
                if (flag) {
                    refineInterval(lngInterval, cd, mask)
                } else {
                    refineInterval(latInterval, cd, mask)
                }
                flag = !flag
            }
        }

        return GeohashBound(latInterval[0], latInterval[1], lngInterval[0], lngInterval[1])
    }

    /**
     * Same refinement as getBoundByGeohash, but returns the cell midpoint; an empty array yields
     * (0, 0).
     */
    fun decodeGeohash(geohash: CharArray): GeohashLatLng {
        val latInterval = doubleArrayOf(-90.0, 90.0)
        val lngInterval = doubleArrayOf(-180.0, 180.0)
        var isEven = true
        for (geoCode in geohash) {
            var cd = BASE32.indexOf(geoCode)
            for (mask in BITS) {
                if (isEven) {
                    refineInterval(lngInterval, cd, mask)
                } else {
                    refineInterval(latInterval, cd, mask)
                }
                isEven = !isEven
            }
        }

        val latitude = (latInterval[0] + latInterval[1]) / 2
        val longitude = (lngInterval[0] + lngInterval[1]) / 2
        val latLng = GeohashLatLng()
        latLng.lat = latitude
        latLng.lng = longitude
        return latLng
    }

    /**
     * substring throws if either hash is shorter than hashLevel. The two cells are merged per axis
     * into one box spanning both, which is then enumerated.
     */
    fun getGeohashListInBound(
        hashValue1: String,
        hashValue2: String,
        hashLevel: Int,
    ): List<String> {
        val minGeohash = GeohashLatLng()
        val maxGeohash = GeohashLatLng()

        val realHashCode1 = hashValue1.substring(0, hashLevel)
        val realHashCode2 = hashValue2.substring(0, hashLevel)

        val boundOfhashCode1 = getBoundByGeohash(realHashCode1.toCharArray())
        val boundOfhashCode2 = getBoundByGeohash(realHashCode2.toCharArray())

        // Min and max are chosen separately for each axis, so the box's corners may come from
        // different cells.
        val possibleMinLatLng1 =
            if (boundOfhashCode1.min.lat < boundOfhashCode2.min.lat) boundOfhashCode1.min else boundOfhashCode2.min
        val possibleMinLatLng2 =
            if (boundOfhashCode1.min.lng < boundOfhashCode2.min.lng) boundOfhashCode1.min else boundOfhashCode2.min
        minGeohash.lat = possibleMinLatLng1.lat
        minGeohash.lng = possibleMinLatLng2.lng

        val maxLatLng1 =
            if (boundOfhashCode1.max.lat > boundOfhashCode2.max.lat) boundOfhashCode1.max else boundOfhashCode2.max
        val maxLatLng2 =
            if (boundOfhashCode1.max.lng > boundOfhashCode2.max.lng) boundOfhashCode1.max else boundOfhashCode2.max
        maxGeohash.lat = maxLatLng1.lat
        maxGeohash.lng = maxLatLng2.lng

        val bound = GeohashBound(minGeohash, maxGeohash)
        return getGeohashListInBound(bound, hashLevel)
    }

    /**
     * Breadth-first: keeps the level-1 cells that bound.intersects accepts, then for each further
     * level tries all 32 children of every kept cell. Work grows with kept cells times 32 per
     * level, plus a linear contains check per candidate. A hashLevel of 1 or less returns the
     * level-1 list.
     */
    fun getGeohashListInBound(bound: GeohashBound, hashLevel: Int): List<String> {
        val geohashList = ArrayList<String>()
        var hashBeforeList = ArrayList<String>()

        for (i in 0..<32) {
            val baseHashChars = charArrayOf(BASE32[i])
            if (bound.intersects(getBoundByGeohash(baseHashChars)) &&
                !geohashList.contains(String(baseHashChars))
            ) {
                geohashList.add(String(baseHashChars))
            }
        }

        hashBeforeList.addAll(geohashList)
        // Each pass replaces geohashList with the children of the previous level, so the result
        // holds only hashes of the final length.
        for (n in 1..<hashLevel) {
            geohashList.clear()
            for (hashBefore in hashBeforeList) {
                for (i in 0..<32) {
                    val hash = (hashBefore + BASE32[i])
                    val baseHashChars = hash.toCharArray()
                    if (bound.intersects(getBoundByGeohash(baseHashChars)) &&
                        !geohashList.contains(hash)
                    ) {
                        geohashList.add(hash)
                    }
                }
            }
            hashBeforeList.clear()
            hashBeforeList.addAll(geohashList)
        }
        return geohashList
    }

    /**
     * Uses the first hash's length as the level, so the second hash and the 20-character encoding
     * must be at least that long or substring throws.
     */
    fun areNearEachOther(hashValue1: String, hashValue2: String): Boolean {
        var hashValue1 = hashValue1
        var hashValue2 = hashValue2
        var isNear = false

        hashValue1 = hashValue1.lowercase()
        hashValue2 = hashValue2.lowercase()
        val maxLevel: Int = hashValue1.length

        val baseHash: String = hashValue1
        val testHash: String = hashValue2

        val baseBound = getBoundByGeohash(baseHash.toCharArray())
        val testBound = getBoundByGeohash(testHash.toCharArray())

        val baseLatDistance: Double =
            Math.abs(baseBound.max.lat - baseBound.min.lat) / 2
        val baseLngDistance: Double =
            Math.abs(baseBound.max.lng - baseBound.min.lng) / 2

        // Adding the base cell's half-sizes to the test cell's minimum corner gives a point inside
        // the test cell, at its center when both cells are the same size.
        val center = GeohashLatLng()
        center.lat = testBound.min.lat + baseLatDistance
        center.lng = testBound.min.lng + baseLngDistance

        val newHash = encodeGeohash(center)

        val newHashLevel = newHash.substring(0, maxLevel)

        val centerLatLng = getCenterByGeohash(baseHash.toCharArray())

        val latLng = GeohashLatLng()

        // Probes one full cell west, north, east and south of the base center and stops at the
        // first one whose prefix matches. Diagonal cells are never probed. Example: for base "s",
        // the center is (22.5, 22.5) and the west probe (22.5, -22.5) encodes to "e".
        for (i in 0..3) {
            when (i) {
                0 -> {
                    latLng.lat = centerLatLng.lat
                    latLng.lng = (centerLatLng.lng - baseLngDistance * 2)
                }
                1 -> {
                    latLng.lat = centerLatLng.lat + baseLatDistance * 2
                    latLng.lng = centerLatLng.lng
                }
                2 -> {
                    latLng.lat = centerLatLng.lat
                    latLng.lng = (centerLatLng.lng + baseLngDistance * 2)
                }
                3 -> {
                    latLng.lat = (centerLatLng.lat - baseLatDistance * 2)
                    latLng.lng = centerLatLng.lng
                }
            }
            val encode = encodeGeohash(latLng)

            val tmpHash = encode.substring(0, maxLevel)
            if (newHashLevel == tmpHash) {
                isNear = true
                break
            }
        }

        return isNear
    }

    fun getAdjacentGeohashList(bound: GeohashBound, hashLevel: Int): java.util.ArrayList<String> {
        val list = java.util.ArrayList<String>()
        var minLat = bound.min.lat
        var minLon = bound.min.lng
        var maxLat = bound.max.lat
        var maxLon = bound.max.lng
        // Growing the box by half its size on each side puts its corners and edge midpoints at the
        // centers of the eight same-size surrounding cells. Example: lat and lng [0, 45] expand to
        // [-22.5, 67.5], so the NW probe is (67.5, -22.5).
        val latStep = (maxLat - minLat) / 2
        val lonStep = (maxLon - minLon) / 2
        minLat -= latStep
        minLon -= lonStep
        maxLat += latStep
        maxLon += lonStep
        var hash = encodeGeohash(maxLat, minLon) // NW
        // encodeGeohash yields 20 characters, so nothing is added when hashLevel is more than 20.
        if (hash.length >= hashLevel) {
            list.add(hash.substring(0, hashLevel))
        }
        hash = encodeGeohash(maxLat, (minLon + maxLon) / 2) // top-center
        if (hash.length >= hashLevel) {
            list.add(hash.substring(0, hashLevel))
        }
        hash = encodeGeohash(maxLat, maxLon) // NE
        if (hash.length >= hashLevel) {
            list.add(hash.substring(0, hashLevel))
        }
        hash = encodeGeohash((minLat + maxLat) / 2, minLon) // mid-left
        if (hash.length >= hashLevel) {
            list.add(hash.substring(0, hashLevel))
        }
        hash = encodeGeohash((minLat + maxLat) / 2, maxLon) // mid-right
        if (hash.length >= hashLevel) {
            list.add(hash.substring(0, hashLevel))
        }
        hash = encodeGeohash(minLat, minLon) // SW
        if (hash.length >= hashLevel) {
            list.add(hash.substring(0, hashLevel))
        }
        hash = encodeGeohash(minLat, (minLon + maxLon) / 2) // bottom-center
        if (hash.length >= hashLevel) {
            list.add(hash.substring(0, hashLevel))
        }
        hash = encodeGeohash(minLat, maxLon) // SE
        if (hash.length >= hashLevel) {
            list.add(hash.substring(0, hashLevel))
        }
        return list
    }

    /**
     * Both hashes must be at least hashLevel long or substring throws. Equal prefixes count as
     * adjacent; otherwise a match with any of the eight neighbours, diagonals included, is
     * required.
     */
    fun areAdjacent(geohash1: String, geohash2: String, hashLevel: Int): Boolean {
        var bAdjacent = false
        val baseCode = geohash1.substring(0, hashLevel)
        val testCode = geohash2.substring(0, hashLevel)

        if (baseCode == testCode) {
            return true
        }
        val ref = getBoundByGeohash(
            baseCode.toCharArray(),
        )
        val geohashAdjacentList = getAdjacentGeohashList(
            ref,
            hashLevel,
        )
        for (tmpHash in geohashAdjacentList) {
            if (tmpHash == testCode) {
                bAdjacent = true
                break
            }
        }
        return bAdjacent
    }

    /**
     * Midpoint of the cell bounds, the same point decodeGeohash computes from the same bisection.
     */
    fun getCenterByGeohash(geohash: CharArray): GeohashLatLng {
        val geohashBound = getBoundByGeohash(geohash)
        val latLng = GeohashLatLng()

        latLng.lat = (geohashBound.min.lat + geohashBound.max.lat) / 2
        latLng.lng = (geohashBound.min.lng + geohashBound.max.lng) / 2
        return latLng
    }
}
