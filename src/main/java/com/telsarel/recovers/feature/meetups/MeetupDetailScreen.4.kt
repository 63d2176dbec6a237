package com.telsarel.recovers.feature.meetups

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.telsarel.recovers.R
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.core.model.MeetupDetail
import com.telsarel.recovers.core.model.Order
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.ErrorRetry
import com.telsarel.recovers.designsystem.components.PrimaryButton
import com.telsarel.recovers.di.LocalAppContainer

// Call-to-action bar at the bottom of the meetup detail screen.
@Composable
private fun CtaBar(
    detail: MeetupDetail,
    orderState: UiState<Order?>,
    isOnSale: Boolean,
    onRetryOrder: () -> Unit,
    navController: NavHostController,
    onNavigate: (String) -> Unit,
) {
    val container = LocalAppContainer.current
    val colors = RecoversTheme.colors
    Column(
        Modifier
            .fillMaxWidth()
            .background(colors.background),
    ) {
        HorizontalDivider(color = colors.border)
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimens.screenPadding, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                Modifier.width(110.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                MeetupPrice(detail.listPriceKrw, detail.priceKrw, false)
                // The seats-left line appears only while the sale state is buyable, so the price
                // column shrinks to the price alone otherwise.
                if (detail.saleState.isBuyable) {
                    Text(
                        stringResource(R.string.meetups_seatsLeft, detail.seatsLeft),
                        color = colors.textMuted,
                        style = RecoversType.small,
                    )
                }
            }
            // The fixed 110dp price column and the 12dp spacing come first; the action area takes
            // all remaining row width.
            Box(Modifier.weight(1f)) {
                when (orderState) {
                    // While the order is loading, show the buy button in its loading state.
                    UiState.Loading -> PrimaryButton(
                        text = stringResource(R.string.meetups_cta_buy),
                        onClick = {},
                        loading = true,
                    )
                    is UiState.Error -> ErrorRetry(
                        message = orderState.message,
                        onRetry = onRetryOrder,
                        modifier = Modifier.padding(0.dp),
                    )
                    is UiState.Data -> {
                        val order = orderState.value
                        // A null order in loaded data means no order exists yet, so the sale
                        // call-to-action is shown instead of the order one.
                        if (order != null) {
                            OrderCta(order, navController, onNavigate)
                        } else {
                            // Keyed on container, onNavigate and detail so the click lambda is
                            // rebuilt only when one of them changes, and SaleCta gets a stable
                            // callback across recompositions.
                            val onClick = remember(container, onNavigate, detail) {
                                {
                                    // Navigation to the meetup's slug happens only when
                                    // requireSignIn() returns true; on false the click does
                                    // nothing here.
                                    if (container.session.requireSignIn()) {
                                        onNavigate(detail.slug)
                                    }
                                }
                            }
                            SaleCta(detail, isOnSale, onClick)
                        }
                    }
                }
            }
        }
    }
}
