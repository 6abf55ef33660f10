/*
 * Answers Go to Definition and Find Usages for pytest fixtures in files that the built-in pytest
 * check accepts. Except in accepts, each request builds a PytestResolver from the source root, the
 * path index's reader and the conftest files that pathFinder returns between the source root and
 * the target. The resolver scans the target and finds the node at the caret offset. A fixture
 * request resolves to the fixture that declares it, while a fixture declaration becomes the list
 * of requests for it across all pytest files. When nothing is found, the answer carries an
 * explanatory message instead of hits.
 */
package app.navigation

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.StructureAnswer
import com.altatix.navigation.structure.StructureHit
import com.altatix.projectmodel.python.pytest.FixtureRequest
import com.altatix.projectmodel.python.pytest.PathChain
import com.altatix.projectmodel.python.pytest.PytestFixture
import com.altatix.projectmodel.python.pytest.PytestResolver
import java.nio.file.Path

/**
 * pytest fixture navigation: a test parameter reaches the fixture it asks for, and Find Usages
 * of a fixture lists the tests and fixtures that ask for it.
 */
class PytestNavigation(
	private val pathFinder: (Path, Path) -> List<Path> = ConftestFinder::findConftests,
) : StructureProvider {

	override val title: String = "pytest"
	override fun handlesFile(root: Path, file: Path): Boolean =
		PytestResolver.PytestBuiltins.isPytestFile(file.fileName.toString())

	/**
	 * This only checks whether the caret lands on a recognized node, and this resolver gets no
	 * conftest paths.
	 */
	override fun accepts(input: StructureInput): Boolean =
		PytestResolver(input.sourcePath, input.pathIndex::readText).scan(input.targetPath).at(input.offset) != null

	override fun analyze(input: StructureInput): StructureAnswer {
		val resolver = resolverFor(input)
		val node = resolver.scan(input.targetPath).at(input.offset)

		return when (node) {
			is FixtureRequest -> {
				val providing = resolver.resolveFixture(input.targetPath, node)

				if (providing != null) {
					// listOfNotNull drops the hit when the fixture's file cannot be read, which
					// leaves an empty answer rather than a message.
					StructureAnswer(listOfNotNull(fixtureHit(input, providing, "fixture")))
				} else {
					StructureAnswer.withMessage(missingFixtureText(node.name))
				}
			}
			is PytestFixture -> usagesOf(input, resolver, node)
			else -> StructureAnswer.withMessage("Go to Definition follows a fixture's name: a test's parameter.")
		}
	}

	/**
	 * Unlike analyze, a request under the caret is resolved first, so Find Usages from a test
	 * parameter lists every place that asks for the same fixture.
	 */
	override fun analyzeFallback(input: StructureInput): StructureAnswer {
		val resolver = resolverFor(input)
		val node = resolver.scan(input.targetPath).at(input.offset)

		val fixture = when (node) {
			is FixtureRequest -> resolver.resolveFixture(input.targetPath, node)
					?: return StructureAnswer.withMessage(missingFixtureText(node.name))

			is PytestFixture -> node
			else -> return StructureAnswer.withMessage("Find Usages lists what asks for a fixture: put the caret on its name.")
		}

		return usagesOf(input, resolver, fixture)
	}

	private fun usagesOf(input: StructureInput, resolver: PytestResolver, fixture: PytestFixture): StructureAnswer {
		// The target is added so it is searched even when the filter does not list it, and
		// distinct keeps it from being scanned twice.
		val files = (input.pathIndex.filterFiles(PytestResolver.PytestBuiltins::isPytestFile) + listOf(input.targetPath)).distinct()

		val hits = resolver
				.findRequests(fixture, files)
				.mapNotNull { (path, request) ->
					val text = input.pathIndex.readText(path) ?: return@mapNotNull null

					SpanLocator(text).toHit(
							path, Span(request.start, request.end), "reference", null, request.owner)
				}

		return if (hits.isEmpty()) {
			StructureAnswer.withMessage("No test or fixture asks for ${fixture.name}.")
		} else {
			StructureAnswer(hits)
		}
	}

	private fun fixtureHit(input: StructureInput, fixture: PytestFixture, kind: String): StructureHit? {
		val text = input.pathIndex.readText(fixture.file) ?: return null
		// The label is relative to the source root when the fixture is inside it, and otherwise
		// just the file name: /p/tests/conftest.py under /p gives "fixture in tests/conftest.py".
		val label = if (fixture.file.startsWith(input.sourcePath)) {
			input.sourcePath.relativize(fixture.file).toString()
		} else {
			fixture.file.fileName.toString()
		}

		return SpanLocator(text).toHit(
				fixture.file, Span(fixture.start, fixture.end), kind, "fixture in $label", fixture.owner)
	}

	/**
	 * The order matters: request is checked first, then known built-in names, and any other name
	 * is reported as undeclared.
	 */
	private fun missingFixtureText(name: String): String = when {
		name == "request" -> {
			"request is given by pytest itself: it is declared nowhere to go to."
		}

		PytestResolver.PytestBuiltins.builtinFixtures().containsKey(name) -> {
			"$name is pytest's own fixture, and pytest is not installed in this project's environment, " +
					"so its source cannot be shown."
		}

		else -> {
			"No fixture named $name is declared in this file, a conftest.py above it, " +
					"or a pytest plugin installed in the project's environment."
		}
	}

	private fun resolverFor(input: StructureInput): PytestResolver = PytestResolver(
			input.sourcePath, input.pathIndex::readText, pathFinder(input.sourcePath, input.targetPath))

	/**
	 * The companion is named so its function can serve as the constructor's default, and a caller
	 * may pass a different finder in its place.
	 */
	private companion object ConftestFinder {
		fun findConftests(source: Path, target: Path): List<Path> = PathChain.conftestsOn(PathChain.between(source, target))
	}
}
