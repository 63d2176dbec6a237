/*
 * Defines the route strings for the "my" screens: fixed paths, plus two builders that fill the
 * {id} placeholder of the inquiry view and edit patterns.
 */
package com.telsarel.recovers.feature.my

/**
 * 「我的」相关路由常量定义
 */
object MyRoutes {

    // 我的索引页
    const val INDEX = "my/index"

    // 个人信息、提现入口
    const val PROFILE = "my/profile"
    const val WITHDRAW = "my/withdraw"

    // 我的问询列表与详情
    const val INQUIRIES = "my/inquiries"
    /**
     * The {id} segment is a placeholder that inquiry(id) and editInquiry(id) fill in, so id 42
     * gives my/inquiries/view/42.
     */
    const val INQUIRY = "my/inquiries/view/{id}"
    const val EDIT_INQUIRY = "my/inquiries/edit/{id}"
    const val NEW_INQUIRY = "my/inquiries/new"

    /**
     * These remaining routes take no arguments.
     */
    const val SURVEYS = "my/surveys"
    const val TESTS = "my/tests"
    const val BADGES = "my/badges"
    const val WORLD = "my/world"

    /**
     * 构建问询详情路由。
     */
    fun inquiry(id: String): String = "my/inquiries/view/$id"

    /**
     * 构建编辑问询路由。
     */
    fun editInquiry(id: String): String = "my/inquiries/edit/$id"
}
