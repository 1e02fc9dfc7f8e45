package com.valdalia.iwi.activities;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.util.StringUtils;
import com.valdalia.iwi.util.Util;

public class ReportActivity extends IWIActivity {
    public static final String UID_EXTRA = "uid";
    public static final String XUID_EXTRA = "xuid";
    public static final String DISPLAY_NAME_EXTRA = "display_name";
    public static final int[] COMPLAINS = { R.string.report_fake, R.string.report_harassment, R.string.report_broadcast,
            R.string.report_photo, R.string.report_spam, R.string.report_under_13 };
    public static final String[] COMPLAIN_TYPES = { "fake", "harassment", "broadcast", "photo", "spam", "under_13" };
    private String uid;
    private String xuid;
    private String displayName;

    private void setupButton(LinearLayout parent, int background, int text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(getResources().getString(text));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()), 0, 0);
        parent.addView(button, params);
        button.setOnClickListener(listener);
    }

    private void setupViews() {
        TextView title = (TextView) findViewById(R.id.title);
        String[] find = { "[PERSON]" };
        String[] replace = { displayName };
        title.setText(StringUtils.getString(R.string.report_name, find, replace, this));
        LinearLayout body = (LinearLayout) findViewById(R.id.list);
        for (int i = 0; i < COMPLAIN_TYPES.length; i++) {
            final String complainType = COMPLAIN_TYPES[i];
            setupButton(body, R.drawable.rounded_blue_button, COMPLAINS[i], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IWI.buddyList.reportBuddy(xuid, complainType);
                    String[] find = { "[PERSON]" };
                    String[] replace = { displayName };
                    String message = StringUtils.getString(R.string.reported, find, replace, ReportActivity.this);
                    Util.showToast(ReportActivity.this, message, Toast.LENGTH_SHORT);
                    finish();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_layout);
        uid = getIntent().getStringExtra(UID_EXTRA);
        xuid = getIntent().getStringExtra(XUID_EXTRA);
        displayName = getIntent().getStringExtra(DISPLAY_NAME_EXTRA);
        setupViews();
    }
}
