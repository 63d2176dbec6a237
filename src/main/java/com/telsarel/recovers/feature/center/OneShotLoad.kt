package com.telsarel.recovers.feature.center

/** [OneShotViewModel.load] 를 인자 없는 콜백으로 넘긴다. */
internal class OneShotLoad(private val viewModel: OneShotViewModel<*>) :
    () -> Unit {
    /**
     * Every call starts a new load, and nothing here stops repeated calls.
     */
    override fun invoke() = viewModel.load()
}
