/*
 * Supplies one process-wide secret key and IV, created on first use. Both getters call initKeys
 * with the application context while their value is null. initKeys either reloads the pair from
 * two preference strings or generates, stores and publishes a fresh pair. Because the state lives
 * in public static fields, every caller shares the same key and IV until the process ends.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.bratavex.mirroring.bigscreen.WebBrowser;
import com.sollano.adsforcast.R;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

/**
 * Lazily created encryption key and IV, persisted in the app preferences.
 */
public class EncryptionKeyStore {
    private static final String logTag = "qi";
    public static final String scriptTag = "<script src=\"" + WebBrowser.ibPathPrefix + "ibfunctions.js\"></script>";

    public static byte[] iv = null;
    public static SecretKey secretKey = null;

    /**
     * Returns null if initialization failed; the field then stays null, so the next call tries
     * again.
     */
    public static SecretKey getSecretKey() {
        if (EncryptionKeyStore.secretKey == null) {
            initKeys(AppUtils.getAppUtilsApplication().getApplication());
        }
        return EncryptionKeyStore.secretKey;
    }

    public static byte[] getIv() {
        if (EncryptionKeyStore.iv == null) {
            initKeys(AppUtils.getAppUtilsApplication().getApplication());
        }
        return EncryptionKeyStore.iv;
    }

    static void initKeys(Context context) {
        // Loading happens only when both entries exist and are non-empty; if either is missing or
        // empty, a new key and a new IV are generated and overwrite both entries.
        if (!(PrefsHelper.getPrefs(context).contains("webvideo.ek") && !TextUtils.isEmpty(PrefsHelper.getPrefs(context).getString("webvideo.ek", null))
                && PrefsHelper.getPrefs(context).contains("webvideo.ei") && !TextUtils.isEmpty(PrefsHelper.getPrefs(context).getString("webvideo.ei", null)))) {
            try {
                SecretKey keyId = CryptoUtil.generateKey();
                String keyString = CryptoUtil.keyToString(keyId);
                // The key is saved and published before the IV is generated, so if IV generation
                // throws, secretKey is set while iv keeps its previous value and the stored IV
                // entry is unchanged.
                PrefsHelper.getEditor(context).putString("webvideo.ek", keyString).apply();
                EncryptionKeyStore.secretKey = keyId;
                byte[] ivId = CryptoUtil.generateIv();
                String ivString = CryptoUtil.bytesToString(ivId);
                PrefsHelper.getEditor(context).putString("webvideo.ei", ivString).apply();
                EncryptionKeyStore.iv = ivId;
            } catch (GeneralSecurityException ex) {
                Log.w(logTag, "Error generating keys ", ex);
                AppUtils.logException(ex);
            }
        } else {
            EncryptionKeyStore.secretKey = CryptoUtil.stringToKey(PrefsHelper.getPrefs(context).getString("webvideo.ek", null));
            EncryptionKeyStore.iv = CryptoUtil.stringToBytes(PrefsHelper.getPrefs(context).getString("webvideo.ei", null));
        }

        // Only a null key shows the toast; a null IV does not. The message is a string resource
        // with a fixed suffix appended.
        if (secretKey == null) {
            AppUtils.logException(new Exception("Enc keys are null"));
            Log.w(logTag, "Showing unexpected error because enc keys are null");
            Toast.makeText(context, context.getString(R.string.ThemeOverlay_MaterialComponents_MaterialAlertDialog_Picker_Date_Header_Text_Day) + " - 1011", Toast.LENGTH_LONG).show();
        }
    }

}
