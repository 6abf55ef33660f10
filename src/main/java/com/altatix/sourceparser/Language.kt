package com.altatix.sourceparser

/**
 * The languages the module parses: [id] is the grammar key the parse layer takes (and the LSP
 * language id where one exists), [names] the file-name patterns (`*.ext` or an exact name).
 */
enum class Language(val id: String, val lspIds: List<String>, val names: List<String>) {
    DOCKERFILE("dockerfile", listOf("dockerfile"), listOf("Dockerfile", "Containerfile", "*.dockerfile")),
    BASH("bash", listOf("shellscript", "sh"), listOf("*.sh", "*.bash")),
    MAKE("make", listOf("makefile", "make"), listOf("Makefile", "makefile", "GNUmakefile", "*.mk", "*.mak")),
    YAML("yaml", listOf("yaml"), listOf("*.yaml", "*.yml")),
    JAVASCRIPT("javascript", listOf("javascript"), listOf("*.js", "*.mjs", "*.cjs")),
    HTML("html", listOf("html"), listOf("*.html", "*.htm")),
    C("c", listOf("c"), listOf("*.c")),
    CPP("cpp", listOf("cpp", "c++"), listOf("*.cpp", "*.cc", "*.cxx", "*.hpp", "*.hh", "*.hxx", "*.h", "*.ipp", "*.inl")),
    JAVA("java", listOf("java"), listOf("*.java")),
    KOTLIN("kotlin", listOf("kotlin"), listOf("*.kt", "*.kts"));

    private fun matches(fileName: String): Boolean = names.any { pattern ->
        if (pattern.startsWith("*.")) fileName.endsWith(pattern.substring(1), ignoreCase = true) else fileName == pattern
    }

    companion object {
        /** The language of a file name; [content] is there for content sniffing, which no language needs. */
        fun from(fileName: String, content: () -> String): Language? {
            val name = fileName.substringAfterLast('/')
            return entries.firstOrNull { it.matches(name) }
        }

        fun detect(fileName: String, content: () -> String): Language? = from(fileName, content)

        /** The language of an LSP language id, else of the file name. */
        fun fromLanguageId(languageId: String, fileName: () -> String): Language? =
            entries.firstOrNull { languageId.lowercase() in it.lspIds } ?: from(fileName(), { "" })

        fun fromId(id: String): Language? = entries.firstOrNull { it.id == id || id in it.lspIds }

        fun forName(name: String): Language? =
            entries.firstOrNull { it.id.equals(name, true) || it.name.equals(name, true) || name.lowercase() in it.lspIds }
    }
}
