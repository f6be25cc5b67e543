/*
 * Enumerates eight named screens; declaration order fixes each constant's ordinal.
 */
package co.zalvotra.bible

enum class Screen {
    Home,
    Reader,
    Finder,
    Progress,
    RecordProgress,
    Library,
    Settings,
    Daily,
}
