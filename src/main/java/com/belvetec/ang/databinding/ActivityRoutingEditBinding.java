/*
 * Wraps one inflated activity_routing_edit view tree, whose root must be a ScrollView, and exposes
 * its 25 identified child views as final fields. Both inflate overloads inflate the layout and
 * hand the root to bind, and callers with an already inflated root can call bind directly. bind
 * looks up each id in a fixed order. It stops at the first id that finds no view and throws a
 * NullPointerException naming it. Only when every lookup succeeds does it call the private
 * constructor, so no binding object ever exists with a null field.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.belvetec.ang.R;

/**
 * Binding for activity_routing_edit.xml
 */
public final class ActivityRoutingEditBinding implements ViewBinding {
    /**
     * The root passed to bind, stored privately and handed out through getRoot; every public view
     * below was found somewhere beneath it.
     */
    @NonNull
    private final ScrollView rootView;

    /**
     * Each public field holds the view that bind found for the matching R.id entry; all are final,
     * so a binding keeps the same view objects for its whole life.
     */
    @NonNull
    public final LinearLayout additionalConditionsContainer;

    @NonNull
    public final ImageButton btnOutboundTagDropdown;

    @NonNull
    public final ImageButton btnProcessPicker;

    @NonNull
    public final ChipGroup chipGroupProtocol;

    @NonNull
    public final Chip chipProtocolBittorrent;

    @NonNull
    public final Chip chipProtocolHttp;

    @NonNull
    public final Chip chipProtocolTls;

    /**
     * Declared as SwitchCompat, so the view at chk_locked must be that class or a subclass, or the
     * assignment in bind fails with a ClassCastException before the null check is reached.
     */
    @NonNull
    public final SwitchCompat chkLocked;

    @NonNull
    public final LinearLayout containerDomain;

    @NonNull
    public final LinearLayout containerIp;

    @NonNull
    public final LinearLayout containerProcess;

    @NonNull
    public final EditText etDomain;

    @NonNull
    public final EditText etIp;

    /**
     * etNetwork and spOutboundTag are AutoCompleteTextView rather than EditText, so the layout
     * must declare that class or a subclass at those ids for bind to succeed.
     */
    @NonNull
    public final AutoCompleteTextView etNetwork;

    @NonNull
    public final EditText etPort;

    @NonNull
    public final EditText etProcess;

    @NonNull
    public final EditText etRemarks;

    @NonNull
    public final ImageView imageAdditionalConditionsArrow;

    @NonNull
    public final LinearLayout layoutAdditionalConditions;

    /**
     * The group and its four RadioButtons are held as separate fields; this class does not check
     * that the buttons are children of the group.
     */
    @NonNull
    public final RadioGroup radioGroupTarget;

    @NonNull
    public final RadioButton radioTargetAll;

    @NonNull
    public final RadioButton radioTargetApps;

    @NonNull
    public final RadioButton radioTargetDomains;

    @NonNull
    public final RadioButton radioTargetIp;

    @NonNull
    public final AutoCompleteTextView spOutboundTag;

