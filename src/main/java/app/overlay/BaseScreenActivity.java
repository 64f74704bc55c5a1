/*
 * Base activity for analytics. On every start it refreshes the permanent keys, including whether
 * the display is at its native orientation, and logs a level start for getScreenName; every stop
 * logs the matching level end.
 */
package app.overlay;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseScreenActivity extends AppCompatActivity {

    public abstract String getScreenName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.setPermanentKeys(this, AppUtils.isDisplayAtNativeOrientation(this));
        Analytics.logLevelStart(getApplicationContext(), getScreenName());
    }

    @Override
    public void onStop() {
        super.onStop();
        Analytics.logLevelEnd(getApplicationContext(), getScreenName());
    }

}
