#!/usr/bin/env bash
# Builds the hcl and make tree-sitter grammars from their npm packages' C sources
# for the machine running the build; the libraries land in the jar under grammars/.
set -euo pipefail
target=$1; hcl=$2; make=$3
out="$target/classes/grammars"; work="$target/grammar-src"
mkdir -p "$out" "$work"
build() { # package version library
  local lib="$out/lib$3.so"
  [ -f "$lib" ] && return 0
  local dir="$work/$3"; rm -rf "$dir"; mkdir -p "$dir"
  (cd "$dir" && npm pack --silent "$1@$2" >/dev/null && tar xzf ./*.tgz)
  local src="$dir/package/src"
  local files=("$src/parser.c"); [ -f "$src/scanner.c" ] && files+=("$src/scanner.c")
  gcc -shared -fPIC -O2 -I"$src" -o "$lib" "${files[@]}"
}
build @tree-sitter-grammars/tree-sitter-hcl "$hcl" tree-sitter-hcl
build tree-sitter-make "$make" tree-sitter-make
