package com.quameren.desktop.data.marketplace.projects

/** A stable order for the path-safety pass, independent of source zip order. */
internal object EntryPathComparator : Comparator<ProjectPackageEntry> {
    /**
     * Plain String order by UTF-16 code unit, so "B" sorts before "a".
     */
    override fun compare(a: ProjectPackageEntry, b: ProjectPackageEntry): Int = a.path.compareTo(b.path)
}
