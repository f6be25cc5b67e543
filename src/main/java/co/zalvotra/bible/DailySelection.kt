/*
 * Pairs a daily canon span with a boolean online flag.
 */
package co.zalvotra.bible

data class DailySelection(val span: CanonSpan, val online: Boolean)
