/*
 * Chooses the first login screen when the activity is created and places it into R.id.frameLayout.
 * If a confirmation resend is pending, the confirmation fragment is shown. Otherwise, a stored
 * session cookie together with a saved cell phone leads to PIN login. Every other case gets the
 * full login form. The analytics tracker is kept in a static field so other code can reach it.
 */
package lpm.kz.kopilka.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.analytics.Tracker;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.fragments.LoginConfirmationFragment;
import lpm.kz.kopilka.fragments.LoginFragment;
import lpm.kz.kopilka.fragments.LoginWithPinFragment;
import lpm.kz.kopilka.utilities.KopilkaApplication;
import lpm.kz.kopilka.utilities.Preferences;

public class LoginActivity extends AppCompatActivity  {

  /**
   * Static, so it is shared by every instance and keeps the tracker from the most recently created
   * activity.
   */
  public static Tracker mTracker;
  public FragmentManager fragmentManager;
  private String session;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);

    // Empty string when no session cookie has been saved.
    session = Preferences.getString("cookie", "", this);
    mTracker = ((KopilkaApplication) getApplication()).getDefaultTracker();
    fragmentManager = getSupportFragmentManager();
    // On recreation the fragment manager restores the fragment already shown, so adding one here
    // would stack a second copy.
    if (savedInstanceState != null) {
      return;
    }

    // A non-empty "nextResend" means a confirmation is still in progress; the sender defaults to
    // "Remind" when none is stored.
    if (!Preferences.getString("nextResend", "", this).isEmpty()) {
      Bundle arguments = new Bundle();
      arguments.putString("sender", Preferences.getString("confirmationSender", "Remind", this));
      LoginConfirmationFragment loginConfirmationFragment = new LoginConfirmationFragment();
      loginConfirmationFragment.setArguments(arguments);
      fragmentManager.beginTransaction().replace(R.id.frameLayout, loginConfirmationFragment).commit();
    } else if (session != null && !session.isEmpty()) {
      // A session alone is not enough for PIN login; without a saved cell phone the user gets the
      // full login form.
      if (!Preferences.getProfileString("PROFILE_PREFERENCES_CELL_PHONE", this).isEmpty()) {
        fragmentManager.beginTransaction().replace(R.id.frameLayout, new LoginWithPinFragment()).commit();
      } else {
        fragmentManager.beginTransaction().replace(R.id.frameLayout, new LoginFragment()).commit();
      }
    } else {
      fragmentManager.beginTransaction().replace(R.id.frameLayout, new LoginFragment()).commit();
    }
  }

}
