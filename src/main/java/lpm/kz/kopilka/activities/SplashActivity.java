/*
 * Shows an animated splash screen in a forced Russian locale and moves on to LoginActivity when
 * the user taps it. On every resume it checks Google Play services and, when they are available,
 * fetches the FCM token. The token is stored, and if a session cookie exists it is sent to the
 * backend together with the device id. A version-check request compares the installed version with
 * the server's androidVersion. It either continues to login or shows a non-cancelable update
 * dialog. Navigation always goes through startLoginActivity, which delays the switch by 350 ms.
 */
package lpm.kz.kopilka.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SplashActivity extends AppCompatActivity {

  /**
   * Kept as a field so the click handler can detach itself.
   */
  private LinearLayout root;

  AbstractRequest getAppVersionRequest = new AbstractRequest("/j/LS/site/common/cli_GetMobileAppVersion") {
    @Override
    public void onError(Exception exception) {
      try {
        // runOnUiThread posts the toast and navigation to the main thread, or runs them at once if
        // already there.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            startLoginActivity();
            Toast.makeText(SplashActivity.this, "Произошла ошибка при проверке версии приложения", Toast.LENGTH_LONG).show();
          }
        });
      } catch (Exception e) {
        exception.printStackTrace();
      }

      super.onError(exception);

    }

    @Override
    public void onResponse(Document dom) {
      Element root = dom.getDocumentElement();
      // A result of 0 means the server answered normally; any other value skips the comparison and
      // goes straight to login.
      int result = Integer.parseInt(root.getAttribute("result"));
      if (result == 0) {
        try {
          NodeList androidVersion = dom.getElementsByTagName("androidVersion");
          // For example, an installed version of 12 against a server value of 12 continues to
          // login, while a server value of 13 opens the update dialog.
          int serverVersion = Integer.parseInt(androidVersion.item(0).getTextContent());
          if (Utilities.getAppVersion(SplashActivity.this) >= serverVersion) {
            startLoginActivity();
          } else {
            // Not cancelable, and its only button opens the store, so this dialog offers no way on
            // to login.
            new MaterialDialog.Builder(SplashActivity.this)
                    .title(R.string.new_version_available)
                    .content(R.string.new_version_available_long)
                    .positiveText(R.string.download)
                    .cancelable(false)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                      @Override
                      public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        try {
                          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "lpm.kz.kopilka" )));
                        } catch (Exception e) {
                          e.printStackTrace();
                        }
                      }
                    })
                    .show();
          }
        } catch (Exception e) {
          Toast.makeText(SplashActivity.this, "Произошла ошибка при проверке версии приложения", Toast.LENGTH_LONG).show();
          startLoginActivity();
          e.printStackTrace();
        }
      } else {
        startLoginActivity();
      }
    }
  };
  /**
   * Reports the token upload only through the log and changes no state.
   */
  AbstractRequest updatePush = new AbstractRequest("/j/LS/site/profile/cli_UpdatePushToken") {

    @Override
    public void onError(Exception e) {
      super.onError(e);
      Log.e("UpdatePush", SplashActivity.this.getString(R.string.common_something_went_wrong_toast));
    }

    @Override
    public void onResponse(Document dom) {
      Element root = dom.getDocumentElement();
      int result = Integer.parseInt(root.getAttribute("result"));
      String resultDescr = root.getAttribute("resultDescr");
      if (result == 0) {
        Log.e("UpdatePush", resultDescr);
      } else {
        // Known backend codes use the Errors description; unknown codes fall back to the server's
        // resultDescr.
        Log.e("UpdatePush", Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result) ? Errors.BACKEND_ERRORS_DESCRIPTOR.get(result) : resultDescr);
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash);

    setLocale();

    root = (LinearLayout) findViewById(R.id.rootLayout);

    root.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Clearing the listener means repeated taps schedule only one navigation.
        root.setOnClickListener(null);
        startLoginActivity();
      }
    });

    // The layout background must be an AnimationDrawable, or this cast throws; frames fade in over
    // 2000 ms and out over 4000 ms.
    AnimationDrawable animationDrawable = (AnimationDrawable) root.getBackground();
    animationDrawable.setEnterFadeDuration(2000);
    animationDrawable.setExitFadeDuration(4000);
    animationDrawable.start();

  }

  private void checkApplicationVersion() {
    HashMap<String, Object> params = new HashMap<String, Object>();
    params.put("noparams", "noparams");
    getAppVersionRequest.execute(SplashActivity.this, params, null);
  }


  private void startLoginActivity() {
    // new Handler() binds to the calling thread's Looper, so callers must be on a thread that has
    // one, such as the main thread.
    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      public void run() {
        Intent login = new Intent(SplashActivity.this, LoginActivity.class);
        startActivity(login);
        // finish drops the splash from the back stack, and the override swaps in the left-to-right
        // transition for this switch.
        finish();
        SplashActivity.this.overridePendingTransition(R.anim.enter_ltr, R.anim.exit_ltr);
      }
    }, 350);
  }

  /**
   * Returns true only when services report SUCCESS. A required update either shows the resolvable
   * error dialog with request code 9000 or shows a toast for unsupported hardware. Any other error
   * asks Play services to fix itself and fetches the token later if that succeeds. Every
   * non-success path returns false, so onResume does not fetch the token immediately.
   */
  public boolean checkPlayServices(Activity activity) {
    GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
    int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
    if (resultCode != ConnectionResult.SUCCESS) {
      if (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
        if (apiAvailability.isUserResolvableError(resultCode)) {
          apiAvailability.getErrorDialog(activity, resultCode, 9000).show();
          return false;
        } else {
          // hw not supported
          Toast.makeText(this, "Данное устройство не поддерживается", Toast.LENGTH_LONG).show();
          return false;
        }
      } else {
        apiAvailability.makeGooglePlayServicesAvailable(this).addOnSuccessListener(new OnSuccessListener<Void>() {
          @Override
          public void onSuccess(Void aVoid) {
            getPushToken();
          }
        }).addOnFailureListener(this, new OnFailureListener(){
          @Override
          public void onFailure(@android.support.annotation.NonNull Exception e) {
            e.printStackTrace();
            Toast.makeText(SplashActivity.this, "Необходимо обновить сервисы Google Play", Toast.LENGTH_LONG).show();
          }
        });
        return false;
      }
    } else {
      return true;
    }
  }

  public void getPushToken() {
    // Asynchronous. The token is always saved under "registration_id" on success, but it is
    // uploaded only when a non-empty session cookie exists.
    FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
      @Override
      public void onComplete(@NonNull Task<InstanceIdResult> task) {
        if (!task.isSuccessful()) {
          Log.w("FCM Registration", "getInstanceId failed", task.getException());
          return;
        }

        String token = task.getResult().getToken();
        Preferences.setString("registration_id", token, getApplicationContext());
        String session = Preferences.getString("cookie", "", getApplicationContext());
        if (session != null && !session.equals("")) {
          HashMap<String, Object> params = new HashMap<String, Object>();
          params.put("sessionId", session);
          params.put("deviceId", Utilities.getDeviceId(getBaseContext()));
          params.put("pushToken", token);
          updatePush.execute(SplashActivity.this.getApplicationContext(), params);
        }

      }
    });
  }

  public boolean checkPlayStore() {
    // GET_UNINSTALLED_PACKAGES also lists packages removed but still holding data, and matching
    // either store package name is enough.
    List<PackageInfo> packs = getApplication().getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
    for (PackageInfo item : packs) {
      if (item.packageName.equals("com.google.market") || item.packageName.equals("com.android.vending")){
        return true;
      }
    }
    return false;
  }

  /**
   * Sets both the JVM default and the resource configuration to ru_RU, so lookups after this
   * resolve Russian resources whatever the device language.
   */
  private void setLocale() {
    Locale locale = new Locale("ru", "RU");
    Locale.setDefault(locale);
    Configuration config = new Configuration();
    config.locale = locale;
    getResources().updateConfiguration(config, getResources().getDisplayMetrics());

  }

  /**
   * Runs on each return to the foreground, so the token may be fetched and uploaded many times per
   * session.
   */
  @Override
  protected void onResume() {
    if (checkPlayServices(this)) {
      getPushToken();
    }
    super.onResume();
  }

  /**
   * Checks only the manifest's requested permissions, not whether they were granted; a lookup
   * failure is logged and reported as false.
   */
  public boolean hasPermission(String permission){
    try {
      PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
      String[] permissions = info.requestedPermissions;//This array contains the requested permissions.
      if (permissions != null) {
        for (String p : permissions) {
          if (p.equals(permission))
            return true;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }
}
