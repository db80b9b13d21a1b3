/*
 * Settings screen that loads its preference definitions from a resource, range-checks five numeric
 * text fields, and backs up or restores both the default shared preferences file and the
 * SimpleReminder database in a fixed folder on external storage. Backup copies the preferences XML
 * first and copies the database only if that succeeded. Restore reads the XML back through a
 * preference editor, checks the backup database against the column lists in MyUtils before copying
 * it over the live file, re-arms alarms from the restored rows, and then offers to restart the app
 * so the new data is loaded. Pressing back reopens CustomTabActivity.
 */
package com.mellabex.simplereminder;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.channels.FileChannel;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MySettings extends PreferenceActivity 
{
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// This must run before the findPreference calls below, because they look up keys defined
		// in R.xml.settings; a missing key gives null and the next line throws.
		addPreferencesFromResource(R.xml.settings);		
		
		EditTextPreference et1 =(EditTextPreference) findPreference("delete_closed_reminders");
		// The number input type limits the soft keyboard to digits, but the listener still checks
		// the text it receives.
		et1.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		// Returning false from onPreferenceChange drops the edit and keeps the stored value, while
		// true lets it be saved; this field accepts 1 to 365 inclusive.
		et1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				boolean valid = false;
				try
				{
					String input = newValue.toString();
					if (containsOnlyNumbers(input))
					{
						// A digits-only string too large for an int, such as 99999999999, makes
						// parseInt throw; the catch leaves valid false, so the edit is dropped
						// without a toast.
						int result = Integer.parseInt(input);
						if (result <1 || result > 365)
							Toast.makeText(getApplicationContext(), R.string.errstr_delete_closed_reminders, Toast.LENGTH_SHORT).show();
						else
							valid = true;
					}
					else
						valid = true;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				return valid;
			}

			
		});
		
		EditTextPreference et2 =(EditTextPreference) findPreference("number_of_notification");
		et2.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		// Same check with bounds 2 to 10 inclusive: entering 1 shows the toast and is rejected,
		// while 10 is saved.
		et2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				boolean valid = false;
				try
				{
					String input = newValue.toString();
					if (containsOnlyNumbers(input))
					{
						int result = Integer.parseInt(input);
						if (result <2 || result > 10)
							Toast.makeText(getApplicationContext(), R.string.errstr_number_of_notification, Toast.LENGTH_SHORT).show();
						else
							valid = true;
					}
					else
						valid = true;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				return valid;
			}

			
		});
		
		EditTextPreference et3 =(EditTextPreference) findPreference("number_between_two_notification");
		et3.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		// Same check with bounds 1 to 180 inclusive.
		et3.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				boolean valid = false;
				try
				{
					String input = newValue.toString();
					if (containsOnlyNumbers(input))
					{
						int result = Integer.parseInt(input);
						if (result <1 || result > 180)
							Toast.makeText(getApplicationContext(), R.string.errstr_number_between_two_notification, Toast.LENGTH_SHORT).show();
						else
							valid = true;
					}
					else
						valid = true;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				return valid;
			}

			
		});
		
		EditTextPreference et4 =(EditTextPreference) findPreference("default_delay_time");
		et4.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		// Same check with bounds 1 to 59 inclusive.
		et4.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				boolean valid = false;
				try
				{
					String input = newValue.toString();
					if (containsOnlyNumbers(input))
					{
						int result = Integer.parseInt(input);
						if (result <1 || result > 59)
							Toast.makeText(getApplicationContext(), R.string.errstr_default_delay_time, Toast.LENGTH_SHORT).show();
						else
							valid = true;
					}
					else
						valid = true;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				return valid;
			}

			
		});
		
		EditTextPreference et5 =(EditTextPreference) findPreference("snooze_time");
		et5.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		// Same 1 to 59 bounds and the same error text as the default delay time field.
		et5.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				boolean valid = false;
				try
				{
					String input = newValue.toString();
					if (containsOnlyNumbers(input))
					{
						int result = Integer.parseInt(input);
						if (result <1 || result > 59)
							Toast.makeText(getApplicationContext(), R.string.errstr_default_delay_time, Toast.LENGTH_SHORT).show();
						else
							valid = true;
					}
					else
						valid = true;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				return valid;
			}

			
		});
		
		Preference backupPref =  findPreference("backupSettings");
		backupPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) 
			{
				// Restore reads from this same directory, so the two paths must stay identical.
				File backupDir = new File(Environment.getExternalStorageDirectory(), "/simplereminder/storedsettings");
				// The result of mkdirs is not checked; it is also false when the directory already
				// exists, and a real failure shows up later when a copy cannot open its output
				// file.
				backupDir.mkdirs(); //create path
				
				// The database is copied only after the preferences copy succeeded; the boolean
				// returned tells the framework whether the click was handled.
				if (backupPreferences(backupDir))
					return bakcupDatabases(backupDir);
	            
	            return false;
			}
			
			private boolean bakcupDatabases(File destinationPath)
			{
				// Reads the live database file straight from the app data directory that
				// MyUtils.getDataDir returns.
				File db = new File(MyUtils.getDataDir(getApplicationContext())+"/databases/SimpleReminder");   
							try 
							{
								InputStream in = new FileInputStream(db);
								
								String outFileName = destinationPath+"/SimpleReminder.db";			
								
								// Open the empty db as the output stream
								OutputStream out = new FileOutputStream(outFileName);
								
								// Transfer bytes from the inputfile to the outputfile
								byte[] buffer = new byte[1024];
								int length;
								// Copies in 1024-byte chunks until read returns -1 at end of file;
								// a 2500-byte database is written as 1024, 1024 and 452 bytes.
								while ((length = in.read(buffer))>0)
									out.write(buffer, 0, length);
								
								// transfer to the external storage successfull
								out.flush();
								out.close();
								in.close();
								Toast.makeText(MySettings.this, getResources().getString(R.string.errstr_save_success)+" "+outFileName+" "+ getResources().getString(R.string.file), Toast.LENGTH_SHORT).show();
								return true;
							}
							catch (FileNotFoundException e) 
							{
								// Either failure shows the exception text and falls through to
								// return false.
								Toast.makeText(MySettings.this, e.toString(), Toast.LENGTH_LONG).show();
							} 
							catch (IOException e) 
							{
								Toast.makeText(MySettings.this, e.toString(), Toast.LENGTH_LONG).show();
							}
							return false;
			}
			

			private boolean backupPreferences(File destinationPath)
			{		            	
            	// Default shared preferences live in shared_prefs as the package name plus
            	// _preferences.xml, which is the file restorePreferences later parses.
            	File preferenceFile = new File(MyUtils.getDataDir(getApplicationContext()), "/shared_prefs/" + getPackageName()+"_preferences.xml");
            	String result = "";
            	File backup = new File(destinationPath, "preferenceBackup.xml");
            	try
            	{
	    		    FileChannel src = new FileInputStream(preferenceFile).getChannel();
	    		    FileChannel dst = new FileOutputStream(backup).getChannel();
	    		    // transferFrom writes src.size() bytes starting at position 0 of the backup;
	    		    // opening the output stream already truncated any older backup.
	    		    dst.transferFrom(src, 0, src.size());
	    		    src.close();
	    		    dst.close();
	    		    Toast.makeText(MySettings.this, getResources().getString(R.string.errstr_save_success)+" "+backup.getAbsolutePath() +" "+getResources().getString(R.string.file), Toast.LENGTH_SHORT).show();
	    		    return true;
            	}
            	catch (FileNotFoundException e) 
                {
                	result = e.getMessage();
                    e.printStackTrace();
                } 
            	catch (IOException e) 
                {
                	result = e.getMessage();
                    e.printStackTrace();
                }
            	
            	// Only the catch blocks reach this line, so result holds the exception message,
            	// appended after the file word.
            	Toast.makeText(MySettings.this, getResources().getString(R.string.errstr_save_unsuccess)+" "+backup.getAbsolutePath()+" "+getResources().getString(R.string.file)+result, Toast.LENGTH_LONG).show();
    		    return false;
			}
		});
		
		Preference restorePref =  findPreference("restoreSettings");
		restorePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@SuppressWarnings("deprecation")
			public boolean onPreferenceClick(Preference preference) 
			{
				File backupDir = new File(Environment.getExternalStorageDirectory(), "/simplereminder/storedsettings");
				
				// The && stops early: if the preferences restore fails, the database is left
				// untouched and no alarms are set.
				if (restorePreferences(backupDir) &&(restoreDatabases(backupDir)))
				{
					// Runs only after both restores succeeded, so the alarms come from the rows
					// that were just copied in.
					Start_AllAlarms();
					AlertDialog.Builder newDialog = new AlertDialog.Builder(MySettings.this);
					AlertDialog alert;
					
					newDialog.setTitle(R.string.warning);
					newDialog.setMessage(R.string.restart);
					newDialog.setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							Intent restartintent;
							AlarmManager alm;
							alm=(AlarmManager) getSystemService(ALARM_SERVICE);
							restartintent = new Intent(MySettings.this, CustomTabActivity.class);
							// The PendingIntent opens CustomTabActivity about one second later on
							// the wall clock; it has to be registered before the process is killed
							// on the next line, so the relaunch starts a fresh process that opens
							// the restored preferences and database.
							alm.set(AlarmManager.RTC, System.currentTimeMillis()+1000, PendingIntent.getActivity(MySettings.this, 0, restartintent, 0));
							android.os.Process.sendSignal(android.os.Process.myPid(), android.os.Process.SIGNAL_KILL);
						}
					});
					alert = newDialog.create();
					alert.show();
				}
	            
	            // Returns false whether or not the restore succeeded.
	            return false;
			}

			
			
			private boolean restorePreferences(File backupDir)
			{
				File preferenceFile = new File(backupDir, "preferenceBackup.xml");
				String result ="";
				try
				{
					InputStream is;
					
					// Edits go to the same default preferences this screen shows; the editor is
					// never cleared, so keys missing from the backup keep their current values.
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MySettings.this);
                    SharedPreferences.Editor editor = settings.edit();
					is=  new FileInputStream(preferenceFile);
					
					DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
					// the backup file lives on shared storage, so entity references are not expanded
					// and nothing outside the file is read: an external DTD or entity reads as empty
					docFactory.setExpandEntityReferences(false);
					DocumentBuilder dBuilder;
					dBuilder = docFactory.newDocumentBuilder();
					dBuilder.setEntityResolver(new EntityResolver() {
						public InputSource resolveEntity(String publicId, String systemId) {
							return new InputSource(new StringReader(""));
						}
					});
					
					Document doc = dBuilder.parse(is);
					is.close();
					
					Element root = doc.getDocumentElement();
					// Walks only the direct children of the root element; whitespace text nodes
					// between entries fail the ELEMENT_NODE test and are skipped.
					Node n = root.getFirstChild();
					Element e;
					
					String type;
					String name;
					String value;
					
					while (n != null)
					{
						if (n.getNodeType() == Node.ELEMENT_NODE)
						{
							e = (Element) n;
							type = e.getNodeName();
							name = e.getAttribute("name");
							// The tag name picks the type: string takes the element text, while
							// boolean and int read the value attribute, so <int name="x"
							// value="5"/> becomes putInt("x", 5); any other tag name is skipped.
							if (type.equals("string"))
							{
								value = e.getTextContent();
								editor.putString(name, value);
							}
							else if (type.equals("boolean"))
							{
								// The comparison is case-sensitive, so value="TRUE" stores false.
								boolean b = (e.getAttribute("value").equals("true"));
								editor.putBoolean(name, b);
							}
							else if (type.equals("int"))
							{
								value = e.getAttribute("value");
								editor.putInt(name, Integer.parseInt(value));
							}
							
						}
						n = n.getNextSibling();
					}
					// commit writes the changes to disk before returning.
					editor.commit();
					Toast.makeText(MySettings.this, getResources().getString(R.string.errstr_restore_success)+" "+preferenceFile.getAbsolutePath() +" "+ getResources().getString(R.string.fromfile), Toast.LENGTH_SHORT).show();
					return true;
				}
				catch (FileNotFoundException e) 
				{
					result = e.getMessage();
					e.printStackTrace();
				}
				catch (ParserConfigurationException e)
				{
					result = e.getMessage();
					e.printStackTrace();
				}
				catch (SAXException e)
				{
					result = e.getMessage();
					e.printStackTrace();
				}
				catch (IOException e)
				{
					result = e.getMessage();
					e.printStackTrace();
				}
				Toast.makeText(MySettings.this,getResources().getString(R.string.errstr_restore_unsuccess)+" "+preferenceFile.getAbsolutePath() +" "+ getResources().getString(R.string.fromfile)+result, Toast.LENGTH_LONG).show();
				return false;
			}
			
			private boolean restoreDatabases(File backupDir)
			{
				boolean result = false;
            	// SDisPresent shows its own toast when storage is unavailable, so this method adds
            	// no message of its own.
            	if (SDisPresent())
             	{
             		File backupDb = new File(backupDir, "SimpleReminder.db");
             		File realDB= new File(MyUtils.getDataDir(getApplicationContext())+"/databases/SimpleReminder");
             		// The backup is opened read-only and checked for the expected tables and
             		// columns before the live file is overwritten, so a file that fails the check
             		// never replaces the database.
             		if (checkDbIsValid(backupDb))
             		{
             			if (!backupDb.exists())
             				writeError(getResources().getString(R.string.errstr_filedoesntexists));
             			else
             			{
             				try
             				{
             					// createNewFile does nothing when the file exists; the copy then
             					// rewrites it from the start, because opening a FileOutputStream
             					// truncates it.
             					realDB.createNewFile();
             					copyFile(backupDb, realDB);
             					Toast.makeText(MySettings.this, getResources().getString(R.string.errstr_restore_success)+" "+backupDb.getAbsolutePath() +" "+ getResources().getString(R.string.fromfile), Toast.LENGTH_SHORT).show();
             					result = true;
             				}
             				catch (IOException e) 
             				{
             					Toast.makeText(MySettings.this, e.getMessage(), Toast.LENGTH_LONG).show();
             				}
             			}
             		}
             	}
            	return result;
			}

			public boolean SDisPresent()
			{
				// MEDIA_MOUNTED means mounted with read and write access; any other state,
				// read-only included, shows a toast and returns false.
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
	 			{
					writeError(getResources().getString(R.string.sdcardnotpresent));
	 				return false;  
	 			}
				return true;
			}
			
			protected boolean checkDbIsValid(File backupDb)
			{
				SQLiteDatabase checker = null;
				
				try
				{
					// A file that is not an SQLite database throws SQLiteException here, which the
					// second catch turns into the invalid-database message.
					checker = SQLiteDatabase.openDatabase(backupDb.getPath(), null, SQLiteDatabase.OPEN_READONLY);
					// Each table is queried for all columns, and getColumnIndexOrThrow throws
					// IllegalArgumentException for any name in the MyUtils list that the table
					// lacks; a missing table throws SQLiteException instead.
					Cursor cursor = checker.query(true,"Reminders", null, null,null, null, null, null,null);
					for (String s : MyUtils.Fields)
					{
						cursor.getColumnIndexOrThrow(s);
					}
					
					cursor.close();
					cursor = checker.query(true,"Folders", null, null,null, null, null, null,null);
					for (String s : MyUtils.foldersFields)
					{
						cursor.getColumnIndexOrThrow(s);
					}
					
					cursor.close();
					cursor = checker.query(true,"Templates", null, null,null, null, null, null,null);
					for (String s : MyUtils.templatesFields)
					{
						cursor.getColumnIndexOrThrow(s);
					}
					
					cursor.close();
					checker.close();
				}
				catch (IllegalArgumentException e)
				{
					checker.close(); // a missing column is found only after the database opened
					writeError(getResources().getString(R.string.errstr_valid_database));
					e.printStackTrace();
					return false;
				}
				catch (SQLiteException e)
				{
					writeError(getResources().getString(R.string.errstr_invalid_database));
					e.printStackTrace();
					return false;
				}
				catch (Exception e)
				{
					// Any other failure during the check shows a generic message and also counts
					// as invalid.
					writeError(getResources().getString(R.string.errstr_other_fails));
					e.printStackTrace();
					return false;
				}
				return true;
			}
			


			private void copyFile(File src, File dst) throws IOException 
			{
				// Both channels are closed in finally, so the handles are released even when the
				// transfer throws; the IOException itself still reaches the caller's catch.
				FileChannel inChannel = new FileInputStream(src).getChannel();
			    FileChannel outChannel = new FileOutputStream(dst).getChannel();
			    try
			    {
			        inChannel.transferTo(0, inChannel.size(), outChannel);
			    }
			    finally
			    {
			        if (inChannel != null)
			           inChannel.close();
			        if (outChannel != null)
			           outChannel.close();
			    }
			}
			
			// Shows the message as a long toast, used for every error in the restore path.
			private void writeError(String e)
			{
				Toast.makeText(MySettings.this, e, Toast.LENGTH_LONG).show();
			}
			
			public void Start_AllAlarms() 
		    {
				// Opens the live SimpleReminder database by name, the file restoreDatabases just
				// replaced.
				SQLiteDatabase restored = openOrCreateDatabase("SimpleReminder", MODE_PRIVATE, null);
            	// Columns are read by position, so the column order of Reminders matters; when
            	// column 13 is 1 the value of column 15 is passed, otherwise 0.
            	Cursor c = restored.rawQuery("SELECT * FROM Reminders WHERE CLOSED = 0 AND STATUS = 1",null);
		        //Turn on all active alarms
		        if(c.moveToFirst())
		    	{
            		do
                	{
		        		MyUtils.setAlarm(getApplicationContext(), 
		        						c.getString(0), 
		        						c.getString(2), 
		        						c.getString(3), 
		        						c.getInt(13) == 1? c.getInt(15) : 0,
		        							true,false,false);
		        	}while (c.moveToNext());
		    	}
            	//now turn on all suspended reminders with autoreactivation
            	c.close();
            	// The second pass covers STATUS 0 rows whose AUTOSWITCHON is not '0'; the setAlarm
            	// call differs from the first pass only in its last flag, which is true here.
            	c = restored.rawQuery("SELECT * FROM Reminders WHERE STATUS = 0 AND (AUTOSWITCHON != '0')",null);
            	if(c.moveToFirst())
    	    	{
                	do
                	{
                		String autoSwitchOn = c.getString(9);
                		// The first 10 characters become the date and the last 5 the time; a
                		// 16-character value gives characters 0 to 9 and 11 to 15. A value shorter
                		// than 10 characters makes substring throw.
                		final String Date = autoSwitchOn.substring(0,10);
                		final String Time = autoSwitchOn.substring(autoSwitchOn.length()-5);
                    	MyUtils.setAlarm(getApplicationContext(), 
                    						c.getString(0), 
                    						Date,
                    						Time,
			        						c.getInt(13) == 1? c.getInt(15) : 0,
                    						true,false,true);
                    }while (c.moveToNext());
    	    	}
            	c.close();
        		restored.close();
		    }
		
		});
	}
	
	/**
	 * An empty string returns false, and so does a leading minus sign; Character.isDigit accepts
	 * any Unicode decimal digit, and Integer.parseInt accepts those too.
	 */
	private boolean containsOnlyNumbers(String text)
	{
		if (text.length() < 1)
			return false;
		for (int i = 0; i < text.length(); i++)
		{
			if (!Character.isDigit(text.charAt(i)))
				return false;
		}
		return true;
	}
	
	@Override
    public void onBackPressed()
	{
        // The super call finishes this activity; the tab activity is then started so back always
        // lands on the main screen.
        super.onBackPressed();
        Intent back = new Intent(this, CustomTabActivity.class);
        finish();
        startActivity(back);
    }
}
