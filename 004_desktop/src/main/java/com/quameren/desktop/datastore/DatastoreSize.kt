package com.quameren.desktop.datastore

/**
 * A size snapshot of one Project DB store.
 */
data class DatastoreSize(
    val databaseBytes: Long,
    val walBytes: Long,
    val shmBytes: Long,
    /** Best-effort free space on the volume holding the file, or null if it cannot be read. */
    val availableDiskBytes: Long?,
) {
    /**
     * Size-based advisory pressure, judged on the main file plus the WAL.
     */
    fun pressureLevel(): SizeTier {
        // The shm file is excluded. Long literals keep 5 GiB (5,368,709,120 bytes) from
        // overflowing Int. 500 MiB is 524,288,000 bytes.
        val totalMainPlusWal = databaseBytes + walBytes
        return when {
            totalMainPlusWal >= 5L * 1024 * 1024 * 1024 -> SizeTier.LARGE
            totalMainPlusWal >= 500L * 1024 * 1024 -> SizeTier.ADVISORY
            else -> SizeTier.NORMAL
        }
    }

    companion object
}
