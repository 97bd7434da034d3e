/*
 * Shows a dialog listing saved user agents in a RecyclerView, where a radio button picks the agent
 * in use and a check box marks the agent whose id is stored. On confirm, the radio choice is
 * cached and the checked agent's id is saved through UserAgentManager. The first list row opens a
 * second dialog that adds a named agent to AppDatabase, using typed text or a spinner of stored
 * agents. Adding or deleting an agent calls loadAgentList, which builds a new adapter. The dialog
 * and its adapter share currentAgent, selectedAgent and selectedPosition, so selection survives
 * rebuilding the adapter.
 */
package unnamed

import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.AlertDialogWrapper
import com.jirbo.adcolony.R
import com.bratavex.android.utils.DialogHelper
import com.bratavex.android.utils.widgets.RecyclerViewLinearLayout
import com.bratavex.mirroring.bigscreen.UserAgentManager
import com.bratavex.mirroring.bigscreen.db.AppDatabase

class UserAgentDialog(private val context: Context) {

    interface OnAgentSelectedListener {
        fun onConfirm()
    }

    /**
     * Radio-button choice, starting from the cached agent; it is written back to the cache only
     * when the user confirms.
     */
    private var currentAgent: UserAgent? = UserAgentManager.getCachedUserAgent()
    /**
     * Check-box choice; it stays null until a check box changes, and while it is null the stored
     * id decides which box is ticked.
     */
    private var selectedAgent: UserAgent? = null
    /**
     * Adapter position of the row whose radio was last turned on, -1 until then; it lets the next
     * choice redraw that old row.
     */
    private var selectedPosition: Int = -1

    fun showAgentPicker(listener: OnAgentSelectedListener) {

        val customView =
            LayoutInflater.from(context).inflate(R.layout.dialog_user_agent, null)

        val builder = AlertDialogWrapper.Builder(context)
        builder.setCancelable(true)
        builder.setView(customView)
        val binding = DialogUserAgentBinding.bind(customView)
        binding.userAgentList.setLayoutManager(RecyclerViewLinearLayout(context))

        loadAgentList(binding.userAgentList)

        // The cache is set even when currentAgent is null, but an id is saved only when
        // selectedAgent is non-null; the listener runs after both writes.
        builder.setPositiveButton(com.connectsdk.R.string.confirm_dialog_button) { dialog: DialogInterface, which: Int ->
            UserAgentManager.setCachedUserAgent(currentAgent)
            selectedAgent?.let { UserAgentManager.saveUserAgentId(context, it.id) }
            listener.onConfirm()
        }

        // Cancelling writes nothing to UserAgentManager, though currentAgent and selectedAgent
        // keep any changes made while the dialog was open.
        builder.setNegativeButton(com.connectsdk.R.string.cancel_dialog_button) { dialog: DialogInterface, which: Int -> dialog.dismiss() }
        val dialog = builder.create()
        DialogHelper.setDefaultDialogWidthOnShow(dialog)
        dialog.show()
    }

    /**
     * An unchecked radio never clears the choice, so turning the old row off cannot overwrite the
     * agent the new row just set.
     */
    private fun setCurrentAgent(agent: UserAgent?, checked: Boolean) {
        if (checked) {
            currentAgent = agent
        }
    }

