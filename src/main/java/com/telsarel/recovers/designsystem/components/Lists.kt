/*
 * Compose list controls for the design system, all coloured from RecoversTheme. SearchBox keeps
 * its own draft text and reports it to the caller only on the keyboard search action or on clear.
 * The chip, segment, tab and hashtag controls hold no selection of their own: the caller passes
 * the selected value and receives taps through callbacks. Pager reads a PageMeta and derives the
 * visible range from it, and pageItems picks which page numbers and gaps to show. Pager's onPage
 * and onSize only report the user's choice, so the caller must re-query and pass back a new
 * PageMeta before the pager changes.
 */
package com.telsarel.recovers.designsystem.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.telsarel.recovers.R
import com.telsarel.recovers.core.network.PageMeta
import com.telsarel.recovers.core.util.formatCount
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType

/**
 * List components: search box, filter chips, segments, underline tabs, hashtags and pagination.
 */

/** Search input that reports its text only on submit or when cleared. */
@Composable
fun SearchBox(value: String, onSearch: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) {
    val colors = RecoversTheme.colors
    // Local copy of the text, saved across recreation and re-seeded when [value] changes.
    var text by rememberSaveable(value) { mutableStateOf(value) }
    // Typing changes only the local text. The caller hears of it through onSearch, with the text
    // trimmed, when the search action fires: "  cats " is reported as "cats".
    OutlinedTextField(
        value = text,
        // Limit the query to 100 characters.
        onValueChange = { text = it.take(100) },
        modifier = modifier.fillMaxWidth(),
        singleLine = true,
        textStyle = RecoversType.caption.copy(color = colors.textPrimary),
        placeholder = { Text(placeholder, style = RecoversType.caption, color = colors.textMuted) },
        leadingIcon = {
            Icon(Icons.Filled.Search, null, modifier = Modifier.size(18.dp), tint = colors.textMuted)
        },
        trailingIcon = if (text.isEmpty()) null else {
            {
                // The clear button exists only while the local text is non-empty. Clearing empties
                // the draft, but onSearch("") fires only if the committed [value] was non-empty,
                // so clearing an unsubmitted draft starts no search.
                IconButton(onClick = {
                    text = ""
                    if (value.isNotEmpty()) onSearch("")
                }) {
                    Icon(
                        Icons.Filled.Close,
                        contentDescription = stringResource(R.string.common_clearSearch),
                        modifier = Modifier.size(18.dp),
                        tint = colors.textMuted,
                    )
                }
            }
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSearch(text.trim()) }),
        shape = RoundedCornerShape(10.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = colors.textSoft,
            unfocusedBorderColor = colors.border,
        ),
    )
}

/** Horizontally scrolling row of filter [Chip]s. */
@Composable
fun ChipRow(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Because padding comes after horizontalScroll, it sits inside the scrolled content: the first
    // item starts at the screen padding and the padding scrolls away with the items.
    Row(
        modifier = modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
            .padding(horizontal = Dimens.screenPadding),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        content()
    }
}

/**
 * Category filter row: an "All" chip + one chip per category.
 * `value` is the selected key (or null = all).
 */
@Composable
fun CategoryChips(categories: List<Pair<String, String>>, value: String?, onChange: (String?) -> Unit) {
    // With no categories the whole row is skipped, including the "All" chip.
    if (categories.isEmpty()) return
    ChipRow {
        // A null value highlights "All". A value that matches no key leaves every chip unselected.
        Chip(text = stringResource(R.string.common_all), selected = value == null, onClick = { onChange(null) })
        // Each pair is split into key and label: the key is compared with value and passed to
        // onChange, and the label is what is shown.
        categories.forEach { (key, label) ->
            Chip(text = label, selected = value == key, onClick = { onChange(key) })
        }
    }
}

/** Segmented single-choice control (filled). */
@Composable
fun <T> Segments(
    options: List<T>,
    value: T,
    label: @Composable (T) -> String,
    onChange: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = RecoversTheme.colors
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(colors.muted)
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Selection uses equals, so a value missing from options highlights nothing and duplicate
        // options are highlighted together.
        options.forEach { option ->
            val selected = option == value
            // label is a composable lambda, so it may call stringResource.
            val text = label(option)
            Text(
                text = text,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (selected) colors.background else colors.muted)
                    .clickable { onChange(option) }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                color = if (selected) colors.textPrimary else colors.textMuted,
                style = RecoversType.small.copy(fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal),
            )
        }
    }
}

