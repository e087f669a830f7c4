package lpm.kz.kopilka.utilities;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.ParserConfigurationException;

import lpm.kz.kopilka.R;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Base for a single server call. The instance keeps the latest caller, parameters and progress so
 * that retries can reuse them. Subclasses handle the parsed XML.
 */
public abstract class AbstractRequest {

//***********  DOMEN SITE      ***********
// local
public static final String DOMEN_LOCAL = "http://192.168.100.113";
// test
public static final String DOMEN_TEST = "https://test.service.example";
// main
public static final String DOMEN_PROD = System.getProperty("kopilka.server", "https://service.example");
//////////////////////////////////////////////////////////////


// DOMEN STATE
public static final short DOMEN_STATE_LOCAL = 0;
public static final short DOMEN_STATE_TEST = 1;
public static final short DOMEN_STATE_PROD = 2;

// ACTIVE DOMEN
	private static final short DOMEN_STATE = DOMEN_STATE_PROD;

	/**
	 * This counts retries, not requests. A new request sets attempts to 0, and each retry adds 1.
	 * Retries at 0, 1 and 2 pass, and the fourth fails the check, so at most four requests are
	 * sent.
	 */
	public static final short ALLOWED_ATTEMPTS = 3;
	private final String urlString;
	private HashMap<String, Object> parameters;
	Context context;
	Service intent;
	FirebaseMessagingService intentGCM;
	private Fragment fragment;
	private Activity activity;
	private Progress progress;
	private int attempts = 0;
	private AsyncTask<Void, Void, Void> asyncTask;

	/**
	 * This is called on the main thread with the parsed response, and only when the body is not
	 * empty. Anything it throws is caught in onPostExecute.
	 */
	public abstract void onResponse(Document response) throws ParserConfigurationException, ParseException, SAXException, IOException;

	public void resetAttempts() {
		attempts = 0;
	}

	public void onError(Exception ex) {
		// This runs on the main thread, because makeRequestToServer posts it there from
		// doInBackground. A retry reuses the saved parameters and progress and counts one attempt.
		if (fragment != null && fragment.getUserVisibleHint())
			// try make request again
			execute(fragment, parameters, progress, true);
		else if (activity != null)
			execute(activity, parameters, progress, true);
			// activity is null, stop progress dialog
		else if (progress != null)
			// stop progress dialog
			progress.stop();
		if (ex != null)
			ex.printStackTrace();
	}

	/**
	 * construct abstract request object
	 *
	 * @param urlString receiving wsdl (short url for servlet)
	 */
	public AbstractRequest(String urlString) {
		this.urlString = urlString;
	}

	/**
	 * Perform request from messaging service
	 *
	 * @param intent messaging service
	 */
	public void execute(FirebaseMessagingService intent, HashMap<String, Object> parameters) {
		// Service paths skip the online check and the toast. They share the same attempt counter.
		executeGCMIntent(intent, parameters, null, false);
	}

	public void execute(Service intent, HashMap<String, Object> parameters) {
		executeIntent(intent, parameters, null, false);
	}

	public void execute(Context context, HashMap<String, Object> parameters) {
		executeContext(context, parameters, null, false);
	}

	public void execute(Fragment fragment, HashMap<String, Object> parameters, Progress progress) {
		execute(fragment.getActivity(), fragment, parameters, progress, false);
	}

	public void execute(Activity activity, HashMap<String, Object> parameters, Progress progress) {
		execute(activity, null, parameters, progress, false);
	}

	/**
	 * Retries from a fragment pass a null activity, and the first call passes
	 * fragment.getActivity().
	 */
	private void execute(Fragment fragment, HashMap<String, Object> parameters, Progress progress, boolean again) {
		execute(null, fragment, parameters, progress, again);
	}

	private void execute(Activity activity, HashMap<String, Object> parameters, Progress progress, boolean again) {
		execute(activity, null, parameters, progress, again);
	}

	/**
	 * Perform request
	 *
	 * @param parameters request parameters
	 * @param progress   can be null
	 * @param again      make request again after server fault? decrease allowed attempts
	 */
	public void execute(Activity activity, Fragment fragment, HashMap<String, Object> parameters, Progress progress, boolean again) {
		// save progress reference

		this.progress = progress;
		// save parameters reference
		this.parameters = parameters;
		// save fragment reference
		this.fragment = fragment;
		// save activity reference
		this.activity = activity;
		// check conditions for making a request
		if (attempts < ALLOWED_ATTEMPTS && Utilities.isOnline(activity)) {
			// make request to server

			makeRequest(parameters);
			// start progress dialog if not null
			if (progress != null)
				progress.start();
			// perform request
			asyncTask.execute();
			// if current request was made again after server fault
			if (again)
				// count attempt
				attempts++;
				// current request is new
			else
				// reset count of attempts
				resetAttempts();
			// current request cannot be performed
		} else {

			// if there is no connection to internet
			if (!Utilities.isOnline(activity)) {
				// The activity is copied to a final local so the Runnable can use it for the
				// toast.
				final Context context = activity;
				activity.runOnUiThread(new Runnable() {
				    @Override
				    public void run() {
					    Toast.makeText(context, R.string.common_error_no_internet_connection, Toast.LENGTH_SHORT).show();
				    }
				});
				// if progress dialog is waiting, stop it
			} else if (progress != null)
				progress.stop();
		}
	}

