// Stand-in for the backend's operator data: what only an operator makes, read from a seed file.
package com.telsarel.recovers.stub

import com.telsarel.recovers.core.model.AppVersions
import com.telsarel.recovers.core.model.Me
import com.telsarel.recovers.core.model.SignInMethods
import java.io.File
import kotlinx.serialization.Serializable

/**
 * Everything an operator makes, as one JSON document. Every field has a default, so a seed that
 * leaves a field out still loads; a new area adds its own field here with a default (an empty
 * list, or null) and its own block in `seed.json`.
 */
@Serializable
data class Seed(
    /** Limits and lifetimes the server applies. */
    val settings: Settings = Settings(),
    /** `GET /api/app/version`; null answers 404. */
    val appVersions: AppVersions? = null,
    /** `GET /api/auth/methods`. */
    val signInMethods: SignInMethods = SignInMethods(email = true, kakao = false),
    /** Accounts that exist before any sign-up, in the shape `GET /api/me` answers. */
    val members: List<Me> = emptyList(),
    /** Meetups, coupons and meetup inquiries (backend-shop-quiz, ShopSeed.kt). */
    val shop: ShopSeed = ShopSeed(),
    /** Tests, surveys and their categories (backend-shop-quiz, ShopSeed.kt). */
    val quiz: QuizSeed = QuizSeed(),
    /** Boards, stories, experts, challenges and home lists (backend-content). */
    val content: ContentSeed = ContentSeed(),
    /** Terms, notices, FAQ, level-up options, blocked members, banned nicknames, seeded inquiries and level-ups (backend-account, AccountSeed.kt). */
    val account: AccountSeed = AccountSeed(),
) {
    companion object {
        /** The seed used when none is given: `stubs/backend/seed.json` under the working folder. */
        const val DEFAULT_FILE = "stubs/backend/seed.json"

        /**
         * Reads a seed from [source]: a JSON document when it starts with `{`, else a file path.
         * Without one, the `recovers.seed` system property or [DEFAULT_FILE] names the file.
         */
        fun load(source: String = System.getProperty("recovers.seed") ?: DEFAULT_FILE): Seed {
            val text = if (source.trimStart().startsWith("{")) source else File(source).readText()
            return stubJson.decodeFromString(serializer(), text)
        }
    }
}

/** Server settings an operator chooses. */
@Serializable
data class Settings(
    /** Largest upload `POST /api/files` accepts; a bigger one is refused with `file_too_large`. */
    val maxUploadBytes: Long = 10L * 1024 * 1024,
    /** How long an access token lives. */
    val accessTokenSeconds: Long = 15 * 60,
    /** How long a refresh token lives. */
    val refreshTokenSeconds: Long = 30L * 24 * 60 * 60,
    /** Sign-in code, ticket, Kakao state, age, nickname and my-data limits (backend-account, AccountSeed.kt). */
    val account: AccountSettings = AccountSettings(),
    /** Order holds, sale thresholds, handoff codes and inquiry limits (backend-shop-quiz). */
    val shop: ShopSettings = ShopSettings(),
    /** Open challenges one member may own; one more is refused with `too_many_challenges`. */
    val maxOpenChallengesPerMember: Int = 5,
    /** Distinct reporters that hide a post or challenge. */
    val reportsToHide: Int = 5,
    /** Likes a comment needs to be among a thread's best. */
    val bestCommentMinLikes: Int = 3,
)
