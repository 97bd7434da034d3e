/*
 * Shows a username and password dialog and uses SubtitleLoader to log in before any subtitles are
 * fetched. The login button requires both fields to be filled. The no-account button skips that
 * check and logs in with empty strings. Both go through loadSubtitles, whose callback does the
 * rest on success: it dismisses the dialog, stores the credentials in the SubtitlesManager
 * singleton and fetches subtitles with the media identifiers given to createLoginDialog. A failed
 * login keeps the dialog open with an error line, and cancel reports back to the listener with
 * null values.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.google.android.material.textfield.TextInputLayout;
import com.drabelia.asyncsubtitles.SubtitleLoader;
import com.bratavex.android.utils.DebugFlags;
import com.bratavex.android.utils.DialogHelper;
import com.bratavex.mirroring.util.connectsdkhelper.R;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

@SuppressWarnings("WeakerAccess")
public class SubtitleLoginDialog {

    /**
     * Tag shared by every Log.w call in this class.
     */
    private static final String logTag = "bl0";
    private final Context context;

    public SubtitleLoginDialog(Context context) {
        this.context = context;
    }

    /**
     * Every argument after dialog is only forwarded to fetchSubtitles once the login succeeds. The
     * declared MalformedURLException is caught and logged by both button handlers.
     */
    protected void loadSubtitles(final String username, final String password,
                                 final AppCompatTextView errorView,
                                 final Dialog dialog,
                                 final SubtitlesManager.SubtitleListener listener,
                                 final String imdbId,
                                 final Integer season, final Integer episode,
                                 final String videoId, final long size,
                                 final String subtitles)
            throws MalformedURLException {

        final Context ctx = context;
        SubtitleLoader.SubtitleCallback callback = new SubtitleLoader.SubtitleCallback() {
            @Override
          public void onLogin(boolean isLoginSuccessful) {
                // On success the inline error is hidden before the dialog closes, so a stale
                // failure message from an earlier attempt is not left set.
                if (isLoginSuccessful) {
                    errorView.setVisibility(View.GONE);
          // A dismiss that throws IllegalArgumentException is only logged, so the credential save
          // and fetch below still run.
          try {
              dialog.dismiss();
          } catch (IllegalArgumentException e) {
            Log.w(logTag, e);
          }
                    // Saving and fetching share one try block, so if saveCredentials throws a
                    // crypto or encoding exception, the fetch is skipped and an error dialog is
                    // shown instead.
                    try {
                        SubtitlesManager manager = SubtitlesManager.getInstance();
                        manager.saveCredentials(username, password);
                        manager.fetchSubtitles(context,
                                listener,
                                imdbId,
                                season,
                                episode,
                            videoId,
                                size,
                                subtitles);
                    } catch (NoSuchPaddingException | InvalidKeyException
                            | UnsupportedEncodingException | NoSuchAlgorithmException
                            | IllegalBlockSizeException | BadPaddingException
                            | NoSuchProviderException | InvalidAlgorithmParameterException e) {
                        Log.w(logTag, "Unable to set username or password", e);
                        AppUtils.logException(e);

                        DialogHelper.showErrorDialogFromResources(context, R.string.U0, R.string.y0);
                    }
                } else {
                    // A rejected login leaves the dialog open and shows the error line, so the
                    // user can correct the fields and try again.
                    errorView.setVisibility(View.VISIBLE);
          errorView.setText(R.string.e3);
                }
            }

            @Override
            public void onError(Throwable error) {
                Log.w(logTag, "Subtitles error ",  error);
                // The toast uses the application context and appends the error message after a
                // space when there is one; a null error gives the resource text alone, and an
                // error whose message is "timeout" gives that text plus " timeout".
                Toast.makeText(AppUtils.getAppUtilsApplication().getApplication(),
                        context.getString(R.string.A0)+
                        (error == null ? "" : " "+ error.getMessage()),
                        Toast.LENGTH_LONG).show();
            }

            // Results and downloads are not handled in this callback; it only reacts to the login
            // outcome and to errors.
            @Override
            public void onResults(List<SubtitleTrack> tracks) {
            }

            @Override
            public void onDownloaded(boolean isDownloaded, String path, SubtitleTrack track) {

            }
        };
        // The loader receives the credentials at construction, and login() reports back through
        // onLogin or onError above.
        new SubtitleLoader(ctx, callback, username, password).login();
    }

    /**
     * Returns the shown dialog, or null when DialogHelper.tryShowDialog reports that it could not
     * be shown. The default username is only a prefill.
     */
    public Dialog createLoginDialog(final SubtitlesManager.SubtitleListener listener,
                                    String defaultUsername,
                                    final String imdbId,
                                    final Integer season, final Integer episode,
                                    final String mediaId,
                                    final long size, final String subtitles) {
        AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(context);
        View contentView = LayoutInflater.from(context).inflate(R.layout.s,null,false);
        builder.setView(contentView);

    final TextInputLayout usernameLayout = contentView.findViewById(R.id.u4);
    final TextInputLayout passwordLayout = contentView.findViewById(R.id.L1);

    final AppCompatEditText username = contentView.findViewById(R.id.t4);
    // TextUtils.isEmpty treats null as empty, so a null default leaves the field blank.
    if (!TextUtils.isEmpty(defaultUsername)) {
      username.setText(defaultUsername);
    }
    final AppCompatEditText password = contentView.findViewById(R.id.K1);
    final AppCompatTextView errorView =  contentView.findViewById(R.id.n1);
    final Button loginButton = contentView.findViewById(R.id.l1);
    Button noAccountButton = contentView.findViewById(R.id.m1);
    //cancel button
        builder.setNegativeButton(R.string.W, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Cancel still calls the listener, with null values and false, so the caller is not left
        // waiting for a result.
        listener.onSubtitleSelected(null, null, false);
      }
    });

    // The dialog is created before the button listeners are attached so that they can capture it
    // and pass it to loadSubtitles for dismissal.
    final Dialog dialog = builder
        .setTitle(R.string.p1)
        .create();

        AppCompatButton signUpButton = contentView.findViewById(R.id.p2);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String signUpUrl = "http://www.opensubtitles.org/en/newuser";
                DebugFlags.openUrl(context,
                        signUpUrl);
            }
        });

    loginButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        try {
          // Both fields are checked with no early exit so that both field errors can show at once;
          // for an empty username and a filled password, only the username gets an error, the
          // password error is cleared and no login starts.
          boolean error = false;
          if (TextUtils.isEmpty(username.getText())) {
            usernameLayout.setError(context.getString(R.string.y3));
            // The general error line is hidden while a field error is shown, so the two messages
            // never appear together.
            errorView.setVisibility(View.GONE);
            error = true;
          } else {
            // Turning the error off clears any message left on this field by an earlier attempt.
            usernameLayout.setErrorEnabled(false);
          }
          if (TextUtils.isEmpty(password.getText())) {
            passwordLayout.setError(context.getString(R.string.y3));
            errorView.setVisibility(View.GONE);
            error = true;
          } else {
            passwordLayout.setErrorEnabled(false);
          }
          // Only when both fields are non-empty does the text get converted and sent to
          // loadSubtitles.
          if (!error) {
            String usernameString = username.getText().toString();
            String passwordString = password.getText().toString();
            loadSubtitles(usernameString, passwordString, errorView, dialog, listener,
                    imdbId, season, episode, mediaId, size, subtitles);
          }
        } catch (MalformedURLException e) {
          Log.w(logTag, "Unable to create subs instance", e);
          AppUtils.logException(e);
        }
      }
    });
        noAccountButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        try {
          // This path has no field validation and always passes empty strings as the username and
          // password.
          loadSubtitles("", "", errorView, dialog,
                  listener,
                  imdbId,
                  season,
                  episode,
                  mediaId,
                  size,
                  subtitles
          );
        } catch (MalformedURLException e) {
          Log.w(logTag, "Unable to create subs instance", e);
          AppUtils.logException(e);
        }
      }
    });

        // A dialog that fails to show is not returned, so callers must handle null.
        return DialogHelper.tryShowDialog(dialog, context) ? dialog : null;
    }
}
