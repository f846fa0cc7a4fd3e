/*
 * Shows the account balance summary on the dashboard and links to other screens. onCreateView
 * inflates the layout and binds the text views into fields. populateBalances then fills them from
 * the default shared preferences, and the buttons are wired last. Preferences are read only when
 * the view is created, so stored changes appear on the next inflation. Navigation buttons start an
 * activity with a slide animation, while the download button hands off to the hosting activity.
 */
package app.ui.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taldanex.noqu.R;
import com.taldanex.noqu.activity.BillsPaymentsActivity;
import com.taldanex.noqu.activity.HomeActivity;
import com.taldanex.noqu.activity.MoveConnectActivity;
import com.taldanex.noqu.activity.PropertyActivity;
import com.taldanex.noqu.activity.UpdateDetailsActivity;

public class DashboardFragment extends Fragment {

    private TextView lastStatementView,lastStatementDateView,totalOwingLabel,totalOwingView,totalOwingDateView;
    private TextView overdueLabel,overdueView,overdueDateView;
    /**
     * Assigned in onCreateView before populateBalances reads from it.
     */
    private SharedPreferences preferences;

    private void setupClickListeners(View view){

        view.findViewById(R.id.btnupdatedetails).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), UpdateDetailsActivity.class));
                // Replaces the default transition with a left slide, and every button uses the
                // same pair.
                getActivity().overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
            }
        });

        view.findViewById(R.id.btnbillspayments).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), BillsPaymentsActivity.class));
                getActivity().overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
            }
        });

        view.findViewById(R.id.btnmoveconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), MoveConnectActivity.class));
                getActivity().overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
            }
        });

        view.findViewById(R.id.btnusagemetering).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), PropertyActivity.class));
                getActivity().overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
            }

        });

        // The cast requires the fragment to be hosted by HomeActivity.
        view.findViewById(R.id.downloadlaststatement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HomeActivity) getActivity()).confirmDownload();
            }
        });
    }

    private void populateBalances(){
        try{

            // Every key falls back to "N/A" when absent, so the views show that text rather than
            // staying blank.
            String closingBalance = preferences.getString("closingBalance","N/A");
            String statementDate = preferences.getString("statementDate","N/A");
            String hasOverdue = preferences.getString("hasOverdue","N/A");
            String overdueBalance = preferences.getString("overdueBalance","N/A");
            String totalBalance = preferences.getString("totalOwing","N/A");

            // Any '-' anywhere in the stored total marks a credit. Example: "-$12.50" is shown as
            // "$12.50 CR" under the label "Account in Credit".
            if(totalBalance.contains("-")){

                /* Total owing is a credit balance */

                lastStatementView.setText(closingBalance);

                /* Show label Account in Credit instead of total owing */
                totalOwingLabel.setText("Account in Credit");
                totalOwingView.setText(totalBalance.replace("-","").trim()+ " CR");
                // Cleared first, then overwritten by whichever branch follows.
                totalOwingDateView.setText("");

                // hasOverdue is compared as text, so only "true" in any case counts; a missing or
                // other value takes the no-overdue path.
                if(hasOverdue.equalsIgnoreCase("true")){
                    totalOwingDateView.setText("If paid today");
                    overdueDateView.setText("Please pay now");
                }else{
                    totalOwingDateView.setText("No payments due");
                    // Greying the overdue label and amount marks that nothing is owed, and nothing
                    // in this code restores the colour.
                    overdueLabel.setTextColor(getResources().getColor(R.color.grey_500));
                    overdueView.setTextColor(getResources().getColor(R.color.grey_500));
                    overdueDateView.setText("Nothing overdue");
                }

            }else{

                /* Total owing is a debit balance */

                lastStatementView.setText(closingBalance);
                totalOwingView.setText(totalBalance);

                if(hasOverdue.equalsIgnoreCase("true")){
                    totalOwingDateView.setText("If paid today");
                    overdueDateView.setText("Please pay now");
                }else{
                    // In the debit case the date line reads "If paid today" whether or not
                    // anything is overdue; only the overdue row differs.
                    totalOwingDateView.setText("If paid today");
                    overdueLabel.setTextColor(getResources().getColor(R.color.grey_500));
                    overdueView.setTextColor(getResources().getColor(R.color.grey_500));
                    overdueDateView.setText("Nothing overdue");
                }
            }

            // The statement date and overdue amount are set the same way for both credit and
            // debit.
            lastStatementDateView.setText(statementDate);
            overdueView.setText(overdueBalance);

        }catch (Exception ex){
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_dashboard, container, false);

        // Loaded here because populateBalances reads the field a few lines later.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        lastStatementView = v.findViewById(R.id.laststatement);
        lastStatementDateView = v.findViewById(R.id.laststatementdate);
        totalOwingLabel = v.findViewById(R.id.totalowinglabel);
        totalOwingView = v.findViewById(R.id.totalowing);
        totalOwingDateView = v.findViewById(R.id.totalowingdate);
        overdueLabel = v.findViewById(R.id.overduelabel);
        overdueView = v.findViewById(R.id.overdue);
        overdueDateView = v.findViewById(R.id.overduedate);

        // Must follow the findViewById calls above, since it writes into those fields.
        populateBalances();

        setupClickListeners(v);

        return v;
    }


}
