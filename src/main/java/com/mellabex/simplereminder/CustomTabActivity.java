/*
 * Sets the app locale, creates or upgrades the SimpleReminder database, and then shows three tabs.
 * The "language" preference picks the locale; if it is empty, a default language is chosen and the
 * initial preferences are saved. If the database file does not exist, the Reminders, Folders and
 * Templates tables are created from the MyUtils field definitions. Otherwise missing tables are
 * created, missing columns are added to Reminders and Folders, and Templates is rebuilt when its
 * layout is out of date. The tabs are, in order, closed reminders, the calendar and active
 * reminders, and the calendar tab is selected first.
 */
package com.mellabex.simplereminder;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.dalvotia.CustomMenu;

import java.io.File;
import java.util.Locale;

public class CustomTabActivity extends TabActivity
{

   private TabHost tabHost;
   static CustomMenu mMenu;
   private SharedPreferences settings;  
   private Locale myLocale;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      String lang;
      String sqlString;
      Cursor cursor;
      
      // Jelenlegi preferenciák betöltése:
      settings = PreferenceManager.getDefaultSharedPreferences(this);
      // An empty value means no language has been saved yet.
      String languageToLoad = settings.getString("language", ""); 
      
      myLocale = Locale.getDefault();
      
      if(!languageToLoad.equals("")) {
 	     myLocale = new Locale(languageToLoad);
      }
      else {
    	 lang = Locale.getDefault().getLanguage();
         // Any device language other than hu or de falls back to en. Only the saved preferences
         // get this value, while myLocale stays the device default for this run.
         if (!lang.equals("hu") && !lang.equals("de")) lang = "en";
         MyUtils.savePrefInitValues(settings, lang);
      }
      
      Locale.setDefault(myLocale);
      Configuration config = new Configuration();
      config.locale = myLocale;
      // This has to happen before setContentView, so the layout is inflated with strings for the
      // chosen locale.
      getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
      
      setContentView(R.layout.tab_layout);
      
