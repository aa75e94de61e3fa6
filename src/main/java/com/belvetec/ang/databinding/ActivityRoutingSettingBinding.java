/*
 * Binds one inflated activity_routing_setting tree, whose root must be a RelativeLayout, to ten
 * typed fields. Both inflate overloads inflate the layout and pass the root to bind. bind checks
 * the ten ids in a fixed order and throws a NullPointerException naming the first one it cannot
 * find. It builds the binding only when every lookup succeeds, so none of the final fields is ever
 * null.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.belvetec.ang.R;

/**
 * Binding for activity_routing_setting.xml
 */
public final class ActivityRoutingSettingBinding implements ViewBinding {
    /**
     * The RelativeLayout root given to bind, exposed only through getRoot.
     */
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final LinearLayout advancedSettingsContainer;

    @NonNull
    public final MaterialCardView cardRussiaSites;

    @NonNull
    public final ImageView imageAdvancedSettingsArrow;

    @NonNull
    public final LinearLayout layoutAdvancedSettings;

    @NonNull
    public final LinearLayout layoutDomainStrategy;

    /**
     * mainContent is a NestedScrollView below the RelativeLayout root, so bind finds it like any
     * other child rather than treating it as the root.
     */
    @NonNull
    public final NestedScrollView mainContent;

    /**
     * Only the view is held here; this binding sets no adapter or layout manager on it.
     */
    @NonNull
    public final RecyclerView recyclerView;

    /**
     * Typed as SwitchMaterial, so the view at switch_russia_sites must be that class or a
     * subclass, or bind fails with a ClassCastException.
     */
    @NonNull
    public final SwitchMaterial switchRussiaSites;

    @NonNull
    public final TextView textRussiaSitesSummary;

    @NonNull
    public final TextView tvDomainStrategySummary;

    /**
     * Called only from bind after all ten lookups succeeded. The three LinearLayout parameters and
     * the two TextView parameters share types, so their order must match the call in bind, or
     * views land in the wrong fields without a compile error.
     */
    private ActivityRoutingSettingBinding(@NonNull RelativeLayout rootView,
            @NonNull LinearLayout advancedSettingsContainer,
            @NonNull MaterialCardView cardRussiaSites,
            @NonNull ImageView imageAdvancedSettingsArrow,
            @NonNull LinearLayout layoutAdvancedSettings,
            @NonNull LinearLayout layoutDomainStrategy,
            @NonNull NestedScrollView mainContent,
            @NonNull RecyclerView recyclerView,
            @NonNull SwitchMaterial switchRussiaSites,
            @NonNull TextView textRussiaSitesSummary,
            @NonNull TextView tvDomainStrategySummary) {
        this.rootView = rootView;
        this.advancedSettingsContainer = advancedSettingsContainer;
        this.cardRussiaSites = cardRussiaSites;
        this.imageAdvancedSettingsArrow = imageAdvancedSettingsArrow;
        this.layoutAdvancedSettings = layoutAdvancedSettings;
        this.layoutDomainStrategy = layoutDomainStrategy;
        this.mainContent = mainContent;
        this.recyclerView = recyclerView;
        this.switchRussiaSites = switchRussiaSites;
        this.textRussiaSitesSummary = textRussiaSitesSummary;
        this.tvDomainStrategySummary = tvDomainStrategySummary;
    }

    @NonNull
    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityRoutingSettingBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root's layout_ attributes are not applied until the caller adds the
        // view somewhere with its own parameters.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityRoutingSettingBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToRoot false even when a parent is given, so the parent only
        // supplies layout parameters and the attachment happens in the next step.
        View root = inflater.inflate(R.layout.activity_routing_setting, parent, false);
        // A true attachToParent with a null parent makes addView throw a NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The view must be this layout's root, since the ids are searched only beneath it and the
     * final cast needs a RelativeLayout.
     */
    @NonNull
    public static ActivityRoutingSettingBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
        id = R.id.advanced_settings_container;
        // Each lookup returns null when no descendant has the id. The first null breaks out with
        // id still set to that entry, so later ids are never checked.
        LinearLayout advancedSettingsContainer = ViewBindings.findChildViewById(rootView, id);
        if (advancedSettingsContainer == null) {
            break missingId;
        }

        id = R.id.card_russia_sites;
        MaterialCardView cardRussiaSites = ViewBindings.findChildViewById(rootView, id);
        if (cardRussiaSites == null) {
            break missingId;
        }

        id = R.id.image_advanced_settings_arrow;
        ImageView imageAdvancedSettingsArrow = ViewBindings.findChildViewById(rootView, id);
        if (imageAdvancedSettingsArrow == null) {
            break missingId;
        }

        id = R.id.layout_advanced_settings;
        LinearLayout layoutAdvancedSettings = ViewBindings.findChildViewById(rootView, id);
        if (layoutAdvancedSettings == null) {
            break missingId;
        }

        id = R.id.layout_domain_strategy;
        LinearLayout layoutDomainStrategy = ViewBindings.findChildViewById(rootView, id);
        if (layoutDomainStrategy == null) {
            break missingId;
        }

        id = R.id.main_content;
        NestedScrollView mainContent = ViewBindings.findChildViewById(rootView, id);
        if (mainContent == null) {
            break missingId;
        }

        id = R.id.recycler_view;
        RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
        if (recyclerView == null) {
            break missingId;
        }

        id = R.id.switch_russia_sites;
        SwitchMaterial switchRussiaSites = ViewBindings.findChildViewById(rootView, id);
        if (switchRussiaSites == null) {
            break missingId;
        }

        id = R.id.text_russia_sites_summary;
        TextView textRussiaSitesSummary = ViewBindings.findChildViewById(rootView, id);
        if (textRussiaSitesSummary == null) {
            break missingId;
        }

        id = R.id.tv_domain_strategy_summary;
        TextView tvDomainStrategySummary = ViewBindings.findChildViewById(rootView, id);
        if (tvDomainStrategySummary == null) {
            break missingId;
        }

        // Reached only when all ten views were found; a root of another type still fails here with
        // a ClassCastException.
        return new ActivityRoutingSettingBinding((RelativeLayout) rootView, advancedSettingsContainer, cardRussiaSites,
                imageAdvancedSettingsArrow, layoutAdvancedSettings, layoutDomainStrategy, mainContent, recyclerView,
                switchRussiaSites, textRussiaSitesSummary, tvDomainStrategySummary);
        }
        // Turns the numeric id into its resource entry name, so the exception names the missing
        // view, for example com.belvetec.ang:id/main_content.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
