package com.samsung.android.watch.runestone.utils

import java.util.concurrent.TimeUnit
import kotlin.math.E
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.pow

/**
 * Statistics provides various statistical calculations for various uses.
 */
object Statistics {

    /**
     * Values under 0.5 round down and others round up. For example, 0.456 gives 0.45 and 0.561
     * gives 0.57.
     */
    fun roundToTwoDecimalPlaces(value: Double): Double {
        return if (value < 0.5) floor(value * 100) / 100
        else ceil(value * 100) / 100
    }

    /**
     * Returns confidence based on standard deviation provided.
     */
    fun getConfidenceWithStandardDeviation(
            deviation: Double,
            maxDeviation: Double): Double {
        // The deviation is capped at maxDeviation. For example, 2 with a max of 8 gives 0.75.
        return roundToTwoDecimalPlaces(1.0 - (min(deviation, maxDeviation) / maxDeviation))
    }

    /**
     * Returns sigmoid function output for the input [samplingDays].

     * A sigmoid confidence provides a convenient 0 to 1 range output,
     * regardless of input value.

     * The parameter maxEnoughSamplingDays is a point in sigmoid curve at where the output
     * is enough for user location privacy.

     */
    fun getConfidenceWithSamplingDays(maxEnoughSamplingDays: Int, samplingDays: Int): Double {
        // A non-positive maximum counts as fully confident.
        if (maxEnoughSamplingDays <= 0) return 1.0
        // The curve is centred at half of maxEnoughSamplingDays. For a max of 10, 0 days gives
        // 0.0, 5 gives 0.5 and 10 gives 1.0.
        return roundToTwoDecimalPlaces(1/(1 + E.pow(-10 * (samplingDays/maxEnoughSamplingDays.toDouble() - 0.5))))
    }


    /**
     * Calculates confidence from all the log for the history date.
     * @param dailyHitCountMap log date to hit count map
     * @param samplingDays sampling days of the history
     * @param maxSamplingDays sampling days where very low new surface info is learned
     * @param currentTime current time stamp in milliseconds
     * Returns confidence value
     */
    fun calcConfidenceByDailyHitCount(
            dailyHitCountMap: Map<Long, Long>,
            samplingDays: Long,
            maxSamplingDays: Long,
            currentTime: Long
    ) : Double {

        if (dailyHitCountMap.isEmpty() || samplingDays == 0L) return 0.0

        // time decay weight helps more recent information to bubble up, need more scrutiny
        // if the data is from very old

        val timeDiffMilliUnit = TimeUnit.DAYS.toMillis(1L)
        var totalConfidence = 0.0

        // Each date with a positive count adds one weight, however large its count. Dates that are
        // maxSamplingDays or more days old add nothing.
        dailyHitCountMap.forEach{(date, hitCount) ->
            if (hitCount > 0) {
                // today's day count is 1
                val dayCount = (currentTime - date) / timeDiffMilliUnit + 1
                // time decay
                if (dayCount < maxSamplingDays) {
                    val weight = getConfidenceWithTimeDecay(maxSamplingDays, dayCount)
                    totalConfidence += weight
                }
            }
        }
        // The sum is divided by the weight that a hit on every sampling day would give. More dates
        // than samplingDays can push it over 1, so it is capped.
        val totalPossibleWeight = getTotalConfidenceWithTimeDecay(maxSamplingDays, samplingDays)
        val finalConfidence = roundAtTwoDecimalPlaces(totalConfidence / totalPossibleWeight)
        if (finalConfidence > 1.0) {
            return 1.0
        }
        return finalConfidence
    }

    /**
     * Returns confidence with an exponential time decay.
     */
    fun getConfidenceWithTimeDecay(maxSamplingDays: Long, hitCountDaysFromNow: Long): Double {

        // Day 1, and any maxSamplingDays of 1 or less, get full weight.
        if (maxSamplingDays <= 1 || hitCountDaysFromNow <= 1) {
            return 1.0
        }
        // This computes 1 - e^(5d/max - 5). A d equal to max gives 0, half of max gives 0.92, and
        // days past max go negative.
        return roundAtTwoDecimalPlaces(1 - E.pow(
            hitCountDaysFromNow.toDouble() / maxSamplingDays * 5 - 5
        ))
    }

    /**
     * Returns total confidence value with time decay for a given sampling days.
     */
    fun getTotalConfidenceWithTimeDecay(maxSamplingDays: Long, samplingDays: Long): Double {
        var totalWeight = 0.0
        if (maxSamplingDays <= 1 || samplingDays <= 1) {
            totalWeight = 1.0
        } else {
            // Sums the weights for days samplingDays down to 1. A zero total becomes 1 so that the
            // caller never divides by zero.
            var i: Long = samplingDays
            while (i >= 1) {
                totalWeight += getConfidenceWithTimeDecay(maxSamplingDays, i)
                i--
            }
            if (totalWeight == 0.0) totalWeight = 1.0
        }
        return totalWeight
    }



    /**
     * Rounds double value by two decimal places
     */
    private fun roundAtTwoDecimalPlaces(x: Double) : Double {
        return if (x < 0.5) floor(x * 100) / 100
        else ceil(x * 100) / 100
    }
}
