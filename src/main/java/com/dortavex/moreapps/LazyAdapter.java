/*
 * Binds each entry map to a list_row view, filling its three text fields and starting a background
 * thread that downloads and decodes the icon, then posts the bitmap back to the UI thread. The row
 * shows the placeholder until the icon arrives. A finished download is applied only if the image
 * view's tag still holds its URL, because ListView hands the same row view to other positions as
 * it scrolls.
 */
package com.dortavex.moreapps;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One list_row per offer-wall entry; each icon is fetched off the UI thread when its row is shown.
 */
public class LazyAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<HashMap<String, String>> data;

	public LazyAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
		activity = a;
		data = d;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// A recycled row is reused as it is, so every field below must be set on each call or the
		// row would keep another entry's values.
		if (vi == null)
			vi = activity.getLayoutInflater().inflate(R.layout.list_row, parent, false);
		HashMap<String, String> app = data.get(position);
		((TextView) vi.findViewById(R.id.title)).setText(app.get(MoreAppsListView.KEY_TITLE));
		((TextView) vi.findViewById(R.id.artist)).setText(app.get(MoreAppsListView.KEY_DISCRIPTION));
		((TextView) vi.findViewById(R.id.duration)).setText(app.get(MoreAppsListView.KEY_CATEGORIES));
		final ImageView image = vi.findViewById(R.id.list_image);
		final String url = app.get(MoreAppsListView.KEY_ICON_URL);
		// The tag tells a late icon whether the row still shows its entry.
		image.setTag(url);
		// Set before the download starts, so a recycled row never keeps the previous entry's icon
		// while the new one loads.
		image.setImageResource(R.drawable.smapps);
		// Each getView call starts its own download, even when the same entry is bound again;
		// decoded bitmaps are not kept anywhere.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try (InputStream in = new URL(url).openStream()) {
					final Bitmap icon = BitmapFactory.decodeStream(in);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Example: a row bound to entry A with URL a is reused for entry B
							// with URL b, so the tag becomes b; A's download then finishes, sees b
							// ≠ a and is dropped. decodeStream gives null for bytes it cannot
							// decode, and then the placeholder stays.
							if (icon != null && url.equals(image.getTag()))
								image.setImageBitmap(icon);
						}
					});
				} catch (Exception e) {
					// The placeholder stays.
				}
			}
		}).start();
		return vi;
	}
}
