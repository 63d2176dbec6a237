/*
 * Sends an onboarding outcome through the container's session and reports an API failure to the
 * user as a toast with the saveFailed text.
 */
package com.telsarel.recovers.feature.home

import com.telsarel.recovers.core.network.ApiException

// 온보딩 응답 저장 — ApiException이 나면 saveFailed 문구를 toast로 알린다.
internal class OnboardingSaver(
    private val container: com.telsarel.recovers.di.AppContainer,
    private val outcome: com.telsarel.recovers.core.model.OnboardingOutcome,
    private val toast: (String) -> Unit,
    private val saveFailed: String,
) {
    suspend fun save() {
        // Only ApiException is caught here; any other failure still propagates to whoever calls
        // save.
        try {
            container.session.answerOnboarding(outcome)
        } catch (_: ApiException) {
            toast(saveFailed)
        }
    }
}
