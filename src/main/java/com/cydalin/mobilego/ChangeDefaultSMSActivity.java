package com.cydalin.mobilego;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.os.Bundle;

/**
 * Requests the SMS role and passes the user's answer back as this activity's own result.
 */
public class ChangeDefaultSMSActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // RoleManager exists only from API 29. On failure the error is printed and the activity
        // stays open.
        try {
            //ask the user for the SMS role
            startActivityForResult(
                    getSystemService(RoleManager.class).createRequestRoleIntent(
                            RoleManager.ROLE_SMS),100);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // The result code is passed through unchanged for any request code.
            setResult(resultCode);
            finish();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
