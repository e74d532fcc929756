/*
 * Holds the fixed icon and text content for the expense home screen: navigation chevrons, edit and
 * delete icons, a skeleton list item, and the pieces of a delete confirmation dialog. Each value
 * is a lambda created once in this object, so any caller that passes one gets the same instance
 * every time. None of them takes parameters; the only outside values they read are theme colors
 * and typography.
 */
package xyz.weldero.kakeibo.ui.expense.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import xyz.weldero.kakeibo.ui.util.skeleton.DateHeaderSkeleton

internal object ComposableSingletonsHomeScreen {
  /**
   * The chevrons have a fixed white tint that does not follow the theme. Each pair differs only in
   * its content description, which is what screen readers announce.
   */
  internal val previousDayIcon: @Composable () -> Unit = { 
    Icon(imageVector = Icons.Default.ChevronLeft, contentDescription = "Previous day", tint = Color.White)
  }

  internal val nextDayIcon: @Composable () -> Unit = { 
    Icon(imageVector = Icons.Default.ChevronRight, contentDescription = "Next day", tint = Color.White)
  }

  internal val previousMonthIcon: @Composable () -> Unit = { 
    Icon(imageVector = Icons.Default.ChevronLeft, contentDescription = "Previous month", tint = Color.White)
  }

  internal val nextMonthIcon: @Composable () -> Unit = { 
    Icon(imageVector = Icons.Default.ChevronRight, contentDescription = "Next month", tint = Color.White)
  }

  internal val previousYearIcon: @Composable () -> Unit = { 
    Icon(imageVector = Icons.Default.ChevronLeft, contentDescription = "Previous year", tint = Color.White)
  }

  internal val nextYearIcon: @Composable () -> Unit = { 
    Icon(imageVector = Icons.Default.ChevronRight, contentDescription = "Next year", tint = Color.White)
  }

  /**
   * Edit and delete use half-transparent copies of plain blue and red, which are fixed colors
   * outside the theme. The dialog icon below uses the theme's error color instead.
   */
  internal val editIcon: @Composable () -> Unit = { 
    Icon(imageVector = Icons.Default.Edit, contentDescription = "Edit expense", tint = Color.Blue.copy(alpha = 0.5f))
  }

  internal val deleteIcon: @Composable () -> Unit = { 
    Icon(imageVector = Icons.Default.Delete, contentDescription = "Delete expense", tint = Color.Red.copy(alpha = 0.5f))
  }

  /**
   * The LazyItemScope receiver lets this be passed directly as the content of a lazy list item.
   */
  internal val dateHeaderSkeletonItem: @Composable LazyItemScope.() -> Unit = { 
    DateHeaderSkeleton()
  }

  /**
   * The RowScope receiver matches the content slot of Material3 buttons, whose content is laid out
   * inside a Row.
   */
  internal val deleteLabel: @Composable RowScope.() -> Unit = { 
    Text(text = "Delete")
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = { 
    Text(text = "Cancel")
  }

  internal val deleteDialogIcon: @Composable () -> Unit = { 
    Icon(imageVector = Icons.Default.Delete, contentDescription = "Delete Confirm Box", tint = MaterialTheme.colorScheme.error)
  }

  /**
   * Style and color come from MaterialTheme, so the dialog text follows the active color scheme.
   */
  internal val deleteDialogTitle: @Composable () -> Unit = { 
    Text(text = "Delete Expense", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
  }

  internal val deleteDialogText: @Composable () -> Unit = { 
    Text(text = "Are you sure you want to delete this expense?", color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Start, style = MaterialTheme.typography.bodyMedium)
  }
}
