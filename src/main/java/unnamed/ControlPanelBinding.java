/*
 * Binds the views of a control-screen layout whose root is a CoordinatorLayout into typed fields,
 * so callers reach each child without repeated lookups. inflate builds the view tree and hands its
 * root to bind. bind looks up each child by resource ID in a fixed order and throws
 * NullPointerException naming the first required ID it cannot find. Otherwise it passes every view
 * it found to the private constructor. The constructor fills two sets of public fields, and many
 * fields in the second set hold the same view objects as fields in the first. Some lookups are not
 * checked, so the views they return, and the fields holding them, can be null.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.textview.MaterialTextView;
import com.bratavex.android.utils.widgets.CheckableImageButton;
import com.bratavex.mirroring.util.connectsdkhelper.R;

import me.relex.circleindicator.CircleIndicator;

/**
 * Instances exist only through bind, so a binding always reflects one complete successful lookup
 * pass over a single view tree.
 */
public final class ControlPanelBinding implements ViewBinding {
    /**
     * Root of the bound tree, returned by getRoot. bind obtains it by casting the view it is
     * given, so the layout's top element has to be a CoordinatorLayout.
     */
    @NonNull
    private final CoordinatorLayout rootLayout;

    /**
     * Also published as adCloseButton. Both fields hold one view object, so a click listener set
     * through either name replaces one set through the other.
     */
    @NonNull
    public final AppCompatImageView backButton;
    @NonNull
    public final LinearLayout controlsContainer;
    @NonNull
    public final MaterialTextView titleText;
    @NonNull
    public final View dividerView;
    @NonNull
    public final CircleIndicator pageIndicator;
    /**
     * Same ViewPager object as bannerPager, and pageIndicator is the same CircleIndicator as
     * indicator. Paging state read under one pair of names is the state of the other.
     */
    @NonNull
    public final ViewPager pager;
    @NonNull
    public final CheckableImageButton toggleButton;
    @NonNull
    public final AppCompatTextView statusText;
    @NonNull
    public final AppCompatImageView castIcon;
    @NonNull
    public final AppCompatTextView durationText;
    @NonNull
    public final AppCompatImageView playButton;
    @NonNull
    public final AppCompatImageView nextButton;
    /**
     * Filled from a lookup that bind does not check, so it is null when the bound tree has no view
     * with that ID. Callers must test it before use.
     */
    @Nullable
    public final View overlayView;
    @NonNull
    public final AppCompatImageView previousButton;
    @NonNull
    public final View progressTrack;
    @NonNull
    public final AppCompatImageView muteButton;
    @NonNull
    public final View bottomPanel;
    /**
     * Null under the same condition as overlayView, because its lookup in bind is also unchecked.
     */
    @Nullable
    public final View volumePanel;
    /**
     * Comes from an unchecked lookup like volumePanel. The same object, possibly null, is also
     * exposed as speedText under the wider View type.
     */
    @Nullable
    public final Group advancedGroup;
    @NonNull
    public final View topPanel;
    @NonNull
    public final TextView timeLabel;
    @NonNull
    public final AppCompatSeekBar seekBar;
    @NonNull
    public final AppCompatImageView rewindButton;
    @NonNull
    public final AppCompatImageView forwardButton;
    @NonNull
    public final AppCompatImageView repeatButton;
    @NonNull
    public final AppCompatImageView shuffleButton;
    @NonNull
    public final AppCompatImageView closeIcon;
    @NonNull
    public final AppCompatImageView expandIcon;
    @NonNull
    public final AppCompatImageView menuButton;
    @NonNull
    public final View infoPanel;
    @NonNull
    public final Toolbar toolbar;
    @NonNull
    public final View headerDivider;
    /**
     * Comes from one of the three unchecked lookups near the end of bind, so it may be null.
     */
    @Nullable
    public final Group hiddenGroup;
    @NonNull
    public final View footerPanel;

