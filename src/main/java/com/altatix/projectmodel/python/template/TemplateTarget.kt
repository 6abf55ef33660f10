package com.altatix.projectmodel.python.template

/** What a Django template reference names. */
enum class TemplateTarget { TEMPLATE, STATIC, URL_NAME }
