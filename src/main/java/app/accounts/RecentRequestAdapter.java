/*
 * Shows recent service requests as rows of the list_item_recentrequests layout and opens a details
 * screen for the chosen request. getView reuses a view holder per row, turns the request type code
 * into a readable label, picks a completion label from the completed flag, and tags the details
 * button with the row position. onClick reads that tag back, looks up the item and starts
 * RequestDetailsActivity with its reference number.
 */
package app.accounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.taldanex.noqu.R;
import com.taldanex.noqu.activity.RequestDetailsActivity;

import java.util.List;

import model.RecentRequestItem;

public class RecentRequestAdapter extends ArrayAdapter<RecentRequestItem>
	implements View.OnClickListener{

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Used only to apply the slide transition after a launch; the activity itself is started
	 * through context.
	 */
	private Activity activity;

	private static class RequestViewHolder{
		public TextView requestType;
		public TextView referenceNumber;
		public TextView status;
		public TextView dateRaised;
        public TextView timeRaised;
        public TextView dateCompletedLabel;
        public TextView dateCompleted;
        public TextView dateCompletedTime;
        public Button showDetailsButton;
	}

	/**
	 * Resource id 0 is passed because getView inflates its own row layout.
	 */
	public RecentRequestAdapter(Context context, List<RecentRequestItem> objects, Activity activity) {
		super(context, 0, objects);
		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
		this.activity = activity;
	}

	/**
	 * Returns the item's id rather than its position.
	 */
	@Override
	public long getItemId(int position) {
		RecentRequestItem item = getItem(position);
        return item.getId();
	}

	public View getView(int position, View convertView, ViewGroup parent){
		RequestViewHolder viewHolder;
		
		// A null convertView means a new row is inflated and its holder built; otherwise the
		// holder stored in the row's tag is reused.
		if (convertView == null){
			//First time setup. Setup the view holder.
			convertView = inflater.inflate(
                    R.layout.list_item_recentrequests, parent, false);
			viewHolder = new RequestViewHolder();
			viewHolder.requestType = convertView.findViewById(
					R.id.requesttype);
			viewHolder.referenceNumber = convertView.findViewById(
					R.id.referencenumber);
			viewHolder.status = convertView.findViewById(
					R.id.status);
			viewHolder.dateRaised = convertView.findViewById(
					R.id.dateraised);
			viewHolder.timeRaised = convertView.findViewById(
					R.id.timeraised);
			viewHolder.dateCompletedLabel = convertView.findViewById(
					R.id.datecompletedlabel);
			viewHolder.dateCompleted = convertView.findViewById(
					R.id.datecompleted);
			viewHolder.dateCompletedTime = convertView.findViewById(
					R.id.datecompletedtme);
			viewHolder.showDetailsButton =
					convertView.findViewById(R.id.btnShowDetails);
			viewHolder.showDetailsButton.setOnClickListener(this);
            convertView.setTag(viewHolder);
		} else {
			//View is being recycled, retrieve the viewHolder object 
			//from tag
			viewHolder = (RequestViewHolder)convertView.getTag();
		}
		
		//Setting title
		RecentRequestItem item = getItem(position);
		// Matching ignores case, so portal|join also shows Join Request; getRequestType must not
		// return null.
		String requesttype = item.getRequestType();
		if (requesttype.equalsIgnoreCase(
				"PORTAL|ACCOUNTALIAS")
				) {
			viewHolder.requestType.setText("Change Account Alias");
		} else if (requesttype.equalsIgnoreCase(
				"PORTAL|ACCOUNTENQUIRY")
			) {

			viewHolder.requestType.setText("Account Enquiry");

		} else if (requesttype.equalsIgnoreCase(
				"PORTAL|ACCOUNTREPORT")

			) {
			viewHolder.requestType.setText("Request Reports");
		} else if (requesttype.equalsIgnoreCase(
				"PORTAL|SURVEY")

			) {
			viewHolder.requestType.setText("Account Survey");
		} else if (requesttype.equalsIgnoreCase(
				"PORTAL|ACCOUNTNEWPROP")

			) {
			viewHolder.requestType.setText("New Connection");
		} else if (requesttype.equalsIgnoreCase(
				"PORTAL|ACCOUNTMOVE")

			) {
			viewHolder.requestType.setText("New Property");
		} else if (requesttype.equalsIgnoreCase(
				"PORTAL|ELEC1READ")
			) {
			viewHolder.requestType.setText("Electricity Reading");
		} else if (requesttype.equalsIgnoreCase(
				"PORTAL|ENQUIRY")
			) {
			viewHolder.requestType.setText("General Enquiry");
		} else if (requesttype.equalsIgnoreCase(
				"PORTAL|JOIN")
			) {
			viewHolder.requestType.setText("Join Request");
        } else {
            // Any code not listed above, including an empty one, falls back to Report.
            viewHolder.requestType.setText("Report");
		}

		// The prefix is for display only; onClick reads the raw reference number from the item.
		viewHolder.referenceNumber.setText("Ref # " + item.getReferenceNumber());
		viewHolder.status.setText(item.getStatus());
		viewHolder.dateRaised.setText(item.getDateRaised());
		viewHolder.timeRaised.setText(item.getTimeRaised());
		
		// Only the exact string 0 counts as not completed; any other value, including an empty
		// one, gets the DATE COMPLETED label. The date and time fields below are filled the same
		// way in both cases.
		if (item.getCompleted().equalsIgnoreCase("0")) {
			viewHolder.dateCompletedLabel.setText("LAST UPDATE");
		} else {
			viewHolder.dateCompletedLabel.setText("DATE COMPLETED");
		}
		
		
		viewHolder.dateCompleted.setText(item.getDateCompleted());
		viewHolder.dateCompletedTime.setText(item.getTimeCompleted());
		
		// Rewritten on each bind because a recycled row may now stand for a different position.
		viewHolder.showDetailsButton.setTag(Integer.valueOf(position));
		
		return convertView;
	}
	
	public void onClick(View v) {
		int position = (Integer) v.getTag();
		switch(v.getId()) {
			case R.id.btnShowDetails:
				try {
					RecentRequestItem item = getItem(position);
					String referencenumber = item.getReferenceNumber();
					// An empty reference number opens nothing, and any exception during the lookup
					// or launch is swallowed.
					if (!referencenumber.equalsIgnoreCase("")){

						Bundle extras = new Bundle();
						extras.putString("referencenumber", referencenumber);
						Intent i = new Intent();
						i.setClass(context, RequestDetailsActivity.class);
						i.putExtras(extras);
						context.startActivity(i);
						activity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
					}
				} catch (Exception err) {
					// nothing to do on failure
				}
			break;
		}
	}
}
