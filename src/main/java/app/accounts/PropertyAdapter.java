/*
 * Binds a list of PropertyItem objects to rows of the list_item_properties layout and handles the
 * two buttons on each row. getView fills a cached view holder for each row and stamps the row
 * position onto both buttons. onClick reads that position back, looks up the item, and opens
 * either the meter readings screen or the submit-reading screen, passing the property identifier
 * as an extra. The adapter is its own click listener, and the Activity passed in is used only to
 * set the slide transition after each launch.
 */
package app.accounts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.taldanex.noqu.R;
import com.taldanex.noqu.activity.MeterActivity;
import com.taldanex.noqu.activity.SubmitMeterReadingActivity;

import java.util.List;

import model.PropertyItem;

/**
 * The Class PropertyAdapter.
 */
public class PropertyAdapter extends ArrayAdapter<PropertyItem>
        implements View.OnClickListener {
    
    /**
     * The Class PropertyViewHolder.
     */
    private static class PropertyViewHolder {
        
        /** The property address. */
        public TextView propertyAddress;
        
        /** The invoiced to. */
        public TextView invoicedTo;
        
        /** The next invoice. */
        public TextView nextInvoice;
        
        /** The next meter reading. */
        public TextView nextMeterReading;
        
        /** The view readings button. */
        public Button viewReadingsButton;
        
        /** The enter readings button. */
        public Button enterReadingsButton;

    }

    /** The context. */
    private Context context;

    /** The inflater. */
    private LayoutInflater inflater;
    
    /** The activity. */
    private Activity activity;
    
    /**
     * Instantiates a new property adapter.
     *
     * @param context the context
     * @param objects the objects
     * @param activity the activity
     */
    public PropertyAdapter(Context context, List<PropertyItem> objects,
                           Activity activity) {
        // Passing 0 as the layout resource works because getView inflates its own row layout
        // instead of using ArrayAdapter's default one.
        super(context, 0, objects);
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
    }

    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // Returns the item's own id rather than its position, so the id follows the item wherever
        // it sits in the list.
        PropertyItem item = getItem(position);
        return item.getId();
    }

    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PropertyViewHolder viewHolder;

        // A null convertView means there is no row to recycle; the holder is built once per
        // inflated row, so later binds skip the findViewById lookups.
        if (convertView == null) {
        	//First time setup, setup the view holder.
        	convertView = inflater.inflate(
                    R.layout.list_item_properties, parent, false);
            viewHolder = new PropertyViewHolder();
            viewHolder.propertyAddress = convertView.findViewById(
            		R.id.propertyaddress);
            viewHolder.invoicedTo = convertView.findViewById(
            		R.id.invoicedto);
            viewHolder.nextInvoice = convertView.findViewById(
            		R.id.nextinvoice);
            viewHolder.nextMeterReading = convertView.findViewById(
            		R.id.nextmeterreading);
            viewHolder.viewReadingsButton = 
            		convertView.findViewById(R.id.btnViewReadings);
            // Listeners are set only at inflation because this one adapter handles every row;
            // which row was clicked comes from the button tag set further down.
            viewHolder.viewReadingsButton.setOnClickListener(this);
            viewHolder.enterReadingsButton = 
            		convertView.findViewById(R.id.btnEnterReadings);
            viewHolder.enterReadingsButton.setOnClickListener(this);
            convertView.setTag(viewHolder);
        } else {
        	//View is being recycled, retrieve the viewHolder object from tag
            viewHolder = (PropertyViewHolder) convertView.getTag();
        }

        // Set the title
        PropertyItem item = getItem(position);
        viewHolder.propertyAddress.setText(item.getPropertyAddress());
        
        // The item getters must not return null, since equalsIgnoreCase is called on their
        // results; an empty string is shown as N/A instead of a blank field.
        if (item.getInvoicedTo().equalsIgnoreCase("")) {
        	viewHolder.invoicedTo.setText("N/A");
        } else {
        	viewHolder.invoicedTo.setText(item.getInvoicedTo());
        }
        
        if (item.getNextInvoice().equalsIgnoreCase("")) {
        	viewHolder.nextInvoice.setText("N/A");
        } else {
        	viewHolder.nextInvoice.setText(item.getNextInvoice());
        }
        
        if (item.getNextMeterReading().equalsIgnoreCase("")) {
        	viewHolder.nextMeterReading.setText("N/A");
        } else {
        	viewHolder.nextMeterReading.setText(item.getNextMeterReading());
        }
        
        // The position tag is rewritten on every bind, outside the inflation branch, because a
        // recycled row may now show a different item and onClick relies on this tag to find it.
        viewHolder.viewReadingsButton.setTag(Integer.valueOf(position));
        viewHolder.enterReadingsButton.setTag(Integer.valueOf(position));

        return convertView;
    }
    
    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View v) {
    	// Unboxes the Integer tag set in getView; only the two buttons registered there reach this
    	// method.
    	int position = (Integer) v.getTag();
    	PropertyItem item = null;
		switch(v.getId()) {
			case R.id.btnViewReadings:
				//let's show the meter readings screen
				try {
					item = getItem(position);
					String propertyidentifier = item.getPropertyIdentifier();
					// An empty identifier launches nothing, but the case still returns.
					if (!propertyidentifier.equalsIgnoreCase("")){
				    	
				    	Bundle extras = new Bundle();
						extras.putString("PropertyIdentifier", propertyidentifier);
						Intent i = new Intent();
						i.setClass(context, MeterActivity.class);
						i.putExtras(extras);
						context.startActivity(i);
						// overridePendingTransition is called right after startActivity so that
						// the slide animation applies to this launch.
						activity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
					}
					return;
				} catch (Exception err) {
					// on failure go on with the submit meter reading screen
				}
			// There is no break above. When the view-readings block throws, the catch falls
			// through to here and runs the submit-reading path for the same position.
			case R.id.btnEnterReadings:
				//let's show the submit meter reading screen
				try {
					SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
					// The flag defaults to true, so a device with no stored value is allowed to
					// enter readings.
					Boolean enterreading = myPrefs.getBoolean("enterelectricityreading", true);
					if (enterreading) {
						item = getItem(position);
						String propertyidentifier = item.getPropertyIdentifier();
						if (!propertyidentifier.equalsIgnoreCase("")){
					    	
					    	Bundle extras = new Bundle();
							extras.putString("PropertyIdentifier", propertyidentifier);
							Intent i = new Intent();
							i.setClass(context, SubmitMeterReadingActivity.class);
							i.putExtras(extras);
							context.startActivity(i);
							activity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
						}
						
						
					} else {
						// The dialog cannot be dismissed with back or an outside tap; its single
						// button cancels it.
						new AlertDialog.Builder(context)

				  	    .setMessage("Sorry you can not enter Meter Reading for this account.")
				  	    .setTitle("Hmmmm...")
				  	    .setIcon(R.mipmap.ic_launcher)
				  	    .setCancelable(false)
				  	    .setPositiveButton(
				  	    		"Okay",
				  	    		new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();									
									}
								})
								.show();
					}
				} catch (Exception err) {
					// nothing to do on failure
				}
				break;
		}
	}

}
