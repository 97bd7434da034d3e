/*
 * Builds the CastOptions that the Cast framework asks for, from several parts. The receiver id
 * comes from a string resource, and the resume-saved-session flag is captured once when the class
 * loads. The launch options do not relaunch a running receiver, the reconnection service is on,
 * and media options drop notifications unless AppUtils reports a first launch.
 */
package com.bratavex.mirroring.util.connectsdkhelper.googlecastconnectsdk;

import android.content.Context;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;

/**
 * Provides cast options to sdk
 */
public class CastOptionsProvider implements OptionsProvider {

    /**
     * Holds this literal until the first getCastOptions call replaces it with the string resource.
     * Being public static, any reader before that call sees the literal.
     */
    public static String receiverApplicationId = "CC1AD845";

    /**
     * Evaluated once, during class initialisation, so later changes in what isOnline() returns do
     * not reach options built afterwards.
     */
    private static boolean resumeSavedSession = AppUtils.getAppUtilsApplication().isOnline();

    /**
     * {@inheritDoc}
     */
    @Override
    public CastOptions getCastOptions(Context context) {

        ArrayList<String> namespaces = new ArrayList<>();
        namespaces.add("urn:x-cast:com.connectsdk");

        CastMediaOptions.Builder builder = new CastMediaOptions.Builder();

        if (!AppUtils.getAppUtilsApplication().isFirstLaunch()) {
            // don't show the cast notification
            builder.setNotificationOptions(null);
        }

        CastMediaOptions castMediaOptions = builder.build();

        // Reassigns the shared static on every call, so the id passed to the builder below always
        // matches the current resource value.
        receiverApplicationId = context.getString(R$string.receiverAppIdResource);

        // setRelaunchIfRunning(false) lets the framework join a receiver that is already running
        // instead of restarting it.
        com.google.android.gms.cast.framework.CastOptions.Builder castOptionsBuilder = new com.google.android.gms.cast.framework.CastOptions.Builder().setReceiverApplicationId(receiverApplicationId).setResumeSavedSession(resumeSavedSession).setLaunchOptions(new LaunchOptions.Builder().setRelaunchIfRunning(false).build()).setEnableReconnectionService(true);

        castOptionsBuilder.setCastMediaOptions(castMediaOptions);

        return castOptionsBuilder.build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
