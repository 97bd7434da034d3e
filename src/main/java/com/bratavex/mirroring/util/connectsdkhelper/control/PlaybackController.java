/*
 * Turns user playback actions into MediaControl commands on the owner's device. Most commands go
 * out with a CommandResponseListener, which asks the owner for a fresh play state on success and
 * shows a toast with the error code on failure. The skip methods first ask the owner for the
 * current position and then seek to a position shifted by a number of steps. refreshPlayState
 * toggles between play and pause, using the last known state or a freshly requested one. All
 * device access goes through the owner passed to the constructor.
 */
package com.bratavex.mirroring.util.connectsdkhelper.control;

import android.util.Log;
import android.widget.Toast;

import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.bratavex.mirroring.util.connectsdkhelper.R;

public class PlaybackController {
    private static final String logTag = "com.bratavex.mirroring.util.connectsdkhelper.control.t";
    private CastController owner;

    public PlaybackController(CastController controller) {
        this.owner = controller;
    }

    public void fastForward() {
        if (owner.isConnected()) {
            MediaControl mc = owner.getMediaControl();
            if (mc != null) {
                mc.fastForward(new CommandResponseListener());
            }
        }
    }

    /**
     * Unlike fastForward, pause and play do not check the connection, and they request the
     * position even when there is no media control.
     */
    public void pause() {
        MediaControl mc = owner.getMediaControl();
        if (mc != null) {
            mc.pause(new CommandResponseListener());
        }
        owner.requestPosition(null);
    }

    public void play() {
        MediaControl mc = owner.getMediaControl();
        if (mc != null) {
            mc.play(new CommandResponseListener());
        }
        owner.requestPosition(null);
    }

    public void rewind() {
        if (owner.isConnected()) {
            MediaControl mc = owner.getMediaControl();
            if (mc != null) mc.rewind(new CommandResponseListener());
        }
    }

    /**
     * Skip backward by the configured backward step, the given number of times.
     *
     * @param interval Number of steps to skip.
     */
    public void skipBackward(final int interval) {
        if (owner.isConnected()) {
            owner.requestPosition(new MediaControl.PositionListener() {
                @Override
                public void onSuccess(Long object) {
                    // The step is getHostIndex() times 1000, multiplied by interval, and the
                    // result is clamped at 0. For example, at 30000 with getHostIndex() returning
                    // 10 and interval 2, the target is 30000 - 20000 = 10000. Starting from 5000,
                    // it would become 0.
                    long expectedPosition = object - (owner.getHostIndex() * 1000 * interval);
                    if (expectedPosition < 0) {
                        expectedPosition = 0;
                    }
                    owner.seekTo((int) expectedPosition);
                }

                @Override
                public void onError(ServiceCommandError error) {
                    showError(error);
                }
            });
        }
    }

    /**
     * Skip forward by the configured forward step, the given number of times.
     *
     * @param interval Number of steps to skip.
     */
    public void skipForward(final int interval) {
        Log. w( logTag, "SKIP");
        if (owner.isConnected()) {
            Log.w( logTag, "SKIP connected");
            owner.requestPosition(new MediaControl.PositionListener() {

                @Override
                public void onSuccess(Long object) {
                    Log.w( logTag, "SKIP pos " + object);
                    // The step is getHostPort() times 1000, multiplied by interval. For example,
                    // at 30000 with getHostPort() returning 10 and interval 3, the target is 30000
                    // + 30000 = 60000.
                    int intervalToSkip = owner.getHostPort() * 1000 * interval;
                    long expectedPosition = object + intervalToSkip;
                    owner.seekTo((int)expectedPosition);
                }

                @Override
                public void onError(ServiceCommandError error) {
                    Log.w( logTag, "SKIP error", error);
                    showError(error);
                }

            });
        }
    }

    public void stop() {
        // When not connected, nothing is sent and the owner handles the disconnected state with
        // the app context.
        if (owner.isConnected()) {
            // The position is refreshed before stopping. The owner is told playback stopped before
            // the stop command goes out, not after its reply.
            owner.refreshPosition();
            MediaControl mc = owner.getMediaControl();
            if (mc != null) {
                owner.notifyStopped();
                mc.stop(new CommandResponseListener());
            }
        }
        else
            owner.handleDisconnectedState(owner.getAppContext());
    }

    /**
     * Toggle between play and pause based on play status.
     */
    private void handlePlayState(MediaControl.PlayStateStatus status) {
        // Paused and Unknown resume playback, while Playing and Buffering pause it. Finished, or
        // any status without a case here, leaves playback as it is.
        switch (status) {
            case Finished:
                break;
            case Paused:
                play();
                break;
            case Unknown:
                play();
                break;
            case Playing:
                pause();
                break;
            case Buffering:
                pause();
                break;
        }
    }

    public void refreshPlayState() {
        MediaControl.PlayStateStatus originalStatus = owner.getPlayStatus();
        // A cached status that the owner accepts is used at once. Otherwise a fresh play state is
        // requested and its result is toggled the same way, with failures going to the owner's
        // player error reporting.
        if (owner.isPlayingStatus(originalStatus)) {
            Log.i(logTag, "Got existing state " + originalStatus);
            handlePlayState(originalStatus);
        } else {
            Log.w(logTag, "Did not get playing for last state, requesting. " + originalStatus);
            owner.requestPlayState(new MediaControl.PlayStateListener() {
                @Override
                public void onSuccess(MediaControl.PlayStateStatus object) {
                    handlePlayState(object);
                }
                @Override
                public void onError(ServiceCommandError error) {
                    owner.reportPlayerError(error, true);
                }
            }, true);
        }
    }

    /**
     * Base listener for actions performed on MediaControl: refreshes the play state
     * on success and shows the error on failure.
     */
    private class CommandResponseListener implements ResponseListener {

        @Override
        public void onError(ServiceCommandError error) {
            showError(error);
        }

        @Override
        public void onSuccess(Object response) {
            // No listener is passed, so nothing in this class waits on the refreshed state.
            owner.requestPlayState(null, true);
        }
    }

    private void showError(ServiceCommandError error) {
        Log.w(logTag, "Error controlling media ", error);
        String msg;
        // A null error puts the text null after the message; otherwise the error's code is
        // appended.
        msg = error == null ? null : String.valueOf(error.getCode());
        Toast.makeText(owner.getAppContext(), owner.getAppContext().getString(R.string.media_control_error) + " " + msg, Toast.LENGTH_LONG).show();
    }



    // ---- Calls of the playing screen ----

    public void next() {
        // The media control is fetched before the connection check, and the command is sent only
        // when the device is connected and a media control exists.
        MediaControl mc = owner.getMediaControl();
        if (owner.isConnected() && mc != null) {
            mc.next(new CommandResponseListener());
        }
    }

    public void previous() {
        MediaControl mc = owner.getMediaControl();
        if (owner.isConnected() && mc != null) {
            mc.previous(new CommandResponseListener());
        }
    }
}
