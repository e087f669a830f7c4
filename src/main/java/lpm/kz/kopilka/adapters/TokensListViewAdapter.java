/*
 * Builds the rows of a token operation history list, where each Token becomes a row with a token
 * type icon, a signed amount, the request day and month, and a logo. Rows are reused through a
 * ViewHolder kept in the view's tag. getCount and getItem read the list held here rather than
 * ArrayAdapter's own storage.
 */
package lpm.kz.kopilka.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.objects.Token;
import lpm.kz.kopilka.utilities.Utilities;

public class TokensListViewAdapter extends
        ArrayAdapter<Token> {

    private ArrayList<Token> arrayList;
    private LayoutInflater inflater;
    /**
     * Kept so merchant logos can be loaded through Utilities.displayImage.
     */
    private final Context context;

    public TokensListViewAdapter(Context context, ArrayList<Token> objects) {
        super(context, R.layout.layout_drawer_item);
        this.context = context;
        this.arrayList = objects;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Token getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.layout_list_item_token_operation,
                    parent, false);

            holder = new ViewHolder();
            holder.imageViewLogo = (ImageView) convertView.findViewById(R.id.imageViewLogo);
            holder.textViewTokenCharged = (TextView) convertView.findViewById(R.id.textViewTokensCharged);
            holder.imageViewType = (ImageView) convertView.findViewById(R.id.imageViewType);
            holder.textViewMonth = (TextView) convertView.findViewById(R.id.textViewMonth);
            holder.textViewDay = (TextView) convertView.findViewById(R.id.textViewDay);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Type 2 gets the silver icon and type 3 the gold one, as in the TokensFragment header; any
        // other type gets the default icon. Every branch sets an image, so a recycled row never
        // keeps the old one.
        switch (arrayList.get(position).getTokenType()){
            case 2:
                holder.imageViewType.setImageResource(R.drawable.silver_token);
                break;
            case 3:
                holder.imageViewType.setImageResource(R.drawable.gold_token);
                break;
            default:
                holder.imageViewType.setImageResource(R.drawable.token_icon);
                break;
        }

        // Operation type 2 is shown as a deduction, with a minus sign and the first colour; any
        // other type is shown as a credit, with a plus and the second colour. For example, 5
        // charged tokens read "- 5" or "+ 5".
        if(arrayList.get(position).getOperationType() == 2){
            holder.textViewTokenCharged.setText("- " + arrayList.get(position).getTokensCharged());
            holder.textViewTokenCharged.setTextColor(Color.parseColor("#C62828"));
        }else{
            holder.textViewTokenCharged.setText("+ " + arrayList.get(position).getTokensCharged());
            holder.textViewTokenCharged.setTextColor(Color.parseColor("#2E7D32"));
        }
        String myFormat = "dd.MM.yyyy";

        try {
            // The request date is expected as day.month.year and is split into the day without a
            // leading zero and a short Russian month name, whatever the device locale. A date that
            // fails to parse only prints a stack trace, and the row is still returned.
            Date date = new SimpleDateFormat(myFormat, Locale.getDefault()).parse(arrayList.get(position).getRequestDate());
            SimpleDateFormat dateFormat = new SimpleDateFormat("d", Locale.getDefault());
            SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", new Locale("ru", "RU"));
            holder.textViewDay.setText(dateFormat.format(date));
            holder.textViewMonth.setText(monthFormat.format(date));
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.textViewTokenCharged.setVisibility(View.VISIBLE);
        // A merchant id of 0 gets the invite-friend picture instead of a merchant logo. Otherwise
        // the logo is loaded from the token's image path, and if that call throws, the app's coin
        // logo is shown.
        if (arrayList.get(position).getMerchantId() == 0) {
            holder.imageViewLogo.setImageResource(R.drawable.invite_friend);
        }
        else{
            try {
                Utilities.displayImage(context, arrayList.get(position).getImagePath(), holder.imageViewLogo);
            } catch (Exception e) {
                holder.imageViewLogo.setImageResource(R.mipmap.ic_logo_coin);
            }
        }



        // When a view was offered for reuse, the same view comes back refilled.
        return convertView;
    }

    static class ViewHolder {
        ImageView imageViewLogo;
        TextView textViewTokenCharged;
        ImageView imageViewType;
        TextView textViewMonth, textViewDay;
    }

}
