/*
 * Shows Message items as rows with a title, body, formatted date and a status-coloured card. Each
 * row is inflated once and recycled through a holder kept in the view's tag. On every bind getView
 * resets the text. It also converts the timestamp string to a formatted date and picks the card
 * colour from the status code.
 */
package app.accounts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.taldanex.noqu.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import model.Message;

public class MessagesAdapter extends ArrayAdapter<Message> {

    private LayoutInflater inflater;
    /**
     * Kept to look up colour resources while binding each row.
     */
    private Context context;

    public MessagesAdapter(Context context, List<Message> messages) {
        super(context, 0, messages);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public long getItemId(int position) {
        Message message = getItem(position);
        return message.getId();

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MessageViewHolder holder;
        if(convertView == null)
        {
            // The views are looked up once per inflated row, and the holder lets later scrolling
            // skip searching the view tree again.
            convertView = inflater.inflate(R.layout.list_item_messages, parent, false);
            holder = new MessageViewHolder();
            holder.titleView = convertView.findViewById(R.id.title);
            holder.messageView = convertView.findViewById(R.id.message);
            holder.dateView = convertView.findViewById(R.id.date);
            holder.statusCard = convertView.findViewById(R.id.messagestatuscolor);
            convertView.setTag(holder);
        }
        else
            holder = (MessageViewHolder) convertView.getTag();

        Message message = getItem(position);

        holder.titleView.setText(message.getTitle());
        holder.messageView.setText(message.getBody());

        // the timestamp is given in seconds
        Date date = new Date(Long.parseLong(message.getTimestamp())*1000);
        // Date takes milliseconds, so a seconds value of "90" becomes 90000. The pattern prints
        // day, short month name, four-digit year and 12-hour time with an AM/PM marker, and a new
        // formatter is built for each bound row.
        DateFormat formatter = new SimpleDateFormat("dd MMM yyyy hh:mm a");

        holder.dateView.setText(formatter.format(date));

        // Status "2" colours the card blue_400; any other status value gets eflorange.
        if(message.getStatus().equalsIgnoreCase("2"))
            holder.statusCard.setCardBackgroundColor(context.getResources().getColor(R.color.blue_400));
        else
            holder.statusCard.setCardBackgroundColor(context.getResources().getColor(R.color.eflorange));

        return convertView;
    }

    private static class MessageViewHolder {

        public TextView titleView;
        public TextView messageView;
        public TextView dateView;
        public CardView statusCard;
    }
}
