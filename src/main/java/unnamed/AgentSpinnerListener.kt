package unnamed

import android.view.View
import android.widget.AdapterView
import android.widget.TextView

/** Fills the name and agent fields from the common agent picked; position 0 is "None". */
class AgentSpinnerListener(private val nameInput: TextView, private val uaInput: TextView, private val agents: List<UserAgent>) :
    AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (position > 0 && position <= agents.size) {
            val agent = agents[position - 1]
            nameInput.text = agent.name
            uaInput.text = agent.userAgentString
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