    /**
     * Opens the add-agent dialog; a successful add reloads the given list so the new agent appears
     * in the picker.
     */
    private fun openSpinnerDialog(userAgentList: RecyclerView) {
        val customView =
            LayoutInflater.from(context).inflate(R.layout.dialog_user_agent_add, null)
        val spinner = customView.findViewById<AppCompatSpinner>(R.id.common_user_agent_spinner)

        val builder = AlertDialogWrapper.Builder(context)
        builder.setCancelable(true)
        builder.setTitle(R.string.Base_Theme_AppCompat_CompactMenu)
        builder.setView(customView)
        val nameInput = customView.findViewById<TextView>(R.id.agent_name)
        val uaInput = customView.findViewById<TextView>(R.id.agent_user_agent)
        // Both fields must be non-empty before anything is stored; the check looks at the
        // untrimmed text, and trimming happens afterwards.
        builder.setPositiveButton(com.sollano.adsforcast.R.string.Base_TextAppearance_Material3_LabelLarge) { dialogInterface: DialogInterface, i: Int ->
            if (!TextUtils.isEmpty(nameInput.getText()) && !TextUtils.isEmpty(
                    uaInput.getText()
                )
            ) {
                val name = nameInput.getText().toString().trim()
                val userAgentStr = uaInput.getText().toString().trim()
                AppDatabase.addUserAgent(name, userAgentStr, true)
                loadAgentList(userAgentList)
            }
        }
        builder.setNegativeButton(com.connectsdk.R.string.cancel_dialog_button) { dialog: DialogInterface, which: Int -> dialog.dismiss() }

        // "None" takes spinner index 0, so each name sits one place after its agent in
        // commonAgents; with two stored agents the spinner shows three entries.
        val commonAgents: MutableList<UserAgent> = AppDatabase.getUserAgents()
        val names: MutableList<String?> = ArrayList<String?>()
        names.add("None")
        for (ua in commonAgents) {
            names.add(ua.name)
        }

        val adapter = ArrayAdapter<String?>(context, android.R.layout.simple_spinner_item, names)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        spinner.onItemSelectedListener =
            AgentSpinnerListener(nameInput, uaInput, commonAgents)

        val dialog = builder.create()
        dialog.show()
    }

    /**
     * A new list and adapter are built on every call, with the default agent first when one
     * exists, so row state comes again from the dialog's fields.
     */
    private fun loadAgentList(userAgentList: RecyclerView) {
        val savedAgents: MutableList<UserAgent> = AppDatabase.getUserAgents()
        val defaultAgent = UserAgent.default
        if (defaultAgent != null) {
            savedAgents.add(0, defaultAgent)
        }
        val adapter = UserAgentAdapter(savedAgents, userAgentList)
        userAgentList.setAdapter(adapter)
    }

    /**
     * Row 0 is the add row and rows 1 to n show agents 0 to n-1; for example, three agents give
     * four rows.
     */
    private inner class UserAgentAdapter(agents: List<UserAgent>, userAgentList: RecyclerView) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val agents: List<UserAgent>
        val recyclerView: RecyclerView

        /**
         * The stored id is read once, when the adapter is built, and ticks a row's check box only
         * until selectedAgent is set.
         */
        private var selectedAgentId: Long

        init {
            this.agents = agents
            this.recyclerView = userAgentList
            selectedAgentId = UserAgentManager.getStoredUserAgentId(context)
        }

        override fun getItemCount(): Int {
            // The extra count is for the add row, so an empty agent list still shows one row.
            return agents.size + 1
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            if (viewType == 0) {
                val view: View =
                    LayoutInflater.from(context).inflate(R.layout.add_agent_item, parent, false)
                return AddAgentViewHolder(view)
            } else {
                val view: View =
                    LayoutInflater.from(context).inflate(R.layout.user_agent_item, parent, false)
                return AgentViewHolder(view)
            }
        }

