package com.telsarel.recovers.feature.center

/** Calls [OneShotViewModel.load] (single-purpose fn-as-value) for [TermListScreen]. */
internal class TermLoadAction(
    private val model: OneShotViewModel<*>,
) : () -> Unit {
    /**
     * Lets the screen pass the model's load as a plain () -> Unit.
     */
    override fun invoke() = model.load()
}
