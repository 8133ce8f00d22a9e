/*
 * Shows Retry and Quit after a failed start. Both buttons return to SplashActivity with a boolean
 * extra naming the chosen action. A subclass changes only the screen, through layout().
 */
package com.miriza.airmate.airmate;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown by Splash when the start-up failed (data files or backend). Retry relaunches the app
 * through Splash's restartnow extra, Quit ends it through exitnow.
 */
public class ErrorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout());

        Button button_retry = (Button) findViewById(R.id.button_retry);
        Button button_quit = (Button) findViewById(R.id.button_quit);

        button_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back_to_splash("restartnow");
            }
        });
        button_quit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back_to_splash("exitnow");
            }
        });
    }

    /**
     * Hook for subclasses: any layout returned here must still contain button_retry and
     * button_quit, because onCreate sets listeners on both without a null check.
     */
    protected int layout() {
        return R.layout.activity_error;
    }

    private void back_to_splash(String extra) {
        Intent intent = new Intent(this, SplashActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a SplashActivity already in the task and removes the
        // screens above it, instead of stacking a new one; finish then drops this screen too.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(extra, true);
        startActivity(intent);
        finish();
    }
}
