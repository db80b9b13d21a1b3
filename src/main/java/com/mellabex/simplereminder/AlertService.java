/*
 * Re-arms stored reminder alarms when started with a boot-completed action extra, and stops itself
 * after each start command. Start_AllAlarms reads the SimpleReminder database in two passes and
 * passes each matching row to MyUtils.setAlarm. A bound client can get the service instance
 * through MyBinder.
 */
package com.mellabex.simplereminder;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

public class AlertService extends Service
{
   // this is the object that receives interactions from clients
   private final IBinder mBinder = new MyBinder();

   @Override
   public void onCreate()
   {
      super.onCreate();
   }

   @Override
   public void onStart(Intent intent, int startId)
   {
      super.onStart(intent, startId);
      // The "action" extra decides whether any work is done; the service stops itself either way.
      Bundle extra = intent.getExtras();

      if (extra.getString("action").equals(Intent.ACTION_BOOT_COMPLETED))
      {
         Start_AllAlarms();
      }
      this.stopSelf();
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
   }

   @Override
   public IBinder onBind(Intent intent)
   {
      return mBinder;
   }

   public class MyBinder extends Binder
   {
      // Return this instance of AlertService so clients can call public methods
      AlertService getService()
      {
         // Returns the enclosing service instance, so a bound client calls its methods directly.
         return AlertService.this;
      }
   }

   public void Start_AllAlarms()
   {
      String sqlString;
      Cursor cursor;
      SQLiteDatabase db = this.openOrCreateDatabase("SimpleReminder", MODE_PRIVATE, null);

      sqlString = "SELECT * FROM Reminders WHERE CLOSED = 0 AND STATUS = 1";
      // First pass: columns 0, 2 and 3 are passed as text; if column 13 equals 1, column 15 is
      // passed, otherwise 0.
      cursor = db.rawQuery(sqlString, null);

      if (cursor.moveToFirst())
      {
         do
         {
            MyUtils.setAlarm(getApplicationContext(), cursor.getString(0), cursor.getString(2), cursor.getString(3),
                  (cursor.getInt(13) == 1 ? cursor.getInt(15) : 0), true, false, false);
         } while (cursor.moveToNext());
      }
      cursor.close();

      sqlString = "SELECT * FROM Reminders WHERE STATUS = 0 AND (AUTOSWITCHON != '0')";
      // Second pass differs only in the last setAlarm flag (true here) and in taking date and time
      // from column 9.
      cursor = db.rawQuery(sqlString, null);

      if (cursor.moveToFirst())
      {
         do
         {
            String str = cursor.getString(9);
            // A 16-character value gives characters 0 to 9 as Date and 11 to 15 as Time, so the
            // value must be at least ten characters long.
            String Date = str.substring(0, 10);
            String Time = str.substring(str.length() - 5);
            MyUtils.setAlarm(getApplicationContext(), cursor.getString(0), Date, Time,
                  (cursor.getInt(13) == 1 ? cursor.getInt(15) : 0), true, false, true);
         } while (cursor.moveToNext());
      }

      cursor.close();
      db.close();
   }
}
