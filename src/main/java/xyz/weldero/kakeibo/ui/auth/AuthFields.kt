/*
 * Provides the shared building blocks of the login, register and forgot password screens. AuthForm
 * frames a screen and places the caller's content in a card, while EmailField, PasswordField and
 * AuthButton each draw one field or button. None of them keeps state: every value, error and
 * loading flag comes from the caller, and every change goes back out through a callback. The
 * screens feed them from AuthUiState and pass the view model's handlers as those callbacks.
 */
package xyz.weldero.kakeibo.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import xyz.weldero.kakeibo.ui.theme.adaptiveGradient

/**
 * Frame of the three auth screens: the gradient under the whole screen, the app's name and a
 * card holding the form. It scrolls, so the keyboard never hides the button.
 */
@Composable
internal fun AuthForm(
    padding: PaddingValues,
    title: String,
    content: @Composable ColumnScope.() -> Unit
) {
    // verticalScroll comes after the caller's padding and before the 16 dp padding, so the
    // scrolling area stays clear of the bars while the margin scrolls with the content. spacedBy
    // with CenterVertically centres the icon, the name and the card when they fit, and keeps 16 dp
    // between them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(adaptiveGradient())
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = Icons.Filled.AccountBalanceWallet,
            contentDescription = null,
            modifier = Modifier.size(64.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Text("Kakeibo", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            tonalElevation = 4.dp
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                // The caller's fields run inside this ColumnScope, so they get this column's 8 dp
                // spacing and horizontal centring.
                content()
            }
        }
    }
}

@Composable
internal fun EmailField(value: String, error: String?, onValueChange: (String) -> Unit) {
    // When error is null, supportingText is null too and no message is shown under the field. With
    // an error, the message appears there and isError switches the field to error colours.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Email") },
        singleLine = true,
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
    )
}

/**
 * Password and confirm password share one visibility flag, so one toggle shows or hides both.
 */
@Composable
internal fun PasswordField(
    label: String,
    value: String,
    error: String?,
    isVisible: Boolean,
    onValueChange: (String) -> Unit,
    onToggleVisibility: () -> Unit
) {
    // PasswordVisualTransformation only changes what is drawn; value and onValueChange still carry
    // the plain text.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        visualTransformation = if (isVisible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        trailingIcon = {
            IconButton(onClick = onToggleVisibility) {
                // The icon shows what a tap will do: VisibilityOff while the text is visible,
                // Visibility while it is masked, each with a matching description for screen
                // readers.
                Icon(
                    imageVector = if (isVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                    contentDescription = if (isVisible) "Hide password" else "Show password"
                )
            }
        }
    )
}

/**
 * Disabled while a request runs, with a spinner in place of its text.
 */
@Composable
internal fun AuthButton(text: String, isLoading: Boolean, onClick: () -> Unit) {
    // enabled = !isLoading blocks taps while isLoading is true, so onClick cannot fire again until
    // the caller clears the flag.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = !isLoading
    ) {
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        } else {
            Text(text)
        }
    }
}
