/*
 * Tests SQL navigation: go-to-definition and usages for tables, views, CTEs, columns, aliases,
 * function parameters, functions and types across the workspace's .sql files, and the messages for
 * names declared nowhere. setUp writes a schema, a file of queries and a file under build. run()
 * turns a line, a word and its occurrence into a caret column and asks Main, and places() renders
 * hits as file:line:character with a write marker. The later tests build a SqlFileIndex straight
 * from text to check the rules under these answers: column owners, one scope per statement, CTE
 * shadowing, schema matching, and how quoted names are keyed and spanned.
 */
package sql

import app.navigation.Main
import app.navigation.SqlFileIndex
import com.altatix.navigation.structure.StructureAnswer
import com.altatix.navigation.structure.sql.SqlRef
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class SqlTest {
    /**
     * JUnit gives each test a fresh temporary folder, and write() and Main both work inside it.
     */
    @TempDir
    lateinit var ws: Path

    /**
     * Lines are 0-based. In schema.sql, users is on 2 and orders on 3; in queries.sql the function
     * spans 5 to 7, and the failing lookups are on 8.
     */
    private fun setUp() {
        write(
            "schema.sql",
            """
            CREATE TYPE user_status AS ENUM ('active', 'blocked');
            CREATE TABLE orgs (id int PRIMARY KEY, title text);
            CREATE TABLE users (id serial PRIMARY KEY, "Email" varchar(200), status user_status, org_id int REFERENCES orgs (id));
            CREATE TABLE orders (id int, user_id int, total numeric);
            CREATE INDEX users_email_idx ON users (lower("Email"));
            CREATE VIEW active_users AS SELECT u.id, u."Email" AS mail FROM users u WHERE u.status = 'active';
            """.trimIndent(),
        )
        write(
            "queries.sql",
            """
            WITH big AS (SELECT user_id, total AS amount FROM orders WHERE total > 100)
            SELECT u.id, b.amount, "Email" FROM users u JOIN big b ON b.user_id = u.id;
            WITH orders AS (SELECT id, user_id FROM public.orders) SELECT o.id FROM orders o;
            INSERT INTO orders (id, user_id, total) VALUES (1, 2, 30);
            UPDATE users SET status = 'blocked' WHERE org_id = 7;
            CREATE FUNCTION add_order(p_user int, p_total numeric DEFAULT 0) RETURNS user_status AS $$
              INSERT INTO orders (user_id, total) VALUES (p_user, p_total);
            $$ LANGUAGE sql;
            SELECT add_order(1, 2), missing FROM nowhere;
            """.trimIndent(),
        )
        write("build/gen.sql", "SELECT g.title FROM orgs g;")
    }

    /**
     * Writes the text exactly, with no trimming or added newline, so the expected columns are the
     * columns of the given text.
     */
    private fun write(name: String, text: String) {
        Files.createDirectories(ws.resolve(name).parent)
        Files.writeString(ws.resolve(name), text)
    }

    /** Runs [command] from the program's start on the [nth] whole-word [word] of [line] in [file]. */
    private fun run(command: String, file: String, line: Int, word: String, nth: Int = 1): StructureAnswer {
        val text = Files.readString(ws.resolve(file)).lines()[line]
        // The lookbehind and lookahead reject a word character or a double quote next to the
        // match, so id does not match inside user_id but does match after u. Example: on the query
        // line starting WITH orders, orders matches at 5, inside public.orders, and after the last
        // FROM; nth 3 picks the last.
        val column = Regex("(?<![\\w\"])${Regex.escape(word)}(?![\\w\"])").findAll(text).elementAt(nth - 1).range.first
        // Main is closed after each call.
        return Main(ws).use { it.run(listOf(command, file, "$line", "$column")) } as StructureAnswer
    }

    /**
     * Paths are relative to the workspace, and hits of kind write get a write suffix.
     */
    private fun places(answer: StructureAnswer) =
        answer.hits.map { "${ws.relativize(it.file)}:${it.line}:${it.character}" + if (it.kind == "write") " write" else "" }

    @Test
    fun tableViewAndCteGoToTheirDeclarationAndTheDeclarationListsItsUsages() {
        setUp()
        // users resolves to the table in schema.sql, whose name starts at column 13, after CREATE
        // TABLE.
        assertEquals(listOf("schema.sql:2:13"), places(run("definition", "queries.sql", 1, "users")))
        assertEquals(listOf("queries.sql:0:5"), places(run("definition", "queries.sql", 1, "big")))
        // The third orders is FROM orders o, after the CTE, so the answer is the CTE at column 5.
        // In the usage list, 2:40 is where public.orders starts, schema included, and both INSERT
        // targets are writes. FROM orders o is absent because it names the CTE.
        assertEquals(listOf("queries.sql:2:5"), places(run("definition", "queries.sql", 2, "orders", 3)))
        // The CTE `orders` hides the table in its own statement; `public.orders` is still the table.
        assertEquals(
            listOf("queries.sql:0:50", "queries.sql:2:40", "queries.sql:3:12 write", "queries.sql:6:14 write"),
            places(run("usages", "schema.sql", 3, "orders")),
        )
    }

    @Test
    fun columnGoesToItsDefinitionAndTheDefinitionListsItsReferences() {
        setUp()
        // The first id is the one in u.id, which follows alias u to users, where id is at column
        // 20.
        assertEquals(listOf("schema.sql:2:20"), places(run("definition", "queries.sql", 1, "id")))
        assertEquals(listOf("queries.sql:0:38"), places(run("definition", "queries.sql", 1, "amount")))
        // A quoted column is matched with its quotes, and its declaration starts at the opening
        // quote, column 43.
        assertEquals(listOf("schema.sql:2:43"), places(run("definition", "queries.sql", 1, "\"Email\"")))
        assertEquals(listOf("schema.sql:2:85"), places(run("definition", "queries.sql", 4, "org_id")))
        // The usages are the unqualified select, the index expression and the view, which uses the
        // column even though it renames it mail.
        assertEquals(
            listOf("queries.sql:1:23", "schema.sql:4:45", "schema.sql:5:43"),
            places(run("usages", "schema.sql", 2, "\"Email\"")),
        )
    }

    @Test
    fun aliasAndParameterGoToTheirDeclarationAndListTheirUses() {
        setUp()
        // The first b is in b.amount and goes to the alias after JOIN big. The second b is that
        // alias itself, so its usages are the uses at 13 and 58.
        assertEquals(listOf("queries.sql:1:53"), places(run("definition", "queries.sql", 1, "b")))
        assertEquals(listOf("queries.sql:1:13", "queries.sql:1:58"), places(run("usages", "queries.sql", 1, "b", 2)))
        // p_total in the function body goes to its parameter in the signature on the line above.
        assertEquals(listOf("queries.sql:5:38"), places(run("definition", "queries.sql", 6, "p_total")))
        assertEquals(listOf("queries.sql:6:46"), places(run("usages", "queries.sql", 5, "p_user")))
    }

    @Test
    fun functionTypeAndIndexNames() {
        setUp()
        // add_order is called on the last line and goes to the name after CREATE FUNCTION, column
        // 16. The note repeats the signature with its return type.
        val function = run("definition", "queries.sql", 8, "add_order")
        assertEquals(listOf("queries.sql:5:16"), places(function))
        assertEquals("add_order · (p_user int, p_total numeric DEFAULT 0) returns user_status", function.hits[0].note)
        assertEquals(listOf("schema.sql:0:12"), places(run("definition", "queries.sql", 5, "user_status")))
        // Usages of the enum type are the function's RETURNS and the type of users.status.
        assertEquals(listOf("queries.sql:5:73", "schema.sql:2:72"), places(run("usages", "schema.sql", 0, "user_status")))
        val index = run("definition", "schema.sql", 4, "users_email_idx")
        // On an index name the answer is a message, not hits.
        assertEquals("Index “users_email_idx” is declared here.", index.message)
    }

    @Test
    fun namesDeclaredNowhereGetTheProvidersMessage() {
        setUp()
        // nowhere is declared in no file, so the table message names it, and missing is then
        // reported against nowhere.
        assertEquals(
            "No table, view or CTE named “nowhere” was found in this workspace's .sql files.",
            run("definition", "queries.sql", 8, "nowhere").message,
        )
        assertEquals(
            "No column named “missing” on nowhere was found in this workspace's .sql files.",
            run("definition", "queries.sql", 8, "missing").message,
        )
    }

    @Test
    fun aFileUnderBuildOpenedDirectlyIsIndexed() {
        setUp()
        // gen.sql is under build. title goes through alias g to orgs in schema.sql, and the first
        // g, in g.title, goes to the alias after orgs at column 25.
        assertEquals(listOf("schema.sql:1:39"), places(run("definition", "build/gen.sql", 0, "title")))
        assertEquals(listOf("build/gen.sql:0:25"), places(run("definition", "build/gen.sql", 0, "g", 1)))
    }

    // ---- Rules the jobs rest on ----

    private fun index(text: String) = SqlFileIndex.create(Path.of("/q.sql"), text)!!

    /**
     * associate keeps the last reference for each name, so a column used twice appears once;
     * owners are joined in the order the index gives them.
     */
    private fun owners(index: SqlFileIndex) = index.refs.filter { it.kind == SqlRef.Kind.COLUMN }
        .associate { it.key.name to it.owners.joinToString(",") { o -> o.display() } + if (it.write) " write" else "" }

    @Test
    fun columnOwnersAreTheTablesOfTheInnermostBlockOrOfTheStatementsTarget() {
        // In the expected owners, the INSERT columns belong to log and are writes, RETURNING c
        // belongs to log without a write, and the SELECT part reads src. In UPDATE, the
        // unqualified f may be either t or s, and USING (h) gives both p and q. In the subquery, i
        // and y see only r, y through alias x. The quoted "O" is keyed as o, and declared columns
        // such as m are not references.
        val index = index(
            """
            INSERT INTO log (a) SELECT b FROM src RETURNING c;
            UPDATE t SET d = s.e FROM s WHERE f = 1;
            SELECT g FROM p JOIN q USING (h) WHERE g IN (SELECT i FROM r x WHERE x.y = 1);
            DELETE FROM del WHERE j = 1;
            CREATE TABLE tc (k int, m int REFERENCES other (n), UNIQUE (k));
            CREATE INDEX ON ix (lower("O"));
            """.trimIndent(),
        )
        assertEquals(
            mapOf(
                "a" to "log write", "b" to "src", "c" to "log", "d" to "t write", "e" to "s", "f" to "t,s",
                "g" to "p,q", "h" to "p,q", "i" to "r", "y" to "r", "j" to "del", "n" to "other", "k" to "tc", "o" to "ix",
            ),
            owners(index),
        )
    }

    @Test
    fun everyReferenceBelongsToOneScopePerTopLevelStatement() {
        val text = """
            SELECT x.k FROM (SELECT id AS k FROM users u WHERE u.id > 0) x;
            CREATE FUNCTION f(id int) RETURNS int AS $$ SELECT id FROM users $$ LANGUAGE sql;
            SELECT id FROM users;
        """.trimIndent()
        val index = index(text)
        // Each line is one statement; the expected span runs from the line's first character to
        // its last, the semicolon, as offsets in the whole text.
        val statements = text.lines().map { text.indexOf(it) to text.indexOf(it) + it.length - 1 }
        // The distinct spans over all references must be exactly these three, so references in the
        // subquery and in the function body carry the span of their top-level statement.
        assertEquals(statements, index.refs.map { it.statementSpan.start to it.statementSpan.end }.distinct())
        // The alias of a subquery is found from its use through the statement's one scope.
        val use = index.refs.first { it.kind == SqlRef.Kind.ALIAS && it.key.name == "u" }
        // findScopes on the statement span finds exactly one scope, and it holds both the inner
        // alias u and the outer alias x.
        val scope = index.findScopes(use.statementSpan).single()
        assertEquals(listOf("u", "x"), scope.relations.mapNotNull { it.alias?.alias }.sorted())
        // A parameter name is a PARAM only inside its function's body.
        val ids = index.refs.filter { it.key.name == "id" && it.span.start > statements[1].first }
        assertEquals(listOf(SqlRef.Kind.PARAM, SqlRef.Kind.COLUMN), ids.map { it.kind })
    }

    @Test
    fun aCteShadowsTablesAndTheirColumnsOnlyInItsStatement() {
        // The first statement of q.sql declares a CTE users with column id; the second statement
        // has no CTE.
        write("s.sql", "CREATE TABLE users (id int);")
        write("q.sql", "WITH users AS (SELECT 1 AS id) SELECT users.id FROM users;\nSELECT users.id FROM users;")
        // The third users, after FROM, is the CTE at column 5, and the second id, in users.id,
        // goes to AS id at column 27. On the next line both names reach the table in s.sql.
        assertEquals(listOf("q.sql:0:5"), places(run("definition", "q.sql", 0, "users", 3)))
        assertEquals(listOf("q.sql:0:27"), places(run("definition", "q.sql", 0, "id", 2)))
        assertEquals(listOf("s.sql:0:13"), places(run("definition", "q.sql", 1, "users", 2)))
        assertEquals(listOf("s.sql:0:20"), places(run("definition", "q.sql", 1, "id")))
    }

    @Test
    fun theBestSchemaMatchWinsForTablesAndColumns() {
        // The same table name appears in schema audit, in public and with no schema; its id column
        // is at 26, 27 and 20 respectively.
        write("s.sql", "CREATE TABLE audit.users (id int);\nCREATE TABLE public.users (id int);\nCREATE TABLE users (id int);")
        write("q.sql", "SELECT a.id FROM audit.users a;\nSELECT id FROM users;")
        // The first whole-word users is inside audit.users, so only the audit table matches, and
        // a.id follows alias a to its id.
        assertEquals(listOf("s.sql:0:13"), places(run("definition", "q.sql", 0, "users")))
        assertEquals(listOf("s.sql:0:26"), places(run("definition", "q.sql", 0, "id")))
        // Without a schema every users table matches alike.
        assertEquals(listOf("s.sql:0:13", "s.sql:1:13", "s.sql:2:13"), places(run("definition", "q.sql", 1, "users")))
        assertEquals(listOf("s.sql:0:26", "s.sql:1:27", "s.sql:2:20"), places(run("definition", "q.sql", 1, "id")))
    }

    @Test
    fun quotedNamesReadAsLiteralsAreIdentifiersAndSpansCoverOnlyNames() {
        val index = index(
            "CREATE TABLE \"Person\" (\"Name\" text[]);\n" +
                "INSERT INTO \"Person\" (\"Name\") VALUES ('Name');\nSELECT lower(\"Name\") FROM person;",
        )
        // The quoted "Person" and "Name" are keyed in lower case, like the unquoted person in the
        // last statement, while displayName keeps the quotes.
        val column = index.columns.single()
        // The span 23-29 covers "Name" with its quotes, end exclusive; likewise person 13-21
        // covers the 8 characters of "Person".
        assertEquals(
            listOf("name", "\"Name\"", "text[]", "23-29"),
            listOf(column.name, column.displayName, column.typeSummary, "${column.span.start}-${column.span.end}"),
        )
        assertEquals("person 13-21", index.decls.single().let { "${it.key.name} ${it.span.start}-${it.span.end}" })
        // The literal 'Name' in VALUES yields no reference, while the call lower does; the INSERT
        // target and its column are writes.
        assertEquals(
            listOf("person write", "name write", "lower", "name", "person"),
            index.refs.map { it.key.name + if (it.write) " write" else "" },
        )
    }
}
