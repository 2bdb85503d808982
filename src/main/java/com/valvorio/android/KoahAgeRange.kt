/*
 * Sorts ages into contiguous, non-overlapping inclusive ranges that start at 0.
 */
package com.valvorio.android

import kotlin.ranges.IntRange

enum class KoahAgeRange(val range: IntRange?) {
    /**
     * UNKNOWN carries a null range, so any code that reads range must handle null.
     */
    UNKNOWN(null),
    UNDER_13(0..12),
    AGE_13_TO_15(13..15),
    AGE_16_TO_17(16..17),
    AGE_18_TO_20(18..20),
    AGE_21_TO_24(21..24),
    AGE_25_TO_29(25..29),
    AGE_30_TO_34(30..34),
    AGE_35_TO_39(35..39),
    AGE_40_TO_44(40..44),
    AGE_45_TO_49(45..49),
    AGE_50_TO_54(50..54),
    AGE_55_TO_59(55..59),
    AGE_60_TO_64(60..64),
    AGE_65_TO_69(65..69),
    AGE_70_TO_74(70..74),
    /**
     * Int.MAX_VALUE leaves the top bucket open-ended, so every age of 75 or more falls in it.
     */
    AGE_75_PLUS(75..Int.MAX_VALUE)
}
