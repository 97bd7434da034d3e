/*
 * Binds a device picker layout whose root is a DrawerLayout and exposes selected child views as
 * public fields. inflate creates the view hierarchy from a numeric layout id, attaches it to the
 * given parent only on request, and passes the root to bind. bind looks up thirteen child views by
 * id in a fixed order and throws as soon as one is missing, naming its resource. Only when all are
 * present does it call the private constructor, which keeps a subset of them as fields alongside
 * the root.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.connectsdk.R;
import com.bratavex.android.utils.widgets.CheckableImageButton;
import com.bratavex.mirroring.util.connectsdkhelper.ui.MiniController;

/**
 * A binding cannot change after bind, because every field is final and set once in the
 * constructor.
 */
public final class DevicePickerBinding implements ViewBinding {
    /**
     * The same object that bind received, cast to DrawerLayout; getRoot hands it back to callers.
     */
    @NonNull
    private final DrawerLayout root;

    @NonNull
    public final CheckableImageButton menuButton;

    @NonNull
    public final AppCompatImageView logo;

    @NonNull
    public final LinearLayout connectableDevicesHeader;

    @NonNull
    public final AppCompatCheckBox contentIntroduction;

    @NonNull
    public final RecyclerView list;

    @NonNull
    public final SearchView searchView;

    @NonNull
    public final TextView titleView;

    @NonNull
    public final LinearLayout footer;

    /**
     * Private so bind is the only way in, which guarantees every parameter was found. Parameters
     * without a matching field are accepted only after being proven present.
     */
    private DevicePickerBinding(@NonNull DrawerLayout rootView, @NonNull LinearLayout connectableDevicesContentFrame,
                                @NonNull CheckableImageButton menuButton, @NonNull AppCompatImageView logo,
                                @NonNull CoordinatorLayout connectableDevicesCoordinator,
                                @NonNull DrawerLayout connectableDevicesDrawerLayout,
                                @NonNull LinearLayout connectableDevicesHeader,
                                @NonNull MiniController connectableDevicesMiniController,
                                @NonNull AppCompatCheckBox contentIntroduction,
                                @NonNull RecyclerView list,
                                @NonNull AppCompatTextView searchTextView,
                                @NonNull SearchView searchView, @NonNull TextView titleView,
                                @NonNull Toolbar toolbar, @NonNull LinearLayout footer) {
        // rootView and connectableDevicesDrawerLayout are the same view, passed twice by bind.
        this.root = rootView;
        this.menuButton = menuButton;
        this.logo = logo;
        this.connectableDevicesHeader = connectableDevicesHeader;
        this.contentIntroduction = contentIntroduction;
        this.list = list;
        this.searchView = searchView;
        this.titleView = titleView;
        this.footer = footer;
    }

    @Override
    @NonNull
    public DrawerLayout getRoot() {
        return root;
    }

    /**
     * With no parent nothing is attached, and the root is inflated without a container to resolve
     * its layout parameters against.
     */
    @NonNull
    public static DevicePickerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DevicePickerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        // The inflater is always told not to attach, because with attachment it would return the
        // parent instead of the layout's own root, which bind needs; attaching is done by hand
        // below.
        View root = inflater.inflate(2131558729, parent, false);
        // A non-null parent is required whenever attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * rootView must be a DrawerLayout that contains every required child; the search stops at the
     * first one absent.
     */
    @NonNull
    public static DevicePickerBinding bind(@NonNull View rootView) {
        // Holds the id currently being looked up, so after any failed check it names the missing
        // view for the exception message.
        int id;
        // Every failed null check falls out of the nested ifs to the end of this labeled block;
        // only the path where all thirteen lookups succeed returns from inside it.
        missingId:
        {
            id = 2131361883;
            LinearLayout connectableDevicesContentFrame = ViewBindings.findChildViewById(rootView, id);
            if (connectableDevicesContentFrame != null) {
                id = 2131362045;
                CheckableImageButton menuButton = ViewBindings.findChildViewById(rootView, id);
                if (menuButton != null) {
                    id = 2131362086;
                    AppCompatImageView logo = ViewBindings.findChildViewById(rootView, id);
                    if (logo != null) {
                        id = R.id.coordinator;
                        CoordinatorLayout connectableDevicesCoordinator =
                                ViewBindings.findChildViewById(rootView, id);
                        if (connectableDevicesCoordinator != null) {
                            // The root is cast here, after the coordinator check, so a root of
                            // another type whose first four children are present fails with a
                            // ClassCastException rather than the missing-view error.
                            DrawerLayout connectableDevicesDrawerLayout = (DrawerLayout) rootView;
                            id = 2131362237;
                            LinearLayout connectableDevicesHeader = ViewBindings.findChildViewById(rootView, id);
                            if (connectableDevicesHeader != null) {
                                id = 2131362526;
                                MiniController connectableDevicesMiniController =
                                        ViewBindings.findChildViewById(rootView, id);
                                if (connectableDevicesMiniController != null) {
                                    id = 2131362799;
                                    AppCompatCheckBox contentIntroduction =
                                            ViewBindings.findChildViewById(rootView, id);
                                    if (contentIntroduction != null) {
                                        id = 2131362837;
                                        RecyclerView list = ViewBindings.findChildViewById(rootView, id);
                                        if (list != null) {
                                            id = 2131362881;
                                            AppCompatTextView searchTextView = ViewBindings.findChildViewById(rootView, id);
                                            if (searchTextView != null) {
                                                id = 2131362911;
                                                SearchView searchView = ViewBindings.findChildViewById(rootView, id);
                                                if (searchView != null) {
                                                    // Some ids come from library R classes instead of
                                                    // numeric literals; they must still resolve to views
                                                    // within this layout.
                                                    id = androidx.media.R.id.title;
                                                    TextView titleView = ViewBindings.findChildViewById(rootView, id);
                                                    if (titleView != null) {
                                                        id = com.mopub.mobileadsadapters.R.id.toolbar;
                                                        Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
                                                        if (toolbar != null) {
                                                            id = 2131363155;
                                                            LinearLayout footer = ViewBindings.findChildViewById(rootView, id);
                                                            if (footer != null) {
                                                                // Reached only when every lookup above produced a
                                                                // non-null view.
                                                                return new DevicePickerBinding((DrawerLayout) rootView,
                                                                        connectableDevicesContentFrame, menuButton, logo,
                                                                        connectableDevicesCoordinator,
                                                                        connectableDevicesDrawerLayout,
                                                                        connectableDevicesHeader,
                                                                        connectableDevicesMiniController,
                                                                        contentIntroduction, list,
                                                                        searchTextView, searchView,
                                                                        titleView, toolbar, footer);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName expands the failing id into its package:type/entry resource name for a
        // readable message.
        String missingId = rootView.getResources().getResourceName(id);
        // Thrown before any binding object exists, so callers never receive a partially bound
        // picker.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
