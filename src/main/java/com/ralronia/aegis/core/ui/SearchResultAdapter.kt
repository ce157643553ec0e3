/*
 * Results are copied into the adapter's own list, so later changes to the caller's list leave the
 * rows alone until the next set. Each row is a plain TextView built in code and shows the cue's
 * start time, then its text. Binding also sets the tap listener, so a recycled row reports the cue
 * it shows now.
 */
package com.ralronia.aegis.core.ui

import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralronia.aegis.core.util.ClosestIndexFinder
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue

/**
 * The results of a caption search, one row a cue (its time and text); a tap on a row hands its cue
 * to onCueClicked.
 */
class SearchResultAdapter(private val context: Context, private val onCueClicked: (SubtitleCue?) -> Unit) :
    RecyclerView.Adapter<SearchResultAdapter.CueHolder>() {
    private val cues = ArrayList<SubtitleCue>()

    class CueHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    fun setSearchResults(results: List<SubtitleCue>) {
        // Old results are cleared first, so a new search replaces the rows and does not append to
        // them.
        cues.clear()
        cues.addAll(results)
        // The whole list is redrawn because the rows carry no per-item change information.
        notifyDataSetChanged()
    }

    fun reset() = setSearchResults(emptyList())

    // The same, under the names the Cast controls use.
    fun setResults(results: List<SubtitleCue>) = setSearchResults(results)
    fun clear() = reset()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CueHolder {
        val text = TextView(context)
        // 12dp is turned into pixels for this screen, so at a density of 2.0 the padding is 24 px
        // on each side.
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, context.resources.displayMetrics).toInt()
        text.setPadding(padding, padding, padding, padding)
        // Layout params are set here because the view is built without a parent layout, and the
        // full width makes the whole row tappable.
        text.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return CueHolder(text)
    }

    override fun onBindViewHolder(holder: CueHolder, position: Int) {
        val cue = cues[position]
        // The start time is in milliseconds, so 83500 shows as "1:23" and 3725000 as "1:02:05".
        holder.text.text = "${ClosestIndexFinder.formatTime(cue.startTime.toInt())}  ${cue.text}"
        holder.text.setOnClickListener { onCueClicked(cue) }
    }

    override fun getItemCount() = cues.size
}
