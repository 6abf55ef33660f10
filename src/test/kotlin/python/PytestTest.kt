/*
 * Checks how fixture names in pytest tests are resolved. A parameter goes to the nearest fixture
 * of that name: the test's class first, then its module, then each conftest.py from its folder
 * upwards. Usages go the other way. tests() writes a two-level tree where tests/unit/conftest.py
 * overrides user and test_views.py overrides question twice. A parametrized name, pytest's own
 * fixtures and a name declared nowhere show where resolution stops.
 */
package python

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PytestTest : PythonWorkspace() {
    /**
     * After trimIndent, lines are 0-based. In tests/conftest.py, user is at 2, client at 8 and n
     * at 11. In test_views.py, test_index is at 4, test_user at 7, the class fixture at 11 and
     * test_vote at 13.
     */
    private fun tests() = write(
        "tests/conftest.py" to """
            import pytest
            @pytest.fixture
            def user():
                return {}
            @pytest.fixture
            def question():
                return "outer"
            @pytest.fixture
            def client(user):
                return object()
            @pytest.fixture
            def n():
                return 0
        """,
        "tests/unit/conftest.py" to """
            import pytest
            @pytest.fixture
            def user(user):
                return user
            @pytest.fixture
            def admin():
                return 1
        """,
        "tests/unit/test_views.py" to """
            import pytest
            @pytest.fixture
            def question():
                return "module"
            def test_index(client, question, tmp_path, request, nothing):
                pass
            @pytest.mark.parametrize("n, m", [(1, 2)])
            def test_user(user, n, m):
                pass
            class TestVote:
                @pytest.fixture
                def question(self):
                    return "class"
                def test_vote(self, question, n):
                    pass
        """,
        "tests/test_top.py" to "def test_top(user, admin):\n    pass",
    )

    @Test
    fun `a test's parameter goes to the fixture in a conftest up the tree`() {
        tests()
        assertEquals(listOf("tests/conftest.py:8 fixture"), answer("definition", "tests/unit/test_views.py", "client,").places())
    }

    @Test
    fun `usages of a fixture are the tests and fixtures that get it`() {
        tests()
        // test_user in tests/unit gets the user of tests/unit/conftest.py, which overrides this one.
        assertEquals(
            listOf("tests/conftest.py:8 reference", "tests/test_top.py:0 reference", "tests/unit/conftest.py:2 reference"),
            answer("usages", "tests/conftest.py", "def user", 5).places(),
        )
    }

    @Test
    fun `an overriding fixture gets the one it overrides, and the nearest definition wins`() {
        tests()
        // The parameter of the overriding user skips the fixture it belongs to and reaches the one
        // in tests/conftest.py.
        assertEquals(listOf("tests/conftest.py:2 fixture"), answer("definition", "tests/unit/conftest.py", "user):").places())
        assertEquals(listOf("tests/unit/conftest.py:2 fixture"), answer("definition", "tests/unit/test_views.py", "user, n").places())
        // Module before conftest; in a class, the class's own fixture first.
        assertEquals(listOf("tests/unit/test_views.py:2 fixture"), answer("definition", "tests/unit/test_views.py", "question, tmp").places())
        val inClass = answer("definition", "tests/unit/test_views.py", "question, n").hits.single()
        assertEquals(listOf(11, "TestVote"), listOf(inClass.line, inClass.container))
    }

    @Test
    fun `a conftest serves only the tests below its folder, and parametrized names are no fixtures`() {
        tests()
        // admin is only in tests/unit/conftest.py, which does not serve tests/test_top.py one
        // folder up.
        assertEquals(
            "No fixture named admin is declared in this file, a conftest.py above it, or a pytest plugin installed in the project's environment.",
            answer("definition", "tests/test_top.py", "admin").message,
        )
        // Only test_vote gets this n; test_user's n comes from its parametrize list.
        assertEquals(listOf("tests/unit/test_views.py:13 reference"), answer("usages", "tests/conftest.py", "def n", 5).places())
    }

    @Test
    fun `pytest's own fixtures are named by the message`() {
        tests()
        assertEquals(
            "tmp_path is pytest's own fixture, and pytest is not installed in this project's environment, so its source cannot be shown.",
            answer("definition", "tests/unit/test_views.py", "tmp_path").message,
        )
        // Unlike tmp_path, request has no declaration anywhere, so its message says there is
        // nothing to go to.
        assertEquals(
            "request is given by pytest itself: it is declared nowhere to go to.",
            answer("definition", "tests/unit/test_views.py", "request,").message,
        )
    }

    @Test
    fun `a fixture renamed by its decorator is asked for by that name`() {
        write(
            "conftest.py" to "import pytest\n@pytest.fixture(name='conn')\ndef _conn_fixture():\n    return 1",
            "test_db.py" to "def test_conn(conn):\n    pass",
        )
        // The fixture is found by its decorator name conn, not by its function name, and the hit
        // is its def line, 2.
        assertEquals(listOf("conftest.py:2 fixture"), answer("definition", "test_db.py", "conn)").places())
    }
}
