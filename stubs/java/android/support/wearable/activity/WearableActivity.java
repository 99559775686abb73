// Stand-in for android.support.wearable.activity.WearableActivity from the wearable support library
// (com.google.android.support:wearable), which no package registry serves here. RSEraseViewActivity and
// RSHelpActivity use only plain Activity members, so this is a plain Activity.
package android.support.wearable.activity;

import android.app.Activity;

public class WearableActivity extends Activity {
}
