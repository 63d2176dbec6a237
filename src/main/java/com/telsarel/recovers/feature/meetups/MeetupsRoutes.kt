package com.telsarel.recovers.feature.meetups

/**
 * Navigation routes for the meetups slice and the member-area ticket screens.
 */
object MeetupsRoutes {
    const val INDEX = "meetups/index"
    /**
     * The slug is inserted as is, so it must be one path segment to match this pattern.
     */
    const val DETAIL = "meetups/detail/{slug}"

    /** The event-detail route for [slug]. */
    fun detail(slug: String) = "meetups/detail/$slug"

    /** The checkout screen for an event, by its `{slug}`. */
    const val CHECKOUT = "meetups/checkout/{slug}"
    fun checkout(slug: String) = "meetups/checkout/$slug"

    /** My ticket orders. */
    const val ORDERS = "my/meetups"
    /** One ticket screen, by `{id}`. */
    const val TICKET = "my/meetups/tickets/{id}"
    /**
     * For example, ticket("42") gives "my/meetups/tickets/42".
     */
    fun ticket(id: String) = "my/meetups/tickets/$id"
    /** My coupons. */
    const val COUPONS = "my/coupons"
}
