package com.commonsware.android.downmgr;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the outside download-manager demo screen that command code 98100 opens (no
 * registry serves it). It downloads the address typed in through the system DownloadManager into
 * the public Downloads folder and lists the state of this app's downloads.
 */
public class DownloadDemo extends Activity {

	EditText address;
	TextView status;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		address = new EditText(this);
		address.setHint("http://");
		Button start = new Button(this);
		start.setText("Download");
		status = new TextView(this);
		root.addView(address);
		root.addView(start);
		root.addView(status);
		setContentView(root);
		start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startDownload(address.getText().toString().trim());
			}
		});
		showStatus();
	}

	void startDownload(String url) {
		Uri uri = Uri.parse(url);
		if (uri.getScheme() == null || uri.getLastPathSegment() == null) {
			status.setText("Not a download address: " + url);
			return;
		}
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
		((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
		showStatus();
	}

	void showStatus() {
		StringBuilder text = new StringBuilder();
		Cursor cursor = ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
		if (cursor != null) {
			while (cursor.moveToNext()) {
				text.append(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI))).append(" status ")
						.append(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))).append('\n');
			}
			cursor.close();
		}
		status.setText(text.length() == 0 ? "No downloads." : text);
	}
}
