/*
 * Builds and shows a subtitle style dialog in which every control saves its value to
 * MirroringPrefs as soon as it changes and then calls SubtitlesManager.applyStylePreferences, so
 * there is no save step. Background, text and edge colors are each chosen from a group of swatch
 * containers. The stored color is read from the chosen container's ColorDrawable background, and
 * the choice is marked by inflating R.layout.A into that container. Scale options are text views
 * whose Float tag is the stored value. Spinner choices are stored as position indexes. Each
 * control is given its saved value before its listener is attached, except the color groups: there
 * the matching swatch is clicked through the listener, which saves the same value again.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.bratavex.mirroring.util.connectsdkhelper.R;
import com.bratavex.mirroring.util.connectsdkhelper.control.CastController;

import java.util.ArrayList;
import java.util.List;

public class SubtitleSettings {

  /**
   * One listener serves every scale view. The switch has only a default branch, so any clicked
   * view runs it. Each view must already carry a Float tag; clicking the view tagged 1.25f stores
   * 1.25 under subs_scale and moves the highlight to that view.
   */
  private void bindScaleClicks(final Context context, final AppCompatTextView... scaleViews) {
    View.OnClickListener listener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        switch (view.getId()) {
          default:
            float scale = (Float) view.getTag();
            MirroringPrefs.edit(context).putFloat("subs_scale", scale).apply();
            highlightScale(context, scale, scaleViews);
            SubtitlesManager.getInstance().applyStylePreferences(context);
        }
      }
    };
    for (AppCompatTextView view : scaleViews) {
      view.setOnClickListener(listener);
    }
  }

  /**
   * An exact float comparison works here because the stored scale is always the tag value itself.
   * Flag 8 is Paint.UNDERLINE_TEXT_FLAG: the selected view gets it added, and the mask -9 clears
   * it from the others.
   */
  private void highlightScale(Context context, float targetScale, AppCompatTextView... scaleViews) {
    for (TextView view : scaleViews) {
      float scale = (Float) view.getTag();
      if (scale == targetScale) {
        view.setTextColor(ContextCompat.getColor(context, R.color.e));
        view.setPaintFlags(view.getPaintFlags() | 8);
        view.setAlpha(1);
      } else {
        view.setTextColor(ContextCompat.getColor(context, R.color.n));
        view.setPaintFlags(view.getPaintFlags() & -9);
        view.setAlpha(1);
      }
    }
  }

  /**
   * A single static params object is reused for every selection mark added to a swatch.
   */
  private static LinearLayout.LayoutParams matchParams
      = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT);

  /**
   * Container ids of the background swatches; the colors themselves come from each container's
   * background, not from this array.
   */
  private static int[] bgColorIds = new int[] {
      R.id.N,
      R.id.A,
      R.id.B,
      R.id.C,
      R.id.D,
      R.id.E,
      R.id.F,
      R.id.G,
      R.id.H,
      R.id.I,
      R.id.J,
      R.id.K,
      R.id.L,
      R.id.M
  };

  /**
   * Each container needs a ColorDrawable background for the cast below. The container whose color
   * equals the stored value, black by default, is clicked in code, which marks it. If no swatch
   * matches, none is marked.
   */
  private void setupBgColors(final View root) {
    final LayoutInflater inflater = LayoutInflater.from(root.getContext());
    View.OnClickListener listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBgColorPicked(v, root, inflater);
      }
    };
    SharedPreferences prefs = MirroringPrefs.getPrefs(root.getContext());
    int defaultBackground = prefs.getInt("subs_bg_color", Color.BLACK);
    for (int colorId : bgColorIds) {
      LinearLayout container = (LinearLayout) root.findViewById(colorId);
      container.setOnClickListener(listener);
      // The comparison uses full ARGB ints, so a stored color must match the swatch's alpha as
      // well; Color.BLACK is opaque black.
      int color = ((ColorDrawable) container.getBackground()).getColor();
      if (defaultBackground == color) {
        // callOnClick runs onBgColorPicked, which also writes the same value back and reapplies
        // the styles.
        container.callOnClick();
      }
    }
  }

  /**
   * Container ids of the text color swatches, read the same way as the background group.
   */
  private static int[] fgColorIds = new int[] {
      R.id.z3,
      R.id.m3,
      R.id.n3,
      R.id.o3,
      R.id.p3,
      R.id.q3,
      R.id.r3,
      R.id.s3,
      R.id.t3,
      R.id.u3,
      R.id.v3,
      R.id.w3,
      R.id.x3,
      R.id.y3
  };

  /**
   * Container ids of the edge color swatches.
   */
  private static int[] edgeColorIds = new int[] {
      R.id.O3,
      R.id.A3,
      R.id.B3,
      R.id.C3,
      R.id.D3,
      R.id.E3,
      R.id.F3,
      R.id.G3,
      R.id.H3,
      R.id.I3,
      R.id.J3,
      R.id.K3,
      R.id.M3,
      R.id.N3
  };

  /**
   * Same pattern as setupBgColors, using subs_fg_color with white as the default.
   */
  private void setupFgColors(final View root) {
    final LayoutInflater inflater = LayoutInflater.from(root.getContext());
    View.OnClickListener listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onFgColorPicked(v, root, inflater);
      }
    };
    SharedPreferences prefs = MirroringPrefs.getPrefs(root.getContext());
    int defaultForeground = prefs.getInt("subs_fg_color", Color.WHITE);
    for (int colorId : fgColorIds) {
      LinearLayout container = (LinearLayout) root.findViewById(colorId);
      container.setOnClickListener(listener);
      int color = ((ColorDrawable) container.getBackground()).getColor();
      if (defaultForeground == color) {
        container.callOnClick();
      }
    }
  }

  /**
   * Same pattern again for subs_text_edge_color, also defaulting to white.
   */
  private void setupEdgeColors(final View root) {
    final LayoutInflater inflater = LayoutInflater.from(root.getContext());
    View.OnClickListener listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onEdgeColorPicked(v, root, inflater);
      }
    };
    SharedPreferences prefs = MirroringPrefs.getPrefs(root.getContext());
    int defaultForeground = prefs.getInt("subs_text_edge_color", Color.WHITE);
    for (int colorId : edgeColorIds) {
      LinearLayout container = (LinearLayout) root.findViewById(colorId);
      container.setOnClickListener(listener);
      int color = ((ColorDrawable) container.getBackground()).getColor();
      if (defaultForeground == color) {
        container.callOnClick();
      }
    }
  }

  /**
   * Offers three window styles and restores the saved index, which defaults to 1; an index at or
   * past the item count leaves the spinner at its initial position.
   */
  private void setupWindowStyleSpinner(AppCompatSpinner spinner) {
    List<String> items = new ArrayList<>();
    Context context = spinner.getContext();
    items.add(context.getString(R.string.l));
    items.add(context.getString(R.string.m));
    items.add(context.getString(R.string.n));
    ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.D, items);
    spinner.setAdapter(adapter);

    int defaultValue = MirroringPrefs.getPrefs(context).getInt("subs_window_style", 1);
    if (defaultValue < adapter.getCount()) {
      spinner.setSelection(defaultValue);
    }
  }

  /**
   * Seven font entries; the saved index defaults to 0 and is restored only if it is below the
   * count.
   */
  private void setupFontSpinner(AppCompatSpinner spinner) {
    Context context = spinner.getContext();
    List<String> items = new ArrayList<>();
    items.add(context.getString(R.string.O0));
    items.add(context.getString(R.string.M0));
    items.add(context.getString(R.string.P0));
    items.add(context.getString(R.string.N0));
    items.add(context.getString(R.string.K0));
    items.add(context.getString(R.string.L0));
    items.add(context.getString(R.string.Q0));

    ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.D, items);
    spinner.setAdapter(adapter);
    int defaultValue = MirroringPrefs.getPrefs(context)
        .getInt("subs_font_family", 0);
    if (defaultValue < adapter.getCount()) {
      spinner.setSelection(defaultValue);
    }
  }

  /**
   * Five edge style entries, restored the same way, with 0 as the default.
   */
  private void setupEdgeStyleSpinner(AppCompatSpinner spinner) {
    Context context = spinner.getContext();
    List<String> items = new ArrayList<>();
    items.add(context.getString(R.string.a2));
    items.add(context.getString(R.string.b2));
    items.add(context.getString(R.string.Z1));
    items.add(context.getString(R.string.c2));
    items.add(context.getString(R.string.Y1));

    ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.D, items);
    spinner.setAdapter(adapter);
    int defaultValue = MirroringPrefs.getPrefs(context)
        .getInt("subs_text_edge_style", 0);
    if (defaultValue < adapter.getCount()) {
      spinner.setSelection(defaultValue);
    }
  }

  /**
   * Clears the mark from every swatch in the group, then marks and saves only the container whose
   * id matches the clicked view. A view whose id is in no group clears all marks and saves
   * nothing.
   */
  public void onBgColorPicked(View v, View root, LayoutInflater inflater) {
    for (int colorId : bgColorIds) {
      LinearLayout container = (LinearLayout) root.findViewById(colorId);
      container.removeAllViews();
      if (v.getId() == colorId) {
        container.addView(inflater.inflate(R.layout.A, null), matchParams);
        MirroringPrefs.edit(root.getContext())
            .putInt("subs_bg_color", ((ColorDrawable) container.getBackground()).getColor())
            .apply();
        SubtitlesManager.getInstance().applyStylePreferences(root.getContext());
      }
    }
  }

  /**
   * Same selection logic for the text color group, stored under subs_fg_color.
   */
  public void onFgColorPicked(View v, View root, LayoutInflater inflater) {
    for (int colorId : fgColorIds) {
      LinearLayout container = (LinearLayout) root.findViewById(colorId);
      container.removeAllViews();
      if (v.getId() == colorId) {
        container.addView(inflater.inflate(R.layout.A, null), matchParams);
        MirroringPrefs.edit(root.getContext())
            .putInt("subs_fg_color", ((ColorDrawable) container.getBackground()).getColor())
            .apply();
        SubtitlesManager.getInstance().applyStylePreferences(root.getContext());
      }
    }
  }

  /**
   * Same selection logic for the edge color group, stored under subs_text_edge_color.
   */
  public void onEdgeColorPicked(View v, View root, LayoutInflater inflater) {
    for (int colorId : edgeColorIds) {
      LinearLayout container = (LinearLayout) root.findViewById(colorId);
      container.removeAllViews();
      if (v.getId() == colorId) {
        container.addView(inflater.inflate(R.layout.A, null), matchParams);
        MirroringPrefs.edit(root.getContext())
            .putInt("subs_text_edge_color", ((ColorDrawable) container.getBackground()).getColor())
            .apply();
        SubtitlesManager.getInstance().applyStylePreferences(root.getContext());
      }
    }
  }

  /**
   * Formats a value in the range 0 to 100 as a percentage, so 100 becomes "100%".
   */
  public void setPercentText(AppCompatTextView textView, int alpha) {
    textView.setText(alpha + "%");
  }

  /**
   * Order matters here: tags are set before highlightScale and bindScaleClicks read them, and
   * saved values are loaded before the listeners that would write them back are attached.
   */
  void showSettingsDialog(final Context context) {
    AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(context);
    View contentView =
        LayoutInflater.from(context).inflate(R.layout.C, null, false);
    builder.setView(contentView);
    builder.setTitle(R.string.U1);
    View edgeView = contentView.findViewById(R.id.L3);
    // The edge color section is shown only when the cast controller reports support for it.
    UiUtils.setVisibleAll(
        CastController.getInstance(null).supportsSubtitleEdgeColor(),
        edgeView
    );
    final AppCompatSpinner windowStyle = (AppCompatSpinner) contentView
        .findViewById(R.id.P);
    final AppCompatSpinner fontSpinner = (AppCompatSpinner) contentView
        .findViewById(R.id.V0);
    final AppCompatSpinner edgeTypeSpinner = (AppCompatSpinner) contentView
        .findViewById(R.id.P3);
    final AppCompatTextView verySmall = (AppCompatTextView) contentView.findViewById(R.id.V3);
    // Each tag is the scale factor that is stored, from 0.5 for the smallest option to 2 for the
    // largest.
    verySmall.setTag(0.5f);
    final AppCompatTextView small = (AppCompatTextView) contentView.findViewById(R.id.U3);
    small.setTag(0.75f);
    final AppCompatTextView normal = (AppCompatTextView) contentView.findViewById(R.id.T3);
    normal.setTag(1f);
    final AppCompatTextView large = (AppCompatTextView) contentView.findViewById(R.id.Q3);
    large.setTag(1.25f);
    final AppCompatTextView veryLarge = (AppCompatTextView) contentView.findViewById(R.id.R3);
    veryLarge.setTag(1.5f);
    final AppCompatTextView extraLarge = (AppCompatTextView) contentView.findViewById(R.id.S3);
    extraLarge.setTag(2f);

    final CheckBox boldText = (AppCompatCheckBox) contentView.findViewById(R.id.Y);

    final AppCompatSeekBar bgAlpha = (AppCompatSeekBar) contentView.findViewById(R.id.y);
    final AppCompatTextView bgAlphaText = (AppCompatTextView) contentView.findViewById(R.id.z);

    setupWindowStyleSpinner(windowStyle);
    setupFontSpinner(fontSpinner);
    setupEdgeStyleSpinner(edgeTypeSpinner);

    edgeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int edgeTypeValue;
        // Positions 0 to 4 are stored as themselves, so choosing the fourth entry saves 3; any
        // other position saves -1.
        switch (position) {
          case 0:
            edgeTypeValue = 0;
            break;
          case 1:
            edgeTypeValue = 1;
            break;
          case 2:
            edgeTypeValue = 2;
            break;
          case 3:
            edgeTypeValue = 3;
            break;
          case 4:
            edgeTypeValue = 4;
            break;
          default:
            edgeTypeValue = -1;
            break;
        }
        MirroringPrefs.savePrefInt(context, "subs_text_edge_style", edgeTypeValue);
        SubtitlesManager.getInstance().applyStylePreferences(context);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int typeValue;
        // Positions 0 to 6 map to themselves, and any other position saves -1.
        switch (position) {
          case 0:
            typeValue = 0;
            break;
          case 1:
            typeValue = 1;
            break;
          case 2:
            typeValue = 2;
            break;
          case 3:
            typeValue = 3;
            break;
          case 4:
            typeValue = 4;
            break;
          case 5:
            typeValue = 5;
            break;
          case 6:
            typeValue = 6;
            break;
          default:
            typeValue = -1;
            break;
        }
        MirroringPrefs.savePrefInt(context, "subs_font_family", typeValue);
        SubtitlesManager.getInstance().applyStylePreferences(context);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    windowStyle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int typeValue;
        switch (position) {
          case 0:
            typeValue = 0;
            break;
          case 1:
            typeValue = 1;
            break;
          case 2:
            typeValue = 2;
            break;
          default:
            typeValue = -1;
            break;
        }
        MirroringPrefs.savePrefInt(context, "subs_window_style", typeValue);
        SubtitlesManager.getInstance().applyStylePreferences(context);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    windowStyle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int typeValue;
        // Positions 0 to 2 map to themselves, and any other position saves -1.
        switch (position) {
          case 0:
            typeValue = 0;
            break;
          case 1:
            typeValue = 1;
            break;
          case 2:
            typeValue = 2;
            break;
          default:
            typeValue = -1;
            break;
        }
        MirroringPrefs.savePrefInt(context, "subs_window_style", typeValue);
        SubtitlesManager.getInstance().applyStylePreferences(context);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    // The color groups are set up last. Each one may click its stored swatch, which writes the
    // preference and applies the styles at once.
    setupBgColors(contentView);
    setupFgColors(contentView);
    setupEdgeColors(contentView);

    final SharedPreferences prefs = MirroringPrefs.getPrefs(context);
    // Progress is set before the listener is attached, so restoring the value does not trigger a
    // save; the label is filled in by hand for the same reason.
    int bgAlphaValue = prefs.getInt("subs_bg_alpha", 100);
    bgAlpha.setProgress(bgAlphaValue);
    setPercentText(bgAlphaText, bgAlphaValue);

    bgAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The label follows every change while dragging, but nothing is saved until the touch
        // ends.
        setPercentText(bgAlphaText, progress);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // The value is saved and applied once, when the user lifts their finger.
        int value = bgAlpha.getProgress();
        prefs.edit().putInt("subs_bg_alpha", value).apply();
        SubtitlesManager.getInstance().applyStylePreferences(context);
      }
    });

    // The default scale of 1 matches the tag on the normal option, so a fresh install highlights
    // that view.
    float scale = prefs.getFloat("subs_scale", 1f);

    // The checkbox is set before its listener is attached, so restoring the saved state does not
    // write it again.
    boldText.setChecked(prefs.getBoolean("subs_bold", false));

    highlightScale(context, scale, verySmall, small, normal, large, veryLarge, extraLarge);
    bindScaleClicks(context, verySmall, small, normal, large, veryLarge, extraLarge);
    boldText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MirroringPrefs.savePrefBoolean(context, "subs_bold", isChecked);
        SubtitlesManager.getInstance().applyStylePreferences(context);
      }
    });

    // The only button just closes the dialog, because every change has already been saved.
    builder.setNegativeButton(R.string.k0, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });

    Dialog dialog = builder.create();
    // The dialog is shown directly, and the method returns nothing, so callers get no handle on
    // it.
    dialog.show();
  }
}