    // The playing screen's names for the same views (its click handler and layout roles).
    @NonNull
    public final AppCompatImageView adCloseButton;
    /**
     * Holds the dividerView object as a plain View. Visibility or listener changes made through
     * one field show through the other.
     */
    @NonNull
    public final View audioTrackButton;
    /**
     * The only field exposing the text view that bind finds just before dividerView. That lookup
     * is required, so this field is non-null once bind returns.
     */
    @NonNull
    public final AppCompatTextView audioTrackCount;
    @NonNull
    public final LinearLayout bannerContainer;
    @NonNull
    public final ViewPager bannerPager;
    @NonNull
    public final CircleIndicator indicator;
    @NonNull
    public final AppCompatImageView closeButton;
    @NonNull
    public final View deviceButton;
    @NonNull
    public final AppCompatImageView dozeWarning;
    @NonNull
    public final AppCompatImageView extraButton;
    @NonNull
    public final AppCompatImageView fastForwardButton;
    @NonNull
    public final View infoButton;
    /**
     * Set from the extraIcon argument, whose lookup bind does not check, so it is null when the
     * tree lacks that view. moreControlsText, remoteButton and remoteButtonLabel can be null for
     * the same reason.
     */
    @Nullable
    public final AppCompatImageView moreControlsButton;
    @Nullable
    public final AppCompatTextView moreControlsText;
    @NonNull
    public final AppCompatImageView optionalButton;
    @NonNull
    public final AppCompatImageView playPauseButton;
    /**
     * Same CheckableImageButton as toggleButton, so checked state read through one name is the
     * state of the other.
     */
    @NonNull
    public final CheckableImageButton playerControls;
    @NonNull
    public final AppCompatTextView positionText;
    @Nullable
    public final AppCompatImageView remoteButton;
    @Nullable
    public final AppCompatTextView remoteButtonLabel;
    @NonNull
    public final View servingIndicator;
    @Nullable
    public final View speedButton;
    /**
     * Holds the advancedGroup object, a constraint Group, typed as View. It shares that field's
     * null case.
     */
    @Nullable
    public final View speedText;
    @NonNull
    public final AppCompatImageView stopButton;
    /**
     * Same View as footerPanel, which comes from the last lookup in bind.
     */
    @NonNull
    public final View volumeButton;