    /**
     * Only bind calls this, and only after every lookup has returned non-null. The parameter order
     * must match the argument list in bind: several parameters share a type, such as the four
     * RadioButtons or the five plain EditTexts, so swapping two of them compiles and quietly binds
     * the wrong view to a field.
     */
    private ActivityRoutingEditBinding(@NonNull ScrollView rootView,
            @NonNull LinearLayout additionalConditionsContainer,
            @NonNull ImageButton btnOutboundTagDropdown,
            @NonNull ImageButton btnProcessPicker,
            @NonNull ChipGroup chipGroupProtocol,
            @NonNull Chip chipProtocolBittorrent,
            @NonNull Chip chipProtocolHttp,
            @NonNull Chip chipProtocolTls,
            @NonNull SwitchCompat chkLocked,
            @NonNull LinearLayout containerDomain,
            @NonNull LinearLayout containerIp,
            @NonNull LinearLayout containerProcess,
            @NonNull EditText etDomain,
            @NonNull EditText etIp,
            @NonNull AutoCompleteTextView etNetwork,
            @NonNull EditText etPort,
            @NonNull EditText etProcess,
            @NonNull EditText etRemarks,
            @NonNull ImageView imageAdditionalConditionsArrow,
            @NonNull LinearLayout layoutAdditionalConditions,
            @NonNull RadioGroup radioGroupTarget,
            @NonNull RadioButton radioTargetAll,
            @NonNull RadioButton radioTargetApps,
            @NonNull RadioButton radioTargetDomains,
            @NonNull RadioButton radioTargetIp,
            @NonNull AutoCompleteTextView spOutboundTag) {
        this.rootView = rootView;
        this.additionalConditionsContainer = additionalConditionsContainer;
        this.btnOutboundTagDropdown = btnOutboundTagDropdown;
        this.btnProcessPicker = btnProcessPicker;
        this.chipGroupProtocol = chipGroupProtocol;
        this.chipProtocolBittorrent = chipProtocolBittorrent;
        this.chipProtocolHttp = chipProtocolHttp;
        this.chipProtocolTls = chipProtocolTls;
        this.chkLocked = chkLocked;
        this.containerDomain = containerDomain;
        this.containerIp = containerIp;
        this.containerProcess = containerProcess;
        this.etDomain = etDomain;
        this.etIp = etIp;
        this.etNetwork = etNetwork;
        this.etPort = etPort;
        this.etProcess = etProcess;
        this.etRemarks = etRemarks;
        this.imageAdditionalConditionsArrow = imageAdditionalConditionsArrow;
        this.layoutAdditionalConditions = layoutAdditionalConditions;
        this.radioGroupTarget = radioGroupTarget;
        this.radioTargetAll = radioTargetAll;
        this.radioTargetApps = radioTargetApps;
        this.radioTargetDomains = radioTargetDomains;
        this.radioTargetIp = radioTargetIp;
        this.spOutboundTag = spOutboundTag;
    }

