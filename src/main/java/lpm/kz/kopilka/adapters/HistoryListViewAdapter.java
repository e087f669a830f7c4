/*
 * Shows a user's history of operations as swipeable RecyclerView rows and lets each row be hidden
 * on the backend. onBindViewHolder fills every row from one HistoryList entry, picking the name
 * line, status label, signed count and count color from the operation type and, for type 2, from
 * the current status. Swiping a row reveals a delete panel that opens a confirmation dialog and
 * then runs hideHistoryRequest with the stored session cookie. On a zero result the response
 * handler does not edit the list; it replaces the content of frameLayout with a new
 * PurchasesAndGiftsFragment, so the history is rebuilt from scratch.
 */
package lpm.kz.kopilka.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;

import java.util.ArrayList;
import java.util.HashMap;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.fragments.PurchasesAndGiftsFragment;
import lpm.kz.kopilka.objects.HistoryList;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Preferences;

import org.w3c.dom.Document;

public class HistoryListViewAdapter extends RecyclerView.Adapter<HistoryListViewAdapter.HistoryListViewHolder> {
    /**
     * Used for inflating dialogs, loading images, reading preferences and showing toasts, so it
     * must be a context that can host an AlertDialog.
     */
    private Context context;
    /**
     * Held by reference, so binding, getItemCount and removeItem all work on the caller's list;
     * any change made outside must be followed by a notify call on this adapter.
     */
    private ArrayList<HistoryList> historyLists;
    /**
     * Used only after a successful hide, to swap the shown fragment.
     */
    private FragmentManager fm;
    /**
     * Keeps each row's open or closed swipe state under the key given to bind, so a recycled
     * holder shows the state of its new row, not the one it last displayed.
     */
    private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();

    public HistoryListViewAdapter(Context context, ArrayList<HistoryList> historyLists, FragmentManager fm) {
        this.context = context;
        this.historyLists = historyLists;
        this.fm = fm;
    }

