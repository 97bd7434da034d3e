/*
 * Lists the keys of an answers map as string resource ids in a RecyclerView. Tapping a row
 * dismisses the dialog and passes the value mapped to that row's key to the answer listener. The
 * same key list drives the row text, the item count and the click lookup.
 */
package unnamed

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bratavex.android.utils.DialogHelper
import com.bratavex.mirroring.util.connectsdkhelper.R

/**
 * [RecyclerView] adapter for the list of answers in the Troubleshooter dialog
 */
class AnswerListAdapter(private val activity: Activity, val dialog: Dialog, val troubleshooterAnswerSelectedListener: TroubleshooterDialogs.AnswerSelectedListener, private val answers: Map<Int, Int>) : RecyclerView.Adapter<AnswerListAdapter.AnswerViewHolder>() {
    /**
     * The keys are copied once, in the map's iteration order, so each row position keeps pointing
     * at the same key for the life of this adapter.
     */
    private val keys: ArrayList<Int> = ArrayList(answers.keys)

    override fun onBindViewHolder(holder: AnswerViewHolder, position: Int) {
        // setText(Int) treats the key as a string resource id, so the row shows that resource's
        // text rather than the number.
        holder.answerText.setText(keys[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnswerViewHolder {
        val view = activity.layoutInflater.inflate(R.layout.connect_troubleshooting_answer_item, parent, false)
        return AnswerViewHolder(view)
    }

    override fun getItemCount() = keys.size

    inner class AnswerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val answerText: TextView = itemView.findViewById(R.id.answer_text)

        init {
            itemView.setOnClickListener {
                DialogHelper.dismissDialogAsyncIfNonNull(dialog)
                answers[keys[adapterPosition]]?.let { answer ->
                    troubleshooterAnswerSelectedListener.onAnswerSelected(dialog, answer)
                }
            }
        }
    }
}