    /**
     * Narrows the ViewBinding return type to ScrollView, so callers get the root without casting.
     */
    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Passes no parent, so the inflater has nothing to build layout parameters from, and the
     * root's layout_ attributes from the XML are not applied.
     */
    @NonNull
    public static ActivityRoutingEditBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityRoutingEditBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Giving the parent with attachToRoot false lets the inflater create layout parameters
        // from the parent without adding the view, so the returned root is the layout's own root
        // and not the parent.
        View root = inflater.inflate(R.layout.activity_routing_edit, parent, false);
        // When attachToParent is true, parent must be non-null, or addView throws a
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Accepts any view, but it must be this layout's root. A missing id throws during the lookups,
     * and a root that is not a ScrollView fails the cast at the end with a ClassCastException.
     */
    @NonNull
    public static ActivityRoutingEditBinding bind(@NonNull View rootView) {
        // Holds the id currently being looked up, so after a break the code below the block knows
        // which view was missing.
        int id;
        // Labeled block: a failed lookup breaks out to the throw after it, and full success leaves
        // through the return inside it.
        missingId: {
        id = R.id.additional_conditions_container;
        // findChildViewById searches the root's descendants and returns null when no view carries
        // the id. The first null ends the search, so if both et_ip and sp_outbound_tag are absent,
        // only et_ip is reported.
        LinearLayout additionalConditionsContainer = ViewBindings.findChildViewById(rootView, id);
        if (additionalConditionsContainer == null) {
            break missingId;
        }

        id = R.id.btn_outbound_tag_dropdown;
        ImageButton btnOutboundTagDropdown = ViewBindings.findChildViewById(rootView, id);
        if (btnOutboundTagDropdown == null) {
            break missingId;
        }

        id = R.id.btn_process_picker;
        ImageButton btnProcessPicker = ViewBindings.findChildViewById(rootView, id);
        if (btnProcessPicker == null) {
            break missingId;
        }

        id = R.id.chip_group_protocol;
        ChipGroup chipGroupProtocol = ViewBindings.findChildViewById(rootView, id);
        if (chipGroupProtocol == null) {
            break missingId;
        }

        id = R.id.chip_protocol_bittorrent;
        Chip chipProtocolBittorrent = ViewBindings.findChildViewById(rootView, id);
        if (chipProtocolBittorrent == null) {
            break missingId;
        }

        id = R.id.chip_protocol_http;
        Chip chipProtocolHttp = ViewBindings.findChildViewById(rootView, id);
        if (chipProtocolHttp == null) {
            break missingId;
        }

        id = R.id.chip_protocol_tls;
        Chip chipProtocolTls = ViewBindings.findChildViewById(rootView, id);
        if (chipProtocolTls == null) {
            break missingId;
        }

        id = R.id.chk_locked;
        SwitchCompat chkLocked = ViewBindings.findChildViewById(rootView, id);
        if (chkLocked == null) {
            break missingId;
        }

        id = R.id.container_domain;
        LinearLayout containerDomain = ViewBindings.findChildViewById(rootView, id);
        if (containerDomain == null) {
            break missingId;
        }

        id = R.id.container_ip;
        LinearLayout containerIp = ViewBindings.findChildViewById(rootView, id);
        if (containerIp == null) {
            break missingId;
        }

        id = R.id.container_process;
        LinearLayout containerProcess = ViewBindings.findChildViewById(rootView, id);
        if (containerProcess == null) {
            break missingId;
        }

        id = R.id.et_domain;
        EditText etDomain = ViewBindings.findChildViewById(rootView, id);
        if (etDomain == null) {
            break missingId;
        }

        id = R.id.et_ip;
        EditText etIp = ViewBindings.findChildViewById(rootView, id);
        if (etIp == null) {
            break missingId;
        }

        id = R.id.et_network;
        AutoCompleteTextView etNetwork = ViewBindings.findChildViewById(rootView, id);
        if (etNetwork == null) {
            break missingId;
        }

        id = R.id.et_port;
        EditText etPort = ViewBindings.findChildViewById(rootView, id);
        if (etPort == null) {
            break missingId;
        }

        id = R.id.et_process;
        EditText etProcess = ViewBindings.findChildViewById(rootView, id);
        if (etProcess == null) {
            break missingId;
        }

        id = R.id.et_remarks;
        EditText etRemarks = ViewBindings.findChildViewById(rootView, id);
        if (etRemarks == null) {
            break missingId;
        }

        id = R.id.image_additional_conditions_arrow;
        ImageView imageAdditionalConditionsArrow = ViewBindings.findChildViewById(rootView, id);
        if (imageAdditionalConditionsArrow == null) {
            break missingId;
        }

        id = R.id.layout_additional_conditions;
        LinearLayout layoutAdditionalConditions = ViewBindings.findChildViewById(rootView, id);
        if (layoutAdditionalConditions == null) {
            break missingId;
        }

        id = R.id.radio_group_target;
        RadioGroup radioGroupTarget = ViewBindings.findChildViewById(rootView, id);
        if (radioGroupTarget == null) {
            break missingId;
        }

        id = R.id.radio_target_all;
        RadioButton radioTargetAll = ViewBindings.findChildViewById(rootView, id);
        if (radioTargetAll == null) {
            break missingId;
        }

        id = R.id.radio_target_apps;
        RadioButton radioTargetApps = ViewBindings.findChildViewById(rootView, id);
        if (radioTargetApps == null) {
            break missingId;
        }

        id = R.id.radio_target_domains;
        RadioButton radioTargetDomains = ViewBindings.findChildViewById(rootView, id);
        if (radioTargetDomains == null) {
            break missingId;
        }

        id = R.id.radio_target_ip;
        RadioButton radioTargetIp = ViewBindings.findChildViewById(rootView, id);
        if (radioTargetIp == null) {
            break missingId;
        }

        id = R.id.sp_outbound_tag;
        AutoCompleteTextView spOutboundTag = ViewBindings.findChildViewById(rootView, id);
        if (spOutboundTag == null) {
            break missingId;
        }

        // Reached only when all 25 lookups returned a view; the cast to ScrollView is the last
        // thing that can fail.
        return new ActivityRoutingEditBinding((ScrollView) rootView, additionalConditionsContainer, btnOutboundTagDropdown,
                btnProcessPicker, chipGroupProtocol, chipProtocolBittorrent, chipProtocolHttp, chipProtocolTls,
                chkLocked, containerDomain, containerIp, containerProcess, etDomain, etIp, etNetwork, etPort,
                etProcess, etRemarks, imageAdditionalConditionsArrow, layoutAdditionalConditions, radioGroupTarget,
                radioTargetAll, radioTargetApps, radioTargetDomains, radioTargetIp, spOutboundTag);
        }
        // id still holds the failed lookup, so the message names that view's entry, for example
        // com.belvetec.ang:id/et_port.
        String resourceName = rootView.getResources().getResourceName(id);
        // Unchecked, so inflate and bind callers see the failure without having to declare or
        // catch it.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
