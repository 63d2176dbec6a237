/*
 * Checks the core utilities' pure rules: version comparison, Seoul-time date formatting, countdown
 * and "ago" units, birth-date options, Korean money and count units, and splitting an
 * introduction's HTML into sections. Each test feeds fixed inputs and compares the exact output,
 * passing a fixed Instant wherever the current time matters.
 */
package com.telsarel.recovers.core

import com.telsarel.recovers.core.util.BirthDate
import com.telsarel.recovers.core.util.Introduction
import com.telsarel.recovers.core.util.KoreanDate
import com.telsarel.recovers.core.util.formatCount
import com.telsarel.recovers.core.util.formatKrw
import com.telsarel.recovers.core.util.semverOlder
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The core's formatting and parsing rules. */
@RunWith(RobolectricTestRunner::class)
class UtilRulesTest {
    @Test
    fun semverComparesNumericSegmentsWithPadding() {
        assertTrue(semverOlder("1.0.9", "1.1.0"))
        // Segments compare as numbers, not strings: 2 < 10, so "1.2" is older than "1.10".
        assertTrue(semverOlder("1.2", "1.10"))
        // The missing third segment is padded, so "1.2" equals "1.2.0" and neither is older.
        assertFalse(semverOlder("1.2", "1.2.0"))
        assertFalse(semverOlder("2.0.0", "1.9.9"))
        // A suffix after the last number does not stop the comparison: 1.0.0-demo still counts as
        // older than 1.0.1.
        assertTrue(semverOlder("1.0.0-demo", "1.0.1"))
    }

    @Test
    fun koreanDateFormatsInSeoulTime() {
        // Seoul is UTC+9, so 10:00Z–12:00Z becomes 19:00–21:00 on the same day, and the date is
        // written once.
        assertEquals("2026. 03. 01 (일) 19:00–21:00", KoreanDate.dayRange("2026-03-01T10:00:00Z", "2026-03-01T12:00:00Z"))
        // 23:30 to 00:30 KST spans two Seoul days.
        assertEquals(
            "2026. 03. 01 (일) 23:30 – 2026. 03. 02 (월) 00:30",
            KoreanDate.dayRange("2026-03-01T14:30:00Z", "2026-03-01T15:30:00Z"),
        )
        assertEquals("3월 5일", KoreanDate.monthDay("2026-03-05"))
        assertNull(KoreanDate.addDays("nope", 1))
        // 2026 is not a leap year, so one day after 28 February is 1 March.
        assertEquals("2026-03-01", KoreanDate.addDays("2026-02-28", 1))
    }

    @Test
    fun countdownAndAgoPickTheirUnit() {
        val now = Instant.parse("2026-01-01T00:00:00Z")
        assertEquals(KoreanDate.Countdown.Past, KoreanDate.countdown("2025-12-31T23:59:59Z", now))
        // 25 hours ahead counts as Days(1), and the extra hour is dropped.
        assertEquals(KoreanDate.Countdown.Days(1), KoreanDate.countdown("2026-01-02T01:00:00Z", now))
        // 1:30:30 ahead gives Hours(1, 30): the seconds are dropped.
        assertEquals(KoreanDate.Countdown.Hours(1, 30), KoreanDate.countdown("2026-01-01T01:30:30Z", now))
        // Twenty seconds ahead still shows as one minute, not zero.
        assertEquals(KoreanDate.Countdown.Minutes(1), KoreanDate.countdown("2026-01-01T00:00:20Z", now))
        // A time five minutes in the future reads as JustNow rather than as a negative age.
        assertEquals(KoreanDate.Ago.JustNow, KoreanDate.ago("2026-01-01T00:05:00Z", now))
        assertEquals(KoreanDate.Ago.Hours(2), KoreanDate.ago("2025-12-31T22:00:00Z", now))
        // A month back falls out of the relative units and shows the date itself.
        assertEquals(KoreanDate.Ago.Day("2025. 12. 01"), KoreanDate.ago("2025-12-01T00:00:00Z", now))
    }

    @Test
    fun birthDateDisplayYearsAndDays() {
        assertEquals(BirthDate.Display.Date("1990. 04. 07"), BirthDate.display("1990-04-07", 1990))
        assertEquals(BirthDate.Display.Year(1988), BirthDate.display("1988-xx-01", 1988))
        assertNull(BirthDate.display(null, null))
        // The year list runs from 2016, fourteen years before 2030, down to 1920, newest first.
        val years = BirthDate.years(Instant.parse("2030-06-01T00:00:00Z"))
        assertEquals(2016, years.first())
        assertEquals(1920, years.last())
        // February 2024 has 29 days, since 2024 is a leap year.
        assertEquals(29, BirthDate.days(2024, 2))
    }

    @Test
    fun moneyAndCountsUseKoreanUnits() {
        assertEquals("1,234,567", formatKrw(1_234_567))
        assertEquals("8,730", formatCount(8_730))
        // 12,300 is 1.23 units of 만 (10,000), shown with one decimal as 1.2만.
        assertEquals("1.2만", formatCount(12_300))
        // 128,000,000 is 1.28억 (100,000,000), which rounds to 1.3억.
        assertEquals("1.3억", formatCount(128_000_000))
    }

    @Test
    fun introductionSplitsHeadingsItemsAndLines() {
        // Plain text before any heading goes into a section with a null title. "▶" starts a new
        // section, "-" and "•" mark items, and entities are decoded in lines.
        val html = "<p>소개</p><p>▶ 경력</p><p>- 상담 10년</p><p>• 강의</p><p>&lt;책&gt; 집필</p>"
        val sections = Introduction.sections(html)!!
        assertEquals(listOf(null, "경력"), sections.map { it.title })
        assertEquals(listOf("소개"), sections[0].lines)
        assertEquals(listOf("상담 10년", "강의"), sections[1].items)
        assertEquals(listOf("<책> 집필"), sections[1].lines)
        // Text outside paragraph tags makes the whole input unsplittable, so the result is null.
        assertNull(Introduction.sections("<p>a</p> loose text"))
        // Blank input yields an empty list, not null.
        assertEquals(emptyList<Introduction.Section>(), Introduction.sections("  "))
    }
}
