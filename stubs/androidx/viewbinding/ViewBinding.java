/*
 * Stand-in for androidx.viewbinding.ViewBinding, which no registry serves: the one member the
 * generated bindings in com.galradex.app.databinding override.
 */
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
    /** The root view of the bound layout. */
    @NonNull
    View getRoot();
}
