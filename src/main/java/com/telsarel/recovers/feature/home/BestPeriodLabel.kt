/*
 * Turns each BestPeriod value into its localized label as a composable function object, so the
 * string lookup can only run during composition.
 */
package com.telsarel.recovers.feature.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.telsarel.recovers.R

internal object BestPeriodLabel : @Composable (BestPeriod) -> String {
    @Composable
    override fun invoke(period: BestPeriod): String = stringResource(
        when (period) {
            BestPeriod.Day -> R.string.home_best_periods_day
            BestPeriod.Week -> R.string.home_best_periods_week
            BestPeriod.Month -> R.string.home_best_periods_month
        },
    )
}
