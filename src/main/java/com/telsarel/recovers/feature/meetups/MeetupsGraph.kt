package com.telsarel.recovers.feature.meetups

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.navigation
import com.telsarel.recovers.feature.boards.requiredArg

/**
 * The meetups nested graph: the events index, the event-detail screen and the checkout screen.
 */
fun NavGraphBuilder.meetupsGraph(nav: NavHostController) {
    // Navigating to the "meetups" route opens INDEX, this graph's start destination.
    navigation(startDestination = MeetupsRoutes.INDEX, route = "meetups") {
        composable(MeetupsRoutes.INDEX) { MeetupListScreen(nav) }
        // The "slug" key must match the {slug} placeholder in DETAIL and CHECKOUT.
        composable(MeetupsRoutes.DETAIL) { entry ->
            MeetupDetailScreen(nav, entry.requiredArg("slug"))
        }
        composable(MeetupsRoutes.CHECKOUT) { entry ->
            CheckoutScreen(nav, entry.requiredArg("slug"))
        }
    }
}

/** The member-area meetup routes: orders, a ticket and coupons. */
fun NavGraphBuilder.myMeetupRoutes(nav: NavHostController) {
    composable(MeetupsRoutes.ORDERS) { MyOrdersScreen(nav) }
    // The "id" key must match the {id} placeholder in TICKET.
    composable(MeetupsRoutes.TICKET) { entry ->
        TicketScreen(nav, entry.requiredArg("id"))
    }
    composable(MeetupsRoutes.COUPONS) { MyCouponsScreen(nav) }
}
