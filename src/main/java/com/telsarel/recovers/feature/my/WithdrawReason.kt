package com.telsarel.recovers.feature.my

import com.telsarel.recovers.R

/**
 * Why the user is leaving. The label comes from a string resource; the `code` is the value sent
 * to the server. Only “Other” carries a free text.
 */
enum class WithdrawReason(val code: String, val label: Int) {
    /**
     * The code strings, not the entry names, go to the server as reasonCode, so changing a code
     * string changes what is sent.
     */
    NotUseful("not_useful", R.string.me_withdraw_reasons_not_useful),
    HardToUse("hard_to_use", R.string.me_withdraw_reasons_hard_to_use),
    RarelyUse("rarely_use", R.string.me_withdraw_reasons_rarely_use),
    Privacy("privacy", R.string.me_withdraw_reasons_privacy),
    Rejoin("rejoin", R.string.me_withdraw_reasons_rejoin),
    FeelBetter("feel_better", R.string.me_withdraw_reasons_feel_better),
    Other("other", R.string.me_withdraw_reasons_other),
}
