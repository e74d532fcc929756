/*
 * Provides the Compose pieces of an expense entry form: bordered rows for date, category plus
 * description, and amount, a calculator keypad, and a cancel/primary button pair. Amount input
 * flows one way. SimpleKeypad passes each key to handleKeyPress, hands the new CalculatorState to
 * onStateChange, and reports the evaluated value through onResult. The caller feeds that state
 * back to SimpleKeypad and to AmountRow, which only displays it. calculateLive evaluates
 * expressions with exp4j and rounds to two decimals. formatBigDecimal and formatResult turn values
 * back into text.
 */
package xyz.weldero.kakeibo.ui.expense.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import net.objecthunter.exp4j.ExpressionBuilder
import xyz.weldero.kakeibo.ui.expense.add.composableMaxHeight
import xyz.weldero.kakeibo.ui.util.skeleton.DateUtils

//
// Small input rows
//

@Composable
fun DatePickerRow(
	date: LocalDate,
	onPickDate: () -> Unit,
	textStyle: TextStyle,
	error: String? = null,
) {
	// The row keeps no date state and shows whatever date the caller passes; both the icon cell
	// and the text cell call onPickDate, so a tap anywhere on the row opens the picker.
	val isError = error != null
	val borderColor = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.outline

	Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
		Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start, modifier = Modifier) {
			// The left cell rounds only its outer corners and the right cell rounds the opposite
			// side, so the two bordered surfaces read as one field.
			Surface(
				shape = RoundedCornerShape(topStart = 8.dp, bottomStart = 8.dp),
				border = BorderStroke(1.dp, borderColor),
				modifier = Modifier.height(composableMaxHeight),
			) {
				IconButton(onClick = onPickDate) {
					Icon(
						imageVector = Icons.Default.DateRange,
						contentDescription = "Choose Date",
						modifier = Modifier.height(32.dp),
						tint = if (isError) MaterialTheme.colorScheme.error else LocalContentColor.current,
					)
				}
			}
			// weight(1f) gives the date text all the width left after the icon cell.
			Surface(
				shape = RoundedCornerShape(topEnd = 8.dp, bottomEnd = 8.dp),
				border = BorderStroke(1.dp, borderColor),
				modifier = Modifier
					.fillMaxWidth()
					.weight(1f)
					.height(composableMaxHeight)
					.clickable(onClick = onPickDate),
			) {
				Box(modifier = Modifier.padding(horizontal = 12.dp), contentAlignment = Alignment.CenterStart) {
					Text(text = DateUtils.localDateToUiString(date), color = MaterialTheme.colorScheme.onSurface)
				}
			}
		}
		// The message sits below the row only when error is non-null, the same condition that
		// switches the border and icon tint to the error color.
		if (error != null) {
			Text(text = error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(start = 8.dp, top = 4.dp))
		}
	}
}

/**
 * The text is fully controlled: the field shows description and reports every edit through
 * onDescriptionChange, while the category button on the left shares the row's border and error
 * state.
 */
@Composable
fun DescriptionRow(
	description: String,
	onDescriptionChange: (String) -> Unit,
	categoryIcon: Int,
	onCategoryClick: () -> Unit,
	error: String? = null,
) {
	val focusManager = LocalFocusManager.current
	// The cursor is only drawn while this flag is set
	val isFocused = remember { mutableStateOf(false) }
	val isError = error != null
	val borderColor = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.outline.copy(alpha = 0.6f)

	Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
		Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start, modifier = Modifier) {
			PickerIconButton(
				iconRes = categoryIcon,
				onClick = onCategoryClick,
				start = true,
				modifier = Modifier.height(composableMaxHeight),
				isError = isError,
			)
			// Description field uses a custom BasicTextField to force TRANSPARENT background/indicators.
			Surface(
				shape = RoundedCornerShape(topEnd = 8.dp, bottomEnd = 8.dp),
				color = MaterialTheme.colorScheme.surface,
				tonalElevation = 0.dp,
				border = BorderStroke(1.dp, borderColor),
				modifier = Modifier
					.focusable(false) // Prevent container from catching click focus
					.height(composableMaxHeight)
					.weight(1f),
			) {
				Box(modifier = Modifier.padding(horizontal = 12.dp), contentAlignment = Alignment.CenterStart) {
					val textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface)
					val keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done)
					// Keyed on focusManager so the action is rebuilt only when the focus manager
					// changes; pressing Done clears focus, which through onFocusChanged also hides
					// the cursor.
					val keyboardActions = remember(focusManager) { KeyboardActions(onDone = { focusManager.clearFocus() }) }

					BasicTextField(
						value = description,
						onValueChange = onDescriptionChange,
						modifier = Modifier.fillMaxWidth().onFocusChanged { isFocused.value = it.isFocused },
						textStyle = textStyle,
						keyboardOptions = keyboardOptions,
						keyboardActions = keyboardActions,
						singleLine = true,
						cursorBrush = if (isFocused.value) SolidColor(Color.Black) else SolidColor(Color.White.copy(alpha = 0f)),
						decorationBox = { innerTextField ->
							if (description.isEmpty()) {
								// The placeholder is drawn beneath innerTextField only while
								// description is empty, and takes the error color together with
								// the border.
								Text(
									text = "Description",
									style = MaterialTheme.typography.bodyLarge,
									color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
								)
							}
							innerTextField()
						},
					)
				}
			}
		}
		if (error != null) {
			Text(text = error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(start = 8.dp, top = 4.dp))
		}
	}
}