    @NonNull
    @Override
    public HistoryListViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        // The layout's root must be a SwipeRevealLayout, because onBindViewHolder casts itemView
        // to that type and would throw ClassCastException otherwise.
        View v = layoutInflater.inflate(R.layout.layout_history_view, null);
        return new HistoryListViewHolder(v);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final HistoryListViewHolder holder, final int position) {

        // The key is the adapter position as text, so row 3 uses "3"; after removeItem shifts
        // rows, later rows take over the keys of the rows before them.
        viewBinderHelper.bind(((SwipeRevealLayout) holder.itemView), String.valueOf(position));

        // Set again on every bind so a recycled holder's listener uses the position it is now
        // bound to.
        holder.viewDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Скрыть операцию");
                builder.setMessage("Отменить данное действие будет невозможно");
                builder.setNegativeButton("Отмена", null);
                builder.setPositiveButton("Скрыть", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The session id falls back to an empty string when no cookie is stored,
                        // and the request is still sent.
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("sessionId", Preferences.getString("cookie", "", context));
                        params.put("posessionOperation", historyLists.get(position).getHistoryIds());
                        // The row stays in the list here; it disappears only when the response
                        // handler reloads the fragment after a zero result.
                        hideHistoryRequest.execute(context, params);
                        dialog.cancel();
                    }
                });
                // Choosing the negative button has a null listener, so it just closes the dialog
                // and sends nothing.
                builder.show();
            }
        });

        Glide.with(context).load(historyLists.get(position).getItemImage()).into(holder.giftImageView);
        // English month names in the date text are swapped for Russian ones before display.
        holder.dateTextView.setText(getRuDate(historyLists.get(position).getOperationDate()));

        // Codes 1 to 7 each have a branch; any other value falls to the default branch at the end,
        // which asks the user to update the app.
        switch (Integer.valueOf(historyLists.get(position).getOperationType())) {
            case 1: // Получено

                // Names are tried in order: fromName, then sname, then a fixed label; the literal
                // text "null" counts as no value, and the getters must not return a real null or
                // equals would throw.
                if (!historyLists.get(position).getFromName().equals("null")) {
                    holder.nameTextView.setText("Отправитель: " + historyLists.get(position).getFromName());
                }
                else if (!historyLists.get(position).getSname().equals("null")) {
                    holder.nameTextView.setText("Отправитель: " + historyLists.get(position).getSname());
                }
                else {
                    holder.nameTextView.setText("Отправитель: " + "точка продаж");
                }
                holder.statusTextView.setText("Получено");
                // Incoming rows show a plus sign, so a count of 5 reads "+ 5", in the color shared
                // by all rows that add items.
                holder.countTextView.setText("+ " + historyLists.get(position).getPosessionCount());
                holder.countTextView.setTextColor(Color.parseColor("#2E7D32"));
                break;

            case 2: // Подарок

                // Statuses 1 to 3 show a minus sign in the outgoing color; 4 and 5 show the bare
                // count in gray; any other status uses the default branch below.
                switch (historyLists.get(position).getCurrentStatus()) {
                    case 1: // Подарено

                        // Recipient names are tried as toName, then sharedName, then a fixed
                        // label, with "null" text treated as absent.
                        if (!historyLists.get(position).getToName().equals("null")) {
                            holder.nameTextView.setText("Получатель: " + historyLists.get(position).getToName());
                        } else if (!historyLists.get(position).getSharedName().equals("null")) {
                            holder.nameTextView.setText("Получатель: " + historyLists.get(position).getSharedName());
                        } else {
                            holder.nameTextView.setText("Получатель: " + "друг");
                        }
                        holder.statusTextView.setText("Подарено");
                        holder.countTextView.setText("- " + historyLists.get(position).getPosessionCount());
                        holder.countTextView.setTextColor(Color.parseColor("#C62828"));

                        break;

                    case 2: // Доставка
                        if (!historyLists.get(position).getToName().equals("null")) {
                            holder.nameTextView.setText("Получатель: " + historyLists.get(position).getToName());
                        } else if (!historyLists.get(position).getSharedName().equals("null")) {
                            holder.nameTextView.setText("Получатель: " + historyLists.get(position).getSharedName());
                        } else {
                            holder.nameTextView.setText("Получатель: " + "друг");
                        }
                        holder.statusTextView.setText("Доставка");
                        holder.countTextView.setText("- " + historyLists.get(position).getPosessionCount());
                        holder.countTextView.setTextColor(Color.parseColor("#C62828"));
                        break;

                    case 3: // Получено

                        if (!historyLists.get(position).getToName().equals("null")) {
                            holder.nameTextView.setText("Получатель: " + historyLists.get(position).getToName());
                        } else if (!historyLists.get(position).getSharedName().equals("null")) {
                            holder.nameTextView.setText("Получатель: " + historyLists.get(position).getSharedName());
                        } else {
                            holder.nameTextView.setText("Получатель: " + "друг");
                        }
                        holder.statusTextView.setText("Получено");
                        holder.countTextView.setText("- " + historyLists.get(position).getPosessionCount());
                        holder.countTextView.setTextColor(Color.parseColor("#C62828"));
                        break;

                    case 4: // Заблокировано

                        if (!historyLists.get(position).getToName().equals("null")) {
                            holder.nameTextView.setText("Получатель: " + historyLists.get(position).getToName());
                        } else if (!historyLists.get(position).getSharedName().equals("null")) {
                            holder.nameTextView.setText("Получатель: " + historyLists.get(position).getSharedName());
                        } else {
                            holder.nameTextView.setText("Получатель: " + "друг");
                        }
                        holder.statusTextView.setText("Заблокировано");
                        // Concatenating with an empty string turns the count into text with no
                        // sign, so 3 reads "3".
                        holder.countTextView.setText("" + historyLists.get(position).getPosessionCount());
                        holder.countTextView.setTextColor(Color.GRAY);
                        break;

                    case 5: // Подарено

                        if (!historyLists.get(position).getToName().equals("null")) {
                            holder.nameTextView.setText("Получатель: " + historyLists.get(position).getToName());
                        } else if (!historyLists.get(position).getSharedName().equals("null")) {
                            holder.nameTextView.setText("Получатель: " + historyLists.get(position).getSharedName());
                        } else {
                            holder.nameTextView.setText("Получатель: " + "друг");
                        }
                        holder.statusTextView.setText("Подарено");
                        holder.countTextView.setText("" + historyLists.get(position).getPosessionCount());
                        holder.countTextView.setTextColor(Color.GRAY);
                        break;


                    // Unlike the numbered statuses, the name line is left blank when neither name
                    // is present.
                    default: // Неизвестный статус
                        if (!historyLists.get(position).getToName().equals("null")) {
                            holder.nameTextView.setText("Получатель: " + historyLists.get(position).getToName());
                        } else if (!historyLists.get(position).getSharedName().equals("null")) {
                            holder.nameTextView.setText("Получатель: " + historyLists.get(position).getSharedName());
                        } else {
                            holder.nameTextView.setText("");
                        }
                        holder.statusTextView.setText("Неизвестный статус");
                        // The count is followed by a fixed "(-1)" suffix, so a count of 2 reads
                        // "2(-1)".
                        holder.countTextView.setText(historyLists.get(position).getPosessionCount() + "(-1)");
                        holder.countTextView.setTextColor(Color.GRAY);
                        break;
                }
                break;

            // Same name order and plus sign as type 1, but the fallback label differs.
            case 3: // Подарок от другого юзера
                if (!historyLists.get(position).getFromName().equals("null")) {
                    holder.nameTextView.setText("Отправитель: " + historyLists.get(position).getFromName());
                } else if (!historyLists.get(position).getSname().equals("null")) {
                    holder.nameTextView.setText("Отправитель: " + historyLists.get(position).getSname());
                } else {
                    holder.nameTextView.setText("Отправитель: " + "друг");
                }
                holder.statusTextView.setText("Получено");
                holder.countTextView.setText("+ " + historyLists.get(position).getPosessionCount());
                holder.countTextView.setTextColor(Color.parseColor("#2E7D32"));
                break;

            case 4: // Выдано

                // Only the fromName branch is labelled as a sender; the sname and fallback
                // branches are labelled as recipients.
                if (!historyLists.get(position).getFromName().equals("null")) {
                    holder.nameTextView.setText("Отправитель: " + historyLists.get(position).getFromName());
                } else if (!historyLists.get(position).getSname().equals("null")) {
                    holder.nameTextView.setText("Получатель: " + historyLists.get(position).getSname());
                } else {
                    holder.nameTextView.setText("Получатель: " + "Вы");
                }
                holder.statusTextView.setText("Выдано");
                holder.countTextView.setText("- " + historyLists.get(position).getPosessionCount());
                holder.countTextView.setTextColor(Color.parseColor("#C62828"));
                break;

            case 5: // Доставка

                // The count is shown unsigned in gray, as for pending gift statuses.
                if (!historyLists.get(position).getFromName().equals("null")) {
                    holder.nameTextView.setText("Отправитель: " + historyLists.get(position).getFromName());
                } else if (!historyLists.get(position).getSname().equals("null")) {
                    holder.nameTextView.setText("Отправитель: " + historyLists.get(position).getSname());
                } else {
                    holder.nameTextView.setText("Получатель: " + "Вы");
                }
                holder.statusTextView.setText("Доставка");
                holder.countTextView.setText("" + historyLists.get(position).getPosessionCount());
                holder.countTextView.setTextColor(Color.GRAY);
                break;

            case 6: // Куплено

                if (!historyLists.get(position).getFromName().equals("null")) {
                    holder.nameTextView.setText("Отправитель: " + historyLists.get(position).getFromName());
                } else if (!historyLists.get(position).getSname().equals("null")) {
                    // sname, when present, is appended after the shop label instead of being shown
                    // alone.
                    holder.nameTextView.setText("Smart Shop: " + historyLists.get(position).getSname());
                } else {
                    holder.nameTextView.setText("Smart Shop");
                }
                holder.statusTextView.setText("Куплено");
                holder.countTextView.setText("+ " + historyLists.get(position).getPosessionCount());
                holder.countTextView.setTextColor(Color.parseColor("#2E7D32"));
                break;

            case 7: // Выйграно

                if (!historyLists.get(position).getFromName().equals("null")) {
                    holder.nameTextView.setText("Отправитель: " + historyLists.get(position).getFromName());
                } else if (!historyLists.get(position).getSname().equals("null")) {
                    // sname, when present, is appended after the auction label.
                    holder.nameTextView.setText("Аукцион: " + historyLists.get(position).getSname());
                } else {
                    holder.nameTextView.setText("Аукцион");
                }
                holder.statusTextView.setText("Выйграно");
                holder.countTextView.setText("+ " + historyLists.get(position).getPosessionCount());
                holder.countTextView.setTextColor(Color.parseColor("#2E7D32"));
                break;


            default: // Неизвестный код
                holder.statusTextView.setText("Неизвестный статус");
                // The name line is replaced by a prompt to update the app, since the type code is
                // not one this adapter knows.
                holder.nameTextView.setText("Пожалуйста обновите приложение");
                holder.countTextView.setText(String.valueOf(historyLists.get(position).getPosessionCount()));
                holder.countTextView.setTextColor(Color.GRAY);
                break;
        }

    }

    /**
     * Walks the twelve English month names in order and replaces every occurrence of each with the
     * Russian name at the same index, so the two arrays must stay aligned; a date containing
     * "March" comes back with "Март" in its place. Matching is case-sensitive, so "march" is left
     * as is, and a null date throws NullPointerException.
     */
    public String getRuDate(String date) {
        String[] ruMonth = new String[]{"Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
                "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"};
        String[] enMonth = new String[]{"January", "February", "March", "April", "May", "June",
                "July", "August", "September", "October", "November", "December"};

        for (int i = 0; i < enMonth.length; i++) {
            // Text with no English month name is returned unchanged.
            if (date.contains(enMonth[i])) {
                date = date.replace(enMonth[i], ruMonth[i]);
            }
        }
        return date;
    }

    @Override
    public int getItemCount() {
        // Reads the shared list on each call, so it matches the list only while changes are
        // followed by notify calls.
        return historyLists.size();
    }

    /**
     * Deletes the entry locally and tells the RecyclerView to animate its removal, shifting later
     * rows up by one; a position outside the list throws IndexOutOfBoundsException.
     */
    public void removeItem(int position) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("sessionId", Preferences.getString("cookie", "", context));
        params.put("posessionOperation", historyLists.get(position).getHistoryIds());

        historyLists.remove(position);
        // Calling notifyItemRemoved instead of notifyDataSetChanged keeps the other rows' views
        // and lets the removal animate.
        notifyItemRemoved(position);
    }

    /**
     * Looks up each child view once when the holder is created, so binding does not search the
     * view tree again.
     */
    public class HistoryListViewHolder extends RecyclerView.ViewHolder {
        private TextView dateTextView;
        private TextView nameTextView;
        private TextView statusTextView;
        private TextView countTextView;
        private ImageView giftImageView;
        /**
         * The panel revealed by swiping; it is public so code outside the holder can attach the
         * hide listener to it.
         */
        public FrameLayout viewDelete;

        public HistoryListViewHolder(View view) {
            super(view);
            dateTextView = (TextView) view.findViewById(R.id.dateTextView);
            nameTextView = (TextView) view.findViewById(R.id.nameTextView);
            statusTextView = (TextView) view.findViewById(R.id.statusTextView);
            countTextView = (TextView) view.findViewById(R.id.countTextView);
            giftImageView = (ImageView) view.findViewById(R.id.giftImageView);
            // Each id must exist in the layout; a missing view_delete would leave this null and
            // make setOnClickListener in onBindViewHolder throw.
            viewDelete = (FrameLayout) view.findViewById(R.id.view_delete);

        }
    }



    /**
     * One request object per adapter, posted to the hide-operation endpoint with the params built
     * in the dialog; its response handler uses the adapter's context and fragment manager.
     */
    AbstractRequest hideHistoryRequest = new AbstractRequest("/j/LS/site/posessions/cli_HidePosessionOperation") {

        @Override
        public void onResponse(Document responseXml) {
            // getAttribute returns an empty string when the attribute is absent, and parseInt then
            // throws NumberFormatException, so the response root must carry a numeric result.
            int result = Integer.parseInt(responseXml.getDocumentElement().getAttribute("result"));
            String resultDescr = responseXml.getDocumentElement().getAttribute("resultDescr");

            // Zero means the hide succeeded: show a confirmation, then reload the screen.
            if (result == 0) {
                Toast.makeText(context, "Операция успешно скрыта!", Toast.LENGTH_LONG).show();

                Fragment fragment = new PurchasesAndGiftsFragment();
                Bundle bundle = new Bundle();
                // Passes 4 under the key selectedTab to the new fragment.
                bundle.putInt("selectedTab", 4);
                fragment.setArguments(bundle);

                // commitAllowingStateLoss lets the swap proceed even if the activity has already
                // saved its state, at the cost that the swap can be lost if that state is
                // restored.
                fm.beginTransaction()
                        .replace(R.id.frameLayout, fragment)
                        .commitAllowingStateLoss();

            } else if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result)) {
                // Non-zero codes with an entry in BACKEND_ERRORS_DESCRIPTOR show its mapped
                // message; any other non-zero code shows nothing and leaves the screen unchanged.
                Toast.makeText(context, Errors.BACKEND_ERRORS_DESCRIPTOR.get(result), Toast.LENGTH_LONG).show();
            }
        }
    };
}
