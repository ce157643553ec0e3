/*
 * Reports subtitle search outcomes to the caption search dialog. An error shows the message view
 * with text for that kind of error, while results hide that view and pass the cues to the result
 * adapter. The activity is used only to look up string resources.
 */
package com.ralronia.aegis.cast.internal

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.ralronia.aegis.R
import com.ralronia.aegis.core.ui.SearchResultAdapter
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener.Error

class CaptionSearchListener(
    private  val captionView: AppCompatTextView,
    private val adapter: SearchResultAdapter,
    private val activity: CustomExpandedControlsActivity
) : SubtitleSearchListener {

    /**
     * A null or unlisted error still makes the view visible, but its text is set to empty.
     */
    override fun onError(error: Error?) {
        captionView.visibility = View.VISIBLE
        when (error) {
            Error.CAPTION_NOT_SELECTED -> captionView.text = activity.getString(
                R.string.vdo_caption_not_selected
            )
            Error.UNABLE_TO_PARSE_CAPTION_FILE -> captionView.text = activity.getString(
                R.string.vdo_unable_to_parse_caption_file
            )
            Error.INVALID_FILE_URL -> captionView.text = activity.getString(
                R.string.vdo_invalid_file_url
            )
            Error.NETWORK_ERROR -> captionView.text = activity.getString(
                R.string.vdo_network_error
            )
            else -> captionView.text = ""
        }
    }

    override fun onResult(searchResults: List<SubtitleCue>) {
        // The message is hidden before results are set, so an earlier error does not stay on
        // screen over new results, even when the list is empty.
        captionView.visibility = View.GONE
        adapter.setResults(searchResults)
    }
}
