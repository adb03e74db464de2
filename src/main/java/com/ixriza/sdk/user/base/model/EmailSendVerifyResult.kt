package com.ixriza.sdk.user.base.model

/**
 * Info about email send result
 */
public data class EmailSendVerifyResult(
    val result: Int,
    val errorMsg: String? = null
)
