/*
 * Lets a developer pick or type the server address. The screen lists the default, the current and
 * previously saved servers as radio buttons, and tapping one fills the input. Save checks the
 * scheme, stores the address with App.setServer, appends it to a newline-separated history in
 * App.ENV_PREFS, and closes the screen.
 */
package com.valdavio.littleant.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valdavio.littleant.App;
import com.valdavio.littleant.teacher.R;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 开发者模式：查看并切换服务器地址（App 的唯一服务器设置）。
 */
public class ApiEnvironmentActivity extends Activity {
    /**
     * Preference key for the newline-separated list of servers saved before.
     */
    private static final String KEY_HISTORY = "history";

    private EditText mInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_environment_layout);
        String current = App.getServer(this);
        ((TextView) findViewById(R.id.api_env_current)).setText("当前服务器：" + current);
        mInput = (EditText) findViewById(R.id.api_env_input);
        mInput.setText(current);

        RadioGroup choices = (RadioGroup) findViewById(R.id.api_env_choices);
        // LinkedHashSet drops duplicates and keeps insertion order: default first, then current,
        // then history. Blank history lines are skipped.
        Set<String> servers = new LinkedHashSet<String>();
        servers.add(App.DEFAULT_SERVER);
        servers.add(current);
        for (String s : prefs().getString(KEY_HISTORY, "").split("\n")) {
            if (s.trim().length() > 0) {
                servers.add(s.trim());
            }
        }
        for (final String s : servers) {
            RadioButton button = new RadioButton(this);
            button.setText(s);
            choices.addView(button);
            // Only the button matching the current server starts checked.
            if (s.equals(current)) {
                button.setChecked(true);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mInput.setText(s);
                }
            });
        }

        ((Button) findViewById(R.id.api_env_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(App.ENV_PREFS, Context.MODE_PRIVATE);
    }

    private void save() {
        String server = mInput.getText().toString().trim();
        // https addresses are accepted as well as http.
        if (!server.startsWith("http://") && !server.startsWith("https://")) {
            Toast.makeText(this, "请输入以 http:// 开头的地址", Toast.LENGTH_SHORT).show();
            return;
        }
        App.setServer(this, server);
        // History records the value App returns after setting, not the raw input.
        String saved = App.getServer(this);
        String history = prefs().getString(KEY_HISTORY, "");
        // Wrapping both sides in newlines makes this a whole-line match. For example, with history
        // "AB" and saved "A", "\nAB\n" does not contain "\nA\n", so "A" is appended.
        if (!("\n" + history + "\n").contains("\n" + saved + "\n")) {
            prefs().edit().putString(KEY_HISTORY, history.length() == 0 ? saved : history + "\n" + saved).commit();
        }
        Toast.makeText(this, "已切换到 " + saved, Toast.LENGTH_SHORT).show();
        finish();
    }
}
