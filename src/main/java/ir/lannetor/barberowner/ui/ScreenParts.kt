/*
 * Provides the shared building blocks of the owner's screens: a scrolling page with a title,
 * cards, label-and-value rows, single-choice chips, section titles, a load-more button and a
 * tagged text field. The screens compose their content inside ScreenPage's column, so InfoCard,
 * FigureRow and the others land in one vertically spaced list. ButtonWidth is one shared Modifier
 * value for full-width buttons of touch-target height.
 */
package ir.lannetor.barberowner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import ir.lannetor.barberowner.ui.theme.BarberDimensions
import ir.lannetor.barberowner.ui.theme.BarberSpacing

// Pieces that the owner's screens share.

/** A scrolling screen under a title, with an optional subtitle. */
@Composable
internal fun ScreenPage(title: String, subtitle: String? = null, content: @Composable ColumnScope.() -> Unit) {
    // verticalScroll comes before padding, so the padding sits inside the scrolling area and moves
    // with the content.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(BarberSpacing.Lg),
        verticalArrangement = Arrangement.spacedBy(BarberSpacing.Sm),
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        content()
    }
}

@Composable
internal fun InfoCard(content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(BarberSpacing.Md), verticalArrangement = Arrangement.spacedBy(BarberSpacing.Xs), content = content)
    }
}

/** A label and its value, read as one node. */
@Composable
internal fun FigureRow(label: String, value: String) {
    // The empty semantics block with mergeDescendants makes accessibility services read the label
    // and value as one item.
    Row(Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}) {
        // Weight 1 lets the label take the remaining width, which pushes the value to the row's
        // far end.
        Text(label, Modifier.weight(1f))
        Text(value, fontWeight = FontWeight.Bold)
    }
}

/** One choice among labelled options (id to label); the chosen one is marked. */
@Composable
internal fun ChoiceChips(title: String, options: List<Pair<String, String>>, selected: String?, onSelect: (String) -> Unit) {
    Text(title, style = MaterialTheme.typography.labelLarge)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(BarberSpacing.Sm)) {
        options.forEach { (id, label) ->
            FilterChip(selected = id == selected, onClick = { onSelect(id) }, label = { Text(label) })
        }
    }
}

/** Full width at least a touch target high: the screens' main buttons. */
internal val ButtonWidth = Modifier.fillMaxWidth().heightIn(min = BarberDimensions.TouchTarget)

@Composable
internal fun SectionTitle(text: String) = Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)

@Composable
internal fun LoadMoreButton(onClick: () -> Unit) = OutlinedButton(onClick, ButtonWidth) { Text("نمایش بیشتر") }

@Composable
internal fun TaggedField(label: String, value: String, tag: String, number: Boolean = false, onChange: (String) -> Unit) =
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Number else KeyboardType.Text),
        modifier = Modifier.fillMaxWidth().testTag(tag),
    )
