package com.ralronia.aegis.ui.view

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.ralronia.aegis.R
import com.ralronia.aegis.core.ui.SpeedSelectionListener

/**
 * A menu of options, one to pick: speeds (type 1), chapters (2), tracks (3) or settings (4). The
 * pick goes to the listener with its entry, position and the menu's type.
 */
class OptionsDialogFragment : DialogFragment() {
    var optionSelectedListener: SpeedSelectionListener? = null
    private var options: List<*>? = null

    /** The same as setting [optionSelectedListener]. */
    fun setListener(listener: SpeedSelectionListener) {
        optionSelectedListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val type = requireArguments().getInt(ARG_TYPE)
        // The entries are not kept over a recreation: the menu then opens empty and is dismissed.
        val entries = options ?: emptyList<Any>().also { dismissAllowingStateLoss() }
        val labels = entries.map { label(it) }.toTypedArray()
        val selected = requireArguments().getString(ARG_SELECTED)?.toIntOrNull() ?: -1
        return AlertDialog.Builder(requireContext())
            .setTitle(resources.getStringArray(R.array.vdo_menu_titles)[(type - 1).coerceIn(0, 3)])
            .setSingleChoiceItems(labels, selected) { _, which ->
                optionSelectedListener?.onOptionSelected(entries[which], which, type)
                dismiss()
            }
            .create()
    }

    private fun label(entry: Any?): String = when (entry) {
        is Float -> if (entry % 1f == 0f) "${entry.toInt()}x" else "${entry}x"
        // settings keys: "captionSearch" shows as "Caption search"
        is String -> entry.replace(Regex("([A-Z])"), " $1").lowercase().replaceFirstChar { it.uppercase() }
        else -> entry.toString()
    }

    companion object {
        private const val ARG_TYPE = "type"
        private const val ARG_SELECTED = "selected"

        fun newInstance(type: Int, selectedIndex: String, options: ArrayList<*>): OptionsDialogFragment {
            val fragment = OptionsDialogFragment()
            fragment.arguments = Bundle().apply {
                putInt(ARG_TYPE, type)
                putString(ARG_SELECTED, selectedIndex)
            }
            fragment.options = options
            return fragment
        }
    }
}
