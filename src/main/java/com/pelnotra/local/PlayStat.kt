/*
 * Records a play count, a last-played time and a skip count, and skips default to zero.
 */
package com.pelnotra.local

data class PlayStat(val count: Int, val lastPlayed: Long, val skips: Int = 0)
