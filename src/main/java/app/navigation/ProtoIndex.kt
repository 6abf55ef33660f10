/*
 * Maps each `.proto` file the reader lists, plus one extra source, to its parsed form, and
 * resolves a type name to the message or enum declarations it may mean. The map is filled on first
 * use, fileAt adds files under root to it later, and allFiles reads that same map, so later
 * lookups see the added files. resolveDecls tries scopes from narrowest to widest and returns at
 * the first one that matches.
 */
package app.navigation

import com.altatix.navigation.structure.proto.ProtoDecl
import com.altatix.navigation.structure.proto.ProtoTypeRef
import java.nio.file.Path

/** Indexes the `.proto` tree and resolves a type reference to its declarations (imports are not followed). */
internal class ProtoIndex(
	val root: Path,
	private val extraSource: Path,
	private val reader: ProjectScanner,
) {

	/**
	 * Keyed by the paths the reader returns, as given; the scan runs once, on the first access
	 * from any member.
	 */
	private val indexCache: MutableMap<Path, ProtoFile> by lazy { scanProtoFiles(this) }

	/** The parsed file at [path]; a file under [root] that is not yet indexed is read through [reader] and cached. */
	fun fileAt(path: Path): ProtoFile? {
		// The path as given is tried before it is normalized, so a key stored by the scan is found
		// even when it is not in normal form.
		indexCache[path]?.let { return it }

		val file = path.normalize()

		// Files outside root are not read here, but extraSource can lie outside root and still be
		// in the map from the scan.
		if (!file.startsWith(root)) return null

		val text = reader.readText(file) ?: return null

		return ProtoFile.parse(file, text)?.also { indexCache[file] = it }
	}

	/**
	 * This is a live view of the map's values, so files that fileAt caches later show up in it.
	 */
	val allFiles: Collection<ProtoFile> get() = indexCache.values

	/** Declarations a type reference may name: nested resolution first, then package-global. Imports ignored. */
	fun resolveDecls(file: ProtoFile, ref: ProtoTypeRef): List<ProtoDecl> {
		val fullyQualified = ref.raw.startsWith(".")
		val clean = ref.raw.trimStart('.')
		val all = allFiles.flatMap { it.decls }.filter { it.kind == "message" || it.kind == "enum" }

		if (fullyQualified) return all.filter { it.qualified == clean }

		// Innermost scope first: with enclosing [Outer, Inner] and raw Foo, Outer.Inner.Foo is
		// tried, then Outer.Foo, among this file's declarations only.
		for (len in ref.enclosing.size downTo 1) {
			val candidate = (ref.enclosing.take(len) + clean).joinToString(".")
			val hits = file.decls.filter { (it.kind == "message" || it.kind == "enum") && it.localQualified == candidate }

			if (hits.isNotEmpty()) return hits
		}

		file.decls
				.filter { (it.kind == "message" || it.kind == "enum") && it.localQualified == clean }
				.takeIf { it.isNotEmpty() }
				?.let { return it }

		// Package prefixes are tried longest first: package a.b with Foo tries a.b.Foo, then
		// a.Foo, across all files.
		file.packageName
				?.takeIf { it.isNotEmpty() }
				?.split('.')
				?.let { parts ->
					for (len in parts.size downTo 1) {
						val prefix = parts.take(len).joinToString(".") + "." + clean
						all.filter { it.qualified == prefix }.takeIf { it.isNotEmpty() }?.let { return it }
					}
				}

		all.filter { it.qualified == clean }.takeIf { it.isNotEmpty() }?.let { return it }

		// As a last resort, any name ending in the reference matches, so Foo also matches x.y.Foo;
		// the result may hold several declarations or none.
		return all.filter { it.qualified.endsWith(".$clean") || it.localQualified == clean }
	}

	companion object {
		private fun isProtoFile(s: String) = s.endsWith(".proto", ignoreCase = true)

		private fun scanProtoFiles(
			index: ProtoIndex,
		): LinkedHashMap<Path, ProtoFile> {
			// distinct keeps extraSource from being parsed twice when the reader already lists it;
			// files that cannot be read or parsed are skipped.
			val paths = (index.reader.filterFiles { isProtoFile(it) } + listOf(index.extraSource)).distinct()
			val map = LinkedHashMap<Path, ProtoFile>(paths.size)

			for (file in paths) {
				val text = index.reader.readText(file) ?: continue
				val parsed = ProtoFile.parse(file, text) ?: continue
				map[file] = parsed
			}

			return map
		}
	}
}