	public void executeGCMIntent(FirebaseMessagingService intent, HashMap<String, Object> parameters, Progress progress, boolean again) {
		// save progress reference
		this.progress = progress;
		// save parameters reference
		this.parameters = parameters;
		// save service reference
		this.intentGCM = intent;
		// check conditions for making a request
		if (attempts < ALLOWED_ATTEMPTS) {
			// make request to server
			makeRequestIntent(parameters);
			// perform request
			asyncTask.execute();
			// if current request was made again after server fault
			if (again)
				// count attempt
				attempts++;
				// current request is new
			else
				// reset count of attempts
				resetAttempts();
		}
	}

	public void executeIntent(Service intent, HashMap<String, Object> parameters, Progress progress, boolean again) {
		// save progress reference
		this.progress = progress;
		// save parameters reference
		this.parameters = parameters;
		// save service reference
		this.intent = intent;
		// check conditions for making a request
		if (attempts < ALLOWED_ATTEMPTS) {
			// make request to server
			makeRequestIntent(parameters);
			// perform request
			asyncTask.execute();
			// if current request was made again after server fault
			if (again)
				// count attempt
				attempts++;
				// current request is new
			else
				// reset count of attempts
				resetAttempts();
		}
	}

	public void executeContext(Context context, HashMap<String, Object> parameters, Progress progress, boolean again) {
		// save progress reference
		this.progress = progress;
		// save parameters reference
		this.parameters = parameters;
		// save context reference
		this.context = context;
		// check conditions for making a request
		if (attempts < ALLOWED_ATTEMPTS) {
			// make request to server
			makeRequestIntent(parameters);
			// perform request
			asyncTask.execute();
			// if current request was made again after server fault
			if (again)
				// count attempt
				attempts++;
				// current request is new
			else
				// reset count of attempts
				resetAttempts();
		}
	}

	/**
	 * make asynchronous request
	 *
	 * @param parameters request parameters
	 */
	private void makeRequest(final HashMap<String, Object> parameters) {
		// A fresh task is built on every execute because an AsyncTask instance can be executed
		// only once.
		asyncTask = new AsyncTask<Void, Void, Void>() {
			String response;

			@Override
			protected Void doInBackground(Void... params) {
				// make request to server
				response = makeRequestToServer(parameters);
				return null;
			}

			@Override
			protected void onPostExecute(Void avoid) {
				super.onPostExecute(avoid);
				// check activity is not dead / dialog is still alive
				if ((fragment != null && fragment.getUserVisibleHint()) || (fragment == null && activity != null))
				// successful handled response from server
					try {
						// stop progress dialog
						if (progress != null)
							progress.stop();
						// response from server
						if (!response.isEmpty())
							// continue handle response
							onResponse(Utilities.getXMLDocumentFromResponse(response));
					} catch (Exception e) {
						// Only a request made from a fragment retries after a parse or handler
						// error. Activity-only callers just get the stack trace.
						e.printStackTrace();
						// check fragment handled the request
						if (fragment != null)
							// notify the caller
							onError(e);
					}
				else
					// notify request is killed
					onError(null);
			}
		};
	}

