/*
 * Lists the user's inquiries from the me inquiries endpoint as a paged list. It adds a button for
 * a new inquiry, and each row opens that inquiry. The view model is built with a loader that
 * requests one page and decodes it into a Page of summaries plus paging metadata. That view model
 * is passed to MyPagedList with the description text, the empty text, the extra button and a row
 * builder.
 */
package com.telsarel.recovers.feature.my

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.InquirySummary
import com.telsarel.recovers.core.model.Me
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.Page
import com.telsarel.recovers.core.network.PageMeta
import com.telsarel.recovers.core.network.PagedEnvelope
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.di.LocalAppContainer
import kotlinx.serialization.SerializationException

@Composable
fun InquiryListMeContent(nav: NavHostController, subScreen: ColumnScope, me: Me) {
    val container = LocalAppContainer.current
    // With a fixed key, the factory runs only when the current store holds no view model under
    // this key yet, so later compositions reuse the existing one.
    val list = viewModel<MyListViewModel<InquirySummary>>(
        key = "my-inquiries",
        factory = viewModelFactory {
            initializer {
                MyListViewModel(container, "me_inquiries") { app, query ->
                    val client = app.api
                    // The query from the paged list is forwarded unchanged, with a null body and
                    // no extra headers.
                    val raw = client.send("GET", "/api/me/inquiries", query, null, emptyMap())
                    // Malformed payloads surface as an undecodable API error
                    val envelope = try {
                        client.json.decodeFromString(
                            PagedEnvelope.serializer(InquirySummary.serializer(), PageMeta.serializer()),
                            raw,
                        )
                    } catch (e: SerializationException) {
                        throw ApiException.undecodable()
                    } catch (e: IllegalArgumentException) {
                        // Catches other IllegalArgumentExceptions thrown while decoding as well.
                        throw ApiException.undecodable()
                    }
                    // Only the data and meta fields of the envelope are kept.
                    Page(envelope.data, envelope.meta)
                }
            }
        },
    )
    val colors = RecoversTheme.colors
    MyPagedList(
        list,
        stringResource(R.string.me_inquiries_description),
        stringResource(R.string.me_inquiries_empty),
        extra = {
            TextButton(onClick = { nav.navigate(MyRoutes.NEW_INQUIRY) }) {
                Text(stringResource(R.string.me_inquiries_new), color = colors.brand)
            }
        },
    ) { inquiry ->
        ListRow(onClick = remember(inquiry, nav) { { nav.navigate(MyRoutes.inquiry(inquiry.id)) } }) {
            // InquiryListItemContent returns a lambda, which is invoked here to emit the row's
            // content.
            InquiryListItemContent(inquiry, colors, subScreen)()
        }
    }
}
