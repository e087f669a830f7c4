/*
 * Receives Firebase Cloud Messaging events for the app. A refreshed token is saved to preferences
 * and, when a session cookie exists, sent to the backend. Each data message is turned into a
 * system notification. The message's data map supplies the text, the push id and an XML string
 * whose params element carries the type, ids, amounts, texts and an optional locations block;
 * these are copied into a Bundle on an intent for LoginActivity. The numeric type picks the
 * channel, icon and style, and after posting, the push is reported to the backend. The
 * notification manager and the current notification id are instance fields shared by
 * showNotification and buildNotification, so the id must be set before buildNotification runs.
 */
package lpm.kz.kopilka.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.LoginActivity;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.KopilkaApplication;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class FCMListenerService extends FirebaseMessagingService {

	/**
	 * Fetched in onMessageReceived and fetched again wherever it is still null, so
	 * showNotification and buildNotification can use it without depending on that first call.
	 */
	NotificationManager notificationManager;
	/** The id of the notification being built, also its PendingIntent's request code, so each opens its own push. */
	private int notificationId;

	/*Информация об обновлении
	Уведомление о новых транзакциях
	Новые партнеры
	Новые акции
	Получение подарка
	Обратная связь
	Промо-события*/

	public static final String CHANNEL_ID_INFO = "CHANNEL_ID_INFO";
	public static final String CHANNEL_ID_TRANSACTIONS = "CHANNEL_ID_TRANSACTIONS";
	public static final String CHANNEL_ID_MERCHANTS = "CHANNEL_ID_MERCHANTS";
	public static final String CHANNEL_ID_CAMPAIGNS = "CHANNEL_ID_CAMPAIGNS";
	public static final String CHANNEL_ID_GIFTS = "CHANNEL_ID_GIFTS";
	public static final String CHANNEL_ID_FEEDBACK = "CHANNEL_ID_FEEDBACK";
	public static final String CHANNEL_ID_PROMO = "CHANNEL_ID_PROMO";

	/**
	 * Intent keys: NOTIFICATION_EXTRA marks the LoginActivity intent as coming from a push, and
	 * NOTIFICATION_BUNDLE holds the Bundle of push fields built in showNotification.
	 */
	public static final String NOTIFICATION_BUNDLE = "NOTIFICATION_BUNDLE";
	public static final String NOTIFICATION_EXTRA = "NOTIFICATION_EXTRA";

	/**
	 * Keys for the entries of that Bundle. Most equal the XML tag they are read from, but
	 * description, androidURL and the two button keys are filled from the tags descr, androidUrl,
	 * btn and btnNegative. pushID and message come from the message data map, not from the XML.
	 */
	public static final String NOTIFICATION_PUSH_ID = "pushID";
	public static final String NOTIFICATION_TYPE = "type";
	public static final String NOTIFICATION_TITLE = "title";
	public static final String NOTIFICATION_MESSAGE = "message";
	public static final String NOTIFICATION_CAMPAIGN_ID = "campaignId";
	public static final String NOTIFICATION_MERCHANT_ID = "merchantId";
	public static final String NOTIFICATION_DESCRIPTION = "description";
	public static final String NOTIFICATION_IMAGE = "img";
	public static final String NOTIFICATION_TRANSACTION_ID = "transactionId";
	public static final String NOTIFICATION_TRANSACTION_SUM = "transactionSum";
	public static final String NOTIFICATION_BONUSES_CHARGED = "bonusesCharged";
	public static final String NOTIFICATION_BONUSES_WITHDRAWN = "bonusesWithdrawn";
	public static final String NOTIFICATION_RESULT_AMOUNT = "resultAmount";
	public static final String NOTIFICATION_CARD_NUM = "cardNum";
	public static final String NOTIFICATION_CARD_ID = "cardId";
	public static final String NOTIFICATION_ANDROID_URL = "androidURL";
	public static final String NOTIFICATION_CAMPAIGN_BUTTON_POSITIVE = "campaignButtonPositive";
	public static final String NOTIFICATION_CAMPAIGN_BUTTON_NEGATIVE = "campaignButtonNegative";
	public static final String NOTIFICATION_LOCATIONS = "locations";

	/**
	 * A public no-argument constructor is needed because the system instantiates the service
	 * itself.
	 */
	public FCMListenerService() {

	}

	/**
	 * The new token is always stored under registration_id. It is sent to the backend with the
	 * session id and device id only when a non-empty session cookie is stored; otherwise nothing
	 * is sent and the stored preference is the only record of it.
	 */
	@Override
	public void onNewToken(String token) {
		Log.d("FCM", "Refreshed token");
		Preferences.setString("registration_id", token, getApplicationContext());
		String cookie = Preferences.getString("cookie", "", getApplicationContext());
		if ((cookie != null) && (!cookie.equals(""))) {
			HashMap<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("sessionId", cookie);
			parameters.put("deviceId", Utilities.getDeviceId(getBaseContext()));
			parameters.put("pushToken", token);

			// Runs the shared updatePush request, whose handlers only log the outcome.
			updatePush.execute(getApplicationContext(), parameters);
		}
	}

	/**
	 * Only entries of the data map are used. A missing params entry makes StringReader fail inside
	 * showNotification, which ends in its catch block without a notification.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String message = remoteMessage.getData().get(NOTIFICATION_MESSAGE);
		String pushId = remoteMessage.getData().get(NOTIFICATION_PUSH_ID);
		String paramsXML = remoteMessage.getData().get("params");
		showNotification(message, paramsXML, pushId);
	}

	/**
	 * Parses paramsXML, fills the Bundle, registers the channels and posts one notification chosen
	 * by type. Any exception from a required tag, the parse or the posting is caught at the end
	 * and only printed, so a malformed push shows nothing.
	 */
	private void showNotification(String message, String paramsXML, String pushId) {
		// Returns before parsing when no session cookie is stored, so a logged-out device gets no
		// notification, no analytics event and no delivery report.
		if (Preferences.getString("cookie", "", this.getApplicationContext()).isEmpty()) return;

		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(paramsXML)));
			// Only the first params element is used. If there is none, params is null and the next
			// line throws, which is caught below.
			Element params = (Element) doc.getElementsByTagName("params").item(0);

			// The type is required: a missing tag or non-numeric text aborts the whole
			// notification. campaignId, merchantId and cardId below are different, because they
			// fall back to 0 on any failure.
			int notificationType = Integer.parseInt(params.getElementsByTagName(NOTIFICATION_TYPE).item(0).getTextContent());
			int campaignId = 0;
			try {
				campaignId = Integer.parseInt(params.getElementsByTagName(NOTIFICATION_CAMPAIGN_ID).item(0).getTextContent());
			} catch (Exception e) {
				e.printStackTrace();
			}
			int merchantId = 0;
			try {
				merchantId = Integer.parseInt(params.getElementsByTagName(NOTIFICATION_MERCHANT_ID).item(0).getTextContent());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Each of these text tags is required. If a tag is absent, item(0) returns null,
			// getTextContent throws NullPointerException and the outer catch drops the push. An
			// empty element is accepted and yields an empty string.
			String imageUrl = params.getElementsByTagName(NOTIFICATION_IMAGE).item(0).getTextContent();
			String title = params.getElementsByTagName(NOTIFICATION_TITLE).item(0).getTextContent();
			String description = params.getElementsByTagName("descr").item(0).getTextContent();
			String transactionId = params.getElementsByTagName(NOTIFICATION_TRANSACTION_ID).item(0).getTextContent();
			String transactionSum = params.getElementsByTagName(NOTIFICATION_TRANSACTION_SUM).item(0).getTextContent();
			String bonusesCharged = params.getElementsByTagName(NOTIFICATION_BONUSES_CHARGED).item(0).getTextContent();
			String bonusesWithdrawn = params.getElementsByTagName(NOTIFICATION_BONUSES_WITHDRAWN).item(0).getTextContent();
			String resultAmount = params.getElementsByTagName(NOTIFICATION_RESULT_AMOUNT).item(0).getTextContent();
			String cardNum = params.getElementsByTagName(NOTIFICATION_CARD_NUM).item(0).getTextContent();
			String androidURL = params.getElementsByTagName("androidUrl").item(0).getTextContent();
			int cardId = 0;
			try {
				cardId = Integer.parseInt(params.getElementsByTagName(NOTIFICATION_CARD_ID).item(0).getTextContent());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The button texts come from the tags btn and btnNegative and are stored under the
			// campaign button keys.
			String buttonPositive = params.getElementsByTagName("btn").item(0).getTextContent();
			String buttonNegative = params.getElementsByTagName("btnNegative").item(0).getTextContent();

			// Send Push Notification Event To Analytics
			KopilkaApplication application = (KopilkaApplication) getApplication();
            // The Received event is sent before the type is checked. A push whose type is outside
            // 1 to 7 is therefore still counted, although nothing is shown for it.
            Tracker tracker = application.getDefaultTracker();
            tracker.send(new HitBuilders.EventBuilder()
			.setCategory("Push-Notification")
			.setAction("Received")
			.setLabel(title)
			.build());

			// Every push opens the same activity. All routing information travels in the bundle,
			// including the integer ids that default to 0.
			Intent notificationIntent = new Intent(this, LoginActivity.class);
			notificationIntent.putExtra(NOTIFICATION_EXTRA, true);
			Bundle notificationBundle = new Bundle();
			notificationBundle.putString(NOTIFICATION_PUSH_ID, pushId);
			notificationBundle.putInt(NOTIFICATION_TYPE, notificationType);
			notificationBundle.putString(NOTIFICATION_TITLE, title);
			notificationBundle.putString(NOTIFICATION_MESSAGE, message);
			notificationBundle.putInt(NOTIFICATION_CAMPAIGN_ID, campaignId);
			notificationBundle.putInt(NOTIFICATION_MERCHANT_ID, merchantId);
			notificationBundle.putString(NOTIFICATION_DESCRIPTION, description);
			notificationBundle.putString(NOTIFICATION_IMAGE, imageUrl);
			notificationBundle.putString(NOTIFICATION_TRANSACTION_ID, transactionId);
			notificationBundle.putString(NOTIFICATION_TRANSACTION_SUM, transactionSum);
			notificationBundle.putString(NOTIFICATION_BONUSES_CHARGED, bonusesCharged);
			notificationBundle.putString(NOTIFICATION_BONUSES_WITHDRAWN, bonusesWithdrawn);
			notificationBundle.putString(NOTIFICATION_RESULT_AMOUNT, resultAmount);
			notificationBundle.putString(NOTIFICATION_CARD_NUM, cardNum);
			notificationBundle.putInt(NOTIFICATION_CARD_ID, cardId);
			notificationBundle.putString(NOTIFICATION_ANDROID_URL, androidURL);
			notificationBundle.putString(NOTIFICATION_CAMPAIGN_BUTTON_POSITIVE, buttonPositive);
			notificationBundle.putString(NOTIFICATION_CAMPAIGN_BUTTON_NEGATIVE, buttonNegative);

			// The locations element is serialized back to an unindented XML string so it can
			// travel in the Bundle as text. Any failure here stores an empty string instead, so a
			// bad locations block does not stop the notification.
			try {
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				transformer.setOutputProperty(OutputKeys.INDENT, "no");
				StreamResult result = new StreamResult(new StringWriter());
				DOMSource source = new DOMSource(params.getElementsByTagName(NOTIFICATION_LOCATIONS).item(0));
				transformer.transform(source, result);
				notificationBundle.putString(NOTIFICATION_LOCATIONS, result.getWriter().toString());
			} catch (Exception e) {
				notificationBundle.putString(NOTIFICATION_LOCATIONS, "");
				e.printStackTrace();
			}

			notificationIntent.putExtra(NOTIFICATION_BUNDLE, notificationBundle);
			// CLEAR_TOP clears the activities above an existing LoginActivity in the task instead
			// of stacking another copy on top of them.
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The cast keeps only the low 32 bits of the millisecond clock, so 5,000,000,000
			// becomes 705,032,704, and results can wrap to negative values. Two pushes handled in
			// the same millisecond get the same id, so the second replaces the first.
			notificationId = (int) System.currentTimeMillis();
			// Using the id as the request code gives each notification its own PendingIntent. With
			// a shared code, FLAG_UPDATE_CURRENT would overwrite the extras of an earlier
			// notification that is still visible with this push's bundle.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			if (notificationManager == null) notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			// Channels exist only from API 26. All seven are registered on every push, whatever
			// its type, and re-creating an existing channel id keeps the settings the user changed
			// for it. Each channel has default importance, lights on, vibration off and a badge.
			if (Build.VERSION.SDK_INT >= 26) {
				NotificationChannel channelInfo = new NotificationChannel(CHANNEL_ID_INFO,
						"Информационные уведомления", NotificationManager.IMPORTANCE_DEFAULT);
				channelInfo.setDescription("Уведомления информационного характера о Kopilka");
				channelInfo.enableLights(true);
				channelInfo.setLightColor(Color.MAGENTA);
				channelInfo.enableVibration(false);
				channelInfo.setShowBadge(true);
				notificationManager.createNotificationChannel(channelInfo);
				NotificationChannel channelTransactions = new NotificationChannel(CHANNEL_ID_TRANSACTIONS,
						"Новая транзакция", NotificationManager.IMPORTANCE_DEFAULT);
				channelTransactions.setDescription("Уведомления о новых транзакциях Kopilka");
				channelTransactions.enableLights(true);
				channelTransactions.setLightColor(Color.MAGENTA);
				channelTransactions.enableVibration(false);
				channelTransactions.setShowBadge(true);
				notificationManager.createNotificationChannel(channelTransactions);
				NotificationChannel channelMerchants = new NotificationChannel(CHANNEL_ID_MERCHANTS,
						"Новый партнер", NotificationManager.IMPORTANCE_DEFAULT);
				channelMerchants.setDescription("Уведомления о новых партнерах Kopilka");
				channelMerchants.enableLights(true);
				channelMerchants.setLightColor(Color.MAGENTA);
				channelMerchants.enableVibration(false);
				channelMerchants.setShowBadge(true);
				notificationManager.createNotificationChannel(channelMerchants);
				NotificationChannel channelCampaigns = new NotificationChannel(CHANNEL_ID_CAMPAIGNS,
						"Новая акция", NotificationManager.IMPORTANCE_DEFAULT);
				channelCampaigns.setDescription("Уведомления о новых акциях Kopilka");
				channelCampaigns.enableLights(true);
				channelCampaigns.setLightColor(Color.MAGENTA);
				channelCampaigns.enableVibration(false);
				channelCampaigns.setShowBadge(true);
				notificationManager.createNotificationChannel(channelCampaigns);
				NotificationChannel channelGifts = new NotificationChannel(CHANNEL_ID_GIFTS,
						"Новый подарок", NotificationManager.IMPORTANCE_DEFAULT);
				channelGifts.setDescription("Уведомления о получении новых подарков Kopilka");
				channelGifts.enableLights(true);
				channelGifts.setLightColor(Color.MAGENTA);
				channelGifts.enableVibration(false);
				channelGifts.setShowBadge(true);
				notificationManager.createNotificationChannel(channelGifts);
				NotificationChannel channelFeedback = new NotificationChannel(CHANNEL_ID_FEEDBACK,
						"Обратная связь", NotificationManager.IMPORTANCE_DEFAULT);
				channelFeedback.setDescription("Уведомления с возможностью обратной связи Kopilka");
				channelFeedback.enableLights(true);
				channelFeedback.setLightColor(Color.MAGENTA);
				channelFeedback.enableVibration(false);
				channelFeedback.setShowBadge(true);
				notificationManager.createNotificationChannel(channelFeedback);
				NotificationChannel channelPromo = new NotificationChannel(CHANNEL_ID_PROMO,
						"Промо", NotificationManager.IMPORTANCE_DEFAULT);
				channelPromo.setDescription("Уведомления о промо-событиях Kopilka");
				channelPromo.enableLights(true);
				channelPromo.setLightColor(Color.MAGENTA);
				channelPromo.enableVibration(false);
				channelPromo.setShowBadge(true);
				notificationManager.createNotificationChannel(channelPromo);
			}

			// Types 1 to 7 map to the seven channels in the order their constants are declared.
			// Every builder shares the same text, sound, tap intent and a group key such as
			// group_2 for type 2, so pushes of one type bundle together.
			switch (notificationType) {
				case 1:
					Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_notification_type_1);
					// PRIORITY_MAX affects only devices below API 26; from API 26 on, the
					// channel's importance decides.
					NotificationCompat.Builder builder1 = new NotificationCompat.Builder(this, CHANNEL_ID_INFO)
							.setSmallIcon(R.drawable.icon_launcher)
							.setLargeIcon(bitmap1)
							.setContentTitle(title)
							.setContentText(message)
							.setAutoCancel(true)
							.setSound(alarmSound)
							.setPriority(NotificationCompat.PRIORITY_MAX)
							.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
							.setContentIntent(pendingIntent)
							.setGroup("group_" + notificationType);
					// Types 1, 2 and 5 keep the big-text style, so the full message shows when the
					// notification is expanded.
					buildNotification(builder1, pushId);
					break;
				case 2:
					Bitmap bitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_notification_type_2);
					NotificationCompat.Builder builder2 = new NotificationCompat.Builder(this, CHANNEL_ID_TRANSACTIONS)
							.setSmallIcon(R.drawable.icon_launcher)
							.setLargeIcon(bitmap2)
							.setContentTitle(title)
							.setContentText(message)
							.setAutoCancel(true)
							.setSound(alarmSound)
							.setPriority(NotificationCompat.PRIORITY_MAX)
							.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
							.setContentIntent(pendingIntent)
							.setGroup("group_" + notificationType);
					buildNotification(builder2, pushId);
					break;
				case 3:
					Bitmap bitmap3 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_notification_type_3);
					NotificationCompat.Builder builder3 = new NotificationCompat.Builder(this, CHANNEL_ID_MERCHANTS)
							.setSmallIcon(R.drawable.icon_launcher)
							.setLargeIcon(bitmap3)
							.setContentTitle(title)
							.setContentText(message)
							.setAutoCancel(true)
							.setSound(alarmSound)
							.setPriority(NotificationCompat.PRIORITY_MAX)
							.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
							.setContentIntent(pendingIntent)
							.setGroup("group_" + notificationType);
					// The picture style replaces the big-text style set above. It uses the
					// launcher icon as the expanded large icon and the image loaded from imageUrl
					// by Utilities.loadImageSync, with the message as the summary line.
					if (Build.VERSION.SDK_INT >= 4.1) {
						NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle();
						pictureStyle.bigLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_launcher));
						pictureStyle.bigPicture(Utilities.loadImageSync(this, imageUrl));
						pictureStyle.setBigContentTitle(title);
						pictureStyle.setSummaryText(message);
						builder3.setStyle(pictureStyle);
					}
					buildNotification(builder3, pushId);
					break;
				case 4:
					Bitmap bitmap4 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_notification_type_4);
					NotificationCompat.Builder builder4 = new NotificationCompat.Builder(this, CHANNEL_ID_CAMPAIGNS)
							.setSmallIcon(R.drawable.icon_launcher)
							.setLargeIcon(bitmap4)
							.setContentTitle(title)
							.setContentText(message)
							.setAutoCancel(true)
							.setSound(alarmSound)
							.setPriority(NotificationCompat.PRIORITY_MAX)
							.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
							.setContentIntent(pendingIntent)
							.setGroup("group_" + notificationType);
					if (Build.VERSION.SDK_INT >= 4.1) {
						NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle();
						pictureStyle.bigLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_launcher));
						pictureStyle.bigPicture(Utilities.loadImageSync(this, imageUrl));
						pictureStyle.setBigContentTitle(title);
						pictureStyle.setSummaryText(message);
						builder4.setStyle(pictureStyle);
					}
					buildNotification(builder4, pushId);
					break;
				case 5:
					Bitmap bitmap5 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_notification_type_5);
					NotificationCompat.Builder builder5 = new NotificationCompat.Builder(this, CHANNEL_ID_GIFTS)
							.setSmallIcon(R.drawable.icon_launcher)
							.setLargeIcon(bitmap5)
							.setContentTitle(title)
							.setContentText(message)
							.setAutoCancel(true)
							.setSound(alarmSound)
							.setPriority(NotificationCompat.PRIORITY_MAX)
							.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
							.setContentIntent(pendingIntent)
							.setGroup("group_" + notificationType);
					buildNotification(builder5, pushId);
					break;
				case 6:
					// Type 6 reuses the type 4 icon.
					Bitmap bitmap6 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_notification_type_4);
					NotificationCompat.Builder builder6 = new NotificationCompat.Builder(this, CHANNEL_ID_FEEDBACK)
							.setSmallIcon(R.drawable.icon_launcher)
							.setLargeIcon(bitmap6)
							.setContentTitle(title)
							.setContentText(message)
							.setAutoCancel(true)
							.setSound(alarmSound)
							.setPriority(NotificationCompat.PRIORITY_MAX)
							.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
							.setContentIntent(pendingIntent)
							.setGroup("group_" + notificationType);
					if (Build.VERSION.SDK_INT >= 4.1) {
						NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle();
						pictureStyle.bigLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_launcher));
						pictureStyle.bigPicture(Utilities.loadImageSync(this, imageUrl));
						pictureStyle.setBigContentTitle(title);
						pictureStyle.setSummaryText(message);
						builder6.setStyle(pictureStyle);
					}
					buildNotification(builder6, pushId);
					break;
				case 7:
					// Type 7 reuses the type 3 icon.
					Bitmap bitmap7 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_notification_type_3);
					NotificationCompat.Builder builder7 = new NotificationCompat.Builder(this, CHANNEL_ID_PROMO)
							.setSmallIcon(R.drawable.icon_launcher)
							.setLargeIcon(bitmap7)
							.setContentTitle(title)
							.setContentText(message)
							.setAutoCancel(true)
							.setSound(alarmSound)
							.setPriority(NotificationCompat.PRIORITY_MAX)
							.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
							.setContentIntent(pendingIntent)
							.setGroup("group_" + notificationType);
					if (Build.VERSION.SDK_INT >= 4.1) {
						NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle();
						pictureStyle.bigLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_launcher));
						pictureStyle.bigPicture(Utilities.loadImageSync(this, imageUrl));
						pictureStyle.setBigContentTitle(title);
						pictureStyle.setSummaryText(message);
						builder7.setStyle(pictureStyle);
					}
					buildNotification(builder7, pushId);
					break;
				// No delivery report is sent for an unknown type, because only buildNotification
				// sends it.
				default:
					break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the builder's notification under the notificationId field, which showNotification must
	 * set first, and then reports this pushId to the backend.
	 */
	private void buildNotification(NotificationCompat.Builder builder, String pushId) {
		// The lights use an ARGB colour, on for 500 ms and off for 4500 ms, giving one five-second
		// cycle. Below API 26 these builder settings apply, because there are no channels there.
		builder.setLights(0xFF411747, 500, 4500);
		Notification notification = builder.build();
		// Assigning rather than OR-ing replaces every flag that build() set with exactly these
		// two.
		notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
		if (notificationManager == null) notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// A repeated notificationId replaces the notification already shown under that id.
		notificationManager.notify(notificationId, notification);
		// Report the push message as delivered to the backend
		String cookie = Preferences.getString("cookie", "", this);
		// The report carries the stored session cookie and the push id as gateRef, with gateType
		// and msgState sent as fixed strings.
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("sessionId", cookie);
		parameters.put("gateRef", pushId);
		parameters.put("gateType", "3");
		parameters.put("msgState", "5");
		// Reached only after notify, so a push that fails earlier is never reported.
		changePMState.execute(this, parameters);
	}

	/**
	 * Created once with each service instance and shared by every delivery report from it.
	 */
	AbstractRequest changePMState = new AbstractRequest("/j/LS/site/profile/cli_SetClientPMState") {
		@Override
		public void onError(Exception exception) {
			super.onError(exception);
			Log.e("changePMStare", FCMListenerService.this.getString(R.string.common_something_went_wrong_toast));
		}

		@Override
		public void onResponse(Document document) {
			Element root = document.getDocumentElement();
			// getAttribute returns an empty string when result is missing, so parseInt then throws
			// NumberFormatException out of onResponse.
			int result = Integer.parseInt(root.getAttribute("result"));
			String resultDescr = root.getAttribute("resultDescr");

			// Both branches only log. Result 0 logs the server's text; any other code logs the
			// text from Errors.BACKEND_ERRORS_DESCRIPTOR when that map has the code, and otherwise
			// the server's resultDescr.
			if (result == 0) {
				Log.e("changePMStare", resultDescr);
			} else {
				if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result)) {
					resultDescr = Errors.BACKEND_ERRORS_DESCRIPTOR.get(result);
				}
				Log.e("changePMStare", resultDescr);
			}
		}
	};

	/**
	 * Sends a refreshed token from onNewToken. It is created once with the service instance, like
	 * changePMState.
	 */
	AbstractRequest updatePush = new AbstractRequest("/j/LS/site/profile/cli_UpdatePushToken") {
		@Override
		public void onError(Exception exception) {
			super.onError(exception);
			Log.e("UpdatePush", FCMListenerService.this.getString(R.string.common_something_went_wrong_toast));
		}

		@Override
		public void onResponse(Document document) {
			Element root = document.getDocumentElement();
			// The response is handled the same way as in changePMState: a missing result attribute
			// throws, and every outcome is only logged.
			int result = Integer.parseInt(root.getAttribute("result"));
			String resultDescr = root.getAttribute("resultDescr");

			if (result == 0) {
				Log.e("UpdatePush", resultDescr);
			} else {
				if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result)) {
					resultDescr = Errors.BACKEND_ERRORS_DESCRIPTOR.get(result);
				}
				Log.e("UpdatePush", resultDescr);
			}
		}
	};

}
