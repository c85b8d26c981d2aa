package com.telrotro.app.models

import java.io.Serializable

/**
 * A facility (location) of an organization, with its rooms and nested boundaries.
 */
class GeoBoundary(
    var id: String = "",
    var name: String? = null,
    var organizationId: String? = null,
    var rooms: List<Room>? = null,
    var geoBoundaries: List<GeoBoundary>? = null
) : Serializable