/** Underline section tabs. */
@Composable
fun <T> UnderlineTabs(
    options: List<T>,
    value: T,
    label: @Composable (T) -> String,
    onChange: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = RecoversTheme.colors
    Column(modifier = modifier.fillMaxWidth()) {
        // The tabs reuse ChipRow, so they scroll horizontally with the same screen padding and 6dp
        // spacing as the filter chips.
        ChipRow {
            options.forEach { option ->
                val selected = option == value
                // The scrolling row gives no width bound, so the column takes its text's width and
                // the underline below fills that.
                Column(
                    modifier = Modifier
                        .width(IntrinsicSize.Max)
                        .clip(RoundedCornerShape(6.dp))
                        .clickable { onChange(option) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = label(option),
                        modifier = Modifier.padding(10.dp),
                        color = if (selected) colors.textPrimary else colors.textMuted,
                        style = RecoversType.caption.copy(
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        ),
                    )
                    // The unselected underline is painted in the background colour rather than
                    // left out, so every tab keeps the same 2dp height and nothing shifts when the
                    // selection changes.
                    Box(
                        modifier = Modifier
                            .height(2.dp)
                            .fillMaxWidth()
                            .background(if (selected) colors.textPrimary else colors.background),
                    )
                }
            }
        }
        // A 1dp border line runs under the whole tab row at full width, below the scrolling tabs.
        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.border))
    }
}

/**
 * Hashtag row: `#tag` muted pills; clickable when [onTag] is provided.
 * Renders NOTHING when [tags] is empty.
 */
@Composable
fun Hashtags(tags: List<String>, onTag: ((String) -> Unit)?, modifier: Modifier = Modifier) {
    // Returning before FlowRow means an empty list takes up no space.
    if (tags.isEmpty()) return
    val colors = RecoversTheme.colors
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Each tag is shown with a "#" prefix, but onTag receives the bare tag. Pills are
        // clickable only when onTag is non-null.
        tags.forEach { tag ->
            Text(
                text = "#$tag",
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(colors.muted)
                    .then(if (onTag != null) Modifier.clickable { onTag(tag) } else Modifier)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                color = colors.textSoft,
                style = RecoversType.small,
            )
        }
    }
}

/** Default page size for paginated list screens. */
const val DEFAULT_PAGE_SIZE = 20

/** Page-size options offered by [Pager]. */
val PAGE_SIZES = listOf(10, 20, 50, 100)

/**
 * Builds the pager's button list. Up to 7 pages are listed in full; above that there are always
 * exactly 7 entries, with the first and last page kept. With 20 pages: page 3 gives 1 2 3 4 5 …
 * 20, page 18 gives 1 … 16 17 18 19 20, and page 10 gives 1 … 9 10 11 … 20. The gap after the
 * leading block is built with true and the gap after page 1 with false.
 */
fun pageItems(page: Int, pages: Int): List<PageItem> {
    // The cast widens the list to List<PageItem>, so Gap entries can be appended with +.
    fun range(from: Int, to: Int) = ((from..to).map { PageItem.Number(it) as PageItem })
    // maxOf keeps page 1 in the list when pages is 0.
    if (pages <= 7) return range(1, maxOf(pages, 1))
    if (page <= 4) return range(1, 5) + PageItem.Gap(true) + PageItem.Number(pages)
    if (page >= pages - 3) return (listOf(PageItem.Number(1), PageItem.Gap(false)) + range(pages - 4, pages))
    return listOf(PageItem.Number(1), PageItem.Gap(false)) + range(page - 1, page + 1) +
        PageItem.Gap(true) + PageItem.Number(pages)
}

/**
 * Numbered pager: an outlined "N per page" dropdown with the range label, then prev/next and
 * numbered page buttons. [onPage] / [onSize] drive the caller's query. Hidden when there are no
 * items, or when they fit in one page at the smallest page size.
 */
