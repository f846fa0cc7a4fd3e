/*
 * Shows billing and payment details for the signed-in account and links to password change,
 * account switching, messages and logout. onCreateView inflates the layout and binds views into
 * fields. populateAccountInfo fills and styles them from the default shared preferences, and
 * listeners are wired last. setupClickListeners uses the bound switchAccountLayout field, so it
 * must run after binding.
 */
package app.ui.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taldanex.noqu.R;
import com.taldanex.noqu.activity.ChangePasswordActivity;
import com.taldanex.noqu.activity.HomeActivity;
import com.taldanex.noqu.activity.MessageActivity;
import com.taldanex.noqu.activity.SwitchAccountActivity;

public class MyAccountFragment extends Fragment {

    private TextView billNameLabel,billNameView,paymentReceivedLabel,paymentReceivedView,accountOverdueLabel,accountOverdueView;

    private View switchAccountDivider;
    private LinearLayout switchAccountLayout,nextPaymentLayout;
    /**
     * Assigned in onCreateView before populateAccountInfo reads from it.
     */
    private SharedPreferences preferences;

    private void setupClickListeners(View view){
        view.findViewById(R.id.btnChangePassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), ChangePasswordActivity.class));
                getActivity().overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
            }
        });

        // Uses the field bound in onCreateView rather than a lookup on view, so that binding must
        // already have happened.
        switchAccountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(getActivity(), SwitchAccountActivity.class));
                getActivity().overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
            }
        });

        view.findViewById(R.id.btnMessages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), MessageActivity.class));
                getActivity().overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
            }
        });

        // Logout is handed to the host, which must be a HomeActivity for the cast to succeed.
        view.findViewById(R.id.btnLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HomeActivity)getActivity()).confirmLogout();
            }
        });
    }

    private void populateAccountInfo() {
        try {
            // Both labels and values come from preferences, so even the label wording is stored
            // data; a missing key shows "N/A".
            String billemailtype = preferences.getString("billtype", "N/A");
            String billemailvalue = preferences.getString("billvalue", "N/A");
            String paymentreceived = preferences.getString("paymentreceived", "N/A");
            String paymentreceivedvalue = preferences.getString("paymentreceivedvalue", "N/A");
            String nextpayment = preferences.getString("nextpayment", "N/A");
            String nextpaymentvalue = preferences.getString("nextpaymentvalue", "N/A");
            // Defaults to false, so the switch-account row is hidden unless the key is set to
            // true.
            boolean multipleaccount = preferences.getBoolean("MULTIPLEACCOUNT", false);

            billNameLabel.setText(billemailtype);
            billNameView.setText(billemailvalue);
            paymentReceivedLabel.setText(paymentreceived);
            paymentReceivedView.setText(paymentreceivedvalue);
            accountOverdueLabel.setText(nextpayment);
            accountOverdueView.setText(nextpaymentvalue);

            // Matches this exact phrase, ignoring case. With "No payments due" the next-payment
            // row turns black and only two labels are underlined. Any other text, such as a date,
            // underlines all three labels and leaves the colour from the layout.
            if (nextpayment.equalsIgnoreCase("NO PAYMENTS DUE")) {

                // Nothing due: show the next payment in black
                accountOverdueLabel.setTextColor(getResources().getColor(R.color.black));
                accountOverdueView.setTextColor(getResources().getColor(R.color.black));

                // OR-ing keeps the existing paint flags and only adds the underline.
                billNameLabel.setPaintFlags(billNameLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                paymentReceivedLabel.setPaintFlags(paymentReceivedLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            } else {

                // Underline the next payment label as well
                billNameLabel.setPaintFlags(billNameLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                paymentReceivedLabel.setPaintFlags(paymentReceivedLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                accountOverdueLabel.setPaintFlags(accountOverdueLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            }

            // The row is hidden only when both values are "N/A", whether missing or stored that
            // way; a single real value keeps it visible.
            if (nextpayment.equalsIgnoreCase("N/A") && nextpaymentvalue.equalsIgnoreCase("N/A")) {
                nextPaymentLayout.setVisibility(View.GONE);
            }

            // Only offer account switching when logged into multiple accounts

            if (!multipleaccount) {
                // The divider is hidden along with the row so that no stray separator remains.
                switchAccountLayout.setVisibility(View.GONE);
                switchAccountDivider.setVisibility(View.GONE);
            }

        } catch (Exception ex) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_myaccount, container, false);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        billNameLabel = v.findViewById(R.id.billemailnamelabel);
        billNameView = v.findViewById(R.id.billemailname);
        paymentReceivedLabel = v.findViewById(R.id.paymentreceivedlabel);
        paymentReceivedView = v.findViewById(R.id.paymentreceived);
        accountOverdueLabel = v.findViewById(R.id.accountoverduelabel);
        accountOverdueView = v.findViewById(R.id.accountoverdue);

        switchAccountLayout = v.findViewById(R.id.btnSwitchAccount);
        nextPaymentLayout = v.findViewById(R.id.nextpaymentview);

        switchAccountDivider = v.findViewById(R.id.btnSwitchAccountDivider);

        // Must follow the bindings above, since it writes into those fields and hides some of
        // those views.
        populateAccountInfo();
        setupClickListeners(v);

        return v;
    }


}