        override fun getItemViewType(position: Int): Int {
            if (position == 0) return 0
            return 1
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
            if (getItemViewType(i) == 0) {
                return
            }
            val agent: UserAgent = getAgentAt(i)
            val agentHolder = holder as AgentViewHolder
            agentHolder.binding.radioButton.setTag(agent)

            if (agent == null) AppUtils.logException(Exception("Agent is null but shouldn't be. Position " + i + " and items " + getItemCount()))

            // Views are recycled, so each bind sets the radio and its indicators from
            // currentAgent; the delete control appears only when the current agent is custom.
            if (agent != null && agent == currentAgent) {
                agentHolder.binding.radioButton.setChecked(true)
                agentHolder.binding.selectedIndicator.setVisibility(View.VISIBLE)
                if (agent.custom) {
                    agentHolder.binding.deleteContainer.setVisibility(View.VISIBLE)
                } else {
                    agentHolder.binding.deleteContainer.setVisibility(View.GONE)
                }
            } else {
                agentHolder.binding.radioButton.setChecked(false)
                agentHolder.binding.selectedIndicator.setVisibility(View.GONE)
                agentHolder.binding.deleteContainer.setVisibility(View.GONE)
            }
            agentHolder.binding.nameText.setText(agent.name)
            // setChecked fires the check-box listener from AgentViewHolder when the state changes,
            // so ticking the stored agent's box here also sets selectedAgent.
            if (agent.id == selectedAgentId && selectedAgent == null) {
                agentHolder.binding.useCheckBox.setChecked(true)
            } else {
                agentHolder.binding.useCheckBox.setChecked(selectedAgent != null && selectedAgent == agent)
            }
        }

        // Position 0 is the "add" row, so agents are shifted by one
        private fun getAgentAt(i: Int): UserAgent {
            return if (i == 0) UserAgent(-1, "", "", true) else agents.get(i - 1)
        }

        inner class AgentViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            val binding: UserAgentItemBinding = UserAgentItemBinding.bind(itemView)

            init {
                // Every change updates currentAgent at once, but the redraw is posted, so
                // notifyItemChanged runs outside this callback, which can fire during a bind.
                binding.radioButton.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(
                        buttonView: CompoundButton,
                        isChecked: Boolean
                    ) {
                        val pos = adapterPosition
                        setCurrentAgent(getAgentAt(pos), isChecked)
                        buttonView.post(Runnable {
                            if (!isChecked) return@Runnable

                            // The old row is redrawn so its radio clears; moving from row 2 to row
                            // 4 redraws both rows and sets selectedPosition to 4.
                            if (selectedPosition >= 0) notifyItemChanged(selectedPosition)
                            notifyItemChanged(pos)
                            selectedPosition = pos
                        })
                    }
                })
                // Tapping the row or the name only ever checks the radio, never unchecks it.
                val radioClickListener =
                    View.OnClickListener { view -> binding.radioButton.setChecked(true) }
                binding.rowLayout.setOnClickListener(radioClickListener)
                binding.nameText.setOnClickListener(radioClickListener)

                binding.useCheckBox.setOnCheckedChangeListener(object :
                    CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(
                        buttonView: CompoundButton,
                        isChecked: Boolean
                    ) {
                        // Unchecking the selected agent's box falls back to UserAgent.default
                        // rather than null, so confirm still saves an id whenever a default
                        // exists.
                        val agent = getAgentAt(adapterPosition)
                        if (isChecked) {
                            selectedAgent = agent
                        } else if (agent == selectedAgent) {
                            selectedAgent = UserAgent.default
                        }
                    }
                })
                binding.deleteButton.setOnClickListener(View.OnClickListener { view: View? ->
                    val agent = getAgentAt(adapterPosition)
                    // Deleting the selected agent, or the one in use, moves that choice to the
                    // first listed agent, which is the default agent when one exists.
                    if (agent.id == selectedAgent?.id) {
                        selectedAgent = agents.get(0)
                    }
                    if (agent == currentAgent) currentAgent = agents.get(0)

                    // After the database delete, the list is rebuilt so that rows and positions
                    // match the stored agents.
                    AppDatabase.deleteUserAgent(agent.id)
                    loadAgentList(recyclerView)
                })
            }
        }

        inner class AddAgentViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {

            init {
                AddAgentItemBinding.bind(itemView)
                // The add dialog gets this adapter's RecyclerView, so that view is the list it
                // reloads after an add.
                itemView.setOnClickListener(View.OnClickListener { view: View? -> openSpinnerDialog(recyclerView) })
            }
        }
    }

    companion object {
    }
}
