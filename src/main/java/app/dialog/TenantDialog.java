/*
 * Lets the user pick a tenant from the tenant map in ConfigSettings, listed by name with the
 * current tenant preselected. Tapping a row moves the single selection; the confirm button stores
 * the selected code, marks the settings configured, sends tenantChangeAction as a local broadcast
 * and dismisses. The "CANCEL_BUTTON" argument decides whether a cancel button is shown. The
 * tenants list is shared between the dialog and its adapter, so the selected flags are the state
 * the rows are drawn from.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gartalin.concept.advantage.container.R;
import com.gartalin.concept.advantage.container.model.ConfigSettings;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TenantDialog extends DialogFragment {

    /**
     * The action broadcast when the tenant is confirmed.
     */
    public static String tenantChangeAction = "MULTI_TENANT_CHANGE";

    /**
     * Name comes from the map key and code from the map value; toString returns the name, which is
     * the text ArrayAdapter puts in each row.
     */
    public static class Tenant {
        public String name;
        public String code;
        public boolean selected = false;

        public Tenant(String name, String code) {
            this.name = name;
            this.code = code;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Built in onCreate, so it exists before onCreateView hands it to the adapter.
     */
    public List<Tenant> tenants;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar);

        List<Tenant> tenants = new LinkedList<>();
        Map<String, String> map = ConfigSettings.getInstance().getTenantMap();
        String currentTenant = ConfigSettings.getInstance().getTenant();

        for (Map.Entry<String, String> entry : map.entrySet()) {
            Tenant tenant = new Tenant(entry.getKey(), entry.getValue());

            // Each tenant whose code equals the current one is marked; if none matches, nothing is
            // preselected.
            if (tenant.code.equals(currentTenant)) {
                tenant.selected = true;
            }

            tenants.add(tenant);
        }

        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
        Collections.sort(tenants, (o1, o2) -> o1.name.compareTo(o2.name));

        this.tenants = tenants;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // if back button is pressed, do nothing
            }
        };

        Window window = dialog.getWindow();
        if (null != window) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Do nothing
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multi_tenant_dialog, container, false);

        TenantAdapter adapter = new TenantAdapter(getContext(), R.layout.item_tenant, R.id.text_tenant, tenants);

        ListView listView = view.findViewById(R.id.list);
        listView.setAdapter(adapter);
        // All flags are cleared before the tapped one is set, so at most one tenant stays
        // selected; notifyDataSetChanged redraws the row backgrounds.
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            for (Tenant tenant : tenants) {
                tenant.selected = false;
            }
            tenants.get(position).selected = true;

            adapter.notifyDataSetChanged();
        });

        View button = view.findViewById(R.id.button);
        button.setOnClickListener(v -> {

            // Store the selected tenant and announce the change
            for (Tenant tenant : tenants) {
                // Only the first selected tenant is stored; if none is selected the settings stay
                // unchanged, yet the broadcast is still sent and the dialog still closes.
                if (tenant.selected) {
                    ConfigSettings.getInstance().setTenant(tenant.code);
                    ConfigSettings.getInstance().setConfigured(true);
                    break;
                }
            }
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(tenantChangeAction));
            dismissAllowingStateLoss();
        });

        // Needs arguments; a missing key reads as false and hides the cancel button.
        if (getArguments().getBoolean("CANCEL_BUTTON")) {
            view.findViewById(R.id.buttonCancel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.buttonCancel).setOnClickListener(v -> {
                dismissAllowingStateLoss();
            });
        } else {
            view.findViewById(R.id.buttonCancel).setVisibility(View.GONE);
        }

        return view;
    }

    public static class TenantAdapter extends ArrayAdapter<Tenant> {

        /**
         * Kept so getView can find the same text view the base adapter fills.
         */
        public int textViewId;

        public TenantAdapter(Context context, int resource, int textViewResourceId, List<Tenant> objects) {
            super(context, resource, textViewResourceId, objects);
            textViewId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            TextView textView = view.findViewById(textViewId);
            // The background is set on every call, both ways, because a recycled row view keeps
            // whatever background it last had.
            if (Objects.requireNonNull(getItem(position)).selected) {
                textView.setBackground(getContext().getDrawable(R.drawable.shadow_background_selected));
            } else {
                textView.setBackground(getContext().getDrawable(R.drawable.shadow_background_unselected));
            }

            return view;
        }
    }
}