	private void makeRequestIntent(final HashMap<String, Object> parameters) {
		asyncTask = new AsyncTask<Void, Void, Void>() {
			String response;

			@Override
			protected Void doInBackground(Void... params) {
				// make request to server
				response = makeRequestToServer(parameters);
				return null;
			}

			@Override
			protected void onPostExecute(Void avoid) {
				// Service and context callers have no progress dialog, and a failure inside
				// onResponse is only printed, never retried.
				super.onPostExecute(avoid);
				// check a caller is still set
				if (intent == null && intentGCM == null && context == null)
					// notify request is killed
					onError(null);
				else
					try {
						// response from server
						if (!response.isEmpty())
							// continue handle response
							onResponse(Utilities.getXMLDocumentFromResponse(response));
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		};
	}

	/**
	 * make request to server
	 *
	 * @param parameters request parameters
	 * @return response from server in string format
	 */
	private String makeRequestToServer(HashMap<String, Object> parameters) {
		String response = "";
		HttpURLConnection conn = null;
		try {

			URL url = new URL(getFullUrlString(urlString));

			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, null, new SecureRandom());
			// This replaces the default socket factory for every HttpsURLConnection in the
			// process, and it does so again on each call. A context built with null managers uses
			// the platform's default key and trust managers.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
			// The connection is cast to HttpURLConnection so that the plain-http DOMEN_LOCAL
			// address also works.
			conn = (HttpURLConnection) url.openConnection();

			conn.setDoOutput(true);
			conn.setRequestMethod("POST");

			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.81 Safari/537.36");
			conn.setRequestProperty("Accept-Language", "en-US,en;q=0.8,ru;q=0.6,it;q=0.4,fr;q=0.2,kk;q=0.2");
			conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
			conn.setRequestProperty("Connection", "keep-alive");


			// send request parameters to server
			BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF8"));
			wr.write(getXmlFromParameters(parameters));
			wr.flush();
			wr.close();


			// if response from server is ok, continue handling response
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// read response from server
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				// create buffer for storing response
				StringBuilder strBuffer = new StringBuilder();
				// read response
				String line;
				// readLine drops line breaks, so the lines are joined with nothing between them.
				// For example, "<a>\n<b/>" is stored as "<a><b/>". The reader uses the platform
				// default charset.
				while ((line = reader.readLine()) != null)
					// concatenate each line of response
					strBuffer.append(line);
				reader.close();
				// save whole response in the string
				response = strBuffer.toString();
				// server error, show error
			} else
				// notify the caller
				postError(null);
		} catch (Exception ex) {
			// notify the caller
			postError(ex);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		// On a non-200 status or an exception this stays "", and onError has already been posted.
		// onPostExecute relies on that, so it skips parsing when the response is empty.
		return response;
	}

	private void postError(final Exception ex) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				onError(ex);
			}
		});
	}

	/**
	 * build full url for request
	 *
	 * @param str request url
	 * @return full url for request
	 */
	public static String getFullUrlString(String str) {
		// DOMEN_STATE is a compile-time constant, so changing the target server means changing
		// that field and rebuilding.
		switch (DOMEN_STATE) {
			case DOMEN_STATE_LOCAL:
				return DOMEN_LOCAL + str;
			case DOMEN_STATE_TEST:
				return DOMEN_TEST + str;
			case DOMEN_STATE_PROD:
				return DOMEN_PROD + str;
			default:
				return DOMEN_LOCAL + str;
		}
	}


	/**
	 * A null or empty map gives only the XML declaration, with no root element. Keys become
	 * element names without escaping, while values are escaped. HashMap order is unspecified, so
	 * element order can vary. For example, {id=5, tags=[a,b]} gives <request
	 * frontEnd="android"><id>5</id><tags>a</tags><tags>b</tags></request>.
	 */
	private String getXmlFromParameters(HashMap<String, Object> params) {
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
		// handle parameters to construct the xml request body
		if (params != null && params.size() > 0) {
			xml.append("<request frontEnd=\"android\">");
			// add save parameters
			for (String key : params.keySet()) {
				// if we have nested table
				if (params.get(key) instanceof HashMap<?, ?>) {

					xml.append("<");
					xml.append(key);
					xml.append(">");
					// table with keys and value
					HashMap<String, Object> keyValueTable = (HashMap<String, Object>) params.get(key);

					// A nested map becomes
					// <key><pair><key>k</key><value>v</value></pair>...</key>.
					for (String keyN : keyValueTable.keySet()) {
						xml.append("<pair>");
						xml.append("<key>");
						xml.append(escapeXmlText(keyN));
						xml.append("</key>");
						xml.append("<value>");
						xml.append(escapeXmlText(keyValueTable.get(keyN)));
						xml.append("</value>");
						xml.append("</pair>");
					}

					xml.append("</");
					xml.append(key);
					xml.append(">");
				} else if (params.get(key) instanceof ArrayList<?> || params.get(key) instanceof List<?>) {
					// Each list item becomes its own element under the same name, and an empty
					// list writes nothing.
					for (Object value : (List<?>) params.get(key)) {
						xml.append("<");
						xml.append(key);
						xml.append(">");
						xml.append(escapeXmlText(value));
						xml.append("</");
						xml.append(key);
						xml.append(">");
					}
				} else {
					xml.append("<");
					xml.append(key);
					xml.append(">");
					xml.append(escapeXmlText(params.get(key)));
					xml.append("</");
					xml.append(key);
					xml.append(">");
				}
			}
			xml.append("</request>");
		}
		return xml.toString();
	}

	/**
	 * Null becomes the text "null" through String.valueOf. For example, a<b & 'c' becomes a&lt;b
	 * &amp; &apos;c&apos;.
	 */
	private static String escapeXmlText(Object value) {
		String text = String.valueOf(value);
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
