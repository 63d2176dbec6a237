/*
 * Keeps year, month and day as local state seeded from the incoming string, and sends every
 * selection through publish. publish clamps the day to the month's length, stores all three values
 * and reports either an ISO string or null.
 */
package com.telsarel.recovers.feature.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.telsarel.recovers.R
import com.telsarel.recovers.core.util.BirthDate
import com.telsarel.recovers.designsystem.components.SelectField

import java.time.Instant

// Saisie de date de naissance : trois sélecteurs (année · mois · jour). Le
// nombre de jours s'ajuste à l'année/mois saisis. La date n'est publiée que
// lorsque les trois valeurs sont choisies, sinon null.
@Composable
fun BirthDateField(value: String?, onChange: (String?) -> Unit) {
    val initial = value?.let(BirthDate::parts)
    // remember has no key, so the triple from value is read only on the first composition, and
    // later changes to value from the caller are ignored.
    var year by remember { mutableStateOf(initial?.first) }
    var month by remember { mutableStateOf(initial?.second) }
    var day by remember { mutableStateOf(initial?.third) }

    fun publish(y: Int?, m: Int?, d: Int?) {
        // The day is clamped only once year and month are both known, e.g. day 31 then month 2
        // becomes day 28 if days returns 28.
        val dd = if (y != null && m != null && d != null)
            minOf(d, BirthDate.days(y, m)) else d
        // State is set before onChange so the selectors recompose with the clamped day.
        year = y; month = m; day = dd
        onChange(if (y != null && m != null && dd != null) BirthDate.iso(y, m, dd) else null)
    }

    // With no year or month yet, 31 days are offered so a day can be picked first and clamped
    // later.
    val daysInMonth = if (year != null && month != null) BirthDate.days(year!!, month!!) else 31
    val yearFmt = stringResource(R.string.common_birthDate_yearValue)
    val monthFmt = stringResource(R.string.common_birthDate_monthValue)
    val dayFmt = stringResource(R.string.common_birthDate_dayValue)

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(Modifier.weight(1.3f), contentAlignment = Alignment.TopStart) {
            // The year list is rebuilt from the current time on every recomposition.
            SelectField(
                items = BirthDate.years(Instant.now()).map { it to yearFmt.format(it) },
                selected = year,
                label = stringResource(R.string.common_birthDate_year),
                onSelect = { publish(it, month, day) },
            )
        }
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            SelectField(
                items = (1..12).map { it to monthFmt.format(it) },
                selected = month,
                label = stringResource(R.string.common_birthDate_month),
                onSelect = { publish(year, it, day) },
            )
        }
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // The selected day never exceeds this list once year and month are set, because
            // publish clamps it.
            SelectField(
                items = (1..daysInMonth).map { it to dayFmt.format(it) },
                selected = day,
                label = stringResource(R.string.common_birthDate_day),
                onSelect = { publish(year, month, it) },
            )
        }
    }
}
