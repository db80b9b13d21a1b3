/*
 * Handles three broadcast actions for reminders stored in the Reminders table of the
 * SimpleReminder database. On boot it starts AlertService. On an alert it loads the reminder row,
 * opens MyAlertDialog and posts a notification, and for limited repeats it writes a lowered repeat
 * count. On an auto-switch-on it computes a new alarm time, sets Status on and schedules the alarm
 * again. onReceive leaves the context, id and open cursor in fields that setNotification reads, so
 * setNotification must run while that cursor is still open on the row; errors go to
 * MyUtils.emailError instead of being rethrown.
 */
package com.mellabex.simplereminder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.IOException;

public class MyBroadcastReceiver extends BroadcastReceiver {
    /**
     * These are the actions onReceive checks; the alert and auto-switch-on intents must carry the
     * reminder id in a string extra "id".
     */
    public static final String AUTOSWITCHON_ACTION = "psoft.intent.action.AUTOSWITCHON";
    public static final String ALERT_ACTION = "psoft.intent.action.ALERT";
    public static final String SYSTEM_START = "android.intent.action.BOOT_COMPLETED";
    private SharedPreferences settings;
    
    /**
     * mContext, c, db and idAlarm are filled by onReceive and then read by setNotification, which
     * is passed only the intent.
     */
    private Context mContext;
    
    private Cursor c;
    private SQLiteDatabase db;
    
