package com.telsarel.recovers.common

import android.content.Context
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.AuthorRef
import com.telsarel.recovers.core.model.Level
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.util.KoreanDate

/**
 * Display text for the things the server sends as **codes**: errors, levels, timestamps and
 * authors.
 *
 * For an error, a screen-specific string resource (keyed `{scope}_errors_{code}`) is tried first,
 * looked up by name; otherwise a shared string is chosen from the code or HTTP status.
 */
class ErrorText(private val context: Context) {

    /** Resolves `name` to a string resource, or `null` if it isn't defined. */
    fun byName(name: String): String? {
        // getIdentifier returns 0 when no string has that name, which is the "not defined" case.
        val id = context.resources.getIdentifier(name, "string", context.packageName)
        return if (id == 0) null else context.getString(id)
    }

    /** The level badge label. */
    fun level(level: Level): String = context.getString(
        when (level) {
            Level.Normal -> R.string.common_level_normal
            Level.Experience -> R.string.common_level_experience
            Level.Expert -> R.string.common_level_expert
        },
    )

    /** A relative timestamp, or the day itself once it is too old for a relative one. */
    fun ago(rfc3339: String): String = when (val ago = KoreanDate.ago(rfc3339)) {
        KoreanDate.Ago.JustNow -> context.getString(R.string.common_time_justNow)
        is KoreanDate.Ago.Minutes -> context.getString(R.string.common_time_minutesAgo, ago.n)
        is KoreanDate.Ago.Hours -> context.getString(R.string.common_time_hoursAgo, ago.n)
        is KoreanDate.Ago.Days -> context.getString(R.string.common_time_daysAgo, ago.n)
        is KoreanDate.Ago.Day -> ago.day
    }

    /** The author chip on a post or comment; a withdrawn member has no nickname. */
    fun author(author: AuthorRef): String =
        author.nickname ?: context.getString(R.string.common_withdrawnMember)

    /**
     * The sentence to show for a failed request:
     *  1. a screen-specific sentence for this `word` (`{scope}_errors_{word}`)
     *  2. a shared sentence for a known `word`
     *  3. a shared sentence for a network failure or a known HTTP status
     *  4. a screen-specific generic sentence (`{scope}_errors_generic`)
     *  5. a generic fallback
     */
    fun message(e: ApiException, scope: String? = null): String {
        // Screen wording wins over everything below; with scope "login" and word "banned_word" the
        // key tried is login_errors_banned_word.
        scope?.let { byName("${it}_errors_${e.word}")?.let { s -> return s } }
        // These words get shared text whatever the HTTP status.
        when (e.word) {
            "banned_word" -> return context.getString(R.string.errors_bannedWord)
            "file_too_large" -> return context.getString(R.string.errors_fileTooLarge)
            "file_type_refused" -> return context.getString(R.string.errors_fileTypeRefused)
        }
        val shared = when {
            // The NETWORK code is checked before any status, so it wins if both are set.
            e.code == "NETWORK" -> R.string.errors_network
            e.status == 401 -> R.string.errors_signInRequired
            e.status == 403 -> R.string.errors_forbidden
            e.status == 404 -> R.string.errors_notFound
            e.status == 429 -> R.string.errors_rateLimited
            else -> null
        }
        if (shared != null) return context.getString(shared)
        // The scope's generic sentence applies only when no shared status text matched, so a
        // scoped 404 still shows errors_notFound.
        scope?.let { s -> byName("${s}_errors_generic")?.let { return it } }
        return context.getString(R.string.errors_generic)
    }
}
