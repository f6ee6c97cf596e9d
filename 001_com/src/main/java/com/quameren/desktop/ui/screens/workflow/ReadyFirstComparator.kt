package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.domain.usecases.builder.BuilderItem

class ReadyFirstComparator : Comparator<BuilderItem> {
    /**
     * The result is negative when only o is ready, so ready items sort first. Equal readiness
     * gives 0.
     */
    override fun compare(o: BuilderItem, o1: BuilderItem): Int = compareValues(!o.state.isReady, !o1.state.isReady)
}
