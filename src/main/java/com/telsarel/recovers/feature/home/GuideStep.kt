/*
 * Defines seven ordered steps, each pairing title and body string resources with an icon drawable;
 * unlike the action cards, no route is attached.
 */
package com.telsarel.recovers.feature.home

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.telsarel.recovers.R

/**
 * Declaration order is the only sequence these steps carry, so reordering or inserting constants
 * changes their ordinals and the order of entries.
 */
internal enum class GuideStep(
  @param:StringRes val title: Int,
  @param:StringRes val body: Int,
  @param:DrawableRes val icon: Int,
) {
  Welcome(
    R.string.home_onboarding_steps_welcome_title,
    R.string.home_onboarding_steps_welcome_body,
    R.drawable.icon3d_waving_hand,
  ),
  Stories(
    R.string.home_onboarding_steps_stories_title,
    R.string.home_onboarding_steps_stories_body,
    R.drawable.icon3d_open_book,
  ),
  Community(
    R.string.home_onboarding_steps_community_title,
    R.string.home_onboarding_steps_community_body,
    R.drawable.icon3d_speech_balloon,
  ),
  Meetups(
    R.string.home_onboarding_steps_meetups_title,
    R.string.home_onboarding_steps_meetups_body,
    R.drawable.icon3d_ticket,
  ),
  /**
   * Uses the same desert island drawable as the matching action card.
   */
  Crete(
    R.string.home_onboarding_steps_crete_title,
    R.string.home_onboarding_steps_crete_body,
    R.drawable.icon3d_desert_island,
  ),
  About(
    R.string.home_onboarding_steps_about_title,
    R.string.home_onboarding_steps_about_body,
    R.drawable.icon3d_compass,
  ),
  Start(
    R.string.home_onboarding_steps_start_title,
    R.string.home_onboarding_steps_start_body,
    R.drawable.icon3d_sparkles,
  ),
}
