/*
 * Builds and runs a modal dialog that controls phone audio playback and, alongside it, the volume
 * of the cast device. showDialog inflates the layout, wires every control, and defers listener
 * registration to the show callback (onDialogShown), while the dismiss callback (onDialogDismiss)
 * unregisters both listeners and clears the shared fields. Skip buttons feed two RxJava subjects
 * that preview the accumulated step in a toast and then seek once. A one-second self-posting loop
 * in updatePositionLabel keeps the position label fresh and fills the audio track spinner once per
 * playback. All mutable state lives in this singleton object, so it serves one dialog at a time.
 */
package unnamed

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.connectsdk.core.MediaInfo
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.service.DeviceService
import com.connectsdk.service.capability.MediaControl
import com.connectsdk.service.capability.MediaPlayer
import com.connectsdk.service.command.ServiceCommandError
import com.google.android.exoplayer2.Format
import com.google.android.material.textfield.TextInputLayout
import com.bratavex.android.utils.DialogHelper
import com.bratavex.mirroring.util.connectsdkhelper.R
import com.bratavex.mirroring.util.connectsdkhelper.control.CastController
import com.bratavex.mirroring.util.connectsdkhelper.control.MediaListener
import unnamed.PhoneAudioPlayer.PhoneAudioListener

import java.util.Locale
import java.util.concurrent.TimeUnit
import io.reactivex.Notification
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

/**
 * Singleton holding the dialog's shared state; fields are reset by showDialog, onDialogDismiss and
 * the skip handlers rather than per instance.
 */
object PlayerDialogHelper {
   private val logTag = PlayerDialogHelper::class.java.simpleName
   /**
    * Obtained once when the object initialises and reused for every dialog; getCastManager exposes
    * the same instance.
    */
   private val castManager = CastController.getInstance(null)
   /**
    * Set in onDialogShown and cleared in onDialogDismiss; while non-null it is registered with
    * PhoneAudioPlayer.
    */
   private var mediaListener: PhoneAudioListener? = null
   private var castListener: MediaListener? = null
   /**
    * Tap counters for the current skip burst; each tick increments one, and the matching finish
    * handler resets it to 0 once the debounce fires.
    */
   private var upSteps = 0
   private var downSteps = 0
   /**
    * Kept so that a newer toast can cancel the one still showing; nulled after each burst
    * completes.
    */
   private var toast: Toast? = null
   /**
    * Guards populateAudioTracks so the spinner is filled once per playback; reset by showDialog
    * and whenever setOnOffState sees the player inactive.
    */
   private var tracksLoaded = false

   /**
    * Enables the cast bar only when the cast controller reports volume control, and a negative
    * phone volume percent is shown as 0 rather than passed to the bar.
    */
   private fun updateVolumeBars(context: Context, phoneVolumeBar: SeekBar, castVolumeBar: SeekBar) {
      if (castManager.canControlVolume()) {
         castVolumeBar.isEnabled = true
         setCastBarProgress(castVolumeBar)
      } else {
         castVolumeBar.isEnabled = false
      }

      val v = PhoneAudioPlayer.getVolumePercent(context)
      phoneVolumeBar.progress = if (v < 0) 0 else v
   }

