/*
 * The Android activity that hosts the game: it loads the native library, owns a Game created in
 * the constructor and forwards create, pause, resume and destroy to it, logging each transition.
 * It also hides and shows a PopUtils window around pause and resume. An options menu can restart
 * the app, restart it with mbUseDropbox inverted, or kill the process.
 */
package com.TalraRix.Fallopio;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Debug;
import android.view.Menu;
import android.view.MenuItem;

import com.Game.AndroidPlatform;
import com.Game.Game;
import com.muzhiwan.embed.sdk.PopUtils;
import com.muzhiwan.embed.utils.SDKUtils;

import java.lang.reflect.Method;

public final class Main extends Activity {
  private static final int MENU_TOGGLE_VIEW_LOG = Menu.FIRST;
  private static final int MENU_SWITCH_TO = Menu.FIRST+1;
  private static final int MENU_RESTART = Menu.FIRST+2;
  private static final int MENU_KILL_APP = Menu.FIRST+3;
  private static final int MENU_START_PROFILE_APP = Menu.FIRST+4;
  public Game mGame;

  public Main() {
    mGame = new Game();
  }

  static { System.loadLibrary("gamenative"); }

  @Override
  public Resources getResources() {
    Resources iRet = null;
    try {
      // Looks up getBaseContext by reflection and returns that context's resources; any failure
      // falls back to the Activity's own getResources.
      Method localMethod = this.getClass().getMethod("getBaseContext");
      Context iContext = (Context)localMethod.invoke(this);
      iRet = iContext.getResources();
    } catch (Exception e) {
      e.printStackTrace();
      iRet = super.getResources();
    }
    return iRet;
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    isDebuggable(this);
    super.onCreate( savedInstanceState );
    // The PopUtils and SDKUtils setup runs after super.onCreate and before the game's own onCreate
    // receives the saved state.
    PopUtils.xiaozemaliya(this);
    SDKUtils.setUnCaughtHandler(this);
    mGame.onCreate( savedInstanceState, this );
  }

  @Override 
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // The switch item's label names the mode a restart would move to, based on the current
    // mbUseDropbox value.
    if (AndroidPlatform.mbUseDropbox) menu.add(0, MENU_SWITCH_TO, 0, R.string.menu_switch_to_normal);
    else menu.add(0, MENU_SWITCH_TO, 0, R.string.menu_switch_to_dropbox);
    menu.add(0, MENU_RESTART, 0, R.string.menu_restart);
    menu.add(0, MENU_KILL_APP, 0, R.string.menu_kill_app);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case MENU_TOGGLE_VIEW_LOG: {
        Game.ToggleLogFrame(-1);
      } break;
      case MENU_START_PROFILE_APP: {
        Debug.startMethodTracing("game");
      } break;
      // Has no break, so it runs the restart code below; the item id check there then inverts the
      // flag.
      case MENU_SWITCH_TO: {
      }
      case MENU_RESTART: {
        Intent mStartActivity = new Intent(this, Main.class);
        mStartActivity.setAction("Restart");
        if (item.getItemId() == MENU_RESTART) {
          // Ensure that the game remains the same..
          mStartActivity.putExtra("use_dropbox", AndroidPlatform.mbUseDropbox);
        } else {
          // If we want to switch then change it.
          mStartActivity.putExtra("use_dropbox", !AndroidPlatform.mbUseDropbox.booleanValue());
        }
        // Restart schedules this activity to relaunch 100 ms later through an RTC alarm, then
        // exits the process; FLAG_CANCEL_CURRENT replaces any pending restart with request code 0.
        int mPendingIntentId = 0;
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
      } break;
      case MENU_KILL_APP: {
        // Exits with status 1, without scheduling a relaunch.
        System.exit( 1 );
      } break;
      default: break;
    }
    return true;
  }

  @Override protected void onPause() {
    Game.AddLog( "onPause" );
    super.onPause();
    // The popup window is hidden on pause and shown again on resume, around the game's own pause
    // and resume.
    PopUtils.hideWindow(this);
    mGame.onPause ();
    Game.AddLog( "onPauseEnd" );
  }

  @Override protected void onResume() {
    Game.AddLog( "onResume" );
    super.onResume();
    PopUtils.showWindow(this);
    mGame.onResume ();
    Game.AddLog( "onResumeEnd" );
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    mGame.onDestroy ();
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    Game.AddLog( "onSaveInstanceState" );
  }

  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    Game.AddLog( "onRestoreInstanceState" );      
  }
  
  @Override 
  protected void finalize() throws Throwable {
    super.finalize ();
    Game.AddLog( "----------------  Game finalize  --------------------------" );
    // Runs when the activity object is garbage-collected, then notifies Game through markfinalize.
    Game.markfinalize ();
  }
 
  private boolean isDebuggable(Context ctx)
  {
      boolean debuggable = false;

      PackageManager pm = ctx.getPackageManager();
      try
      {
          // Reads the package's ApplicationInfo flags to test FLAG_DEBUGGABLE; if the package is
          // not found, the result stays false.
          ApplicationInfo appinfo = pm.getApplicationInfo(ctx.getPackageName(), 0);
          debuggable = (0 != ( appinfo.flags &= ApplicationInfo.FLAG_DEBUGGABLE ));
      }
      catch(PackageManager.NameNotFoundException e)
      {
          /*debuggable variable will remain false*/
      }

      return debuggable;
  }
}
