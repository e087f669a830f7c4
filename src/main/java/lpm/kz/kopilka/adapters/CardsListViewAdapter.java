/*
 * Renders bonus cards as list rows and, on request, shows a QR code dialog that refreshes itself
 * for one card. getView fills each row with number, balance, status colours, merchant sub-account
 * rows and either an EAN-13 barcode or a fixed card picture. Tapping a row's QR button stores the
 * card number in cardNum and calls getSecurityCode, which sends the getQRHash request; its
 * onResponse opens a dialog with the QR image and short code and starts a Timer that, every
 * lifeTime milliseconds, closes the dialog and asks for a fresh code for cardNum. The fields
 * cardNum, t, QRdialog and lifeTime are shared by these steps, so one QR session is tracked at a
 * time.
 */
package lpm.kz.kopilka.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.objects.Card;
import lpm.kz.kopilka.objects.CardAccount;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Document;

public class CardsListViewAdapter extends ArrayAdapter<Card> {
  private final Activity    activity;
  private ArrayList<Card>   arrayList;
  private LayoutInflater inflater;

  /**
   * ARGB colour strings for number, balance and status text, parsed with Color.parseColor on every
   * bind.
   */
  private static String    activeColor        = "#FF714684";
  private static String    blockedColor       = "#FFE8E8E8";

  private static String    active 	          = "активна";
  private static String    blocked 	          = "заблокирована";
  /**
   * Shown as the balance of a blocked card in place of its real bonuses.
   */
  private static String    blockedBalance     = "0";

  /**
   * Card number, spaces removed, from the last QR button tapped; the timer reuses it to fetch each
   * new code.
   */
  private String           cardNum;
  /**
   * Single refresh timer, replaced on each successful response and cancelled when the dialog is
   * closed or the activity is finishing.
   */
  private Timer            t;
  /**
   * Latest QR dialog, dismissed by the timer before the next code is requested.
   */
  private AlertDialog      QRdialog;
  /**
   * Validity period from the last response, used as both delay and period of the timer, in
   * milliseconds since Timer takes those units.
   */
  private int              lifeTime;

