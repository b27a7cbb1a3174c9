/*
 * Prints the launcher activity's visible view tree as an indented outline, one line per view with
 * its class, resource name and any text.
 */
package com.calmelia.cameraforgoogle

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: opens the launcher activity under Robolectric, as a phone's launcher would, and prints its screen.
 * Run it with: mvn -q test -Dtest=Start [-Dcamera.picture=<a JPEG file>]
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val activity = Host.launch().get()
        println("${activity.javaClass.simpleName} is open:")
        show(activity.window.decorView, "  ")
    }

    private fun show(view: View, indent: String) {
        // Invisible and gone views are skipped together with all their children.
        if (view.visibility != View.VISIBLE) return
        // Views without an id show a dash instead of a resource name.
        val id = if (view.id > 0) view.resources.getResourceEntryName(view.id) else "-"
        val text = if (view is TextView) " \"${view.text}\"" else ""
        println("$indent${view.javaClass.simpleName} $id$text")
        if (view is ViewGroup) {
            for (i in 0..view.childCount - 1) show(view.getChildAt(i), "$indent  ")
        }
    }
}
