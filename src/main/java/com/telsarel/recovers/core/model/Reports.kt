package com.telsarel.recovers.core.model

/** Max length of the optional free-text memo. */
const val REPORT_MEMO_MAX = 500
