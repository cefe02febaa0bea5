/*
 * Shows a scrollable privacy statement and stores the user's answer as "privacy statement" in the
 * "detecting helper" preferences, which MainActivity reads on its next onStart. Both buttons store
 * an answer and close the screen.
 */
package com.lanririx.pianotuner;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

public class PrivacyStatementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_statement);
        Objects.requireNonNull(getSupportActionBar()).hide();
        final TextView textView = findViewById(R.id.privacy_statement_content_textView);
        // Makes the long statement text scroll inside its TextView.
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());
    }
    public void pressOKButton(View view){
        SharedPreferences.Editor editor = getSharedPreferences("detecting helper", MODE_PRIVATE).edit();
        editor.putBoolean("privacy statement", true);
        editor.apply();
        finish();
    }
    public void pressNotOKButton(View view){
        SharedPreferences.Editor editor = getSharedPreferences("detecting helper", MODE_PRIVATE).edit();
        // A stored false makes MainActivity finish when it resumes.
        editor.putBoolean("privacy statement", false);
        editor.apply();
        finish();
    }
}
