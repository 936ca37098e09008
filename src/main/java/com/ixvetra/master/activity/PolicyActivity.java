/*
 * Displays the bundled policy.txt asset as text under a toolbar titled Privacy Policy.
 */
package com.ixvetra.master.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.paradox.mjackson.mp3.offline.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the privacy policy from assets/policy.txt, the same text the splash screen asks to accept.
 */
public class PolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Privacy Policy");
        setSupportActionBar(toolbar);
        // The asset is read into one buffer sized by available() and decoded with the default
        // charset; if opening or reading fails the error is only logged and the text view keeps
        // its layout text.
        try {
            InputStream input = getAssets().open("policy.txt");
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            input.close();
            ((TextView) findViewById(R.id.policy_text)).setText(new String(buffer));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
