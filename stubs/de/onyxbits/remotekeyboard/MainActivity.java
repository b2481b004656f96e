package de.onyxbits.remotekeyboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the Remote Keyboard settings screen (see RemoteKeyboardService): tells whether the
 * keyboard is running and opens the system's input-method settings, where it is switched on.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView state = new TextView(this);
		state.setText(RemoteKeyboardService.instance != null ? "Remote Keyboard is active" : "Remote Keyboard is not active");
		layout.addView(state);
		Button settings = new Button(this);
		settings.setText("Input method settings");
		settings.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)));
		layout.addView(settings);
		setContentView(layout);
	}
}