/**
 * A bordered icon cell used as one end of a split row; start set to true rounds the left corners,
 * false rounds the right ones.
 */
@Composable
fun PickerIconButton(
	iconRes: Int,
	onClick: () -> Unit,
	start: Boolean,
	modifier: Modifier = Modifier,
	isError: Boolean = false,
) {
	val borderColor = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.outline
	val shape = if (start) RoundedCornerShape(topStart = 8.dp, bottomStart = 8.dp) else RoundedCornerShape(topEnd = 8.dp, bottomEnd = 8.dp)

	Surface(
		shape = shape,
		border = BorderStroke(1.dp, borderColor),
		modifier = modifier,
	) {
		IconButton(onClick = onClick, modifier = Modifier) {
			// Color.Unspecified leaves the drawable's own colors in place; the icon is tinted only
			// in the error state.
			Icon(
				painter = painterResource(iconRes),
				contentDescription = iconRes.toString(),
				modifier = Modifier.height(32.dp),
				tint = if (isError) MaterialTheme.colorScheme.error else Color.Unspecified,
			)
		}
	}
}

@Composable
fun AmountRow(
	state: CalculatorState,
	textStyle: TextStyle,
	error: String? = null,
) {
	// The raw expression is shown while it is non-empty, so partial input such as "12+" stays
	// visible; otherwise the stored result is formatted, e.g. 12.50 shows as "12.5" and 12.00 as
	// "12".
	val displayText = if (state.expression.isNotEmpty()) state.expression else formatResult(state.result.toDouble())
	val isError = error != null
	val borderColor = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.outline.copy(alpha = 0.6f)

	Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
		Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start, modifier = Modifier) {
			Surface(
				shape = RoundedCornerShape(topStart = 8.dp, bottomStart = 8.dp),
				border = BorderStroke(1.dp, borderColor),
				modifier = Modifier.height(composableMaxHeight),
			) {
				CurrencyIcon()
			}
			Surface(
				shape = RoundedCornerShape(topEnd = 8.dp, bottomEnd = 8.dp),
				border = BorderStroke(1.dp, borderColor),
				modifier = Modifier
					.height(composableMaxHeight)
					.weight(1f),
			) {
				// CenterEnd right-aligns the amount, as on a calculator display.
				Box(modifier = Modifier.padding(horizontal = 24.dp), contentAlignment = Alignment.CenterEnd) {
					Text(text = if (displayText.isEmpty()) "0" else displayText, fontWeight = FontWeight.Bold, style = textStyle)
				}
			}
		}
		if (error != null) {
			Text(text = error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(start = 8.dp, top = 4.dp))
		}
	}
}

/**
 * The currency icon the singletons hold (a rupee); the button only marks the amount as money, its
 * click does nothing.
 */
@Composable
fun CurrencyIcon() {
	ComposableSingletonsExpenseComponents.currencyIconButton()
}

