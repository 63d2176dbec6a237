package com.telsarel.recovers.core.util

/**
 * True when app version `a` is OLDER than `b` (numeric dot-segment compare).
 * Non-numeric segments compare as 0.
 */
fun semverOlder(a: String, b: String): Boolean {
    // "1.2.x" parses as [1, 2, 0].
    val pa = a.split(".").map { it.trim().toIntOrNull() ?: 0 }
    val pb = b.split(".").map { it.trim().toIntOrNull() ?: 0 }
    val n = maxOf(pa.size, pb.size)
    // Shorter lists pad with 0, so "1.2" equals "1.2.0" and isn't older.
    for (i in 0 until n) {
        val x = pa.getOrElse(i) { 0 }
        val y = pb.getOrElse(i) { 0 }
        if (x != y) return x < y
    }
    return false // equal
}
