package com.telrotro.app.pojo

import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * A membership group of an organization that a customer belongs to.
 */
class UserMembershipGroup(
    var id: Int = 0,
    var name: String? = null
) {
    companion object {
        @JvmStatic
        fun fromJson(json: JsonObject): UserMembershipGroup = Gson().fromJson(json, UserMembershipGroup::class.java)
    }
}