@Composable
fun SimpleKeypad(
	state: CalculatorState,
	onStateChange: (CalculatorState) -> Unit,
	onResult: (BigDecimal) -> Unit,
) {
	// Four rows of four labels; ExpenseKeypadButton and handleKeyPress both match on these exact
	// strings, so a renamed label changes both styling and behavior.
	val keys = listOf(
		listOf("7", "8", "9", "AC"),
		listOf("4", "5", "6", "+"),
		listOf("1", "2", "3", "-"),
		listOf(".", "0", "C", "="),
	)

	Column(
		verticalArrangement = Arrangement.spacedBy(12.dp),
		horizontalAlignment = Alignment.Start,
		modifier = Modifier.fillMaxWidth(),
	) {
		keys.forEach { row ->
			Row(
				verticalAlignment = Alignment.Top,
				horizontalArrangement = Arrangement.spacedBy(12.dp),
				modifier = Modifier.fillMaxWidth(),
			) {
				// The click lambda is remembered with state as a key, so each press computes from
				// the current state; a lambda kept across state changes would work from an old
				// expression.
				row.forEach { key ->
					val onKeyClick = remember(onStateChange, state, key, onResult) {
						{ onStateChange(handleKeyPress(state, key, onResult)) }
					}
					ExpenseKeypadButton(
						text = key,
						modifier = Modifier.weight(1f),
						onClick = onKeyClick,
					)
				}
			}
		}
	}
}

@Composable
fun ExpenseKeypadButton(
	text: String,
	modifier: Modifier = Modifier,
	onClick: () -> Unit,
) {
	// Classification is by exact label and must match the labels in SimpleKeypad.
	val isEqual = text == "="
	val isClear = text == "C" || text == "AC"
	val isOp = text == "+" || text == "-"

	val containerColor = when {
		// The "=" key is orange, distinguishing it
		isEqual -> Color(0xFFFF9800)
		isClear -> Color.Red.copy(alpha = 0.65f)
		isOp -> MaterialTheme.colorScheme.surface
		else -> MaterialTheme.colorScheme.surface
	}

	val contentColor = when {
		isEqual -> MaterialTheme.colorScheme.onPrimary
		isClear -> MaterialTheme.colorScheme.onPrimary
		else -> MaterialTheme.colorScheme.onSurface
	}

	// aspectRatio(1.8f) makes each key's height its width divided by 1.8; clip comes before
	// clickable so the click ripple stays inside the rounded corners.
	Surface(
		color = containerColor,
		tonalElevation = 2.dp,
		modifier = modifier
			.aspectRatio(1.8f)
			.clip(RoundedCornerShape(18.dp))
			.clickable(onClick = onClick),
	) {
		Box(contentAlignment = Alignment.Center) {
			// The 22sp size applies to "=", "+" and "-"; digits, "." and both clear keys use 18sp.
			Text(
				text = text,
				color = contentColor,
				// Larger font on operators, to discern them from the numbers
				style = MaterialTheme.typography.titleMedium.copy(
					fontSize = if(!isEqual && !isOp) 18.sp else 22.sp,
					fontWeight = FontWeight.Medium,
				),
			)
		}
	}
}

/**
 * Calculator logic handler.
 * Differentiates between continuing a calculation and starting a new one after "=".
 */
fun handleKeyPress(
	state: CalculatorState,
	key: String,
	onResult: (BigDecimal) -> Unit,
): CalculatorState {
	// Each branch either returns its own state early or falls through to the shared evaluation at
	// the end. "C" and digits fall through, so they re-evaluate and call onResult. "." and the
	// operators return without recomputing, which leaves result and the reported value unchanged.
	var newExpression = state.expression

	when (key) {
		"AC" -> {
			// Zero is reported before the reset, so the caller's amount clears together with the
			// display.
			onResult(BigDecimal.ZERO)
			return CalculatorState()
		}
		"=" -> {
			val result = calculateLive(newExpression)
			onResult(result)
			// Example: "10+2.5" evaluates to 12.50 and the expression becomes "12.5"; lastWasEqual
			// then lets the next key decide between continuing from this result and starting over.
			return state.copy(
				expression = formatBigDecimal(result),
				result = result,
				lastWasEqual = true,
			)
		}
		"C" -> {
			// After "=", this trims the formatted result, e.g. "12.5" to "12.", and the
			// fall-through clears lastWasEqual.
			newExpression = newExpression.dropLast(1)
		}
		"." -> {
			// The current operand is the text after the last + or -, e.g. "12+3" gives "3", so
			// each operand can take at most one decimal point.
			val currentNumber = newExpression.split('+', '-').last()
			if (!currentNumber.contains(".")) {
				// An empty operand gets a leading zero: "12+" becomes "12+0.".
				val separator = if (currentNumber.isEmpty()) "0" else ""
				return state.copy(expression = newExpression + "$separator.", lastWasEqual = false)
			} else {
				// Returning the state unchanged also keeps lastWasEqual, so "." pressed on a
				// result such as "12.5" does nothing.
				return state
			}
		}
		"+", "-" -> {
			// If last action was "=", we use the previous result as the starting point
			if (state.lastWasEqual) {
				// Example: after "=" produced 12.50, pressing "+" gives "12.5+".
				newExpression = formatBigDecimal(state.result)
			}

			// A trailing operator is replaced rather than stacked: "5+" then "-" gives "5-", and a
			// lone "-" stays "-".
			val lastChar = newExpression.lastOrNull()

			return state.copy(
				expression = when {
					// Start with negative number: allow "-"
					newExpression.isEmpty() && key == "-" -> "-"
					// Replace last operator with the new one
					lastChar != null && lastChar.isOperator() -> newExpression.dropLast(1) + key
					else -> newExpression + key
				},
				lastWasEqual = false,
			)
		}
		else -> {
			// Standard digit input
			if (state.lastWasEqual) {
				// A digit right after "=" discards the result and starts a new expression;
				// otherwise it is appended.
				newExpression = key
			} else {
				newExpression += key
			}
		}
	}

	val resultValue = calculateLive(newExpression)
	onResult(resultValue)

	return state.copy(
		expression = newExpression,
		result = resultValue,
		lastWasEqual = false,
	)
}

