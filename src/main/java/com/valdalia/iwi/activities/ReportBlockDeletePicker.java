package com.valdalia.iwi.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.data.Buddy;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.Util;

public class ReportBlockDeletePicker extends IWIActivity {
    public static final String REPORT_EXTRA = "report";
    public static final String BLOCK_EXTRA = "block";
    public static final String DELETE_EXTRA = "delete";
    public static final String BUID_EXTRA = "buid";
    public static final String DISPLAY_NAME_EXTRA = "display_name";
    public static final String IS_BLOCKED_EXTRA = "is_blocked";
    public static final String KEY_EXTRA = "key";
    public static final int RESULT_DELETED = 321;
    public static final int DELETE_REQUEST_CODE = 123;
    private boolean reportDisplay;
    private boolean blockDisplay;
    private boolean deleteDisplay;
    private String buid;
    private String displayName;
    private boolean isBlocked;
    private String key;
    private LinearLayout linearLayout;

    private void setupBlockButton() {
        int text = R.string.menu_block_friend;
        if (isBlocked) text = R.string.menu_unblock_friend;
        setupButton(blockDisplay, text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IWILOG.i("RBD", "uid: " + IWI.accounts.getIwiAccountUid());
                IWILOG.i("RBD", "buid: " + buid);
                Buddy buddy = IWI.buddyList.getBuddy(key);
                // Friends holds no group members; a member is blocked as the account it is.
                if (buddy == null && Util.isGroupMember(buid)) {
                    Buddy member = new Buddy(key);
                    buddy = new Buddy(member.account_uid, member.proto, member.getGroupMemberBuid());
                }
                if (isBlocked) IWI.buddyList.unblockBuddy(buddy);
                else
                    IWI.buddyList.blockBuddy(buddy);
                finish();
            }
        });
    }

    private void setupButton(boolean show, int text, View.OnClickListener listener) {
        if (show) {
            Button button = new Button(this);
            button.setText(getResources().getString(text));
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()), 0, 0);
            linearLayout.addView(button, params);
            button.setOnClickListener(listener);
        }
    }

    private void setupButtons() {
        setupReportButton();
        setupDeleteButton();
        setupBlockButton();
    }

    private void setupDeleteButton() {
        setupButton(deleteDisplay, R.string.delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Buddy buddy = IWI.buddyList.getBuddy(key);
                Util.deleteContact(ReportBlockDeletePicker.this, buddy, true);

            }
        });
    }

    private void setupReportButton() {
        setupButton(reportDisplay, R.string.report, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReportBlockDeletePicker.this, ReportActivity.class);
                intent.putExtra(ReportActivity.UID_EXTRA, IWI.accounts.getIwiAccountUid());
                intent.putExtra(ReportActivity.XUID_EXTRA, buid);
                intent.putExtra(ReportActivity.DISPLAY_NAME_EXTRA, displayName);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_block_delete_picker);
        reportDisplay = getIntent().getBooleanExtra(REPORT_EXTRA, false);
        blockDisplay = getIntent().getBooleanExtra(BLOCK_EXTRA, false);
        deleteDisplay = getIntent().getBooleanExtra(DELETE_EXTRA, false);
        buid = getIntent().getStringExtra(BUID_EXTRA);
        displayName = getIntent().getStringExtra(DISPLAY_NAME_EXTRA);
        isBlocked = getIntent().getBooleanExtra(IS_BLOCKED_EXTRA, false);
        key = getIntent().getStringExtra(KEY_EXTRA);
        linearLayout = (LinearLayout) findViewById(R.id.view);
        setTitle(displayName);
        setupButtons();
    }
}