      // Whether this file exists decides between building the schema from scratch and checking the
      // existing one.
      File datafile = new File(MyUtils.getDataDir(getApplicationContext()) + "/databases/SimpleReminder");
      if (!datafile.exists())
      {
         try
         {
            SQLiteDatabase db = this.openOrCreateDatabase("SimpleReminder", MODE_PRIVATE, null);
            // The field definitions are joined with commas and closed with ");". For example,
            // definitions "a" and "b" give "CREATE TABLE IF NOT EXISTS Reminders (a,b);".
            sqlString = "CREATE TABLE IF NOT EXISTS Reminders (";
            for (int i = 0; i < MyUtils.createFields.length; i++)
            {
               sqlString += MyUtils.createFields[i] + (i < MyUtils.createFields.length - 1 ? "," : ");");
            }
            db.execSQL(sqlString);
            sqlString = "CREATE TABLE IF NOT EXISTS Folders (";
            for (int i = 0; i < MyUtils.foldersCreateFields.length; i++)
            {
               sqlString += MyUtils.foldersCreateFields[i] + (i < MyUtils.foldersCreateFields.length - 1 ? "," : ");");
            }
            db.execSQL(sqlString);
            sqlString = "CREATE TABLE IF NOT EXISTS Templates (";
            for (int i = 0; i < MyUtils.templatesCreateFields.length; i++)
            {
               sqlString += MyUtils.templatesCreateFields[i] + (i < MyUtils.templatesCreateFields.length - 1 ? "," : ");");
            }
            db.execSQL(sqlString);
            db.close();
         }
         catch (Exception e)
         {
           // Any failure stops the remaining statements and is passed to MyUtils.emailError.
           MyUtils.emailError(this, e);
         }
      }
      else
      {
         try
         {
            SQLiteDatabase db = this.openOrCreateDatabase("SimpleReminder", MODE_PRIVATE, null);
            // A returned row means the table already exists.
            sqlString = "SELECT * FROM sqlite_master WHERE type='table' AND name='Reminders'";
            cursor = db.rawQuery(sqlString, null);
            if (!cursor.moveToFirst())
            {
               sqlString = "CREATE TABLE IF NOT EXISTS Reminders (";
               for (int i = 0; i < MyUtils.createFields.length; i++)
               {
                  sqlString += MyUtils.createFields[i] + (i < MyUtils.createFields.length - 1 ? "," : ");");
               }
               db.execSQL(sqlString);
            }
            else
            {
               cursor.close();
               // The query is used only for its column names. getColumnIndex returns -1 for a
               // column the table lacks.
               cursor = db.query(true, "Reminders", null, null, null, null, null, null, null);
               sqlString = "ALTER TABLE Reminders ";
               for (int i = 0; i < MyUtils.Fields.length; i++)
               {
                  if (cursor.getColumnIndex(MyUtils.Fields[i]) == -1)
                  {
                     // Fields[i] and createFields[i] must describe the same column, because the
                     // name is checked in one array and the definition is added from the other.
                     db.execSQL(sqlString + "ADD COLUMN " + MyUtils.createFields[i]);
                  }
               }
               cursor.close();
            }
            sqlString = "SELECT * FROM sqlite_master WHERE type='table' AND name='Folders'";
            cursor = db.rawQuery(sqlString, null);
            if (!cursor.moveToFirst())
            {
               sqlString = "CREATE TABLE IF NOT EXISTS Folders (";
               for (int i = 0; i < MyUtils.foldersCreateFields.length; i++)
               {
                  sqlString += MyUtils.foldersCreateFields[i] + (i < MyUtils.foldersCreateFields.length - 1 ? "," : ");");
               }
               db.execSQL(sqlString);
            }
            else
            {
               cursor.close();
               cursor = db.query(true, "Folders", null, null, null, null, null, null, null);
               sqlString = "ALTER TABLE Folders ";
               for (int i = 0; i < MyUtils.foldersFields.length; i++)
               {
                  if (cursor.getColumnIndex(MyUtils.foldersFields[i]) == -1)
                  {
                     db.execSQL(sqlString + "ADD COLUMN " + MyUtils.foldersCreateFields[i]);
                  }
               }
               cursor.close();
            }
            // This cursor is kept in c and closed after the Templates branch has finished.
            Cursor c = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Templates'", null);
            if (!c.moveToFirst())
            {
               sqlString = "CREATE TABLE IF NOT EXISTS Templates (";
               for (int i = 0; i < MyUtils.templatesCreateFields.length; i++)
               {
                  sqlString += MyUtils.templatesCreateFields[i] + (i < MyUtils.templatesCreateFields.length - 1 ? "," : ");");
               }
               db.execSQL(sqlString);
            }
            else
            {
               // For example, if Fields has 20 entries, the table must have 21 columns with
               // templateName last, or it is rebuilt.
               cursor = db.query(true, "Templates", null, null, null, null, null, null, null);

               // rebuild the table when its layout no longer matches the expected fields
               if (!"templateName".equals(cursor.getColumnName(cursor.getColumnCount() - 1))
                     || MyUtils.Fields.length + 1 != cursor.getColumnCount())
               {

                  // A Temp table is created with the current definitions. The old rows are copied
                  // into it, the old table is dropped and Temp is renamed, and this order keeps
                  // the data if the copy fails.
                  sqlString = "CREATE TABLE IF NOT EXISTS Temp (";
                  for (int i = 0; i < MyUtils.templatesCreateFields.length; i++)
                  {
                     sqlString += MyUtils.templatesCreateFields[i] + (i < MyUtils.templatesCreateFields.length - 1 ? "," : ");");
                  }
                  db.execSQL(sqlString);
                  sqlString = "INSERT INTO Temp (";

                  // The loop starts at index 1, so the first listed template field is never
                  // copied. Only fields that exist in the old table go into the column list.
                  for (int i = 1; i < MyUtils.templatesFields.length; i++)
                  {
                     if (cursor.getColumnIndex(MyUtils.templatesFields[i]) != -1)
                     {
                        sqlString += MyUtils.templatesFields[i] + ",";
                     }
                  }

                  // The trailing comma is cut off, so "INSERT INTO Temp (a,b," becomes "INSERT
                  // INTO Temp (a,b)". If no field matched, there is no comma, substring throws,
                  // and the catch below handles it.
                  sqlString = sqlString.substring(0, sqlString.lastIndexOf(",")) + ")";
                  sqlString += " SELECT ";

                  for (int i = 1; i < MyUtils.templatesFields.length; i++)
                  {
                     if (cursor.getColumnIndex(MyUtils.templatesFields[i]) != -1)
                     {
                        sqlString += MyUtils.templatesFields[i] + ",";
                     }
                  }

                  // The SELECT list is built from the same checks as the INSERT list, so the two
                  // lists match in count and order.
                  sqlString = sqlString.substring(0, sqlString.lastIndexOf(","));
                  sqlString += " FROM Templates";

                  db.execSQL(sqlString);
                  sqlString = "DROP TABLE Templates";
                  db.execSQL(sqlString);
                  sqlString = "ALTER TABLE Temp RENAME TO Templates";
                  db.execSQL(sqlString);
               }
               cursor.close();
            }
            c.close();
            db.close();
         }
         catch (Exception e)
         {
            // Errors from the upgrade are reported the same way as errors from creation.
            MyUtils.emailError(this, e);
         }
      }
       
      // TabHost létrehozása:
      tabHost = getTabHost();
            
      Intent intent = new Intent().setClass(this, ListOfReminders.class);
      // Both list tabs run ListOfReminders, one for closed and one for active reminders.
      intent.putExtra("searchMode", Main.CLOSED_REMINDERS);
      View tabview = createTabView(tabHost.getContext(), getResources().getString(R.string.closed));
      TabSpec spec = tabHost.newTabSpec(getResources().getString(R.string.closed)).setIndicator(tabview).setContent(intent);
      tabHost.addTab(spec);
      
      // The calendar tab runs Main with no search mode extra.
      intent = new Intent().setClass(this, Main.class);
      tabview = createTabView(tabHost.getContext(), getResources().getString(R.string.calendar));
      spec = tabHost.newTabSpec(getResources().getString(R.string.calendar)).setIndicator(tabview).setContent(intent);
      tabHost.addTab(spec);
      
      intent = new Intent().setClass(this, ListOfReminders.class);
      intent.putExtra("searchMode", Main.ACTIVE_REMINDERS);
      tabview = createTabView(tabHost.getContext(), getResources().getString(R.string.active));
      spec = tabHost.newTabSpec(getResources().getString(R.string.active)).setIndicator(tabview).setContent(intent);
      tabHost.addTab(spec);
      
      // Index 1 is the calendar tab, because tabs are indexed in the order they were added.
      tabHost.setCurrentTab(1);      
   }

   private static View createTabView(final Context context, final String text)
   {
      // Each tab indicator is a fresh tabs_bg layout, with its tabsText view set to the given
      // caption.
      View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
      TextView tv = (TextView) view.findViewById(R.id.tabsText);
      tv.setText(text);
      return view;
   }

   private void clearPreferences()
   {
      // clear removes every stored key, and commit writes the change before it returns.
      SharedPreferences.Editor saveEditor = settings.edit();
      saveEditor.clear();
      saveEditor.commit();
   }

}
