/*
 * Dialog callback that dismisses the picker dialog, then selects the chosen category on the
 * activity.
 */
package com.britelio.newapp

import androidx.appcompat.app.AlertDialog

internal class CategoryPickerAction(
    private val dialog: AlertDialog,
    private val activity: LiveActivity
) : (LiveActivity.Category) -> Unit {

    override fun invoke(cat: LiveActivity.Category) {
        dialog.dismiss()
        activity.selectCategory(cat, true)
    }
}
