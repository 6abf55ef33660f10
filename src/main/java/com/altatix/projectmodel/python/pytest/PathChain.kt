package com.altatix.projectmodel.python.pytest

import java.nio.file.Files
import java.nio.file.Path

/** The folders pytest looks through for conftest.py files. */
object PathChain {
    /** The folders from [target]'s own up to [source], nearest first; empty when target is outside source. */
    fun between(source: Path, target: Path): List<Path> {
        if (!target.startsWith(source) || target == source) return emptyList()
        return generateSequence(target.parent) { if (it == source) null else it.parent }.toList()
    }

    /** The conftest.py files in [folders], in the same order. */
    fun conftestsOn(folders: List<Path>): List<Path> =
        folders.map { it.resolve("conftest.py") }.filter { Files.isRegularFile(it) }
}
