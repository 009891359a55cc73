/*
 * Draws the centred, small, tertiary-coloured footer of the settings list, showing the version
 * string inside a localized template.
 */
package com.fendato.shellpilot.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.fendato.shellpilot.R
import com.fendato.shellpilot.ui.theme.onSurfaceTertiary

internal class SettingsFooterItem(
    private val version: String,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // The version is the format argument of settings_footer, so the template decides where it
        // appears; fillMaxWidth lets Center alignment centre across the whole row rather than
        // within the text's own width.
        Text(
            text = stringResource(R.string.settings_footer, version),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceTertiary,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 24.dp)
        )
    }

}
