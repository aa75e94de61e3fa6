/*
 * Binds one item_location_picker tree, whose root is a MaterialCardView, to five child views: a
 * content LinearLayout, an ImageButton, two TextViews and an ImageView. Both inflate overloads
 * inflate the layout and delegate to bind. bind resolves the five ids in order, throws a
 * NullPointerException naming the first one that has no view, and otherwise calls the private
 * constructor. The card root is reached only through getRoot.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.belvetec.ang.R;

/**
 * Binding for item_location_picker.xml
 */
public final class ItemLocationPickerBinding implements ViewBinding {
    /**
     * The card passed to bind; getRoot returns it typed as MaterialCardView.
     */
    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final LinearLayout locationContent;

    @NonNull
    public final ImageButton locationDetails;

    /**
     * locationLatency and locationName are both TextViews, so nothing but their ids keeps them
     * apart: a swapped id or argument compiles and fills the wrong field.
     */
    @NonNull
    public final TextView locationLatency;

    @NonNull
    public final TextView locationName;

    @NonNull
    public final ImageView locationSelected;

    /**
     * Called only from bind, after all five lookups have succeeded; the parameter order must match
     * the call there.
     */
    private ItemLocationPickerBinding(@NonNull MaterialCardView rootView,
            @NonNull LinearLayout locationContent,
            @NonNull ImageButton locationDetails,
            @NonNull TextView locationLatency,
            @NonNull TextView locationName,
            @NonNull ImageView locationSelected) {
        this.rootView = rootView;
        this.locationContent = locationContent;
        this.locationDetails = locationDetails;
        this.locationLatency = locationLatency;
        this.locationName = locationName;
        this.locationSelected = locationSelected;
    }

    @NonNull
    @Override
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemLocationPickerBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent, the card's layout_ attributes are not applied.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemLocationPickerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflating against a parent with attachToRoot false gives the card layout parameters
        // suited to that parent without adding it, so a caller can pass a parent and false and add
        // the view later.
        View root = inflater.inflate(R.layout.item_location_picker, parent, false);
        // When attachToParent is true, parent must not be null, or addView throws a
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The view must be the inflated card: ids are searched only beneath it, and the final cast
     * needs a MaterialCardView.
     */
    @NonNull
    public static ItemLocationPickerBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
        id = R.id.location_content;
        // Returns null if no descendant has the id; the first null breaks out of the block with id
        // still set to that entry, so the message names it.
        LinearLayout locationContent = ViewBindings.findChildViewById(rootView, id);
        if (locationContent == null) {
            break missingId;
        }

        id = R.id.location_details;
        ImageButton locationDetails = ViewBindings.findChildViewById(rootView, id);
        if (locationDetails == null) {
            break missingId;
        }

        id = R.id.location_latency;
        TextView locationLatency = ViewBindings.findChildViewById(rootView, id);
        if (locationLatency == null) {
            break missingId;
        }

        id = R.id.location_name;
        TextView locationName = ViewBindings.findChildViewById(rootView, id);
        if (locationName == null) {
            break missingId;
        }

        id = R.id.location_selected;
        ImageView locationSelected = ViewBindings.findChildViewById(rootView, id);
        if (locationSelected == null) {
            break missingId;
        }

        // Reached only with all five views found; a root of another type fails the cast with a
        // ClassCastException.
        return new ItemLocationPickerBinding((MaterialCardView) rootView, locationContent, locationDetails,
                locationLatency, locationName, locationSelected);
        }
        String resourceName = rootView.getResources().getResourceName(id);
        // For example, a layout without location_latency fails here with Missing required view
        // with ID: com.belvetec.ang:id/location_latency.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
