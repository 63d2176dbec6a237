/*
 * Checks the full page that HtmlDocument builds around an HTML body: image paths are rewritten
 * against the API base, the styles declare dark mode, there is a height-report hook, and an
 * optional reading mode adds a font-size override. A second test checks that video links inside
 * paragraphs stay untouched.
 */
package com.telsarel.recovers.designsystem

import com.telsarel.recovers.designsystem.components.HtmlDocument
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that HtmlDocument applies to an HTML body. */
@RunWith(RobolectricTestRunner::class)
class HtmlDocumentTest {
    @Test
    fun filesImagesPointAtTheApiAndDarkModeIsDeclared() {
        val page = HtmlDocument.page("<p><img src=\"/files/ab.png\"></p>", "http://127.0.0.1:9/")
        // "/files/ab.png" becomes base + "api/files/ab.png", and the base's trailing slash is not
        // doubled.
        assertTrue(page.contains("src=\"http://127.0.0.1:9/api/files/ab.png\""))
        assertTrue(page.contains("@media (prefers-color-scheme: dark)"))
        assertTrue(page.contains("RecoversHeight.report"))
        // Without reading mode, no font-size override appears.
        assertFalse(page.contains("font-size:inherit"))
        assertTrue(HtmlDocument.page("<p>a</p>", "http://h", reading = true).contains("font-size:inherit !important"))
    }

    @Test
    fun videoParagraphsStayAsTheHiddenLiteralsMakeThem() {
        val body = "<p><a href=\"https://youtu.be/abc\">https://youtu.be/abc</a></p><p>글</p>"
        // embedVideos returns the body unchanged, and the finished page contains no iframe.
        assertTrue(HtmlDocument.embedVideos(body) == body)
        assertFalse(HtmlDocument.page(body, "http://h").contains("<iframe"))
    }
}
