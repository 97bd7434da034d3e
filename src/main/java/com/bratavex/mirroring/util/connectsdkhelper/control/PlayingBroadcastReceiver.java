/*
 * Turns playback control broadcasts into calls on the shared CastController's subtitle helper or
 * on the controller itself. It handles both the app's own actions and system media button events.
 * handleIntent is static so other code can reuse the same dispatch without a receiver instance,
 * and onReceive only delegates to it. Each action is first mapped to an index from 0 to 8, and the
 * index then chooses the command.
 */
package com.bratavex.mirroring.util.connectsdkhelper.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

public class PlayingBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = PlayingBroadcastReceiver.class.getName();
    /**
     * Obtained once, when the class is initialized, and shared by every call.
     */
    private static CastController playback = CastController.getInstance(null);

    protected static void handleIntent(Context context, Intent intent) {
        try {
            Log.i(TAG, "PlayingBroadcastReceiver Intent " + intent.getAction());
            String action = intent.getAction();
            // Map the action to an index first, then dispatch on that index
            int actionIndex = -1;
            // The switch on hashCode only narrows the candidates; each case confirms with equals.
            // A different string with the same hash keeps index -1 and falls to the default
            // branch.
            switch (action.hashCode()) {
                case -1455626244:
                    if (action.equals("com.bratavex.mirroring.rewind")) {
                        actionIndex = 7;
                    }
                    break;
                case 505265813:
                    if (action.equals("com.bratavex.mirroring.pause")) {
                        actionIndex = 1;
                    }
                    break;
                case 28246601:
                    if (action.equals("com.bratavex.mirroring.playtoggle")) {
                        actionIndex = 5;
                    }
                    break;
                case -2062328728:
                    if (action.equals("com.bratavex.mirroring.back")) {
                        actionIndex = 3;
                    }
                    break;
                case -2061901131:
                    if (action.equals("com.bratavex.mirroring.play")) {
                        actionIndex = 0;
                    }
                    break;
                case -2061803645:
                    if (action.equals("com.bratavex.mirroring.stop")) {
                        actionIndex = 2;
                    }
                    break;
                case 1703886920:
                    if (action.equals("com.bratavex.mirroring.fastforward")) {
                        actionIndex = 6;
                    }
                    break;
                case 342196132:
                    if (action.equals("com.bratavex.mirroring.forward")) {
                        actionIndex = 4;
                    }
                    break;
                case 1997055314:
                    if (action.equals("android.intent.action.MEDIA_BUTTON")) {
                        actionIndex = 8;
                    }
            }

            switch (actionIndex) {
                case 0:
                    // Play and pause go straight to the helper. Key codes 126 and 127 below reach
                    // the same two calls.
                    playback.getSubtitleHelper().play();
                    break;
                case 1:
                    playback.getSubtitleHelper().pause();
                    break;
                case 2:
                    // Stop always ends in handleDisconnectedState. A connected session has its
                    // media stopped first; otherwise the device is disconnected outright.
                    if (playback.isConnected()) {
                        playback.getSubtitleHelper().stop();
                    } else {
                        playback.disconnectDevice();
                    }

                    playback.handleDisconnectedState(context);
                    break;
                case 3:
                    // Back and forward skip one step by passing 1, while rewind and fastforward
                    // use separate commands.
                    playback.getSubtitleHelper().skipBackward(1);
                    break;
                case 4:
                    playback.getSubtitleHelper().skipForward(1);
                    break;
                case 5:
                    // The toggle action and key code 85 both go through refreshPlayState rather
                    // than separate play or pause calls.
                    playback.getSubtitleHelper().refreshPlayState();
                    break;
                case 6:
                    playback.getSubtitleHelper().fastForward();
                    break;
                case 7:
                    playback.getSubtitleHelper().rewind();
                    break;
                case 8:
                    KeyEvent mediaKeyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    // Only the key-up event acts, so a press that delivers both a down and an up
                    // event runs its command once.
                    if (mediaKeyEvent.getAction() == KeyEvent.ACTION_UP) {
                        switch (mediaKeyEvent.getKeyCode()) {
                            case 85:
                                playback.getSubtitleHelper().refreshPlayState();
                                break;
                            case 89:
                                // Key codes 89 and 90 skip one step when the session can seek.
                                // They fall back to rewind or fast forward when only that is
                                // supported, and do nothing otherwise.
                                if (playback.canSeek()) {
                                    playback.getSubtitleHelper().skipBackward(1);
                                } else if (playback.canRewind()) {
                                    playback.getSubtitleHelper().rewind();
                                }
                                break;
                            case 90:
                                if (playback.canSeek()) {
                                    playback.getSubtitleHelper().skipForward(1);
                                } else if (playback.canFastForward()) {
                                    playback.getSubtitleHelper().fastForward();
                                }
                                break;
                            case 126:
                                playback.getSubtitleHelper().play();
                                break;
                            case 127:
                                playback.getSubtitleHelper().pause();
                                break;
                            default:
                                Log.w(TAG, "Unexpected media action " + mediaKeyEvent.getKeyCode());
                        }
                    }
                    break;
                default:
                    Log.w(TAG, "Unexpected action " + intent.getAction());
            }
        } catch (Throwable e) {
            // Every failure ends here and is logged, including an intent with no action or no key
            // event, so errors do not propagate out of the receiver.
            Log.w(TAG, "Error changing playback status " + intent.getAction(), e);
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        handleIntent(context, intent);
    }
}
