/*
 * Base Activity for the library's screens, with shortcuts: a fullscreen window, starting another
 * activity by its class, short toasts, and the activity as its own Context.
 */
package com.valdelix.baselibrary.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.Toast;

public class BaseActivity extends Activity {

    public void setFullscreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Overloads Activity.startActivity with an explicit Intent from this activity to cls.
     */
    public void startActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public Context getContext() {
        return this;
    }
}
