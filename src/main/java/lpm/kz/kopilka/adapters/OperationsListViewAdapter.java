/*
 * Shows the user's operations as rows with a merchant logo, the amount change, bonuses charged and
 * withdrawn, and the day and month split from the operation date. getView inflates a row once and
 * keeps its views in a ViewHolder on the tag. It then binds every field again, including
 * visibility, because rows are recycled. Images load through Utilities.displayImage, with a
 * placeholder drawn from the merchant name when that call throws.
 */
package lpm.kz.kopilka.adapters;

import android.app.Activity;
import android.content.Context;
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
import lpm.kz.kopilka.objects.Operation;
import lpm.kz.kopilka.utilities.Utilities;

public class OperationsListViewAdapter extends ArrayAdapter<Operation> {

    /**
     * Also cast to Activity for the placeholder bitmap, so the adapter must be built with an
     * Activity whenever that fallback can run.
     */
    private final Context context;
    private ArrayList<Operation> arrayList;
    private LayoutInflater inflater;

    public OperationsListViewAdapter(Context context, ArrayList<Operation> arrayList) {
        super(context, R.layout.layout_drawer_item);
        this.context = context;
        this.arrayList = arrayList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Operation getItem(int i) {
        return arrayList.get(i);
    }

    static class ViewHolder {
        ImageView imageViewLogo;
        TextView textViewTransactionAmountChange;
        TextView textViewBonusCharged;
        TextView textViewBonusWithdrawn;
        TextView textViewMonth;
        TextView textViewDay;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Recycled rows reuse the holder from the tag instead of repeating the findViewById
        // lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_list_item_operation, parent, false);
            holder = new ViewHolder();

            holder.imageViewLogo = (ImageView) convertView.findViewById(R.id.imageViewLogo);
            holder.textViewTransactionAmountChange = (TextView) convertView.findViewById(R.id.textViewTransactionAmountChange);
            holder.textViewBonusCharged = (TextView) convertView.findViewById(R.id.textViewBonusCharged);
            holder.textViewBonusWithdrawn = (TextView) convertView.findViewById(R.id.textViewBonusWithdrawn);
            holder.textViewMonth = (TextView) convertView.findViewById(R.id.textViewMonth);
            holder.textViewDay = (TextView) convertView.findViewById(R.id.textViewDay);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textViewTransactionAmountChange.setText(arrayList.get(position).getTransactionAmountChange());
        // Values are shown exactly as sent, with a sign prefix; no number formatting is applied
        // here.
        holder.textViewBonusCharged.setText("+ " + arrayList.get(position).getBonusesCharged());
        holder.textViewBonusWithdrawn.setText("- " + arrayList.get(position).getBonusesWithdrawn());

        // Обрабатываем дату. Разделяем дату для того, чтобы поместить ее в два TextView.
        try {
            // Input must match "dd.MM.yyyy". The day is printed without a leading zero ("07"
            // becomes "7"), and the month as a short Russian name whatever the device locale. If
            // parsing fails, both fields are cleared.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            Date date = simpleDateFormat.parse(arrayList.get(position).getRequestDate());
            SimpleDateFormat outputDayFormat = new SimpleDateFormat("d", Locale.getDefault());
            SimpleDateFormat outputMonthFormat = new SimpleDateFormat("MMM", new Locale("ru", "RU"));
            holder.textViewDay.setText(outputDayFormat.format(date));
            holder.textViewMonth.setText(outputMonthFormat.format(date));
        } catch (Exception e) {
            e.printStackTrace();
            holder.textViewDay.setText("");
            holder.textViewMonth.setText("");
        }

        // Видимость полей зависит от того, бонусы зачислены или списаны
        holder.textViewBonusWithdrawn.setVisibility(View.VISIBLE);
        holder.textViewBonusCharged.setVisibility(View.VISIBLE);
        // Both views were reset to visible above, because a recycled row may still hide one. The
        // checks compare strings: charged "0" with withdrawn "150" hides the charged line. If both
        // or neither are "0", both stay visible, and a value such as "0.00" counts as nonzero.
        if (arrayList.get(position).getBonusesCharged().equals("0") && !arrayList.get(position).getBonusesWithdrawn().equals("0")) {
            holder.textViewBonusWithdrawn.setVisibility(View.VISIBLE);
            holder.textViewBonusCharged.setVisibility(View.GONE);
        }
        // Mirror case: only charged is nonzero, so the withdrawn line is hidden.
        if (!arrayList.get(position).getBonusesCharged().equals("0") && arrayList.get(position).getBonusesWithdrawn().equals("0")) {
            holder.textViewBonusWithdrawn.setVisibility(View.GONE);
            holder.textViewBonusCharged.setVisibility(View.VISIBLE);
        }

        try {
            // Any exception thrown by displayImage falls back to a bitmap built from the merchant
            // name.
            Utilities.displayImage(context, arrayList.get(position).getImagePath(), holder.imageViewLogo);
        } catch (Exception e) {
            holder.imageViewLogo.setImageBitmap(Utilities.getMerchantPlaceholderBitmap((Activity) context, arrayList.get(position).getMerchantName()));
        }

        return convertView;
    }
}
