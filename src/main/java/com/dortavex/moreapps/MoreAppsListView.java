/*
 * Shows a full-screen list of promoted apps read from an XML feed and opens a tapped entry's link
 * in WebViewActivity. onCreate builds the feed address from the intent extras, then either binds
 * the static appsList it already holds or, when online and that list is null or empty, starts
 * GetXMLTask. The task downloads the XML off the main thread, turns each banner element into a map
 * keyed by the KEY_ constants, filters it into appsList and binds a LazyAdapter through the static
 * moreAppsListView. Because appsList is static, a later instance of the screen reuses a list
 * loaded by an earlier one.
 */
package com.dortavex.moreapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MoreAppsListView extends Activity {
	// Offer wall XML url
	static String URL = System.getProperty("offerwall.api", "https://admin.appnext.com/offerWallApi.aspx") + "?id=YOUR_APPNEXT_ID&cnt=100&type=xml&cat=Entertainment";
	
	// XML node keys
	static final String KEY_ID = "idx";
	static final String KEY_TITLE = "title";
	/**
	 * Tag of each feed entry; the other keys name child elements read with XMLParser.getValue and
	 * become the keys of each entry's map.
	 */
	static final String KEY_APP = "banner";
	static final String KEY_DISCRIPTION = "desc";
	static final String KEY_CATEGORIES = "categories";
	static final String KEY_ICON_URL = "urlImg";
	static final String KEY_CLICK_URL = "urlApp";
	static final String KEY_PACKAGE = "androidPackage";
	private AlertDialog alertDialog;
	ListView list;
	LazyAdapter adapter;
	/**
	 * Set in onCreate to the newest instance, so GetXMLTask results are bound to the screen
	 * created last.
	 */
	public static MoreAppsListView moreAppsListView;
	/**
	 * One map per shown app; its order must match the adapter's, because the click handlers index
	 * it by list position.
	 */
	public static ArrayList<HashMap<String, String>> appsList;
	private String cat = "";
	private String appId = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moreapp_layout);
		moreAppsListView = this;
		
		
		try {
			Bundle bundle = getIntent().getExtras();
			cat = bundle.getString("cat");
			appId = bundle.getString("id");
			String count = bundle.getString("count");
			// For example, extras id=abc, count=20 and cat=Games give the base followed by
			// ?id=abc&cnt=20&type=xml&cat=Games. With no extras at all, the exception is caught
			// and URL keeps its previous value.
			URL = System.getProperty("offerwall.api", "https://admin.appnext.com/offerWallApi.aspx") + "?id="+appId+"&cnt="+count+"&type=xml&cat="+cat;
		} catch (Exception e) {
			
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Button close = findViewById(R.id.close);
		close.setOnTouchListener(new Button.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Finishing on ACTION_DOWN closes the screen as soon as it is pressed. Returning
				// true consumes every touch event, so no click listener fires.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					finish();
					break;
				case MotionEvent.ACTION_UP:
				}
				return true;
			}
		});
		// Without a connected network nothing is loaded and only the alert appears.
		if (isNetworkAvailable(getApplicationContext())) {
			try {
				// A filled list is shown as is and no request is made; a missing or empty one is
				// fetched again.
				if (appsList != null && !appsList.isEmpty()) {
					list = findViewById(R.id.list);
					
					adapter = new LazyAdapter(this, appsList);
					list.setAdapter(adapter);
					list.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								final View view, int position, long id) {
							try {
								// The tapped position indexes appsList directly, and its click URL
								// is handed to WebViewActivity under urlToOpen.
								String url = appsList.get(position).get(
										KEY_CLICK_URL);
								Intent intent = new Intent(MoreAppsListView.this, WebViewActivity.class);
		    					intent.putExtra("urlToOpen", url);
		    					intent.putExtra("caller", "frozenbubble");
		    					startActivity(intent);
							} catch (Exception e) {
								
							}

						}
					});
				} else {
					try {
						list = findViewById(R.id.list);
						appsList = new ArrayList<HashMap<String, String>>();
						new GetXMLTask(this).execute(URL);
					} catch (Exception e) {
						
					}
				}

			} catch (Exception e) {
				openAlert("Unexpected error !!!");
			}

		} else {
			openAlert("Please check internet connection");
		}

	}

	/**
	 * Returns true only when an active network exists and reports itself connected; no active
	 * network yields false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * The dialog's single button only dismisses it. Showing goes through runOnUiThread so the
	 * alert appears on the UI thread.
	 */
	private void openAlert(String msg) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.app_name);
		alertDialogBuilder
				.setMessage(msg)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		MoreAppsListView.this.alertDialog = alertDialogBuilder.create();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MoreAppsListView.this.alertDialog.show();
			}
		});

	}
	
	
	/**
	 * A package counts as installed only when PackageManager finds it; not found or any other
	 * exception gives false.
	 */
	private boolean appInstalledOrNot(String packageName) {
		try {
			PackageManager pm = getPackageManager();
			try {
				pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
				return true;
			} catch (NameNotFoundException e) {
				return false;
			}
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * onPreExecute shows a progress dialog, doInBackground downloads on a worker thread, and
	 * onPostExecute parses on the UI thread and binds the list.
	 */
	private class GetXMLTask extends AsyncTask<String, Void, String> {
		private Activity context;
		XMLParser parser;
		private ProgressDialog dialog;

		public GetXMLTask(Activity context) {
			this.context = context;
			dialog = new ProgressDialog(context);
			parser = new XMLParser();
		}

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Loading....");
			this.dialog.show();
		}

		// Call after onPreExecute method
		@Override
		protected String doInBackground(String... urls) {

			String xml = null;

			for (String url : urls) {
				// The download reads the static URL field, so the result is the last fetch, or
				// null when no argument is passed.
				xml = parser.getXmlFromUrl(URL); // getting XML
			}
			return xml;
		}

		// Call after doInBackground method
		@Override
		protected void onPostExecute(String xml) {
			try {
				// Any exception while parsing or filtering jumps to the catch, which dismisses the
				// dialog and shows the error alert. The binding below still runs with whatever
				// appsList then holds.
				Document doc = parser.getDomElement(xml); // getting DOM element
				NodeList nl = doc.getElementsByTagName(KEY_APP);
				// A screen recreated while loading fetches too; the last result replaces, not adds.
				appsList.clear();
				for (int i = 0; i < nl.getLength(); i++) {
					// creating new HashMap
					HashMap<String, String> map = new HashMap<String, String>();
					Element e = (Element) nl.item(i);
					// adding each child node to HashMap key => value
					map.put(KEY_ID, parser.getValue(e, KEY_ID));
					map.put(KEY_TITLE, parser.getValue(e, KEY_TITLE));
					map.put(KEY_DISCRIPTION,
							parser.getValue(e, KEY_DISCRIPTION));
					map.put(KEY_CATEGORIES, parser.getValue(e, KEY_CATEGORIES));
					map.put(KEY_ICON_URL, parser.getValue(e, KEY_ICON_URL));
					map.put(KEY_CLICK_URL, parser.getValue(e, KEY_CLICK_URL));
					String pkg = parser.getValue(e, KEY_PACKAGE);
					// Drops entries titled like this app, case-insensitively, and apps already
					// installed.
					if((!map.get(KEY_TITLE).equalsIgnoreCase(getString(R.string.app_name)))&&(!appInstalledOrNot(pkg)))
						appsList.add(map);
					
				}
				// The dialog is dismissed only after the whole feed has been read into appsList.
				if (this.dialog.isShowing()) {
					this.dialog.dismiss();
				}

			} catch (Exception e) {
				try {
					if (this.dialog.isShowing()) {
						this.dialog.dismiss();
					}
				} catch (Exception f) {
				}

				openAlert("Unexpected error !!!");
			}

			try {
				// Binds through the static instance rather than the task's own context, so the
				// newest screen receives the list.
				moreAppsListView.adapter = new LazyAdapter(moreAppsListView, appsList);
				moreAppsListView.list.setAdapter(moreAppsListView.adapter);
				moreAppsListView.list.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							final View view, int position, long id) {
						try {
							String url = appsList.get(position).get(
									KEY_CLICK_URL);
							Intent intent = new Intent(MoreAppsListView.this, WebViewActivity.class);
	    					intent.putExtra("urlToOpen", url);
	    					intent.putExtra("caller", "frozenbubble");
	    					startActivity(intent);
						} catch (Exception e) {
							

						}

					}
				});
			} catch (Exception e) {
				
			}
		}

	}
}
