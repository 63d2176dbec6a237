/*
 * Returns a lambda that calls the view model's load each time it runs.
 */
package com.telsarel.recovers.feature.my

internal fun InquiryLoadReference(vm: InquiryViewModel): () -> Unit {
    return { vm.load() }
}
