package com.telsarel.recovers.feature.surveys

import com.telsarel.recovers.core.model.SurveyNode

/**
 * A path through a survey's tree (`SurveyNode`):
 * `question -> [answer -> [question -> ...], answer -> [result]]`. A question node lists its
 * answers as **children**; choosing an answer descends into that answer's single child; a
 * **result** node is the outcome. Only the questions on the taken path are shown.
 */
class SurveyWalk(val root: SurveyNode, val keys: List<String> = emptyList()) {

    /** What the current path points at, derived from [keys]. */
    val position: Position = positionOf(root, keys)

    /**
     * Walks are immutable and neither call checks the key; a bad key shows up as Position.Invalid.
     */
    fun choose(answerKey: String): SurveyWalk = SurveyWalk(root, keys + answerKey)
    fun back(): SurveyWalk = SurveyWalk(root, keys.dropLast(1))

    sealed interface Position {
        data class Question(val node: SurveyNode, val step: Int) : Position
        data class Result(val node: SurveyNode) : Position

        /** The keys don't lead through this graph. */
        data object Invalid : Position
    }

    companion object {
        fun positionOf(root: SurveyNode, keys: List<String>): Position {
            // A root that isn't a question makes every path Invalid, even the empty one.
            if (root.type != SurveyNode.Type.Question) return Position.Invalid
            var node = root
            keys.forEachIndexed { index, key ->
                val answer = node.children.firstOrNull { it.key == key }
                // Each step needs an answer child that has exactly one child of its own.
                if (answer == null || answer.type != SurveyNode.Type.Answer || answer.children.size != 1) {
                    return Position.Invalid
                }
                node = answer.children.single()
                val last = index == keys.lastIndex
                when (node.type) {
                    // A result only counts on the last key; any key after it makes the path
                    // Invalid.
                    SurveyNode.Type.Result -> return if (last) Position.Result(node) else Position.Invalid
                    SurveyNode.Type.Question -> Unit
                    SurveyNode.Type.Answer -> return Position.Invalid
                }
            }
            // step is 1-based: no keys gives 1 at the root, two keys give 3.
            return Position.Question(node, step = keys.size + 1)
        }

        /** The current question's answer options: its `answer` children. */
        fun answersOf(question: SurveyNode): List<SurveyNode> = question.children.filter { it.type == SurveyNode.Type.Answer }

        /** Furthest number of questions any single walk can show for this graph (result has depth 0). */
        fun deepestQuestionCount(node: SurveyNode): Int {
            if (node.type == SurveyNode.Type.Result) return 0
            // Answers add no depth: question, answer, question, answer, result counts 2.
            val below = node.children.maxOfOrNull(::deepestQuestionCount) ?: 0
            return if (node.type == SurveyNode.Type.Question) below + 1 else below
        }
    }
}
