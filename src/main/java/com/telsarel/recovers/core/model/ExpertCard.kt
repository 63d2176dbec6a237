package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ExpertCard(
    val userId: String,
    val displayName: String,
    val headline: String,
    val job: NamedRef?,
    val field: CodedRef?,
    val hashtag: String?,
    val photoUrl: String?,
    val motto: String?,
) {
    // Job name first, then field name unless it repeats an existing label (ignoring surrounding whitespace).
    val labels: List<String>
        get() = buildList {
            // A missing job or name adds no label.
            job?.name?.let(::add)
            // Labels are stored untrimmed; trimming applies only to the duplicate check against
            // the job name.
            this@ExpertCard.field?.name?.let { label ->
                if (none { it.trim() == label.trim() }) add(label)
            }
        }
}
