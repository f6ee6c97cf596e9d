/*
 * Draws a padded column of details for one listing, all read from the listing given at
 * construction. It shows the name in semibold, the description when there is one, and a summary
 * line from listingSummary. When the listing needs a newer app version, it adds a notice in the
 * error color.
 */
package com.quameren.desktop.ui.screens.projectimport

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameren.desktop.domain.projectpackage.MarketplaceProjectListing
import com.quameren.desktop.domain.projectpackage.PackageAvailability

internal class TemplateDetailsLambda(private val listing: MarketplaceProjectListing) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Fall back to the template id when no display name is set
            Text(
                text = listing.entry.displayName.ifBlank { listing.entry.projectTemplateId },
                fontWeight = FontWeight.SemiBold
            )
            // Blank descriptions are skipped entirely, so no empty row takes up the 4 dp spacing.
            if (listing.entry.description.isNotBlank()) {
                Text(
                    text = listing.entry.description,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Shown for every listing in the muted onSurfaceVariant color, below the optional
            // description.
            Text(
                text = listingSummary(listing),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
            // Only the REQUIRES_APP_UPDATE state adds this line, which quotes the entry's
            // minAppVersion as it stands.
            if (listing.state == PackageAvailability.REQUIRES_APP_UPDATE) {
                Text(
                    text = "Needs Ipek ${listing.entry.minAppVersion} or newer. Update Ipek.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
