package app.ui;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity that can hide the navigation bar and lay the
 * content out full screen when it gains window focus
 */

public class ImmersiveActivity extends AppCompatActivity {

	protected View decorView;
	private boolean immersiveMode = false;

	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flags are reapplied on every focus gain because the system shows the navigation bar
        // again after user interaction. decorView must be assigned before focus arrives.
        if (hasFocus && immersiveMode) {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    // Set the content to appear under the system bars so that the
                    // content doesn't resize when the system bars hide and show.
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

}
