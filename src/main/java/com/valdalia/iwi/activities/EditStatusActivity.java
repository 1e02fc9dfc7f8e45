/*
 * Lets the user edit their status text and the iwiStatus preference. The status and checkbox are
 * reloaded on each onResume. Update saves the preference, fires the trimmed text with the current
 * primitive, and closes the screen. Both the disclaimer and the header show a red asterisk.
 */
package com.valdalia.iwi.activities;

import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;

public class EditStatusActivity extends IWIActivity {

    public static final String TAG = EditStatusActivity.class.getSimpleName();

    private EditText editStatusBox;

    private CheckBox addIwiCb;

    private LinearLayout updateButton;

    private ForegroundColorSpan redColorSpan;

    /**
     * Besides the listeners, this assigns editStatusBox and addIwiCb, which onResume reads, so it
     * must run in onCreate.
     */
    private void setupButtonListeners() {
        editStatusBox = (EditText) findViewById(R.id.edit_status_text);

        addIwiCb = (CheckBox) findViewById(R.id.edit_status_iwi_checkbox);

        updateButton = (LinearLayout) findViewById(R.id.edit_status_update);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                boolean iwiStatus = addIwiCb.isChecked();
                IWI.iwiPreferences.setPref("iwiStatus", iwiStatus);
                String s = editStatusBox.getText().toString().trim();
                // Only the text changes. The primitive is read back from the current status so the
                // state stays the same.
                IWI.status.setStatusPrimAndFire(s, IWI.status.getPrimitive(), null, false);
                finish();
            }
        });

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setupTextViews() {

        SpannableStringBuilder text = new SpannableStringBuilder(
                Html.fromHtml("<sup>*&nbsp;</sup>" + getResources().getString(R.string.proto_support_status)));
        // Index 0 is the asterisk from the sup prefix. The &nbsp; becomes one character after it,
        // so only the asterisk turns red.
        text.setSpan(redColorSpan, 0, 1, 0);
        TextView disclaimer = (TextView) findViewById(R.id.disclaimer);
        disclaimer.setText(text);

        SpannableStringBuilder headerText = new SpannableStringBuilder(
                Html.fromHtml(getResources().getString(R.string.set_status) + "<sup>*</sup>"));
        // Html.fromHtml turns the trailing sup into a single asterisk character, so the last index
        // is the asterisk.
        headerText.setSpan(redColorSpan, headerText.length() - 1, headerText.length(), 0);
        TextView headerTextView = (TextView) findViewById(R.id.header_name);
        headerTextView.setText(headerText);

    }

    @Override
    protected void onCreate(final Bundle savedState) {
        super.onCreate(savedState);

        setContentView(R.layout.edit_status_view);

        // Created before setupTextViews, which applies this one span to both texts.
        redColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.red));

        setupTextViews();
        setupButtonListeners();

        setActionBarAsBack();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs every time the screen returns to the front, so it replaces any unsaved edit with
        // the stored status.
        final String status = IWI.status.getStatus();
        editStatusBox.setText(status);
        // Defaults to true when the preference has never been saved.
        addIwiCb.setChecked(IWI.iwiPreferences.getBool("iwiStatus", true));
    }

}
