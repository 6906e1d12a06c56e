package com.alvivia.alvivia.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.alvivia.alvivia.R;

// This activity page shows explanatory information; the extra "key" selects which:
// 1 from the registration page (the terms of registering), 2 from the permit page (the terms of
// holding permit details)
public class AMInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aminfo);

        int key = 0;
        Bundle b = getIntent().getExtras();
        if (b != null) {
            key = b.getInt("key");
        }

        TextView text = (TextView) findViewById(R.id.info_text);
        switch (key) {
            case 1:
                setTitle(R.string.title_info_registration);
                text.setText(getString(R.string.info_registration, getString(R.string.app_name)));
                break;
            case 2:
                setTitle(R.string.title_info_permit);
                text.setText(getString(R.string.info_permit, getString(R.string.app_name)));
                break;
            default:
                break;
        }
    }
}
