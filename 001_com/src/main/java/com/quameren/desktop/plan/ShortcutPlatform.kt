package com.quameren.desktop.plan

import com.quameren.desktop.platform.OsSupport

// Per-platform text for shortcut messages: how to refer to the machine, the
// shortcut itself and where to find the app. [fromName] maps a stored name back
// to a platform.
enum class ShortcutPlatform(val label: String, val shortcut: String, val location: String) {
    MAC(shortcut = "⌘⇧R", location = "the menu bar", label = "this Mac"),
    WINDOWS(shortcut = "Ctrl+Shift+R", location = "the notification area", label = "this PC"),
    ;

    companion object {
        /**
         * Only the exact lowercase "windows" maps to WINDOWS; any other name, including "Windows",
         * gives MAC.
         */
        fun fromName(name: String): ShortcutPlatform =
            if (name == "windows") WINDOWS else MAC

        // The host's platform; anything other than Windows is treated as a Mac.
        fun current(): ShortcutPlatform =
            if (OsSupport.isWindows()) WINDOWS else MAC
    }
}
