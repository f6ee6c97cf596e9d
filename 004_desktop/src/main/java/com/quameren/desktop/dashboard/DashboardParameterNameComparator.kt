/*
 * Orders parameter declarations by propertyName using compareValues, which ranks a null value
 * before any non-null one.
 */
package com.quameren.desktop.dashboard

class DashboardParameterNameComparator : Comparator<DashboardParameterDeclaration> {
    override fun compare(first: DashboardParameterDeclaration, second: DashboardParameterDeclaration): Int =
        compareValues(first.propertyName, second.propertyName)
}
