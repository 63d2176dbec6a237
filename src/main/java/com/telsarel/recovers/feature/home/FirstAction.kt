/*
 * Defines three fixed action cards, each bundling title and body string resources, an icon
 * drawable and a route string to navigate to. Two routes come from the tests and community route
 * builders; the third is a literal.
 */
package com.telsarel.recovers.feature.home

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.TestKind
import com.telsarel.recovers.feature.boards.CommunityRoutes
import com.telsarel.recovers.feature.tests.TestsRoutes

internal enum class FirstAction(
  @param:StringRes val title: Int,
  @param:StringRes val body: Int,
  @param:DrawableRes val icon: Int,
  val route: String,
) {
  Test(
    R.string.home_onboarding_actions_test_title,
    R.string.home_onboarding_actions_test_body,
    R.drawable.icon3d_clipboard,
    TestsRoutes.list(TestKind.Test),
  ),
  Post(
    R.string.home_onboarding_actions_post_title,
    R.string.home_onboarding_actions_post_body,
    R.drawable.icon3d_love_letter,
    CommunityRoutes.write(),
  ),
  /**
   * Unlike the other two entries, this route is a hard-coded string, so renaming that destination
   * needs an edit here too.
   */
  Crete(
    R.string.home_onboarding_actions_crete_title,
    R.string.home_onboarding_actions_crete_body,
    R.drawable.icon3d_desert_island,
    "my/world",
  ),
}
