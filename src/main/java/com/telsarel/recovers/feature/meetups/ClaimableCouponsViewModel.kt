/*
 * Loads the coupons that can be claimed for one meetup into coupons, and lets the user claim one
 * while claiming shows that a claim is in progress. load runs from init and again after each
 * successful claim, so the list is refreshed after the claim. Both requests decode a DataEnvelope.
 * Any decode failure becomes ApiException.undecodable.
 */
package com.telsarel.recovers.feature.meetups

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.common.loadInto
import com.telsarel.recovers.core.model.ClaimableCoupon
import com.telsarel.recovers.core.model.CouponBoxItem
import com.telsarel.recovers.core.model.ProductKind
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.DataEnvelope
import com.telsarel.recovers.core.network.EmptyBody
import com.telsarel.recovers.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer

/** Claimable coupons for one meetup. */
class ClaimableCouponsViewModel(
    private val container: AppContainer,
    private val meetupId: String,
) : ViewModel() {

    val coupons = MutableStateFlow<UiState<List<ClaimableCoupon>>>(UiState.Loading)
    /**
     * True only from the start of a claim until its outcome is known.
     */
    val claiming = MutableStateFlow(false)

    init { load() }

    fun load() {
        loadInto(container.errorText, coupons, "coupons", true) {
            val client = container.api
            val raw = client.send(
                "GET",
                "/api/coupons/claimable",
                listOf("productKind" to ProductKind.Meetup.code, "productId" to meetupId),
                null,
                emptyMap(),
            )
            val envelope = try {
                client.json.decodeFromString(
                    DataEnvelope.serializer(ListSerializer(ClaimableCoupon.serializer())), raw,
                )
            } catch (e: SerializationException) {
                throw ApiException.undecodable()
            } catch (e: IllegalArgumentException) {
                throw ApiException.undecodable()
            }
            envelope.data
        }
    }

    fun claim(id: String, done: (Boolean) -> Unit) {
        // If requireSignIn returns false, nothing changes and done is never called.
        if (!container.session.requireSignIn()) return
        claiming.value = true
        viewModelScope.launch {
            // runCatching turns any failure, whether a send error or an undecodable response, into
            // ok = false. The decoded coupon item is not used; only success matters.
            val ok = runCatching {
                val client = container.api
                val raw = client.send("POST", "/api/coupons/$id/claim", emptyList(), EmptyBody, emptyMap())
                val envelope = try {
                    client.json.decodeFromString(DataEnvelope.serializer(CouponBoxItem.serializer()), raw)
                } catch (e: SerializationException) {
                    throw ApiException.undecodable()
                } catch (e: IllegalArgumentException) {
                    throw ApiException.undecodable()
                }
                envelope.data
            }.isSuccess
            // claiming is reset before done runs, so the callback already sees it as false.
            claiming.value = false
            done(ok)
            // Reloads only after a success. A failed claim leaves the list as it was.
            if (ok) load()
        }
    }
}
