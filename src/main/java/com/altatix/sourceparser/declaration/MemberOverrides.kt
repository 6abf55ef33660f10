package com.altatix.sourceparser.declaration

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.usage.UsagePlace

/** A member and what it may override: its name, value-parameter count and the places of its type's supertype names. */
data class OverridingMember(val name: String, val arity: Int, val supertypes: List<UsagePlace>)

/**
 * A supertype reached while walking up from a member: its name, the same member declared in it (null
 * when it has none), whether that one overrides in turn, and the places of its own supertype names.
 */
data class SupertypeMember(val owner: String, val member: UsagePlace?, val overrides: Boolean, val supertypes: List<UsagePlace>)

/** A type declared in a source, and the place of its name. */
data class DeclaredType(val name: String, val place: UsagePlace)

/** A declaration found by name, and the place of its name. */
data class DeclaredName(val name: String, val place: UsagePlace)

/**
 * Reads members, their types and supertypes out of C/C++, Java and Kotlin sources (by file name);
 * other languages give null or nothing.
 */
object MemberOverrides {

    /** The member (method, function, property) at or around [place] in [fileName]'s [text], with its type's supertypes. */
    fun findOverridingMember(fileName: String, text: String, place: UsagePlace): OverridingMember? {
        val source = SourceDeclarations.parse(fileName, text) ?: return null
        val member = source.declarationAt(place) { !it.isScope && (it.owner?.isType == true || it.scope != null) } ?: return null
        val type = member.owner?.takeIf { it.isType }
            ?: source.declarations.firstOrNull { it.isType && it.name == member.scope?.substringAfterLast("::") }
            ?: return null
        return OverridingMember(member.name, member.arity, type.supertypes.map(source::placeOf))
    }

    /** The type declared at [place] and its own member [name] taking [arity] parameters, if it declares one; [language] else by [fileName]. */
    fun findSupertypeMember(fileName: String, text: String, place: UsagePlace, name: String, arity: Int, language: Language? = null): SupertypeMember? {
        val source = SourceDeclarations.parse(fileName, text, language) ?: return null
        val type = source.declarationAt(place) { it.isType } ?: return null
        val member = type.members.firstOrNull { it.name == name && it.arity == arity && !it.isType }
        return SupertypeMember(type.name, member?.let { source.placeOf(it.nameNode) }, member?.overrides == true,
            type.supertypes.map(source::placeOf))
    }

    /** Every declaration named [name] in [text] (a type, function, member, constructor …); the language goes by [label]. */
    fun findDeclarations(label: String, text: String, name: String): List<DeclaredName> {
        val source = SourceDeclarations.parse(label, text) ?: return emptyList()
        return source.declarations.filter { it.name == name }.map { DeclaredName(it.name, source.placeOf(it.nameNode)) }
    }

    /** The innermost type declared around [place], or null. */
    fun findDeclaringType(file: String, text: String, place: UsagePlace): DeclaredType? {
        val source = SourceDeclarations.parse(file, text) ?: return null
        val type = source.declarationAt(place) { it.isType } ?: return null
        return DeclaredType(type.name, source.placeOf(type.nameNode))
    }

    /**
     * The types of [text] (read as C++, the language served here) whose [symbol] [containingType]'s
     * overrides (up its bases) and those whose [symbol] overrides it (down its subtypes), by name.
     */
    fun overrideChains(symbol: String, text: String, containingType: String): Pair<List<String>, List<String>> {
        val source = SourceDeclarations.parse("", text, Language.CPP) ?: return emptyList<String>() to emptyList()
        val types = source.declarations.filter { it.isType }
        fun declares(type: Decl) = type.members.any { it.name == symbol }
        fun bases(type: Decl) = type.supertypes.map { source.tree.text(it) }
        fun chain(linked: (Decl, Decl) -> Boolean): List<String> {
            val names = mutableListOf<String>()
            val seen = mutableSetOf(containingType)
            var level = types.filter { it.name == containingType }
            while (level.isNotEmpty()) {
                level = types.filter { type -> type.name !in seen && level.any { linked(it, type) } }
                seen += level.map { it.name }
                names += level.filter(::declares).map { it.name }
            }
            return names
        }
        val up = chain { from, type -> type.name in bases(from) }
        val down = chain { from, type -> from.name in bases(type) }
        return up to down
    }

    /** The place of [symbol] declared in [containingType] in the library source [label]'s [text], or null. */
    fun locateMember(label: String, text: String, symbol: String, containingType: String): UsagePlace? {
        val source = SourceDeclarations.parse(label, text) ?: return null
        val member = source.declarations.firstOrNull { it.name == symbol && (it.owner?.name ?: it.scope?.substringAfterLast("::")) == containingType }
        return member?.let { source.placeOf(it.nameNode) }
    }
}
