/*
 * Binds a list of AuthorisedPerson items to rows that show name, email and role. getView inflates
 * a row only when no recycled view is offered. It caches the row's three text views in a holder
 * stored as the view's tag. A recycled row reuses that holder and is rebound with the person at
 * the requested position.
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

import model.AuthorisedPerson;

public class AuthorisedPeopleAdapter extends ArrayAdapter<AuthorisedPerson> {

    private LayoutInflater inflater;

    public AuthorisedPeopleAdapter(Context context, List<AuthorisedPerson> people) {
        // Resource id 0 is passed because getView inflates its own layout instead of using
        // ArrayAdapter's default view.
        super(context, 0, people);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the person's own id rather than the list position, so it stays with the
        // item if the list order changes.
        AuthorisedPerson authorised = getItem(position);
        return authorised.getId();

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        AuthorisedViewHolder holder;
        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.list_item_authorised, parent, false);
            holder = new AuthorisedViewHolder();
            holder.nameView = convertView.findViewById(R.id.name);

            holder.emailView = convertView.findViewById(R.id.email);
            holder.roleView = convertView.findViewById(R.id.role);

            convertView.setTag(holder);
        }
        else
        {
            // A recycled view already carries the holder attached when it was first inflated, so
            // no view lookups are repeated.
            holder = (AuthorisedViewHolder) convertView.getTag();
        }

        AuthorisedPerson authorised = getItem(position);

            holder.nameView.setText(authorised.getName());
            holder.emailView.setText(authorised.getEmail());
            holder.roleView.setText(authorised.getRole());
        return convertView;
    }

    private static class AuthorisedViewHolder {
        public TextView nameView;
        public TextView emailView;
        public TextView roleView;
    }
}
