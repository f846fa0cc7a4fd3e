/*
 * Lists PaymentItem entries as rows of date, amount and message text. getView inflates a row only
 * when no recycled view is given and stores its text views in a holder held in the view's tag. It
 * then sets the three strings from the item at that position.
 */
package app.accounts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.taldanex.noqu.R;

import java.util.List;

import model.PaymentItem;

public class PaymentsAdapter extends ArrayAdapter<PaymentItem> {

    private LayoutInflater inflater;
    private Context context;

    public PaymentsAdapter(Context context, List<PaymentItem> payments) {
        super(context, 0, payments);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public long getItemId(int position) {
        PaymentItem payment = getItem(position);
        // The payment's own id is reported as the row id, not the position.
        return payment.getId();

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PaymentViewHolder holder;
        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.list_item_payments, parent, false);
            holder = new PaymentViewHolder();
            holder.dateView = convertView.findViewById(R.id.date);
            holder.amountView = convertView.findViewById(R.id.amount);
            holder.messageView = convertView.findViewById(R.id.message);

            convertView.setTag(holder);
        }
        else
        {
            // A recycled view brings the holder created when it was first inflated.
            holder = (PaymentViewHolder) convertView.getTag();
        }

        PaymentItem payment = getItem(position);



        // The values are shown exactly as the item gives them, with no formatting and no
        // replacement of empty values.
        holder.dateView.setText(payment.getDate());
        holder.amountView.setText(payment.getAmount());
        holder.messageView.setText(payment.getMessage());



        return convertView;
    }

    private static class PaymentViewHolder {

        public TextView dateView;
        public TextView amountView;
        public TextView messageView;
    }
}
