package com.telrotro.app.models

import moe.banana.jsonapi2.Resource

/**
 * A cycle modifier (soil level, extra rinse...) and the temperature it goes with.
 */
class ModifierOption(
    var name: String? = null,
    var temp: Int = 0
) : Resource()
