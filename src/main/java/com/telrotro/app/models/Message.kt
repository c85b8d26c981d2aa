package com.telrotro.app.models

import java.io.Serializable

/**
 * A mailbox notification; sentAt is "yyyy-MM-dd'T'HH:mm:ss" in UTC.
 */
class Message(
    var id: String = "",
    var subject: String? = null,
    var body: String? = null,
    var sentAt: String? = null,
    var isRead: Boolean = false
) : Serializable
