package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.domain.usecases.builder.BuilderItem

class ReadyFirstComparator : Comparator<BuilderItem> {
    /**
     * The arguments are swapped, so the result is positive when only o is ready. Equal readiness
     * gives 0.
     */
    override fun compare(o: BuilderItem, o1: BuilderItem): Int = compareValues(!o1.state.isReady, !o.state.isReady)
}
