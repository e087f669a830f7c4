/*
 * Binds each pending invoice to a card row showing merchant, reference, date, amount, discount,
 * total and bonuses, and wires the row's cancel and apply buttons to two server requests. getView
 * fills recycled rows through a ViewHolder kept in the view's tag. It then attaches listeners that
 * read the row's invoice id and the stored session cookie. Each request is a single adapter-wide
 * instance shared by every row. On a zero result, each request shows a toast and swaps a fresh
 * InvoicesListFragment into R.id.frameLayout through the FragmentManager given at construction.
 */
package lpm.kz.kopilka.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.fragments.InvoicesListFragment;
import lpm.kz.kopilka.objects.Invoice;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Document;

public class InvoicesListViewAdapter extends ArrayAdapter
{
    private LayoutInflater inflater;
    private Activity activity;
    /**
     * getCount, getItem and getView read the caller's list directly, so ArrayAdapter's own item
     * storage stays empty and changes to the list show only after notifyDataSetChanged.
     */
    private ArrayList<Invoice> arrayList;
    /**
     * Both request callbacks use it to replace the fragment held in R.id.frameLayout.
     */
    private FragmentManager fm;

    public InvoicesListViewAdapter(Activity activity, ArrayList<Invoice> arrayList, FragmentManager fm) {
        // Rows do not use the layout id given to the superclass; getView inflates
        // layout_item_list_invoice itself.
        super(activity, R.layout.winner_item);
        this.activity = activity;
        this.arrayList = arrayList;
        this.fm = fm;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Invoice getItem(int i) {
        return arrayList.get(i);
    }

    static class ViewHolder
    {
        CardView cardView;
        TextView textViewSalePointName;
        TextView textViewId;
        TextView textViewDate;
        TextView textViewSum;
        TextView textViewDiscountLabel;
        TextView textViewDiscount;
        TextView textViewTotal;
        TextView textViewBonusesLabel;
        TextView textViewBonuses;
        TextView textViewTokens;
        Button buttonCancel;
        Button buttonApply;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        // Views are looked up only when a row is first inflated. Recycled rows take the holder
        // from the tag set below, so every field has to be set again on each bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_item_list_invoice, parent, false);
            holder = new ViewHolder();

            holder.cardView = (CardView) convertView.findViewById(R.id.invoiceCard);
            holder.textViewSalePointName = (TextView) convertView.findViewById(R.id.textViewSalePointName);
            holder.textViewId = (TextView) convertView.findViewById(R.id.textViewId);
            holder.textViewDate = (TextView) convertView.findViewById(R.id.textViewDate);
            holder.textViewSum = (TextView) convertView.findViewById(R.id.textViewSum);
            holder.textViewDiscountLabel = (TextView) convertView.findViewById(R.id.textViewDiscountLabel);
            holder.textViewDiscount = (TextView) convertView.findViewById(R.id.textViewDiscount);
            holder.textViewTotal = (TextView) convertView.findViewById(R.id.textViewTotal);
            holder.textViewBonusesLabel = (TextView) convertView.findViewById(R.id.textViewBonusesLabel);
            holder.textViewBonuses = (TextView) convertView.findViewById(R.id.textViewBonuses);
            holder.textViewTokens = (TextView) convertView.findViewById(R.id.textViewTokens);
            holder.buttonCancel = (Button) convertView.findViewById(R.id.buttonCancel);
            holder.buttonApply = (Button) convertView.findViewById(R.id.buttonApply);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //Обрабатываем дату
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Formatting uses the device locale, so the month abbreviation follows the device
        // language.
        SimpleDateFormat outputDateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault());
        try {
            Date date = simpleDateFormat.parse(arrayList.get(position).getRequestDate());
            holder.textViewDate.setText(outputDateFormat.format(date));
        } catch (Exception e) {
            e.printStackTrace();
            // If parsing fails, the raw server string is shown, so a recycled row never keeps the
            // previous invoice's date.
            holder.textViewDate.setText(arrayList.get(position).getRequestDate());
        }

        // Converts a corner radius of 10 dp to pixels; at density 2.0 this gives 20 px.
        float scale = getContext().getResources().getDisplayMetrics().density;
        holder.cardView.setRadius(10 * scale);
        holder.textViewSalePointName.setText(arrayList.get(position).getMerchantName());
        holder.textViewId.setText(arrayList.get(position).getRef());
        holder.textViewSum.setText(Utilities.getUIBonuses(arrayList.get(position).getTransactionAmountChange()) + " KZT");
        holder.textViewDiscountLabel.setText("Скидка (" + arrayList.get(position).getDiscountPercent() + "%)");

        // The discount is computed locally in whole units: amount times percent, then divided by
        // 100 with integer truncation. For example, 1505 * 7 = 10535 and 10535 / 100 = 105. Both
        // strings must hold plain integers, or parseInt throws and the row fails to render.
        int discount = Integer.parseInt(arrayList.get(position).getTransactionAmountChange()) * Integer.parseInt(arrayList.get(position).getDiscountPercent()) / 100;
        holder.textViewDiscount.setText(Utilities.getUIBonuses(String.valueOf(discount)) + " KZT");

        // The total shown is the server's paid bonus amount, not the amount minus the discount
        // computed above.
        holder.textViewTotal.setText(Utilities.getUIBonuses(arrayList.get(position).getPaidBonusAmount()) + " KZT");

        //Считаем бонусы в %
        int amount = Integer.parseInt(arrayList.get(position).getTransactionAmountChange());
        // Gives the bonus share of the amount as a truncated whole percent, e.g. 45 * 100 / 1500 =
        // 3. A zero amount yields 0 instead of dividing by zero.
        int percent = amount == 0 ? 0 : Integer.parseInt(arrayList.get(position).getBonusAmount()) * 100 / amount;
        holder.textViewBonusesLabel.setText("Бонусы (" + percent + "%)");
        holder.textViewBonuses.setText(Utilities.getUIBonuses(arrayList.get(position).getBonusAmount()) + " KZT");
        // Cleared on every bind so a recycled row never shows text left from another invoice.
        holder.textViewTokens.setText("");
        // A new listener is set on each bind and captures this row's position, so a recycled
        // button acts on the invoice it now shows.
        holder.buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Здесь код обработки нажатия кнопки "Отменить"
                HashMap<String, Object> params = new HashMap<>();
                // The session id comes from the stored cookie preference and is empty when none is
                // saved; trnReqId identifies the invoice to act on.
                params.put("sessionId", Preferences.getString("cookie", "", activity));
                params.put("trnReqId", arrayList.get(position).getId());
                // Goes through the shared cancelRequest instance, so every row's cancel is handled
                // by the same object and the same onResponse.
                cancelRequest.execute(activity, params);
            }
        });
        holder.buttonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Здесь код обработки нажатия кнопки "Применить"
                HashMap<String, Object> params = new HashMap<>();
                params.put("sessionId", Preferences.getString("cookie", "", activity));
                params.put("trnReqId", arrayList.get(position).getId());
                // Sends the same parameters as cancel, through the shared commitRequest.
                commitRequest.execute(activity, params);
            }
        });
        return convertView;
    }

    /**
     * Result 0 shows a toast and replaces the list fragment by a new one; any other result shows
     * its error text. commitAllowingStateLoss is used because the response can arrive after the activity
     * saved its state, where commit() would throw.
     */
    AbstractRequest cancelRequest = new AbstractRequest("/j/LS/site/transaction/cli_CancelTransaction") {
        @Override
        public void onResponse(Document response) {
            // result and resultDescr are read as attributes of the root element of the XML
            // response; result must parse as an integer.
            int result = Integer.parseInt(response.getDocumentElement().getAttribute("result"));
            String resultDescription = response.getDocumentElement().getAttribute("resultDescr");

            // Запрос без ошибок
            if (result == 0) {
                Toast.makeText(InvoicesListViewAdapter.this.activity, "Счет отклонен", Toast.LENGTH_LONG).show();
                InvoicesListFragment invoicesListFragment = new InvoicesListFragment();
                fm.beginTransaction().replace(R.id.frameLayout, invoicesListFragment).commitAllowingStateLoss();
            } else {
                // Known codes get the app's own text from Errors.BACKEND_ERRORS_DESCRIPTOR;
                // unknown codes fall back to the server's description.
                Toast.makeText(activity, Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result) ? Errors.BACKEND_ERRORS_DESCRIPTOR.get(result) : resultDescription, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Mirrors cancelRequest against the commit endpoint. Result 0 shows a paid toast and replaces
     * the list fragment with commitAllowingStateLoss, for the same reason as cancel. Any other
     * result shows the mapped or server error text.
     */
    AbstractRequest commitRequest = new AbstractRequest("/j/LS/site/transaction/cli_CommitTransaction") {
        @Override
        public void onResponse(Document response) {
            int result = Integer.parseInt(response.getDocumentElement().getAttribute("result"));
            String resultDescription = response.getDocumentElement().getAttribute("resultDescr");

            // Запрос без ошибок
            if (result == 0) {
                Toast.makeText(InvoicesListViewAdapter.this.activity, "Счет оплачен", Toast.LENGTH_LONG).show();
                InvoicesListFragment invoicesListFragment = new InvoicesListFragment();
                fm.beginTransaction().replace(R.id.frameLayout, invoicesListFragment).commitAllowingStateLoss();
            } else {
                Toast.makeText(activity, Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result) ? Errors.BACKEND_ERRORS_DESCRIPTOR.get(result) : resultDescription, Toast.LENGTH_LONG).show();
            }
        }
    };
}
