/*
 * Lets the user choose the aggregator service URL: a fixed release URL, a fixed debug URL, or a
 * typed custom one. The choice is saved as the whole content of the file debugurl under the
 * application's data directory. When the screen opens it reads that file back and checks the
 * matching radio button. An empty value maps to release, and any unrecognised value maps to custom
 * with the text filled in. After saving, a toast says the setting applies from the next start, and
 * the screen closes.
 */
package com.motorola.photochannel.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.motorola.photochannel.android.PhotochannelApp;
import com.motorola.photochannel.android.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Activity that will store debug and release URL Aggregator Service
 *  
 */
public class DebugActivity extends Activity{


	private static final String TAG = DebugActivity.class.getName();
	public static final int DEBUG_ID= 1234;
	/**
	 * This is the file name both written and read here, inside the directory built from the data
	 * directory and PhotochannelApp's package name.
	 */
	public static final String DEBUG_FILE = "debugurl";
	
	private RadioButton releaseButton;
	private RadioButton debugButton;
	private RadioButton customButton;
	private EditText customUrl;
	private Button submitSettings;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Debug");
		setContentView(R.layout.debug_screen);
		releaseButton = (RadioButton)findViewById(R.id.radioReleaseUrls);
		debugButton = (RadioButton)findViewById(R.id.radioDebugUrls);
		customButton = (RadioButton)findViewById(R.id.radioCustomUrls);
		customUrl = (EditText)findViewById(R.id.customEditText);
		submitSettings = (Button)findViewById(R.id.debugSubmitButton);
	
		// The custom URL box is visible only while the custom option is checked.
		customButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        if(isChecked){	        
		        	customUrl.setVisibility(View.VISIBLE);   
		        }else{
		        	customUrl.setVisibility(View.GONE);
		        }
		    }
		});	
		
		submitSettings.setOnClickListener(new View.OnClickListener(){

			
			public void onClick(View v) {
				// Stays null when custom is chosen with empty text; the screen then stays open.
				String urlToSave = null;
				// The options are tested in order release, debug, custom. Custom with an empty box
				// shows a toast and returns before anything is written.
				if(releaseButton.isChecked()){
					urlToSave ="http://orders.aggregator.example/AggregationService/";
				}else if(debugButton.isChecked()){
					urlToSave = "http://203.0.113.9/aggregatorService/";
				}else if(customButton.isChecked() && customUrl.getText() != null && !(customUrl.getText().toString().equals(""))){
					urlToSave = customUrl.getText().toString();
				}else {
					Toast.makeText(DebugActivity.this, "Please enter a custom URL", Toast.LENGTH_SHORT).show();
					return;
				}

				if(urlToSave != null){
					FileOutputStream fos =null;
					try{
						// the directory and files
						File f2 = Environment.getDataDirectory();
					    // The data directory path, then "/data/", then the package name. For
					    // example, a data directory of /data gives /data/data/ followed by the
					    // package name.
					    File dir = new File(f2.getAbsolutePath() + "/data/" + PhotochannelApp.class.getPackage().getName());
						File settingPath = new File(dir, DEBUG_FILE);
			            // createNewFile does nothing when the file already exists. Opening the
			            // FileOutputStream then truncates it, so the new URL replaces the old one.
			            settingPath.createNewFile();

			            fos = new FileOutputStream(settingPath);
			            InputStream is = new ByteArrayInputStream(urlToSave.getBytes("UTF-8"));
			            
			            // Copies the UTF-8 bytes of the URL through a 16384-byte buffer. Any URL
			            // shorter than the buffer is written in one pass.
			            byte[] buf = new byte[16384];
			            int numread = 0;
			            while ((numread = is.read(buf)) > 0) {
			            	fos.write(buf, 0, numread);
			            }
			        } catch (FileNotFoundException e) {
						 Log.e(TAG, "FileNotFoundException",e);
					}catch(IOException e){
						 Log.e(TAG, "IOException",e);
					}catch (Exception e) {
						Log.e(TAG, "Exception",e);
					} finally {
						// Flushing and closing happen here for every outcome, and errors while
						// closing are ignored.
						if (fos != null) {
							try{
								fos.flush();
								fos.close();
							}catch (IOException e) {
								//doNothing
							}catch (Exception e) {
								//do nothing
							}
						}
					}
				       
				}
				// The toast and finish happen even when the write failed, because write errors
				// above are only logged.
				Toast.makeText(DebugActivity.this, "The Settings will take efect the next time you start the application", Toast.LENGTH_LONG).show();
				finish();
			}
			
		});

		// the directory and files
		File f = Environment.getDataDirectory();
	    File dir = new File(f.getAbsolutePath() + "/data/" + PhotochannelApp.class.getPackage().getName());
	    final File settingPath = new File(dir, DEBUG_FILE);
		// Without the file, this code checks no radio button.
		if(settingPath.exists()){
			FileInputStream is;
			try {
				is = new FileInputStream(settingPath);
			          
		           StringBuffer sb = new StringBuffer();
		           BufferedReader r = new BufferedReader(new InputStreamReader(is), 1024);
		           // Only the first line is read, and it is trimmed before it is compared with the
		           // two fixed URLs.
		           String line = r.readLine();
		           r.close();
		           if ( line != null )  {
		               sb.append(line);
		           }
		           String urlString = sb.toString().trim();
		           Log.d(TAG,"Xml string: "+urlString);
		           if(urlString.equals("http://orders.aggregator.example/AggregationService/") || urlString.equals("")){
		        	   releaseButton.setChecked(true);
		           }else if(urlString.equals("http://203.0.113.9/aggregatorService/")){
		        	   debugButton.setChecked(true);
		           }else{
		        	   customButton.setChecked(true);
		        	   customUrl.setText(urlString);
		           }

		       } catch (FileNotFoundException e) {
					Log.e(TAG, "FileNotFoundException",e);
		       }catch(IOException e){
					Log.e(TAG, "IOException",e);
		       }
		}
	}

}