   @JvmStatic
   fun showDialog(activity: Activity) {
      // Cleared so that the track spinner is rebuilt for this dialog even if tracks were loaded in
      // an earlier one.
      tracksLoaded = false
      val scrollView = activity.layoutInflater.inflate(R.layout.x, null)
      // This value is read before onDialogShown replaces mediaListener; the dialog registers and
      // removes the listener onDialogShown creates.
      val localMediaListener = mediaListener
      // The dismiss listener reads the mediaListener field at dismiss time, which by then holds
      // the listener created in onDialogShown.
      val dialog = MaterialDialog.Builder(activity)
         .customView(scrollView, false)
         .positiveText(R.string.k0)
         .onPositive { materialDialog: MaterialDialog, which: DialogAction -> this.dismissDialog(materialDialog, which) }
         .dismissListener { onDialogDismiss(mediaListener, it) }
         .build()
      val scrollContainer = scrollView.findViewById<NestedScrollView>(R.id.D2)
      val onStateLabel = scrollView.findViewById<TextView>(R.id.E1)
      val playerSwitch = scrollView.findViewById<SwitchCompat>(R.id.G1)
      val button = scrollView.findViewById<Button>(R.id.m)
      val input = scrollView.findViewById<TextInputLayout>(R.id.o1)
      val manualTimeEntry = scrollView.findViewById<EditText>(R.id.p1)
      val positionLabel = scrollView.findViewById<TextView>(R.id.t0)
      val phoneVolume = scrollView.findViewById<SeekBar>(R.id.Q1)
      // Only user drags change the phone volume; programmatic progress updates from
      // syncPhoneVolume have fromUser false, so they do not echo back.
      phoneVolume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
         override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) {
               PhoneAudioPlayer.setVolumePercent(activity, progress)
            }
         }

         override fun onStartTrackingTouch(seekBar: SeekBar) {}
         override fun onStopTrackingTouch(seekBar: SeekBar) {}
      })
      val castVolume = scrollView.findViewById<SeekBar>(R.id.c0)
      // Same fromUser filter as the phone bar, so setCastBarProgress updates driven by the cast
      // device do not send a volume command back.
      castVolume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
         override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) {
               // Progress goes to setVolumeLevel unchanged, with null as the second argument.
               getCastManager().setVolumeLevel(progress, null)
            }
         }

         override fun onStartTrackingTouch(seekBar: SeekBar) {}
         override fun onStopTrackingTouch(seekBar: SeekBar) {}
      })
      val languageLabel = scrollView.findViewById<TextView>(R.id.h1)
      val tracksSpinner = scrollView.findViewById<AppCompatSpinner>(R.id.t)
      // Hidden until populateAudioTracks finds more than one track to choose from.
      tracksSpinner.visibility = View.GONE
      languageLabel.visibility = View.GONE
      setOnOffState(onStateLabel)
      bindTabClicks(scrollView, R.id.s, R.id.r, R.id.q, R.id.p)
      // Simulating a tap on this option stores it as the container's tag, so a step value exists
      // before the first skip button press.
      scrollView.findViewById<View>(R.id.r).callOnClick()
      val customView = scrollView.findViewById<View>(R.id.a0)
      // Each emitted value is one tap; only the count of items in each buffer matters, never their
      // Boolean value.
      val audioIncrement = PublishSubject.create<Boolean>()
      val audioDecrement = PublishSubject.create<Boolean>()
      // Every tap previews the accumulated step; taps are collected until 500 ms pass without one, then seek once
      audioIncrement
         .doOnEach { ev: Notification<Boolean>? -> onIncrementTick(customView, activity, ev) }
         .buffer(audioIncrement.debounce(500L, TimeUnit.MILLISECONDS))
         .observeOn(AndroidSchedulers.mainThread())
         .subscribe {
            onIncrementFinished(
               customView,
               positionLabel,
               onStateLabel,
               dialog,
               tracksSpinner,
               languageLabel,
               (it as? List<*>)!!
            )
         }
      // Mirrors the increment pipeline with its own counter and a negative seek; the debounce runs
      // off the main thread, so observeOn moves the seek and label update back to it.
      audioDecrement
         .doOnEach { ev: Notification<Boolean>? -> onDecrementTick(customView, activity, ev) }
         .buffer(audioDecrement.debounce(500L, TimeUnit.MILLISECONDS))
         .observeOn(AndroidSchedulers.mainThread())
         .subscribe {
            onDecrementFinished(
               customView,
               positionLabel,
               onStateLabel,
               dialog,
               tracksSpinner,
               languageLabel,
               (it as? List<*>)!!
            )
         }
      // One listener serves both skip buttons; onDirectionClick routes by view id.
      val directionClickListener = View.OnClickListener { v: View ->
         onDirectionClick(customView, audioDecrement, audioIncrement, v)
      }
      val fastForward = scrollView.findViewById<View>(R.id.Z1)
      fastForward.setOnClickListener(directionClickListener)
      val rewind = scrollView.findViewById<View>(R.id.w1)
      rewind.setOnClickListener(directionClickListener)
      // Registered before isChecked is set below, so setting the initial state also runs
      // onSwitchChanged, starting nothing because of its isPlayerActive check.
      playerSwitch.setOnCheckedChangeListener { switch, isChecked ->
         onSwitchChanged(
            activity,
            positionLabel,
            onStateLabel,
            dialog,
            tracksSpinner,
            languageLabel,
            scrollContainer,
            switch,
            isChecked
         )
      }
      // An alpha of 1.0 with children enabled marks an active player, and 0.54 with children
      // disabled marks an inactive one, matching onSwitchChanged.
      val isActive = PhoneAudioPlayer.isPlayerActive
      playerSwitch.isChecked = isActive
      if (isActive) {
         setScrollState(scrollContainer, true, 1.0f)
      } else {
         setScrollState(scrollContainer, false, 0.54f)
      }

      // Seeks back to the player's start position without touching the switch or the labels.
      button.setOnClickListener { onButtonClick(it) }
      // Minutes typed into the field are applied as a seek when onManualKey consumes the key.
      manualTimeEntry.setOnKeyListener { v: View, keyCode: Int, event: KeyEvent ->
         onManualKey(
            manualTimeEntry,
            input,
            activity,
            v,
            keyCode,
            event
         )
      }
      // The dialog is shown only for a live activity; otherwise nothing is registered, and the
      // subjects and listeners built above are simply left unused.
      if (UiUtils.isActivityAlive(activity)) {
         dialog.setOnShowListener { di: DialogInterface ->
            onDialogShown(
               localMediaListener,
               positionLabel,
               onStateLabel,
               dialog,
               tracksSpinner,
               languageLabel,
               activity,
               phoneVolume,
               castVolume,
               di
            )
         }
         DialogHelper.tryShowDialog(dialog, activity)
      }
   }

   private fun dismissDialog(dialog: MaterialDialog, which: DialogAction) {
      dialog.dismiss()
   }

   /**
    * Removing both listeners and nulling the fields stops callbacks into views of a closed dialog
    * and lets the next showDialog register fresh ones.
    */
   private fun onDialogDismiss(localMediaListener: PhoneAudioListener?, di: DialogInterface?) {
      if (localMediaListener != null) {
         PhoneAudioPlayer.removeListener(localMediaListener)
         mediaListener = null
      }

      val listener = castListener
      if (listener != null) {
         castManager.removeConsumer(listener)
         castListener = null
      }
   }

   /**
    * Handles only key code 66, regardless of the event action, and returns true so the field does
    * not process that key itself; any other key returns false. Example: "1.5" seeks to 1.5 × 60 ×
    * 1000 = 90000 ms, while "abc" or an empty field shows the error text and does not seek.
    */
   private fun onManualKey(
      manualTimeEntry: EditText,
      input: TextInputLayout,
      activity: Activity,
      v: View,
      keyCode: Int,
      event: KeyEvent
   ): Boolean {
      if (event.keyCode == 66) {
         val text = manualTimeEntry.text.toString().trim { it <= ' ' }
         if (!TextUtils.isEmpty(text)) {
            try {
               // The entry is in minutes; seek expects milliseconds
               val minuteTime = text.toDouble() * 60.0 * 1000.0
               PhoneAudioPlayer.seekTo(minuteTime.toLong())
               input.error = null
            } catch (e: NumberFormatException) {
               Log.w(logTag, e)
               input.error = activity.getString(R.string.g1)
            }
         } else {
            input.error = activity.getString(R.string.g1)
         }

         return true
      }

      return false
   }

   /**
    * Runs once the dialog is on screen, so it is the point where playback and cast callbacks
    * begin; onDialogDismiss undoes each registration made here.
    */
   private fun onDialogShown(
      localMediaListener: PhoneAudioListener?,
      positionLabel: TextView,
      onStateLabel: TextView,
      dialog: Dialog,
      tracksSpinner: AppCompatSpinner,
      languageLabel: TextView,
      activity: Activity,
      phoneVolumeBar: SeekBar,
      castVolumeBar: SeekBar,
      di: DialogInterface?
   ) {
      // Playback start refreshes the label without retrying, since the label's own one-second loop
      // takes over while the dialog is showing.
      mediaListener = object : PhoneAudioListener {
         override fun onPlaybackStarted() {
            updatePositionLabel(
               positionLabel,
               onStateLabel,
               dialog,
               false,
               0,
               tracksSpinner,
               languageLabel
            )
            syncPhoneVolume(activity, phoneVolumeBar)
         }

         // The error may arrive off the UI thread, so it is posted there before any view is
         // touched; the label is refreshed and an error dialog shows the exception's text.
         override fun onError(error: Exception) {
            UiUtils.runOnUiThread {
               this.showPlaybackError(
                  positionLabel,
                  onStateLabel,
                  dialog,
                  tracksSpinner,
                  languageLabel,
                  activity,
                  error
               )
            }
         }

         override fun onVolumeChanged() {
            syncPhoneVolume(activity, phoneVolumeBar)
         }

         private fun showPlaybackError(
            positionLabel: TextView,
            onStateLabel: TextView,
            dialog: Dialog,
            tracksSpinner: AppCompatSpinner,
            languageLabel: TextView,
            activity: Activity,
            error: Exception?
         ) {
            updatePositionLabel(positionLabel, onStateLabel, dialog, false, 0, tracksSpinner, languageLabel)
            val title = activity.getString(R.string.U0)
            DialogHelper.showErrorDialogAsync(activity, title, error.toString(), null)
         }
      }
      // Copied to a local value so the null check and addListener see the same reference.
      val shownListener = mediaListener
      if (shownListener != null) {
         PhoneAudioPlayer.addListener(shownListener)
      }

      // Starts the one-second position loop if the player is already active.
      updatePositionLabel(positionLabel, onStateLabel, dialog, false, 0, tracksSpinner, languageLabel)
      DialogHelper.setDefaultDialogWidth(dialog)
      // Hardware volume keys pressed while the dialog has focus adjust phone volume instead of
      // going to the activity.
      dialog.setOnKeyListener { dialogInterface, keyCode, event -> onVolumeKey(activity, dialogInterface, keyCode, event) }
      updateVolumeBars(activity, phoneVolumeBar, castVolumeBar)
      // Stored in castListener so onDialogDismiss can remove this same instance from the cast
      // controller.
      val volumeListener = CastVolumeListener(castVolumeBar)
      castListener = volumeListener
      castManager.addConsumer(volumeListener)
   }

   /**
    * Only events with action 0 are handled. Key code 24 raises and 25 lowers the phone volume by
    * one step, and returning true consumes the key; anything else returns false and falls through
    * to the dialog's default handling.
    */
   private fun onVolumeKey(activity: Activity, dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
      if (event.action == 0) {
         if (keyCode == 24) {
            PhoneAudioPlayer.adjustVolume(activity, 1)
            return true
         }

         if (keyCode == 25) {
            PhoneAudioPlayer.adjustVolume(activity, -1)
            return true
         }
      }

      return false
   }

   /**
    * The step comes from the selected option view's String tag. The preview shows step × taps
    * truncated to three decimals; for example, a step of 0.1 after three taps gives
    * 0.30000000000000004, then 300, then 0.3, and the toast shows "+0.3".
    */
   private fun onIncrementTick(view: View, activity: Activity, event: Notification<Boolean>?) {
      ++upSteps
      val step = readTagValue(view.tag as View) * 1.0
      val timeDelta = (step * upSteps.toDouble())
      val seconds = (timeDelta * 1000.0).toInt().toDouble() / 1000.0
      showToast(activity, "+$seconds")
   }

   /**
    * results.size is the number of taps buffered before the 500 ms pause. Example: a step of 0.5
    * and 3 taps gives 3 × (0.5 × 1000).toInt() = 1500 ms forward.
    */
   private fun onIncrementFinished(
      view: View,
      positionLabel: TextView,
      onStateLabel: TextView,
      dialog: Dialog,
      tracksSpinner: AppCompatSpinner,
      languageLabel: TextView,
      results: List<*>
   ) {
      upSteps = 0
      val step = readTagValue(view.tag as View) * 1
      // Each tap's step is truncated to whole milliseconds before multiplying, so the seek can
      // differ slightly from the previewed sum.
      val timeDelta = results.size * (step * 1000).toInt()
      PhoneAudioPlayer.seekRelative(timeDelta.toLong())
      updatePositionLabel(positionLabel, onStateLabel, dialog, false, 0, tracksSpinner, languageLabel)
      // The last preview toast is left to expire on its own; the next burst starts a new one
      // without cancelling it.
      toast = null
   }

   /**
    * Same preview as onIncrementTick with its own counter and a minus prefix; the value shown is
    * the positive magnitude.
    */
   private fun onDecrementTick(view: View, activity: Activity, event: Notification<Boolean>?) {
      ++downSteps
      val step = readTagValue(view.tag as View) * 1.0
      val timeDelta = (step * downSteps.toDouble())
      val seconds = (timeDelta * 1000.0).toInt().toDouble() / 1000.0
      showToast(activity, "-$seconds")
   }

   private fun onDecrementFinished(
      view: View,
      positionLabel: TextView,
      onStateLabel: TextView,
      dialog: Dialog,
      tracksSpinner: AppCompatSpinner,
      languageLabel: TextView,
      results: List<*>
   ) {
      downSteps = 0
      // Negating the step makes seekRelative move backwards; for example, a step of 2 and 4 taps
      // seeks by 4 × -2000 = -8000 ms.
      val step = readTagValue(view.tag as View) * -1
      val timeDelta = results.size * (step * 1000).toInt()
      PhoneAudioPlayer.seekRelative(timeDelta.toLong())
      updatePositionLabel(positionLabel, onStateLabel, dialog, false, 0, tracksSpinner, languageLabel)
      toast = null
   }

   private fun onDirectionClick(
      view: View,
      audioDecrement: PublishSubject<Boolean>,
      audioIncrement: PublishSubject<Boolean>,
      v: View
   ) {
      // Fails when no step option has been selected yet
      view.tag as View
      // The rewind button feeds the decrement subject; any other view wired to this listener
      // counts as forward.
      if (v.id == R.id.w1) {
         audioDecrement.onNext(true)
      } else {
         audioIncrement.onNext(true)
      }
   }

   /**
    * Turning on starts the player only if it is not already active, then asks for a retrying label
    * refresh, so the label keeps polling for up to 30 seconds while playback comes up. Turning off
    * stops playback and dims and disables the controls.
    */
   private fun onSwitchChanged(
      activity: Activity,
      positionLabel: TextView,
      onStateLabel: TextView,
      dialog: Dialog,
      tracksSpinner: AppCompatSpinner,
      languageLabel: TextView,
      scrollContainer: NestedScrollView,
      switch: CompoundButton?,
      isChecked: Boolean
   ) {
      if (isChecked) {
         if (!PhoneAudioPlayer.isPlayerActive) {
            PhoneAudioPlayer.start(activity)
         }

         updatePositionLabel(positionLabel, onStateLabel, dialog, true, 0, tracksSpinner, languageLabel)
         setScrollState(scrollContainer, true, 1.0f)
      } else {
         PhoneAudioPlayer.stop()
         setScrollState(scrollContainer, false, 0.54f)
      }
   }

   /**
    * Called from the button's click listener; the view argument is not used.
    */
   private fun onButtonClick(it: View) {
      PhoneAudioPlayer.seekToStartPosition()
   }

   /**
    * Cancelling the previous toast lets each tap replace the preview at once instead of queueing
    * toasts.
    */
   private fun showToast(ctx: Context, msg: String) {
      if (toast != null) {
         toast!!.cancel()
      }

      toast = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT)
      toast?.show()
   }

   /**
    * The controller's volume is scaled by 100 and truncated; for example, 0.357 becomes progress
    * 35.
    */
   private fun setCastBarProgress(castVolumeBar: SeekBar) {
      val v = castManager.volume
      castVolumeBar.progress = (v * 100).toInt()
   }

   /**
    * Called from player callbacks to mirror volume changes; negative percentages are clamped to 0.
    */
   private fun syncPhoneVolume(context: Context, phoneVolumeBar: SeekBar) {
      val v = PhoneAudioPlayer.getVolumePercent(context)
      phoneVolumeBar.progress = if (v < 0) 0 else v
   }

   // Highlights the tapped step option and stores it as the container's tag
   private fun bindTabClicks(root: View, vararg tabIds: Int) {
      // The container's tag holds the selected option view itself, and readTagValue later reads
      // that view's own String tag as the step size.
      val containerView = root.findViewById<View>(R.id.a0)
      val ids = tabIds
      val count = tabIds.size

      for (index in 0 until count) {
         val tabId = ids[index]
         val tabView = root.findViewById<View>(tabId)
         tabView.setOnClickListener { v: View ->
            for (otherIndex in tabIds.indices) {
               val otherId = tabIds[otherIndex]
               val tab = root.findViewById<View>(otherId)
               if (otherId == v.id) {
                  // Exactly one tab gets the highlight colour and all others the default colour,
                  // so the tag and the highlight stay in step.
                  containerView.tag = v
                  tab.setBackgroundColor(ContextCompat.getColor(root.context, R.color.i))
               } else {
                  tab.setBackgroundColor(ContextCompat.getColor(root.context, R.color.d))
               }
            }
         }
      }
   }

   /**
    * Continuation for the active loop; it passes isRetry false, so it reschedules only while the
    * dialog shows and the player is active.
    */
   private fun retryRefresh(
      positionLabel: TextView,
      onStateLabel: TextView,
      dialog: Dialog?,
      tracksSpinner: AppCompatSpinner,
      languageLabel: TextView
   ) {
      updatePositionLabel(positionLabel, onStateLabel, dialog, false, 0, tracksSpinner, languageLabel)
   }

   /**
    * Continuation for the retry path; each call raises retryIdx by one until updatePositionLabel
    * stops at 30.
    */
   private fun retryRefreshIncremented(
      positionLabel: TextView,
      onStateLabel: TextView,
      dialog: Dialog?,
      isRetry: Boolean,
      retryIdx: Int,
      tracksSpinner: AppCompatSpinner,
      languageLabel: TextView
   ) {
      updatePositionLabel(positionLabel, onStateLabel, dialog, isRetry, retryIdx + 1, tracksSpinner, languageLabel)
   }

   /**
    * Builds the spinner only when the player is playing and offers more than one choice: several
    * track groups, or one group with several formats.
    */
   fun populateAudioTracks(tracksSpinner: AppCompatSpinner, languageLabel: TextView) {
      // tracksLoaded is set before the group check, so even a single-track playback is not scanned
      // again until the flag is reset.
      if (!tracksLoaded && PhoneAudioPlayer.isPlaying) {
         val initialAudioTracks = PhoneAudioPlayer.trackGroups
         tracksLoaded = true
         if (initialAudioTracks != null && (initialAudioTracks.length > 1 || initialAudioTracks.length == 1 && initialAudioTracks[0].length > 1)) {
            val trackSelectionArray = PhoneAudioPlayer.trackSelections
            val selectedFormats = mutableListOf<Format>()
            // Collects the formats currently selected that carry a non-empty language; these
            // decide which spinner entry starts selected.
            if (trackSelectionArray != null && trackSelectionArray.length > 0) {
               val selectionCount = trackSelectionArray.length

               for (selectionIndex in 0 until selectionCount) {
                  val trackSelection = trackSelectionArray[selectionIndex]
                  if (trackSelection != null && trackSelection.length() > 0) {
                     val selectedCount = trackSelection.length()

                     for (selectedIndex in 0 until selectedCount) {
                        val selectedFormat = trackSelection.getFormat(selectedIndex)
                        if (selectedFormat != null && !TextUtils.isEmpty(selectedFormat.language)) {
                           selectedFormats.add(selectedFormat)
                        }
                     }
                  }
               }
            }

            // audioTracks and formatsR are filled in parallel, so spinner position i maps to
            // formatsR[i] inside AudioTrackSelectedListener.
            val audioTracks = mutableListOf<String>()
            var defaultPos = -1
            val formatsR = mutableListOf<Format>()
            if (initialAudioTracks.length > 0) {
               val groupCount = initialAudioTracks.length

               for (groupIndex in 0 until groupCount) {
                  val track = initialAudioTracks[groupIndex]
                  val trackLength = track.length
                  if (trackLength > 0) {
                     val formatCount = track.length

                     for (formatIndex in 0 until formatCount) {
                        val format = track.getFormat(formatIndex)
                        val id = format.id
                        val mime = format.sampleMimeType
                        // Only formats with an id and a sample MIME type containing "audio",
                        // ignoring case, are listed; the id is the text shown.
                        if (id != null && mime != null && mime.lowercase(Locale.getDefault()).contains("audio")) {
                           audioTracks.add(id)
                           formatsR.add(format)
                           // If several listed formats are selected, the last one wins; for
                           // example, with formats a, b and c where only b is selected, defaultPos
                           // becomes 1.
                           if (selectedFormats.contains(format)) {
                              defaultPos = audioTracks.size - 1
                           }
                        }
                     }
                  }
               }
            }

            if (!audioTracks.isEmpty()) {
               val adapter = ArrayAdapter(tracksSpinner.context, R.layout.y, audioTracks)
               tracksSpinner.adapter = adapter
               tracksSpinner.visibility = View.VISIBLE
               languageLabel.visibility = View.VISIBLE
               tracksSpinner.setOnItemSelectedListener(AudioTrackSelectedListener(formatsR))
               // Position 0 is the spinner's initial selection, so only later positions need an
               // explicit setSelection.
               if (defaultPos > 0) {
                  tracksSpinner.setSelection(defaultPos)
               }
            }
         } else {
            // Reached only when the player is playing with a single choice or no groups; both
            // views stay hidden.
            tracksSpinner.visibility = View.GONE
            languageLabel.visibility = View.GONE
         }
      }
   }

   /**
    * Toggles every descendant's enabled state via UiUtils.setEnabledRecursive and sets the
    * container's alpha, so a dimmed panel also ignores input.
    */
   fun setScrollState(scrollContainer: ViewGroup, isOn: Boolean, alphaLevel: Float) {
      UiUtils.setEnabledRecursive(isOn, scrollContainer)
      scrollContainer.alpha = alphaLevel
   }

   /**
    * Parses the view's tag as a String holding a decimal number; a tag of another type or a
    * non-numeric string throws.
    */
   fun readTagValue(v: View): Double {
      val tag = v.tag as String
      return tag.toDouble()
   }

   // Refreshes the position every second while the dialog shows; otherwise retries up to 30 times when asked
   fun updatePositionLabel(
      positionLabel: TextView,
      onStateLabel: TextView,
      dialog: Dialog?,
      isRetry: Boolean,
      retryIdx: Int,
      tracksSpinner: AppCompatSpinner,
      languageLabel: TextView
   ) {
      setOnOffState(onStateLabel)
      // With the dialog closed or hidden there is no steady loop; only a retrying caller keeps
      // polling, at one-second intervals.
      if (dialog == null || !dialog.isShowing) {
         if (!PhoneAudioPlayer.isPlayerActive) {
            positionLabel.visibility = View.GONE
         }

         // retryIdx counts up from the caller's value, so a start at 0 gives at most 30 further
         // attempts, ending at index 30.
         if (isRetry && retryIdx < 30) {
            positionLabel.postDelayed(
               { retryRefreshIncremented(positionLabel, onStateLabel, dialog, isRetry, retryIdx, tracksSpinner, languageLabel) },
               1000L
            )
         }

      } else if (PhoneAudioPlayer.isPlayerActive) {
         // The active loop posts retryRefresh every second for as long as the dialog shows and the
         // player stays active; once either condition fails, the loop ends, since retryRefresh
         // passes isRetry false.
         val position = PhoneAudioPlayer.position
         val positionText = SessionUtils.formatTime(position)
         positionLabel.text = positionLabel.context.getString(R.string.c0, positionText)
         positionLabel.visibility = View.VISIBLE
         positionLabel.postDelayed({ retryRefresh(positionLabel, onStateLabel, dialog, tracksSpinner, languageLabel) }, 1000L)
         populateAudioTracks(tracksSpinner, languageLabel)
      } else {
         if (!PhoneAudioPlayer.isPlayerActive) {
            positionLabel.visibility = View.GONE
         }

         if (isRetry && retryIdx < 30) {
            positionLabel.postDelayed(
               { retryRefreshIncremented(positionLabel, onStateLabel, dialog, isRetry, retryIdx, tracksSpinner, languageLabel) },
               1000L
            )
         }
      }
   }

   /**
    * Also resets tracksLoaded whenever the player is inactive, so the next playback rebuilds the
    * track spinner.
    */
   fun setOnOffState(textView: TextView) {
      val isPlayerActive = PhoneAudioPlayer.isPlayerActive
      textView.setText(if (isPlayerActive) R.string.D1 else R.string.C1)
      if (!isPlayerActive) {
         tracksLoaded = false
      }
   }

   @JvmStatic
   fun getCastManager(): CastController {
      return castManager
   }

   /**
    * Listens to the cast controller only to keep the cast volume bar in step; every other callback
    * is left without effect.
    */
   private class CastVolumeListener(private val castVolumeBar: SeekBar) : MediaListener {
      override fun onVolumeChanged() {
         setCastBarProgress(castVolumeBar)
      }

      override fun onMediaInfoChanged(currentMediaInfo: MediaInfo) {}
      override fun onPlaybackStoppedByUser() {}
      override fun onDeviceDisconnected(device: ConnectableDevice) {}
      override fun onPlaybackFailed(
         info: MediaInfo,
         position: Long,
         duration: Long,
         index: Int,
         payload: Any,
         mediaPlayer: MediaPlayer,
         reqId: Int
      ) {
      }

      override fun onPlaybackStarted(info: MediaInfo) {}
      override fun onDeviceConnected(device: ConnectableDevice, connectPayLoad: CastController.ConnectCallback) {}
      override fun onPlaybackError(
         info: MediaInfo,
         position: Long,
         duration: Long,
         index: Int,
         payload: Any,
         mediaPlayer: MediaPlayer,
         reqId: Int
      ) {
      }

      override fun onPlayStateChanged(status: MediaControl.PlayStateStatus) {}
      /**
       * Forwards the position to onPositionUpdate, whose body is empty, so position changes have
       * no visible effect here.
       */
      override fun onPositionChanged(l: Long?) {
         onPositionUpdate(l!!)
      }

      override fun onDurationChanged(duration: Long) {}
      fun onPositionUpdate(position: Long) {}
      override fun onPairingRequired(
         device: ConnectableDevice,
         service: DeviceService,
         pairingType: DeviceService.PairingType
      ) {
      }

      override fun onSeekCompleted() {}
      override fun onFailedToAutoPlay(device: ConnectableDevice) {}
      override fun onSubtitleLoadFailed(device: ConnectableDevice) {}
      override fun onConnectionFailed(device: ConnectableDevice, error: ServiceCommandError) {}
      override fun onFailedToGoFullScreen(device: ConnectableDevice) {}
   }
}
