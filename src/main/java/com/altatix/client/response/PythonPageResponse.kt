package com.altatix.client.response

/** The page a template, URL pattern or view belongs to: its routes, views, templates and models. */
data class PythonPageResponse(
    val subject: String,
    val routes: List<PythonPagePlaceResponse>,
    val views: List<PythonPagePlaceResponse>,
    val templates: List<PythonPagePlaceResponse>,
    val models: List<PythonPagePlaceResponse>,
    val notes: List<String>,
)
