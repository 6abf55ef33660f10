package com.altatix.client

import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.json.JsonMapper

/** The one JSON mapper (Jackson 3): prints answers, reads `.terraform/modules/modules.json`. */
object Json {
    val mapper: ObjectMapper = JsonMapper.builder().build()
}
