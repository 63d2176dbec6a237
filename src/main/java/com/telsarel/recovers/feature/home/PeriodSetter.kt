/*
 * Adapts HomeViewModel.setPeriod to a plain (BestPeriod) -> Unit function type.
 */
package com.telsarel.recovers.feature.home

internal class PeriodSetter(private val viewModel: HomeViewModel) : (BestPeriod) -> Unit {
    override fun invoke(period: BestPeriod) = viewModel.setPeriod(period)
}
