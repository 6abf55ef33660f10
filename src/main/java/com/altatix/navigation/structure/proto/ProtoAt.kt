package com.altatix.navigation.structure.proto

/** What sits at a position in a proto file: an import, a declaration, or a type reference. */
sealed interface ProtoAt {
    /**
     * Adding a case here breaks every exhaustive `when` over ProtoAt.
     */
    data class Import(val imp: ProtoImport) : ProtoAt

    data class Decl(val decl: ProtoDecl) : ProtoAt

    data class TypeRef(val ref: ProtoTypeRef) : ProtoAt
}
