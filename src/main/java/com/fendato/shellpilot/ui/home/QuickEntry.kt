/*
 * Draws a tappable home-screen shortcut tile: a 40dp rounded square filled with the secondary
 * container color and holding a 20dp icon, with one centered line of label text below. The icon
 * and label sit in a single clickable column, so a tap anywhere on the tile calls onClick.
 */
package com.fendato.shellpilot.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** 快捷入口：圆角图标 + 下方一行标签，整块可点 */
@Composable
internal fun QuickEntry(icon: Int, label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Modifier order matters here: clip comes first so the press ripple follows the 12dp corners,
    // and padding comes after clickable so the padded band still takes touches.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The icon background is clipped to its own 12dp corners, separate from the tile's clip.
        Box(
            Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.secondaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            // The content description is null because clickable merges descendant semantics, so
            // the label text below becomes the tile's spoken name.
            Icon(
                painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSecondaryContainer,
            )
        }
        // A single line with ellipsis keeps every tile the same height however long the label is.
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}