    private String idAlarm;
    
    
    @Override
    public void onReceive(Context context, Intent intent) {
        this.mContext = context;
        
        
        String action=intent.getAction();
        // The three checks are separate ifs, but the action strings differ, so at most one branch
        // runs per broadcast.
        if(action.equals(SYSTEM_START)){
            Intent startServiceIntent=new Intent(context, AlertService.class);
            startServiceIntent.putExtra("action", SYSTEM_START);
            context.startService(startServiceIntent);
        }
        
        if (action.equals(ALERT_ACTION)) {
            idAlarm = intent.getExtras().getString("id");
            try {
                // The database is opened for each broadcast and closed on both the success path
                // and the catch path.
                db = context.openOrCreateDatabase("SimpleReminder", Context.MODE_PRIVATE, null);
                 c = db.rawQuery("SELECT * FROM Reminders WHERE id = ?", new String[] { idAlarm });
                 c.moveToFirst();
                 
                ContentValues cvColumnsandValues = new ContentValues();
                
                // An alert fires when column 13 is 0, or when it is 1 and either column 16 is 0 or
                // column 14 is still positive. For example, with 13=1, 16≠0 and 14=2 the alert
                // fires and 1 is stored in NumOf_Repeat; with 14=0 nothing happens and the row is
                // left as it is.
                if (
                        (c.getInt(13) == 0) ||
                        (c.getInt(13) == 1 && (c.getInt(16) == 0 || (c.getInt(16) != 0 && c.getInt(14) > 0)))
                   )
                {
                    // The wake lock is kept in a static MyUtils field and is not released here.
                    MyUtils.newWakeLock = MyUtils.acquireWakeLock(mContext);
                    
                    Intent alertIntent = new Intent(context, MyAlertDialog.class);
                    // NEW_TASK is required to start an activity from a receiver's context;
                    // EXCLUDE_FROM_RECENTS keeps the alert out of the recents list.
                    alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                               Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    alertIntent.putExtra("id", idAlarm);
                    context.startActivity(alertIntent);
                    // This call must come before c.close() below, because setNotification reads
                    // the row through c.
                    setNotification(alertIntent);
                    if (c.getInt(13) == 1 && c.getInt(16) != 0) // limited number of repeats: decrement the remaining count
                    {
                        // The value comes from column 14 as read before this alert, so each alert
                        // lowers it by one.
                        cvColumnsandValues.put("NumOf_Repeat", c.getInt(14) - 1);
                        try {
                            db.beginTransaction();
                            db.update("Reminders", cvColumnsandValues, "id=?", new String[] { idAlarm });
                            db.setTransactionSuccessful();
                            db.endTransaction();
                        } catch (Exception e) {
                            MyUtils.emailError(mContext, e);
                        }
                    }
               }
               c.close();
               db.close();
            } catch (Exception e) {
                MyUtils.emailError(mContext, e);
                // A missing row throws before the closes above.
                if (c != null) c.close();
                if (db != null) db.close();
            }
        }
        
        if (action.equals(AUTOSWITCHON_ACTION)) {
            idAlarm = intent.getExtras().getString("id");
            try {
                db = context.openOrCreateDatabase("SimpleReminder", Context.MODE_PRIVATE, null);
                  
                c = db.rawQuery("SELECT * FROM Reminders WHERE id = ?", new String[] { idAlarm });
                c.moveToFirst();
              
                ContentValues cvColumnsandValues = new ContentValues();
                // A NULL column (no voice memo, no snooze) stays null here.
                String[] elements = new String[c.getColumnCount()];
                   for (int i = 0; i < c.getColumnCount(); i++) {
                       elements[i] = c.getString(i);
                   }
                // The whole row is passed as strings in column order, and the returned values are
                // written back together with Status and Autoswitchon.
                cvColumnsandValues = MyUtils.getNewAlarmTime(mContext, elements);
                   
                cvColumnsandValues.put("Status", true);
                cvColumnsandValues.put("Autoswitchon", "0");
                db.update("Reminders", cvColumnsandValues, "id=?", new String[] { idAlarm });
                c.close();
                // The row is read again so that setAlarm gets the date and time just written by
                // the update, not the old ones.
                c = db.rawQuery("SELECT * FROM Reminders WHERE id = ?", new String[] { idAlarm });
                c.moveToFirst();
                
                MyUtils.setAlarm(context, 
                            c.getString(0), // id
                            c.getString(2), // Date
                            c.getString(3), // Time
                            c.getInt(13) == 1?c.getInt(15):0, // info about repeat
                            false,
                            false,
                            false);
               c.close();
               db.close();
            } catch (Exception e) {
                MyUtils.emailError(mContext, e);
                // A missing row throws before the closes above.
                if (c != null) c.close();
                if (db != null) db.close();
            }
        }
    }
    
    
    /**
     * Builds and posts a notification for the current reminder and, when notification sound is
     * enabled, adjusts ringer mode and volume and plays a tone. It relies on c, idAlarm and
     * mContext as onReceive left them. Because notify is the last step, any exception along the
     * way is reported and no notification is posted.
     */
    protected void setNotification(Intent intentStart){
        
        try {
            settings = PreferenceManager.getDefaultSharedPreferences(mContext);
            
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            String sStatus = mContext.getResources().getString(R.string.reminder);
            CharSequence title = "SimpleReminder";
            CharSequence details = c.getString(1);
            // The reminder id, parsed as an int, is the request code, so each reminder gets its
            // own PendingIntent, and a later alert for the same id updates that intent's extras.
            PendingIntent pending = PendingIntent.getActivity(mContext, Integer.parseInt(idAlarm), intentStart, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notify = new Notification.Builder(mContext).setSmallIcon(R.drawable.ic_launcher).setTicker(sStatus).setWhen(System.currentTimeMillis()).setContentTitle(title).setContentText(details).setContentIntent(pending).build();
            // Assigning here replaces the builder's flags; FLAG_NO_CLEAR keeps the notification
            // from being removed by clear-all.
            notify.flags = Notification.FLAG_NO_CLEAR;
            boolean bVibrate = c.getInt(12) == 1;
            if (bVibrate){
                notify.defaults |= Notification.DEFAULT_VIBRATE;
            }
            boolean bSound = settings.getBoolean("enable_notification_sound", false);
            if (bSound){
                Uri alarmUri = null;
                // Column 10 holds a per-reminder sound URI. An empty value falls back to the
                // ringtone preference, and if both are empty alarmUri stays null and nothing
                // plays.
                if (!c.getString(10).equals("")){
                    alarmUri = Uri.parse(c.getString(10));
                }
                else {
                    String savedUri = settings.getString("ringtone_of_notification", "");
                    if (savedUri.length() > 0) {
                        // The marker "defaultRingtone" is swapped for the system default alarm URI
                        // and saved, so later alerts take the plain parse branch.
                        if (savedUri.equals("defaultRingtone")) {
                            alarmUri = Settings.System.DEFAULT_ALARM_ALERT_URI;
                            SharedPreferences.Editor saveEditor = settings.edit();
                            saveEditor.putString("ringtone_of_notification", alarmUri.toString());
                            saveEditor.commit();
                        } else {
                            alarmUri = Uri.parse(savedUri);
                        }
                    }
                }
                AudioManager mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                
                // Stream volume and ringer mode are recorded in MyUtils before the switch below
                // changes them.
                MyUtils.defaultVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                MyUtils.audioMode = mAudioManager.getRingerMode();
                
                switch (mAudioManager.getRingerMode()){
                    case AudioManager.RINGER_MODE_SILENT:
                        // In silent mode sound is forced only when column 20 is 1. The ringer then
                        // goes to normal, and the volume is set to column 11, or to the
                        // "defaultvolume" preference (7 if unset) when column 11 is 0.
                        if (c.getInt(20) == 1){ //Autovolume
                            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                            if (c.getInt(11) != 0){
                                mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, c.getInt(11), AudioManager.FLAG_PLAY_SOUND);
                            }
                            else{
                                mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, Integer.parseInt(settings.getString("defaultvolume", "7")), AudioManager.FLAG_PLAY_SOUND);
                            }
                        }
                        break;
                    case AudioManager.RINGER_MODE_VIBRATE:
                        // Vibrate mode mutes the notification stream, so the player still starts
                        // but is not heard.
                        mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
                        break;
                    case AudioManager.RINGER_MODE_NORMAL:
                        if (c.getInt(11) != 0){
                            mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, c.getInt(11), AudioManager.FLAG_PLAY_SOUND);
                        }
                        break;
                }
                
                MyUtils.mNotificationSoundPlayer = new MediaPlayer();
                MyUtils.mNotificationSoundPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);  
                MyUtils.mNotificationSoundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // The player releases itself when finished and clears the shared
                        // reference, unless a later alert's player has taken its place.
                        mp.release();
                        if (MyUtils.mNotificationSoundPlayer == mp)
                            MyUtils.mNotificationSoundPlayer=null;
                    }
                });
                
                // Returning false makes MediaPlayer call the completion listener after an error,
                // and that listener releases the player.
                MyUtils.mNotificationSoundPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        return false;
                    }
                });
                
                if (alarmUri != null){
                    try {
                        MyUtils.mNotificationSoundPlayer.setDataSource(mContext, alarmUri);
                        MyUtils.mNotificationSoundPlayer.prepare();
                        MyUtils.mNotificationSoundPlayer.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                        MyUtils.emailError(mContext, e);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        MyUtils.emailError(mContext, e);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        MyUtils.emailError(mContext, e);
                    }
                }
                // A player that did not start is released at once.
                if (!MyUtils.mNotificationSoundPlayer.isPlaying()) {
                    MyUtils.mNotificationSoundPlayer.release();
                    MyUtils.mNotificationSoundPlayer = null;
                }
            }
            
            // The notification id equals the reminder id, so a repeated alert for the same
            // reminder replaces its earlier notification.
            notificationManager.notify(Integer.parseInt(idAlarm), notify);
        } catch (Exception e) {
            MyUtils.emailError(mContext, e);
        }
    }
    
   
}
