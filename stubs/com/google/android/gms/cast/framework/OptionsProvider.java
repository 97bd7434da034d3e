// Plain stand-in for the Google Cast framework (the Chromecast is a device; not served): the
// app class that tells the framework its receiver and options.
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
