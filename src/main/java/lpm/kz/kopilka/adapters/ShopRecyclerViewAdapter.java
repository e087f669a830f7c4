/*
 * Binds a list of shop items to cards in a RecyclerView, showing each item's image, name, sales
 * count, bonus percentage and price, and opens a ShopFragment for an item when its card is tapped.
 * onCreateViewHolder inflates the card layout, and ShopRecyclerListViewHolder caches its views.
 * onBindViewHolder fills those views from the ShopList at that position and attaches the click
 * handler. The handler copies the item's fields into a Bundle and swaps the fragment in
 * MainActivity's container, so the adapter's Context must be a MainActivity.
 */
package lpm.kz.kopilka.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.fragments.ShopFragment;
import lpm.kz.kopilka.objects.ShopList;
import lpm.kz.kopilka.utilities.GlideApp;
import lpm.kz.kopilka.utilities.Utilities;

public class ShopRecyclerViewAdapter extends RecyclerView.Adapter<ShopRecyclerViewAdapter.ShopRecyclerListViewHolder> {
    /**
     * Backing list, read directly on every bind and count; the constructor keeps the caller's list
     * rather than a copy, so changes to it appear once the adapter is notified.
     */
    private ArrayList<ShopList> shopLists;
    private Context context;
    private FragmentManager fragmentManager;

    public ShopRecyclerViewAdapter(Context context, FragmentManager fragmentManager, ArrayList<ShopList> shopLists){
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.shopLists = shopLists;
    }

    @NonNull
    @Override
    public ShopRecyclerListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_shop_list, null);
        return new ShopRecyclerListViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final ShopRecyclerListViewHolder holder, final int position) {
        //Загрузка картин товаров
        holder.itemImageView.setImageResource(R.drawable.placeholder);
        // The placeholder set just before this call makes a recycled card drop the previous item's
        // picture at once, instead of showing it until Glide starts loading the new image path.
        GlideApp.with(context)
                .load(shopLists.get(position).getItemImagePath())
                .placeholder(R.drawable.placeholder)
                .into(holder.itemImageView);

        //Если Название для отображения UI равно "null" тогда показать обычное название на экран
        if(shopLists.get(position).getItemDisplayTitle().equals("null")){
            // The literal text "null", not a null reference, marks a missing display title, and
            // the click handler repeats the same fallback.
            holder.shopProductNameTextView.setText(shopLists.get(position).getItemTitle());
        }else{
            holder.shopProductNameTextView.setText(shopLists.get(position).getItemDisplayTitle());
        }


        // At least one sale shows the count formatted by Utilities.getUIBonuses; zero or a
        // negative count shows the label "Новинка!" instead.
        if(shopLists.get(position).getAlreadyBought() > 0){
            holder.countTextView.setText(Utilities.getUIBonuses(String.valueOf(shopLists.get(position).getAlreadyBought())));
        }else{
            holder.countTextView.setText("Новинка!");
        }
        //Если есть бонусная сетка тогда показать процент, если нету тогда показать 0%
        holder.itemPercentTextView.setText(shopLists.get(position).getBonusGrid().size() == 0 ? "0%":"до " +shopLists.get(position).getItemBonusPercentage() + "%");
        
        // A price of 5000 becomes that value formatted by Utilities.getUIBonuses followed by "
        // KZT".
        holder.itemPriceTextView.setText(Utilities.getUIBonuses(String.valueOf(shopLists.get(position).getItemPrice())) + " KZT");

        //Установить border radius у cardView
        holder.cardView.setRadius((10 * context.getResources().getDisplayMetrics().density));
        // The corner radius set above is 10 dp in pixels, for example 20 px on a screen with
        // density 2.0. A tap turns the item's details into arguments for a new ShopFragment and
        // shows that fragment in place of the list.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new ShopFragment();
                Bundle bundle = new Bundle();
                // These keys and value types are what the fragment receives; the name uses the
                // same "null" fallback as the card title, and the item id is passed as a string.
                bundle.putString("itemName", shopLists.get(position).getItemDisplayTitle().equals("null") ? shopLists.get(position).getItemTitle() : shopLists.get(position).getItemDisplayTitle());
                bundle.putString("itemImage",shopLists.get(position).getItemImagePath());
                bundle.putString("itemPercent",shopLists.get(position).getItemBonusPercentage());
                bundle.putInt("itemPrice",shopLists.get(position).getItemPrice());
                bundle.putString("itemId",String.valueOf(shopLists.get(position).getItemId()));
                bundle.putInt("itemQuantity",shopLists.get(position).getItemQuantity());
                bundle.putInt("itemMinQuantity", shopLists.get(position).getItemMinQuantity());
                bundle.putStringArrayList("bonusGrid",shopLists.get(position).getBonusGrid());
                bundle.putString("itemDeliveryInfo",shopLists.get(position).getItemDeliveryInfo());
                bundle.putString("fullDescription",shopLists.get(position).getFullDescription());
                bundle.putInt("alreadyBought",shopLists.get(position).getAlreadyBought());
                fragment.setArguments(bundle);
                // The cast throws ClassCastException if the adapter was built with any Context
                // other than a MainActivity.
                FragmentTransaction transaction = ((MainActivity)context).getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frameLayout, fragment);
                // Replacing the frameLayout container and adding the transaction to the back stack
                // lets Back return to this list.
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
    }

    @Override
    public int getItemCount() {
        return shopLists.size();
    }

    public class ShopRecyclerListViewHolder extends RecyclerView.ViewHolder{
        ImageView itemImageView, countImageView;
        TextView countTextView, shopProductNameTextView, itemPriceTextView, itemPercentTextView;
        CardView cardView;
        /**
         * Looks up each card view once, so binding does not search the layout again for every
         * item.
         */
        public ShopRecyclerListViewHolder(View itemView) {
            super(itemView);

            itemImageView = (ImageView)itemView.findViewById(R.id.productImageView);
            countImageView = (ImageView)itemView.findViewById(R.id.countImageView);
            countTextView = (TextView)itemView.findViewById(R.id.countTextView);
            shopProductNameTextView = (TextView)itemView.findViewById(R.id.shopProductNameTextView);
            itemPercentTextView = (TextView)itemView.findViewById(R.id.bonusPercentTextView);
            itemPriceTextView = (TextView)itemView.findViewById(R.id.priceTextView);
            cardView = (CardView)itemView.findViewById(R.id.cardView);
        }
    }
}
