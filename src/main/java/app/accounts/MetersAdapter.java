/*
 * Renders Meter readings as cards showing reading date, reading type, days since the reading, the
 * reading, the usage unit and the usage. Each row is inflated once and recycled through a holder
 * kept in the view's tag. Binding picks the card and reading-type colours from the row position
 * and the reading type. It then fills each text field, replacing empty values with "N/A" or a
 * default unit label.
 */
package app.accounts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;

import com.taldanex.noqu.R;

import java.util.List;

import model.Meter;

public class MetersAdapter extends ArrayAdapter<Meter> {

    private LayoutInflater inflater;
    /**
     * Used to resolve colour resources while binding.
     */
    private Context context;

    public MetersAdapter(Context context, List<Meter> meters) {
        super(context, 0, meters);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public long getItemId(int position) {
        Meter meter = getItem(position);
        // The row id comes from the meter itself rather than its position.
        return meter.getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MeterViewHolder holder;
        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.list_item_meters, parent, false);
            holder = new MeterViewHolder();
            holder.readingDateView = convertView.findViewById(R.id.readingdate);
            holder.readingTypeView = convertView.findViewById(R.id.readingtype);
            holder.daysSinceReadingView = convertView.findViewById(R.id.dayslastreading);

            holder.readingView = convertView.findViewById(R.id.reading);
            holder.consumptionUnitView = convertView.findViewById(R.id.consumptionunit);
            holder.consumptionView = convertView.findViewById(R.id.consumption);

            holder.meterCard = convertView.findViewById(R.id.metercardview);
            holder.readingTypeLayout = convertView.findViewById(R.id.readingtypelayout);

            convertView.setTag(holder);
        }
        else
        {
            holder = (MeterViewHolder) convertView.getTag();
        }

        // Recycled views keep their old colours and text, so both backgrounds and every field are
        // set again on each bind.
        Meter meter = getItem(position);

        // alternate row colours; estimated readings are highlighted
        if(position%2==0) {
            // Even positions such as 0, 2 and 4 use blue_700 and odd ones blue_600, so row 3 gets
            // blue_600. The reading-type strip matches its card unless the type equals "Estimate"
            // in any letter case, which makes it eflorange.
            holder.meterCard.setCardBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.blue_700, null));
            if(!meter.getReadingType().equalsIgnoreCase("Estimate")) holder.readingTypeLayout.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.blue_700, null));
            else holder.readingTypeLayout.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.eflorange, null));

        }
        else{
            holder.meterCard.setCardBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.blue_600, null));
            if(!meter.getReadingType().equalsIgnoreCase("Estimate")) holder.readingTypeLayout.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.blue_600, null));
            else holder.readingTypeLayout.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.eflorange, null));

        }



        // Each empty value is shown as "N/A", so the field never stays blank or shows a recycled
        // row's old text.
        if(meter.getReadingDate().equalsIgnoreCase("")) holder.readingDateView.setText("N/A");
        else holder.readingDateView.setText(meter.getReadingDate());

        if(meter.getReadingType().equalsIgnoreCase("")) holder.readingTypeView.setText("N/A");
        else holder.readingTypeView.setText(meter.getReadingType());

        if(meter.getDaysSinceReading().equalsIgnoreCase("")) holder.daysSinceReadingView.setText("N/A");
        else holder.daysSinceReadingView.setText(meter.getDaysSinceReading());

        if(meter.getReading().equalsIgnoreCase("")) holder.readingView.setText("N/A");
        else holder.readingView.setText(meter.getReading());

        // An empty unit falls back to "USAGE (KWH)"; otherwise the unit is wrapped, so "M3" shows
        // as "USAGE (M3)".
        if(meter.getConsumptionUnit().equalsIgnoreCase("")) holder.consumptionUnitView.setText("USAGE (KWH)");
        else holder.consumptionUnitView.setText("USAGE ("+meter.getConsumptionUnit()+")");

        if(meter.getConsumption().equalsIgnoreCase("")) holder.consumptionView.setText("N/A");
        else holder.consumptionView.setText(meter.getConsumption());


        return convertView;
    }

    private static class MeterViewHolder {

        public TextView readingDateView;
        public TextView readingTypeView;
        public TextView daysSinceReadingView;

        public TextView readingView;
        public TextView consumptionUnitView;
        public TextView consumptionView;

        /**
         * The strip behind the reading type, coloured apart from the card so estimates stand out.
         */
        public LinearLayout readingTypeLayout;
        public CardView meterCard;
    }
}
