// Replacement for androidx.viewbinding (no registry serves it): the type every generated view
// binding implements. Written from the project's bindings, which return their root view.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
