/*
 * Fetches the buyer's coupon box with one GET request to /api/me/coupons and publishes the decoded
 * list into a state flow. The request block runs inside loadInto, together with the error text
 * source and the "coupons" scope. Decode failures are turned into ApiException.undecodable()
 * instead of escaping as serialization exceptions.
 */
package com.telsarel.recovers.feature.meetups

import androidx.lifecycle.ViewModel

import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.common.loadInto
import com.telsarel.recovers.core.model.CouponBoxItem
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.DataEnvelope
import com.telsarel.recovers.di.AppContainer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString

/** The buyer's coupon box, fetched in a single request via [loadInto]. */
class MyCouponsViewModel(private val container: AppContainer) : ViewModel() {

    /**
     * Starts as Loading, and nothing fetches until load() is called, because this class has no
     * init block.
     */
    val box = MutableStateFlow<UiState<List<CouponBoxItem>>>(UiState.Loading)

    fun load() {
        loadInto(container.errorText, box, "coupons", true) {
            val client = container.api
            val body = client.send("GET", "/api/me/coupons", emptyList(), null, emptyMap())
            // A malformed response surfaces as an undecodable API error.
            val envelope = try {
                client.json.decodeFromString<DataEnvelope<List<CouponBoxItem>>>(body)
            } catch (e: SerializationException) {
                throw ApiException.undecodable()
            } catch (e: IllegalArgumentException) {
                throw ApiException.undecodable()
            }
            envelope.data
        }
    }
}
