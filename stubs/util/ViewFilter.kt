// Stand-in for the player library's view predicate.
package util

import android.view.View

interface ViewFilter {
    fun matches(view: View): Boolean
}
