// Stand-in for the backend's operator data of the community and stories areas: board categories,
// experts and their jobs, story series, videos and columns, banners, popups, banned words and a
// starting challenge, read from the `content` block of the seed.
package com.telsarel.recovers.stub

import com.telsarel.recovers.core.model.BoardCode
import com.telsarel.recovers.core.model.Banners
import com.telsarel.recovers.core.model.CategoryNode
import com.telsarel.recovers.core.model.CodedRef
import com.telsarel.recovers.core.model.NamedRef
import com.telsarel.recovers.core.model.Popup
import com.telsarel.recovers.core.model.PostStatus
import kotlinx.serialization.Serializable

/*
 * Times in this block are ISO instants (`2025-05-01T03:00:00Z`) or offsets from the moment the
 * store starts (`-P2DT3H`: a sign and an ISO-8601 duration), so "best of the week" and the like
 * keep finding the seeded posts whenever the server runs.
 */

/** What an operator makes for boards, stories, experts, challenges and the home feed (the seed's `content` block). */
@Serializable
data class ContentSeed(
    /** Words refused (case ignored) in posts, comments, questions, replies, challenges and entries. */
    val bannedWords: List<String> = emptyList(),
    /** Category trees by root: `community` (children per board code, then categories), `column`, `content`. */
    val boardCategories: List<CategoryNode> = emptyList(),
    /** `GET /api/expert-jobs`, in this order. */
    val expertJobs: List<NamedRef> = emptyList(),
    /** Profiles of members of level expert, in directory order. */
    val experts: List<Expert> = emptyList(),
    /** Story series; their parts are posts with `seriesId` and `seriesPosition`. */
    val storySeries: List<Series> = emptyList(),
    /** Posts that exist before the server starts: videos, columns and a few community posts. */
    val posts: List<Post> = emptyList(),
    /** Challenges that exist before the server starts. */
    val challenges: List<Challenge> = emptyList(),
    /** `GET /api/banners`. */
    val banners: Banners = Banners(emptyList(), emptyList(), emptyList()),
    /** `GET /api/popups`, in this order. */
    val popups: List<Popup> = emptyList(),
) {
    /** An expert's public profile; the member (by [userId]) must be of level expert to be listed. */
    @Serializable
    data class Expert(
        val userId: String,
        /** Shown name; the member's nickname when null. */
        val displayName: String? = null,
        val headline: String = "",
        /** One of [expertJobs]. */
        val jobId: String? = null,
        val field: CodedRef? = null,
        val hashtag: String? = null,
        val photoUrl: String? = null,
        val motto: String? = null,
        val introductionHtml: String = "",
        /** Listed by `GET /api/experts/recommended`. */
        val recommended: Boolean = false,
    )

    /** A story series; `updatedAt` follows its newest part, else [createdAt]. */
    @Serializable
    data class Series(
        val id: String,
        val slug: String,
        val title: String,
        val summary: String = "",
        val coverUrl: String? = null,
        val ownerId: String? = null,
        val createdAt: String = "2024-01-01T00:00:00Z",
    )

    /** A post as the operator (or its author, before the server started) left it. Counters other than views are computed. */
    @Serializable
    data class Post(
        val id: String,
        val board: BoardCode,
        val categoryId: String? = null,
        val title: String,
        val bodyHtml: String,
        val hashtags: List<String> = emptyList(),
        /** `/files/<id>` or an absolute URL. */
        val thumbnailUrl: String? = null,
        val thumbnailAlt: String = "",
        val videoUrl: String? = null,
        val authorId: String? = null,
        val status: PostStatus = PostStatus.Approved,
        val featured: Boolean = false,
        val pinned: Boolean = false,
        val membersOnly: Boolean = false,
        val hidden: Boolean = false,
        val hideReason: String? = null,
        val seriesId: String? = null,
        val seriesPosition: Int? = null,
        /** Views counted before the server started. */
        val views: Int = 0,
        val createdAt: String = "-P1D",
    )

    /** A challenge that exists before the server starts; members, entries and cheers are created by calls. */
    @Serializable
    data class Challenge(
        val id: String,
        val title: String,
        val summary: String = "",
        val bodyHtml: String = "",
        val coverUrl: String? = null,
        val official: Boolean = true,
        val ownerId: String? = null,
        val durationDays: Int,
        /** `yyyy-MM-dd` or an offset in days (`+3`, `-10`) from the store's start; null = each member starts on joining. */
        val startsOn: String? = null,
        val createdAt: String = "-P7D",
    )
}
