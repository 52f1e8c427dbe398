/*
 * Robolectric test that reads the manifest through the package manager to check that
 * WXEntryActivity is exported and that the version name matches BuildConfig, then launches the
 * activity with an intent carrying an int extra.
 */
package uni.UNIE295B25.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import uni.UNIE295B25.BuildConfig;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WXEntryActivityTest {
    @Test
    public void isDeclaredExportedAndFinishesWithTheIntentThatStartedIt() throws Exception {
        ComponentName component = new ComponentName(BuildConfig.APPLICATION_ID, WXEntryActivity.class.getName());
        // getActivityInfo throws NameNotFoundException when the activity is not declared, which is
        // why the method declares throws Exception.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component, 0);
        assertTrue(info.exported);
        assertEquals(BuildConfig.VERSION_NAME, RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(BuildConfig.APPLICATION_ID, 0).versionName);

        Intent intent = new Intent(Intent.ACTION_VIEW).setComponent(component).putExtra("_wxapi_command_type", 1);
        // create() drives only onCreate, so isFinishing being true means finish() is already
        // called there.
        ActivityController<WXEntryActivity> controller = Robolectric.buildActivity(WXEntryActivity.class, intent).create();
        assertEquals(1, controller.get().getIntent().getIntExtra("_wxapi_command_type", 0));
        assertTrue(controller.get().isFinishing());
    }
}