    private ControlPanelBinding(
            @NonNull CoordinatorLayout rootLayout,
            @NonNull AppCompatImageView backButton,
            @NonNull LinearLayout controlsContainer,
            @NonNull AppBarLayout appBarLayout,
            @NonNull MaterialTextView titleText,
            @NonNull AppCompatImageView headerIcon,
            @NonNull Group headerGroup,
            @NonNull AppCompatTextView headerText,
            @NonNull View dividerView,
            @NonNull CircleIndicator pageIndicator,
            @NonNull ViewPager pager,
            @NonNull CheckableImageButton toggleButton,
            @NonNull AppCompatTextView statusText,
            @NonNull AppCompatImageView castIcon,
            @NonNull AppCompatTextView durationText,
            @NonNull AppCompatImageView playButton,
            @Nullable AppCompatImageView extraIcon,
            @NonNull AppCompatImageView nextButton,
            @Nullable Group controlsGroup,
            @Nullable AppCompatTextView labelText,
            @Nullable View overlayView,
            @NonNull AppCompatImageView previousButton,
            @NonNull AppCompatImageView extraButton,
            @NonNull Group extraGroup,
            @NonNull AppCompatTextView extraText,
            @NonNull View progressTrack,
            @NonNull AppCompatImageView muteButton,
            @NonNull View bottomPanel,
            @Nullable View volumePanel,
            @Nullable AppCompatImageView volumeIcon,
            @Nullable Group advancedGroup,
            @Nullable AppCompatTextView subtitleText,
            @NonNull View topPanel,
            @NonNull TextView timeLabel,
            @NonNull AppCompatSeekBar seekBar,
            @NonNull AppCompatImageView rewindButton,
            @NonNull AppCompatImageView forwardButton,
            @NonNull AppCompatImageView repeatButton,
            @NonNull AppCompatImageView shuffleButton,
            @NonNull AppCompatImageView closeIcon,
            @NonNull AppCompatImageView expandIcon,
            @NonNull AppCompatImageView menuButton,
            @NonNull AppCompatImageView optionsButton,
            @NonNull Group playbackGroup,
            @NonNull AppCompatTextView bufferText,
            @NonNull View infoPanel,
            @NonNull Toolbar toolbar,
            @NonNull CollapsingToolbarLayout collapsingToolbar,
            @NonNull View headerDivider,
            @Nullable Group hiddenGroup,
            @Nullable AppCompatImageView trailingIcon,
            @Nullable AppCompatTextView trailingText,
            @NonNull AppCompatImageView footerIcon,
            @NonNull Group footerGroup,
            @NonNull AppCompatTextView footerText,
            @NonNull View footerPanel) {
        // First set: each field takes the parameter of the same name.
        this.rootLayout = rootLayout;
        this.backButton = backButton;
        this.controlsContainer = controlsContainer;
        this.titleText = titleText;
        this.dividerView = dividerView;
        this.pageIndicator = pageIndicator;
        this.pager = pager;
        this.toggleButton = toggleButton;
        this.statusText = statusText;
        this.castIcon = castIcon;
        this.durationText = durationText;
        this.playButton = playButton;
        this.nextButton = nextButton;
        this.overlayView = overlayView;
        this.previousButton = previousButton;
        this.progressTrack = progressTrack;
        this.muteButton = muteButton;
        this.bottomPanel = bottomPanel;
        this.volumePanel = volumePanel;
        this.advancedGroup = advancedGroup;
        this.topPanel = topPanel;
        this.timeLabel = timeLabel;
        this.seekBar = seekBar;
        this.rewindButton = rewindButton;
        this.forwardButton = forwardButton;
        this.repeatButton = repeatButton;
        this.shuffleButton = shuffleButton;
        this.closeIcon = closeIcon;
        this.expandIcon = expandIcon;
        this.menuButton = menuButton;
        this.infoPanel = infoPanel;
        this.toolbar = toolbar;
        this.headerDivider = headerDivider;
        this.hiddenGroup = hiddenGroup;
        this.footerPanel = footerPanel;
        // Second set: each field takes either an argument already stored above or one that has no
        // first-set field. For example, adCloseButton receives the backButton argument, and
        // audioTrackCount receives headerText.
        this.adCloseButton = backButton;
        this.audioTrackButton = dividerView;
        this.audioTrackCount = headerText;
        this.bannerContainer = controlsContainer;
        this.bannerPager = pager;
        this.indicator = pageIndicator;
        // The optionsButton argument reaches callers only through closeButton. extraButton below
        // is exposed only under its own name.
        this.closeButton = optionsButton;
        this.deviceButton = progressTrack;
        this.dozeWarning = trailingIcon;
        this.extraButton = extraButton;
        this.fastForwardButton = previousButton;
        this.infoButton = infoPanel;
        this.moreControlsButton = extraIcon;
        this.moreControlsText = labelText;
        this.optionalButton = castIcon;
        this.playPauseButton = playButton;
        this.playerControls = toggleButton;
        this.positionText = statusText;
        this.remoteButton = volumeIcon;
        this.remoteButtonLabel = subtitleText;
        this.servingIndicator = headerDivider;
        this.speedButton = topPanel;
        this.speedText = advancedGroup;
        this.stopButton = menuButton;
        this.volumeButton = footerPanel;
    }

