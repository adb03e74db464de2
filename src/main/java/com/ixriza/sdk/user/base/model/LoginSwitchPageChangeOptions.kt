/*
 * Bundles a target login page index with optional account check, selected user, credential and
 * clear-mobile data for a page switch.
 */
package com.ixriza.sdk.user.base.model

data class LoginSwitchPageChangeOptions(
    val page: Int,
    val checkResult: PassportAccountCheckResult? = null,
    val selectedUser: UserListInfo? = null,
    val account: String? = null,
    val password: String? = null,
    /** 清除手机登录信息标记 */
    val clearMobile: Boolean = false
)