/**
 * Always returns a value, even for incomplete input, so the live amount can update on every key.
 */
private fun calculateLive(expression: String): BigDecimal {
	var cleanExpression = expression

	// Incomplete input such as "-" or "12." is read as a plain number
	if (expression.isEmpty() || expression == "-" || expression.endsWith(".")) {
		// Examples: "12." becomes "12" and is returned as 12 without rounding; "-" becomes empty
		// and returns zero; "10+20." does not parse as a number and goes on to evaluation as
		// "10+20".
		cleanExpression = expression.removeSuffix(".").removeSuffix("-")
		if (cleanExpression.isEmpty()) return BigDecimal.ZERO
		// A compound expression such as "10+20." still needs evaluating
		cleanExpression.toBigDecimalOrNull()?.let { return it }
	}

	// Don't try to math while an operator is at the end
	if (cleanExpression.last().isOperator()) {
		// Only one trailing operator is dropped, which is enough because handleKeyPress never
		// stacks operators: "12+" evaluates as "12".
		cleanExpression = cleanExpression.dropLast(1)
	}

	return try {
		val result = ExpressionBuilder(cleanExpression).build().evaluate()
		// The Double is converted through its string form and rounded HALF_UP to two places, e.g.
		// 0.1+0.2 evaluates to 0.30000000000000004 and becomes 0.30.
		BigDecimal(result.toString()).setScale(2, RoundingMode.HALF_UP)
	} catch (e: Exception) {
		// Any exception from building, evaluating or converting yields zero instead of an error.
		BigDecimal.ZERO
	}
}

private fun Char.isOperator() = this == '+' || this == '-'

/**
 * stripTrailingZeros alone can produce scientific form, e.g. 100.00 becomes 1E+2; toPlainString
 * turns that back into "100".
 */
fun formatBigDecimal(value: BigDecimal): String = value.stripTrailingZeros().toPlainString()

fun formatResult(value: Double): String {
	// Whole values drop the fraction, so 12.0 gives "12", while 12.5 stays "12.5".
	return if (value % 1 == 0.0) value.toLong().toString() else value.toString()
}

// =============================================================================
// ACTION BUTTONS
// =============================================================================

@Composable
fun ActionButtons(
	enabled: Boolean,
	onCancel: () -> Unit,
	onPrimaryAction: () -> Unit,
	isSaving: Boolean,
	primaryText: String,
) {
	// Only "Save" and "Update" get a progress wording; any other text is shown unchanged while
	// saving.
	val savingLabel = when (primaryText) {
		"Save" -> "Saving…"
		"Update" -> "Updating…"
		else -> primaryText
	}

	Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
		OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f)) {
			Text("Cancel")
		}
		// Clickability comes only from enabled, and isSaving changes the button's content alone;
		// the Cancel button has no enabled flag and stays clickable.
		Button(onClick = onPrimaryAction, enabled = enabled, modifier = Modifier.weight(1f)) {
			if (isSaving) {
				Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
					CircularProgressIndicator(
						modifier = Modifier.size(18.dp),
						strokeWidth = 2.dp,
						color = MaterialTheme.colorScheme.onPrimary,
					)
					Spacer(Modifier.width(8.dp))
					Text(savingLabel)
				}
			} else {
				Text(primaryText)
			}
		}
	}
}
