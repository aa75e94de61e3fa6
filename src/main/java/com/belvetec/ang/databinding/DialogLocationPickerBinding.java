/*
 * Binds the dialog_location_picker tree, rooted at a LinearLayout, to its four views: a
 * RecyclerView, a hint TextView, a LinearProgressIndicator and a MaterialButton. The inflate
 * overloads both end in bind. bind looks up the ids in order and throws a NullPointerException
 * naming the first missing one, so a binding is only ever built with all four views present.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.belvetec.ang.R;

/**
 * Binding for dialog_location_picker.xml
 */
public final class DialogLocationPickerBinding implements ViewBinding {
    /**
     * The LinearLayout root passed to bind, returned by getRoot.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final RecyclerView locationList;

    @NonNull
    public final TextView locationPingHint;

    /**
     * Typed as the Material LinearProgressIndicator, so the layout must use that class at
     * location_ping_progress, or bind fails with a ClassCastException.
     */
    @NonNull
    public final LinearProgressIndicator locationPingProgress;

    @NonNull
    public final MaterialButton locationPingRefresh;

    /**
     * Called only from bind once every view has been found; the argument order there must match
     * this parameter list.
     */
    private DialogLocationPickerBinding(@NonNull LinearLayout rootView,
            @NonNull RecyclerView locationList,
            @NonNull TextView locationPingHint,
            @NonNull LinearProgressIndicator locationPingProgress,
            @NonNull MaterialButton locationPingRefresh) {
        this.rootView = rootView;
        this.locationList = locationList;
        this.locationPingHint = locationPingHint;
        this.locationPingProgress = locationPingProgress;
        this.locationPingRefresh = locationPingRefresh;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogLocationPickerBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root's layout_ attributes are not applied.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogLocationPickerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent, when given, only supplies layout parameters here; attachment is left to the
        // next step, so the returned root is the LinearLayout itself.
        View root = inflater.inflate(R.layout.dialog_location_picker, parent, false);
        // parent must be non-null when attachToParent is true, or addView throws.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogLocationPickerBinding bind(@NonNull View rootView) {
        // Records which id is being looked up, so the throw after the block can name it.
        int id;
        missingId: {
        id = R.id.location_list;
        // The lookup searches beneath the root and yields null if the id is absent; the first null
        // breaks out of the labeled block.
        RecyclerView locationList = ViewBindings.findChildViewById(rootView, id);
        if (locationList == null) {
            break missingId;
        }

        id = R.id.location_ping_hint;
        TextView locationPingHint = ViewBindings.findChildViewById(rootView, id);
        if (locationPingHint == null) {
            break missingId;
        }

        id = R.id.location_ping_progress;
        LinearProgressIndicator locationPingProgress = ViewBindings.findChildViewById(rootView, id);
        if (locationPingProgress == null) {
            break missingId;
        }

        id = R.id.location_ping_refresh;
        MaterialButton locationPingRefresh = ViewBindings.findChildViewById(rootView, id);
        if (locationPingRefresh == null) {
            break missingId;
        }

        // Only reached when all four views exist; the cast requires the root to be a LinearLayout.
        return new DialogLocationPickerBinding((LinearLayout) rootView, locationList, locationPingHint,
                locationPingProgress, locationPingRefresh);
        }
        // Example message: Missing required view with ID: com.belvetec.ang:id/location_list.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
