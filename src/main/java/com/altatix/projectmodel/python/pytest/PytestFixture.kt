package com.altatix.projectmodel.python.pytest

import java.nio.file.Path

/** A fixture's declaration: [start]/[end] are the UTF-8 bytes of its function's name; [owner] its class, if any. */
data class PytestFixture(val name: String, val file: Path, val start: Int, val end: Int, val owner: String?)

/** A test's or fixture's parameter asking for a fixture; [owner] is the asking function (`Class.name`). */
data class FixtureRequest(val name: String, val start: Int, val end: Int, val owner: String?)
