/*
 * Bundles a dataset with its serialized bytes and revision, plus a digest and a key derived from
 * them.
 */
package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.PublicationDataset

class PreparedPublication(
    val dataset: PublicationDataset,
    val bytes: ByteArray,
    val revision: Int,
) {
    /**
     * The digest is computed once at construction, while datasetKey is recomputed from the dataset
     * id on every access.
     */
    val digest: String = DashboardStore.digestOf(bytes)
    val datasetKey: String get() = PublicationPayloads.jsonPathFor(dataset.id)
}