@Composable
fun Pager(meta: PageMeta, onPage: (Int) -> Unit, onSize: (Int) -> Unit, modifier: Modifier = Modifier) {
    // The pager is hidden when there are no items, or when everything fits on one page at the
    // smallest size. With 8 items it is hidden at size 10 but shown at size 20, so the user can
    // still switch back to a smaller size.
    if (meta.total == 0 || (meta.total <= meta.size && meta.size == PAGE_SIZES.first())) return
    val colors = RecoversTheme.colors
    val pages = meta.pageCount
    // The shown range is 1-based and clamped to total. Page 3 at size 20 with 45 items gives from
    // 41 and to 45.
    val from = (meta.page - 1) * meta.size + 1
    val to = minOf(meta.page * meta.size, meta.total)
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The open state of the size menu is held with remember and starts closed whenever the
            // pager enters composition.
            var sizeMenuOpen by remember { mutableStateOf(false) }
            Box {
                Surface(
                    onClick = { sizeMenuOpen = true },
                    shape = RoundedCornerShape(8.dp),
                    color = colors.background,
                    border = BorderStroke(1.dp, colors.border),
                ) {
                    Row(
                        modifier = Modifier.padding(start = 12.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Text(
                            stringResource(R.string.common_pagination_perPage, meta.size),
                            style = RecoversType.small,
                            color = colors.textPrimary,
                        )
                        Icon(
                            Icons.Filled.ArrowDropDown,
                            contentDescription = stringResource(R.string.common_pagination_rowsPerPage),
                            tint = colors.textMuted,
                        )
                    }
                }
                DropdownMenu(expanded = sizeMenuOpen, onDismissRequest = { sizeMenuOpen = false }) {
                    // Picking the size already in use just closes the menu without calling onSize.
                    PAGE_SIZES.forEach { option ->
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.common_pagination_perPage, option)) },
                            onClick = {
                                sizeMenuOpen = false
                                if (option != meta.size) onSize(option)
                            },
                        )
                    }
                }
            }
            // The range label shows the total formatted with formatCount, followed by the from and
            // to numbers.
            Text(
                stringResource(R.string.common_pagination_range, formatCount(meta.total), from, to),
                style = RecoversType.small,
                color = colors.textSoft,
            )
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Previous is disabled on page 1, so onPage is never asked for page 0.
            PageStep(Icons.AutoMirrored.Filled.KeyboardArrowLeft, stringResource(R.string.common_pagination_previous), meta.page > 1) {
                onPage(meta.page - 1)
            }
            pageItems(meta.page, pages).forEach { item ->
                when (item) {
                    is PageItem.Gap -> Text("…", modifier = Modifier.padding(horizontal = 2.dp), style = RecoversType.small, color = colors.textMuted)
                    is PageItem.Number -> {
                        // The active page's button is not clickable, so the number buttons never
                        // call onPage with the current page.
                        val active = item.page == meta.page
                        Box(
                            modifier = Modifier
                                .heightIn(min = 32.dp)
                                .widthIn(min = 32.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(if (active) colors.brandSoft else colors.background)
                                .clickable(enabled = !active) { onPage(item.page) }
                                .padding(horizontal = 6.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                "${item.page}",
                                style = RecoversType.small.copy(fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal),
                                color = if (active) colors.brandStrong else colors.textPrimary,
                            )
                        }
                    }
                }
            }
            // Next is disabled once meta.page reaches pages, so it never steps past the last page.
            PageStep(Icons.AutoMirrored.Filled.KeyboardArrowRight, stringResource(R.string.common_pagination_next), meta.page < pages) {
                onPage(meta.page + 1)
            }
        }
    }
}

/**
 * A fixed 32dp bordered square for the previous and next steps. When disabled it both ignores
 * clicks and dims its icon to muted at 40% alpha.
 */
@Composable
private fun PageStep(icon: ImageVector, label: String, enabled: Boolean, onClick: () -> Unit) {
    val colors = RecoversTheme.colors
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(RoundedCornerShape(8.dp))
            .border(1.dp, colors.border, RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The label is passed as the icon's content description, so each step is announced by its
        // label.
        Icon(
            icon, label, modifier = Modifier.size(18.dp),
            tint = if (enabled) colors.textPrimary else colors.textMuted.copy(alpha = 0.4f),
        )
    }
}
