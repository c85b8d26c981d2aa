package com.telrotro.app.pojo

/**
 * One saved location as the facilities list shows it.
 */
class LocationItem(
    val id: String,
    val name: String?,
    val organizationId: String?
)
