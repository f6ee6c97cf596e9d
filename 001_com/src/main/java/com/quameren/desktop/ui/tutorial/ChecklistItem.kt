package com.quameren.desktop.ui.tutorial

/** The checklist panel's names for the tutorial checklist item and section. */
typealias ChecklistItem = TutorialChecklistItem

typealias TutorialSection = TutorialChecklistSection