  /**
   * super gets a layout id but no list; rows are inflated from layout_list_item_card in getView,
   * and count and items come from arrayList.
   */
  public CardsListViewAdapter(Activity activity, ArrayList<Card> arrayList) {
    super(activity, R.layout.layout_drawer_item);

    this.activity = activity;
    this.arrayList = arrayList;
    inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getCount() {
    return arrayList.size();
  }

  @Override
  public Card getItem(int position) {
    return arrayList.get(position);
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    View vi = convertView;
    ViewHolder holder;

    if(convertView==null) {
      vi = inflater.inflate(R.layout.layout_list_item_card, parent, false);
      holder = new ViewHolder();
      holder.textViewCard = (TextView)vi.findViewById(R.id.textViewCard);
      holder.textViewBonus = (TextView)vi.findViewById(R.id.textViewBonus);
      holder.imageViewBarCode = (ImageView)vi.findViewById(R.id.imageViewBarCode);
      // Original size, padding and scale type of the barcode view are saved at inflate time so the
      // virtual-card branch can restore them after the picture branch resized a recycled row.
      holder.barCodeWidth = holder.imageViewBarCode.getLayoutParams().width;
      holder.barCodeHeight = holder.imageViewBarCode.getLayoutParams().height;
      holder.barCodePadding = new int[]{holder.imageViewBarCode.getPaddingLeft(), holder.imageViewBarCode.getPaddingTop(), holder.imageViewBarCode.getPaddingRight(), holder.imageViewBarCode.getPaddingBottom()};
      holder.barCodeScaleType = holder.imageViewBarCode.getScaleType();
      holder.buttonQR = (Button)vi.findViewById(R.id.buttonQR);
      holder.textViewBlocked = (TextView)vi.findViewById(R.id.textViewBlocked);
      holder.textViewHint = (TextView)vi.findViewById(R.id.textViewHint);
      holder.linearLayoutAdditionalAccounts = (LinearLayout)vi.findViewById(R.id.linearLayoutAdditionalAccounts);
      vi.setTag(holder);
    } else
      holder=(ViewHolder)vi.getTag();

    // The listener is set on every bind, not only on inflate, because a recycled row must capture
    // its current position.
    holder.buttonQR.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Spaces are stripped before sending, e.g. "1234 5678" becomes "12345678".
        cardNum = getItem(position).getCardNumber().replaceAll(" ", "");

        getSecurityCode(cardNum);
      }
    });

    holder.textViewCard.setText("№ "+getItem(position).getCardNumber());
    holder.textViewBonus.setText(Utilities.getUIBonuses(getItem(position).getBonuses()));

    // A recycled row may still hold another card's sub-account rows, so they are cleared and the
    // hint and container hidden before the loop shows them again.
    holder.linearLayoutAdditionalAccounts.removeAllViews();

    holder.textViewHint.setVisibility(View.GONE);
    holder.linearLayoutAdditionalAccounts.setVisibility(View.GONE);

    // Only non-default accounts with a positive balance on an unblocked card are listed; one match
    // is enough to show the hint and the container.
    for(CardAccount cardAccount :getItem(position).getCardAccountList())
      if((cardAccount.getCardAccountTypeId()!=CardAccount.DEFAULT_CARD_ACCOUNT_TYPE)&&(!getItem(position).isBlocked())&&(cardAccount.getBonuses()>0)) {
        holder.linearLayoutAdditionalAccounts.addView(
            getAdditionalAccountView(cardAccount.getMerchantName(), Utilities.getUIBonuses(cardAccount.getBonuses())));

        holder.textViewHint.setVisibility(View.VISIBLE);
        holder.linearLayoutAdditionalAccounts.setVisibility(View.VISIBLE);
      }

    // Blocked cards get grey text, blockedBalance instead of their bonuses and no sub-account
    // section; each colour and status text is set in both branches so recycled rows keep no old
    // values.
    if(getItem(position).isBlocked()) {
      holder.textViewCard.setTextColor(Color.parseColor(blockedColor));
      holder.textViewBonus.setTextColor(Color.parseColor(blockedColor));
      holder.textViewBonus.setText(blockedBalance);
      holder.textViewBlocked.setTextColor(Color.parseColor(blockedColor));
      holder.textViewBlocked.setText(blocked);

      holder.textViewHint.setVisibility(View.GONE);
      holder.linearLayoutAdditionalAccounts.setVisibility(View.GONE);
    } else {
      holder.textViewCard.setTextColor(Color.parseColor(activeColor));
      holder.textViewBonus.setTextColor(Color.parseColor(activeColor));
      holder.textViewBlocked.setTextColor(Color.parseColor(activeColor));
      holder.textViewBlocked.setText(active);
    }

    // Virtual cards show a 600x300 EAN-13 barcode drawn from the first 13 characters of the card
    // number without spaces; fewer than 13 such characters makes substring throw. If encoding
    // fails the view keeps whatever image it had.
    if(getItem(position).isVirtual()) {
      ViewGroup.LayoutParams params = holder.imageViewBarCode.getLayoutParams();
      params.width = holder.barCodeWidth;
      params.height = holder.barCodeHeight;
      holder.imageViewBarCode.setLayoutParams(params);
      holder.imageViewBarCode.setPadding(holder.barCodePadding[0], holder.barCodePadding[1], holder.barCodePadding[2], holder.barCodePadding[3]);
      holder.imageViewBarCode.setScaleType(holder.barCodeScaleType);
      try {
        holder.imageViewBarCode.setImageBitmap(Utilities.getBarcodeAsBitmap(getItem(position).getCardNumber().replace(" ", "").substring(0,13), BarcodeFormat.EAN_13, 600, 300));
      } catch (WriterException e) {
        e.printStackTrace();
      }
    } else {
      // Other cards show the card drawable in a fixed box; at density 2 this gives height
      // (100+8)*2 = 216 px, width 400 px and top padding 16 px, centred and only scaled down.
      holder.imageViewBarCode.setImageResource(R.drawable.card);

      DisplayMetrics displayMetrics = new DisplayMetrics();
      activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
      ViewGroup.LayoutParams params = holder.imageViewBarCode.getLayoutParams();

      params.height = (int)(100*displayMetrics.density+8*displayMetrics.density);
      params.width = (int)(200*displayMetrics.density);
      holder.imageViewBarCode.setLayoutParams(params);
      holder.imageViewBarCode.setPadding(0, (int)(8*displayMetrics.density), 0, 0);
      holder.imageViewBarCode.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    return vi;
  }

  /**
   * Builds one sub-account row: a horizontal layout 2 dp below the previous one, with the merchant
   * name weighted 1 so it takes the spare width and the balance wrapped at the right, both 7 pt in
   * the secondary text colour.
   */
  private View getAdditionalAccountView(String name, String balance) {
    LinearLayout llAdditionalAccount;
    TextView textView;

    LinearLayout.LayoutParams layoutParams;

    llAdditionalAccount = new LinearLayout(activity);

    layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.setMargins(0, getDpValue(activity,2), 0, 0);
    llAdditionalAccount.setLayoutParams(layoutParams);
    llAdditionalAccount.setOrientation(LinearLayout.HORIZONTAL);

    textView = new TextView(activity);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 7);
    textView.setTextColor(activity.getResources().getColor(R.color.colorSecondaryText));
    layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
    textView.setLayoutParams(layoutParams);
    textView.setText(name);

    llAdditionalAccount.addView(textView);

    textView = new TextView(activity);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 7);
    textView.setTextColor(activity.getResources().getColor(R.color.colorSecondaryText));
    textView.setText(balance);
    llAdditionalAccount.addView(textView);

    return llAdditionalAccount;
  }

  /**
   * Converts dp to pixels by multiplying by display density and truncating; 2 dp at density 1.5
   * gives 3 px.
   */
  private int getDpValue(Activity activity, int dp) {
    return (int)(dp*activity.getApplicationContext().getResources().getDisplayMetrics().density);
  }

  /**
   * Requests a card's secure QR hash; the response root carries result and resultDescr attributes,
   * and on result 0 the secureHashCode, shortCode and lifeTime elements are read.
   */
  AbstractRequest getQRHash = new AbstractRequest("/j/LS/site/security/cli_GetSecureHashCodeForCard") {
    @Override
    public void onResponse(Document document) {
      int result = Integer.parseInt(document.getDocumentElement().getAttribute("result"));
      String resultDescr = document.getDocumentElement().getAttribute("resultDescr");

      // Result 0 is success; any other value shows a toast with the text
      // Errors.BACKEND_ERRORS_DESCRIPTOR holds for that code, or the server's resultDescr when the
      // map has no entry.
      if(result==0) {
        final String hashQR = document.getDocumentElement().getElementsByTagName("secureHashCode").item(0).getTextContent();
        final String shortCode = document.getDocumentElement().getElementsByTagName("shortCode").item(0).getTextContent();

        lifeTime = Integer.parseInt(document.getDocumentElement().getElementsByTagName("lifeTime").item(0).getTextContent());

        // Cancelling first keeps a single timer alive even though responses keep arriving from the
        // timer's own refreshes.
        if(t!=null)
          t.cancel();

        setTimer(lifeTime, lifeTime);

        ((Activity) CardsListViewAdapter.this.getContext()).runOnUiThread(new Runnable() {
          // Runs on the UI thread; the QR image is a 256x256 bitmap shown full width with its
          // aspect ratio kept, and is left empty if encoding fails.
          @Override
          public void run() {
            LinearLayout.LayoutParams params;
            ImageView ivQRCode = new ImageView(CardsListViewAdapter.this.getContext());
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f);
            ivQRCode.setLayoutParams(params);
            ivQRCode.setAdjustViewBounds(true);
            ivQRCode.setScaleType(ImageView.ScaleType.FIT_CENTER);

            Bitmap bitmap = null;

            try {
              bitmap = Utilities.getBarcodeAsBitmap(hashQR, BarcodeFormat.QR_CODE, 256, 256);
            } catch (WriterException e) {
              e.printStackTrace();
            }

            if(bitmap!=null)
              ivQRCode.setImageBitmap(bitmap);

            AlertDialog.Builder builder = new AlertDialog.Builder(CardsListViewAdapter.this.getContext());
            builder.setTitle("Код карты"+": "+shortCode);
            builder.setView(ivQRCode);
            // Close and back-cancel stop the timer so no more codes are fetched once the user
            // leaves the dialog.
            builder.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                t.cancel();
                dialog.dismiss();
              }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                t.cancel();
              }
            });

            // Builder.setOnDismissListener exists only from API 17. Below that, the Close
            // button and cancelling the dialog stop the timer.
            if(Build.VERSION.SDK_INT>16)
              builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                  t.cancel();
                }
              });

            QRdialog = builder.create();
            QRdialog.show();
          }
        });

      } else
        Toast.makeText(getContext(), Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result) ? Errors.BACKEND_ERRORS_DESCRIPTOR.get(result) : resultDescr, Toast.LENGTH_LONG).show();
    }
  };

  /**
   * Schedules the refresh delay ms from now and then every period ms; each tick moves to the UI
   * thread, cancels the timer without fetching if the activity is finishing, otherwise dismisses
   * the open dialog and calls getSecurityCode, whose response opens the next dialog and replaces
   * this timer.
   */
  private void setTimer(final int delay, final int period) {
    t = new Timer();
    t.scheduleAtFixedRate(new TimerTask() {
        @Override
        public void run() {
          ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if(activity.isFinishing()) {
                t.cancel();
                return;
              }

              if(QRdialog!=null)
                QRdialog.dismiss();

              getSecurityCode(cardNum);
            }
          });
        }
    }, delay, period);
  }

  /**
   * Sends the stored session cookie, the device id and the card number; the answer is handled in
   * getQRHash.onResponse.
   */
  private void getSecurityCode(String cardNum) {
    HashMap<String, Object> params = new HashMap<String, Object>();
    params.put("sessionId", Preferences.getString("cookie", "", getContext()));
    params.put("deviceId", Utilities.getDeviceId(getContext()));
    params.put("cardNum", cardNum);

    getQRHash.execute(getContext(), params);
  }

  /**
   * Row views plus the barcode geometry saved at inflate time.
   */
  static class ViewHolder {
    TextView textViewCard;
    TextView textViewBonus;
    ImageView imageViewBarCode;
    int barCodeWidth;
    int barCodeHeight;
    int[] barCodePadding;
    ImageView.ScaleType barCodeScaleType;
    Button buttonQR;
    TextView textViewBlocked;
    TextView textViewHint;
    LinearLayout linearLayoutAdditionalAccounts;
  }
}
