/*
 * Pairs each of three periods with a lowercase string code.
 */
package com.telsarel.recovers.feature.home

enum class BestPeriod(val code: String) { Day("day"), Week("week"), Month("month") }