    /**
     * Returns the view passed to bind; when built through inflate, that is the inflated layout's
     * top view.
     */
    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootLayout;
    }

    /**
     * Inflates with no parent, so the root's layout parameters are not resolved against any
     * container and nothing is attached. The caller must add getRoot() to a hierarchy itself.
     */
    @NonNull
    public static ControlPanelBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ControlPanelBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false even when attaching, so the inflater returns the layout's own root
        // rather than the parent. A non-null parent still lets the root's layout parameters be
        // generated from it.
        View root = inflater.inflate(R.layout.u, parent, false);
        // When attachToParent is true, parent must be non-null, because addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind may still throw for a missing required view, and when attaching, the root has
        // already been added to parent by then.
        return bind(root);
    }

    /**
     * ViewBindings.findChildViewById searches below rootView and returns null when no view carries
     * the ID. Of the 55 lookups, 44 are required and 11 accept null.
     */
    @NonNull
    public static ControlPanelBinding bind(@NonNull View rootView) {
        // Declared outside the labeled block so that, after any break, it still holds the ID whose
        // lookup just failed. Each step assigns it before its lookup.
        int id;
        // Labeled block used as the single error exit. Every failed required lookup breaks to the
        // code after it, and the only normal return is the constructor call at its end.
        missingId: {
        id = R.id.a;
        AppCompatImageView backButton = ViewBindings.findChildViewById(rootView, id);
        if (backButton == null) {
            break missingId;
        }

        id = R.id.c;
        LinearLayout controlsContainer = ViewBindings.findChildViewById(rootView, id);
        if (controlsContainer == null) {
            break missingId;
        }

        // Local names do not always match the constructor parameter they fill. This AppBarLayout
        // goes to appBarLayout, the Group named toolbar goes to headerGroup, and the actual
        // Toolbar is toolbarView.
        id = R.id.k;
        AppBarLayout collapsingToolbar = ViewBindings.findChildViewById(rootView, id);
        if (collapsingToolbar == null) {
            break missingId;
        }

        id = R.id.n;
        MaterialTextView textView = ViewBindings.findChildViewById(rootView, id);
        if (textView == null) {
            break missingId;
        }

        id = R.id.t;
        AppCompatImageView imageView = ViewBindings.findChildViewById(rootView, id);
        if (imageView == null) {
            break missingId;
        }

        // The local's declared type, Group, is what the generic lookup result is cast to. A view
        // of another class under this ID makes the assignment throw ClassCastException.
        id = R.id.u;
        Group toolbar = ViewBindings.findChildViewById(rootView, id);
        if (toolbar == null) {
            break missingId;
        }

        id = R.id.v;
        AppCompatTextView headerText = ViewBindings.findChildViewById(rootView, id);
        if (headerText == null) {
            break missingId;
        }

        id = R.id.w;
        View dividerView = ViewBindings.findChildViewById(rootView, id);
        if (dividerView == null) {
            break missingId;
        }

        id = R.id.U;
        CircleIndicator circleIndicator = ViewBindings.findChildViewById(rootView, id);
        if (circleIndicator == null) {
            break missingId;
        }

        id = R.id.V;
        ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
        if (viewPager == null) {
            break missingId;
        }

        id = R.id.b0;
        CheckableImageButton checkableImageButton = ViewBindings.findChildViewById(rootView, id);
        if (checkableImageButton == null) {
            break missingId;
        }

        id = R.id.s0;
        AppCompatTextView statusText = ViewBindings.findChildViewById(rootView, id);
        if (statusText == null) {
            break missingId;
        }

        id = R.id.M0;
        AppCompatImageView castIcon = ViewBindings.findChildViewById(rootView, id);
        if (castIcon == null) {
            break missingId;
        }

        id = R.id.N0;
        AppCompatTextView durationText = ViewBindings.findChildViewById(rootView, id);
        if (durationText == null) {
            break missingId;
        }

        id = R.id.R0;
        AppCompatImageView playButton = ViewBindings.findChildViewById(rootView, id);
        if (playButton == null) {
            break missingId;
        }

        // First unchecked lookup: a null result is kept and passed on, so bind still succeeds
        // without this view. id still advances, so a later failure reports the correct ID.
        id = R.id.W0;
        AppCompatImageView extraIcon = ViewBindings.findChildViewById(rootView, id);

        id = R.id.X0;
        AppCompatImageView nextButton = ViewBindings.findChildViewById(rootView, id);
        if (nextButton == null) {
            break missingId;
        }

        id = R.id.Y0;
        Group controlsGroup = ViewBindings.findChildViewById(rootView, id);

        id = R.id.Z0;
        AppCompatTextView labelText = ViewBindings.findChildViewById(rootView, id);

        id = R.id.a1;
        View overlayView = ViewBindings.findChildViewById(rootView, id);

        id = R.id.A1;
        AppCompatImageView previousButton = ViewBindings.findChildViewById(rootView, id);
        if (previousButton == null) {
            break missingId;
        }

        id = R.id.M1;
        AppCompatImageView extraButton = ViewBindings.findChildViewById(rootView, id);
        if (extraButton == null) {
            break missingId;
        }

        id = R.id.N1;
        Group extraGroup = ViewBindings.findChildViewById(rootView, id);
        if (extraGroup == null) {
            break missingId;
        }

        id = R.id.O1;
        AppCompatTextView extraText = ViewBindings.findChildViewById(rootView, id);
        if (extraText == null) {
            break missingId;
        }

        id = R.id.P1;
        View progressTrack = ViewBindings.findChildViewById(rootView, id);
        if (progressTrack == null) {
            break missingId;
        }

        id = R.id.R1;
        AppCompatImageView muteButton = ViewBindings.findChildViewById(rootView, id);
        if (muteButton == null) {
            break missingId;
        }

        id = R.id.S1;
        View bottomPanel = ViewBindings.findChildViewById(rootView, id);
        if (bottomPanel == null) {
            break missingId;
        }

        // Four consecutive unchecked lookups; each result may be null and is passed through
        // unchanged.
        id = R.id.T1;
        View volumePanel = ViewBindings.findChildViewById(rootView, id);

        id = R.id.U1;
        AppCompatImageView volumeIcon = ViewBindings.findChildViewById(rootView, id);

        id = R.id.V1;
        Group advancedGroup = ViewBindings.findChildViewById(rootView, id);

        id = R.id.W1;
        AppCompatTextView subtitleText = ViewBindings.findChildViewById(rootView, id);

        id = R.id.X1;
        View topPanel = ViewBindings.findChildViewById(rootView, id);
        if (topPanel == null) {
            break missingId;
        }

        id = R.id.Y1;
        TextView timeLabel = ViewBindings.findChildViewById(rootView, id);
        if (timeLabel == null) {
            break missingId;
        }

        id = R.id.a2;
        AppCompatSeekBar appCompatSeekBar = ViewBindings.findChildViewById(rootView, id);
        if (appCompatSeekBar == null) {
            break missingId;
        }

        id = R.id.b2;
        AppCompatImageView rewindButton = ViewBindings.findChildViewById(rootView, id);
        if (rewindButton == null) {
            break missingId;
        }

        id = R.id.e2;
        AppCompatImageView forwardButton = ViewBindings.findChildViewById(rootView, id);
        if (forwardButton == null) {
            break missingId;
        }

        id = R.id.s2;
        AppCompatImageView repeatButton = ViewBindings.findChildViewById(rootView, id);
        if (repeatButton == null) {
            break missingId;
        }

        id = R.id.u2;
        AppCompatImageView shuffleButton = ViewBindings.findChildViewById(rootView, id);
        if (shuffleButton == null) {
            break missingId;
        }

        id = R.id.K2;
        AppCompatImageView closeIcon = ViewBindings.findChildViewById(rootView, id);
        if (closeIcon == null) {
            break missingId;
        }

        id = R.id.L2;
        AppCompatImageView expandIcon = ViewBindings.findChildViewById(rootView, id);
        if (expandIcon == null) {
            break missingId;
        }

        id = R.id.X2;
        AppCompatImageView menuButton = ViewBindings.findChildViewById(rootView, id);
        if (menuButton == null) {
            break missingId;
        }

        // Required even though no first-set field holds it. A tree without it fails bind and
        // reports this ID.
        id = R.id.e3;
        AppCompatImageView optionsButton = ViewBindings.findChildViewById(rootView, id);
        if (optionsButton == null) {
            break missingId;
        }

        id = R.id.f3;
        Group playbackGroup = ViewBindings.findChildViewById(rootView, id);
        if (playbackGroup == null) {
            break missingId;
        }

        id = R.id.g3;
        AppCompatTextView bufferText = ViewBindings.findChildViewById(rootView, id);
        if (bufferText == null) {
            break missingId;
        }

        id = R.id.h3;
        View infoPanel = ViewBindings.findChildViewById(rootView, id);
        if (infoPanel == null) {
            break missingId;
        }

        // The real Toolbar, passed as the constructor's toolbar parameter. The earlier Group local
        // named toolbar is a different view.
        id = R.id.d4;
        Toolbar toolbarView = ViewBindings.findChildViewById(rootView, id);
        if (toolbarView == null) {
            break missingId;
        }

        id = R.id.e4;
        CollapsingToolbarLayout collapsingToolbarLayout = ViewBindings.findChildViewById(rootView, id);
        if (collapsingToolbarLayout == null) {
            break missingId;
        }

        id = R.id.l4;
        View headerDivider = ViewBindings.findChildViewById(rootView, id);
        if (headerDivider == null) {
            break missingId;
        }

        // Last three unchecked lookups, which bring the count of lookups accepting null to eleven.
        id = R.id.m4;
        Group hiddenGroup = ViewBindings.findChildViewById(rootView, id);

        id = R.id.n4;
        AppCompatImageView trailingIcon = ViewBindings.findChildViewById(rootView, id);

        id = R.id.o4;
        AppCompatTextView trailingText = ViewBindings.findChildViewById(rootView, id);

        id = R.id.A4;
        AppCompatImageView footerIcon = ViewBindings.findChildViewById(rootView, id);
        if (footerIcon == null) {
            break missingId;
        }

        id = R.id.C4;
        Group footerGroup = ViewBindings.findChildViewById(rootView, id);
        if (footerGroup == null) {
            break missingId;
        }

        id = R.id.E4;
        AppCompatTextView footerText = ViewBindings.findChildViewById(rootView, id);
        if (footerText == null) {
            break missingId;
        }

        // Last required lookup; reaching the constructor call means every required view was found.
        id = R.id.G4;
        View footerPanel = ViewBindings.findChildViewById(rootView, id);
        if (footerPanel == null) {
            break missingId;
        }

        // The cast runs last, so a root that is not a CoordinatorLayout fails only after every
        // lookup succeeds. Arguments follow the lookup order with the root first, which is also
        // the constructor's parameter order.
        return new ControlPanelBinding((CoordinatorLayout) rootView, backButton, controlsContainer, collapsingToolbar, textView, imageView, toolbar,
                headerText, dividerView, circleIndicator, viewPager, checkableImageButton,
                statusText, castIcon, durationText, playButton,
                extraIcon, nextButton, controlsGroup, labelText, overlayView,
                previousButton, extraButton, extraGroup, extraText, progressTrack,
                muteButton, bottomPanel, volumePanel, volumeIcon, advancedGroup, subtitleText,
                topPanel, timeLabel, appCompatSeekBar, rewindButton, forwardButton,
                repeatButton, shuffleButton, closeIcon, expandIcon,
                menuButton, optionsButton, playbackGroup, bufferText, infoPanel, toolbarView,
                collapsingToolbarLayout, headerDivider, hiddenGroup, trailingIcon, trailingText,
                footerIcon, footerGroup, footerText, footerPanel);
        }
        // Reached only through a break, so id is the failed ID. The String may share the block
        // label's name because Java keeps labels in a separate namespace. getResourceName gives
        // the full package:type/entry form.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing instead of returning null means callers never receive a partial binding. Only
        // the first missing view is reported, even when several are absent.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
