/*
 * Builds the enquiries menu, showing or hiding each button according to a boolean flag in the
 * default shared preferences. An enabled button starts its activity with a left slide animation. A
 * disabled button is removed from the layout and gets no listener. The reports and survey buttons
 * are always hidden, whatever their stored flags.
 */
package app.ui.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.taldanex.noqu.R;
import com.taldanex.noqu.activity.AccountEnquiryActivity;
import com.taldanex.noqu.activity.RecentRequestActivity;

public class EnquiriesFragment extends Fragment {

    NestedScrollView scrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_enquiries, container, false);

        scrollView = v.findViewById(R.id.nested_scroll_view);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Each flag defaults to true, so a missing key leaves the feature visible.
        boolean isrecentrequests = prefs.getBoolean("viewrecentrequests", true);
        boolean isaccountenquiry = prefs.getBoolean("accountenquiry", true);
        boolean isrequestreports = prefs.getBoolean("requestreports", true);
        boolean isaccountsurvey = prefs.getBoolean("accountsurvey", true);

        View recentsBtn = v.findViewById(R.id.btnViewRecentRequests);

        if(isrecentrequests) {
            recentsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    startActivity(new Intent(getActivity(), RecentRequestActivity.class));
                    getActivity().overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                }
            });
        }else{
            // GONE takes the button out of the layout, so the remaining buttons close up around
            // the gap.
            recentsBtn.setVisibility(View.GONE);
        }

        View enquiryBtn = v.findViewById(R.id.btnAccountEnquiry);

        if(isaccountenquiry) {
            enquiryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    startActivity(new Intent(getActivity(), AccountEnquiryActivity.class));
                    getActivity().overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                }
            });
        }else{
            enquiryBtn.setVisibility(View.GONE);
        }

        View reportsBtn = v.findViewById(R.id.btnRequestReports);

        // Hide Request Reports
        reportsBtn.setVisibility(View.GONE);

        // Hidden just like the reports button above, with no flag check.
        View accountSurveyBtn = v.findViewById(R.id.btnAccountSurvey);

        // Hide Account Survey
        accountSurveyBtn.setVisibility(View.GONE);

        return v;
    }
}
