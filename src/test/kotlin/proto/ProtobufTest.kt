/*
 * Checks go-to-definition and usages on a small protobuf workspace. setUp writes three .proto
 * files, and each test asks the definition or usages helper at a 0-based line and column. The
 * answers are compared as "path:line:column" strings, or read from the message and hits that run
 * returns. Cases cover import paths, type names resolved by protobuf scoping, and declarations
 * that list their references, including text that only looks like syntax inside strings, options
 * and comments.
 */
package proto

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import support.Workspace

class ProtobufTest : Workspace() {

    /** Three files in two packages: nested messages, an enum, a service, imports, proto2 and proto3. */
    private fun setUp() {
        // Declares Money, Status and a top-level Line in acme.common; the top-level Line lets the
        // scoping test show the nested Order.Line winning over it.
        write(
            "proto/common/types.proto",
            """
            syntax = "proto3";
            package acme.common;

            message Money {
              string currency = 1;
              int64 units = 2;
            }

            enum Status {
              STATUS_UNKNOWN = 0;
              STATUS_ACTIVE = 1;
            }

            message Line {}
            """.trimIndent() + "\n",
        )
        // Imports types.proto by its workspace-relative path, while service.proto imports
        // order.proto relative to the proto folder; both forms are expected to resolve.
        write(
            "proto/shop/order.proto",
            """
            syntax = "proto3";
            package acme.shop;

            import "proto/common/types.proto";

            message Order {
              message Line {
                string sku = 1;
                common.Money price = 2;
              }
              repeated Line lines = 1;
              .acme.common.Status status = 2;
              map<string, Line> by_sku = 3;
            }
            """.trimIndent() + "\n",
        )
        // Each odd line here backs an assertion. The option string holding "message Fake {" and
        // the braced option value in Watch must add no declaration or reference. The braces in the
        // line comment and in the block comment inside the group must not end a block early.
        write(
            "proto/shop/service.proto",
            """
            syntax = "proto2";
            package acme.shop;

            import "shop/order.proto";
            import public "common/types.proto";
            option (my.file_opt) = { text: "message Fake {" };

            service OrderService {
              rpc GetOrder(GetOrderRequest) returns (Order) {}
              rpc Watch(GetOrderRequest) returns (stream Order.Line) { option (x) = { a: "}" }; }
            }

            message GetOrderRequest {
              required string id = 1; // } not the end
              optional group Filter = 2 { /* { */ optional acme.common.Money max = 1; }
              reserved 3, 4 to 5;
              extensions 100 to max;
              /* prix é */ optional common.Money price = 6 [deprecated = true];
            }
            """.trimIndent() + "\n",
        )
    }

    @Test
    fun importPathGoesToTheImportedFile() {
        setUp()
        // The caret sits inside the quoted "shop/order.proto" path, and the answer is position 0:0
        // of the imported file.
        assertEquals(listOf("proto/shop/order.proto:0:0"), definition("proto/shop/service.proto", 3, 10))
    }

    @Test
    fun typeReferenceGoesToItsDeclarationInAnotherPackage() {
        setUp()
        // The caret is on the common part of common.Money, yet the answer is the Money declaration
        // at column 8, after "message ". Looked up from acme.shop, common.Money is found as
        // acme.common.Money.
        assertEquals(listOf("proto/common/types.proto:3:8"), definition("proto/shop/order.proto", 8, 8))
    }

    /**
     * Each reference starts at its whole dotted name: acme at column 47 in the group body, and
     * common at column 24 after the block comment, where é counts as one column. The hits are
     * sorted because their order is not asserted.
     */
    @Test
    fun declarationListsItsReferences() {
        setUp()
        // The proto2 group body and the line after a non-ASCII comment hold references too.
        assertEquals(
            listOf("proto/shop/order.proto:8:4", "proto/shop/service.proto:14:47", "proto/shop/service.proto:17:24"),
            definition("proto/common/types.proto", 3, 9).sorted(),
        )
    }

    @Test
    fun usagesOfAnImportListEveryFileImportingIt() {
        setUp()
        // Both imports of types.proto are listed, the caret's own included, though they name the
        // file by different paths; each hit starts just after the opening quote.
        assertEquals(
            listOf("proto/shop/order.proto:3:8", "proto/shop/service.proto:4:15"),
            usages("proto/shop/service.proto", 4, 18),
        )
    }

    @Test
    fun typeNamesResolveByProtobufScoping() {
        setUp()
        // Each case below expects the nested message Line, whose name starts at column 10 of its
        // line inside Order.
        val line = listOf("proto/shop/order.proto:6:10")
        // The nested Order.Line wins over acme.common.Line, in a field and in a map value.
        assertEquals(line, definition("proto/shop/order.proto", 10, 12))
        assertEquals(line, definition("proto/shop/order.proto", 12, 15))
        // A dotted name from another file of the package, and a fully qualified name.
        assertEquals(line, definition("proto/shop/service.proto", 9, 52))
        // Status is an enum, so its name starts at column 5, after "enum ".
        assertEquals(listOf("proto/common/types.proto:8:5"), definition("proto/shop/order.proto", 11, 16))
    }

    @Test
    fun parsedShapesKeepDeclarationsAndOnlyRealReferences() {
        // The caret is on the GetOrderRequest declaration; the two hits are the request types of
        // GetOrder and Watch, at columns 15 and 12.
        setUp()
        // Request types of both rpcs, past option values holding braces; nothing from the options.
        assertEquals(
            listOf("proto/shop/service.proto:8:15", "proto/shop/service.proto:9:12"),
            definition("proto/shop/service.proto", 12, 10),
        )
        // For an enum value with no references the answer is a message, and it names the value by
        // its full package path.
        assertEquals(
            "No references to “acme.common.Status.STATUS_ACTIVE” were found in this workspace.",
            run("definition", "proto/common/types.proto", "10", "4").message,
        )
        // A scalar type is not a reference.
        assertTrue(run("definition", "proto/shop/service.proto", "13", "12").hits.isEmpty())
    }
}
