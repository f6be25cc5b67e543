/*
 * An inclusive verse span; its label leaves out a repeated book and chapter, so a same-chapter
 * span reads as the start label plus "–18".
 */
package co.zalvotra.bible

data class CanonSpan(val start: Ref, val end: Ref) {
    val label: String get() = when {
        start == end -> start.label
        start.book == end.book && start.chapter == end.chapter -> "${start.label}–${end.verse}"
        start.book == end.book -> "${start.label}–${end.chapter}:${end.verse}"
        else -> "${start.label}–${end.label}"
    }
}
