/*
 * Callback through which a selection reports the chosen position as an int index.
 */
package com.quameren.desktop.ui.screens.projects;

public interface IndexListener {

    public void onIndexSelected(int index);
}
