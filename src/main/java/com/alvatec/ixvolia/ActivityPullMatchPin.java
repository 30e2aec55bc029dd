/*
 * Asks for a match PIN and returns it to the calling activity together with the state of a check
 * box. Pressing Enter, Done or Go in the field, or the download control, calls onDownloadClick. A
 * blank PIN is refused with a toast; otherwise the activity sets RESULT_OK with the extras
 * "matchPin" and "matchCurrent" and finishes.
 */
package com.alvatec.ixvolia;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.base.AccessGate;

import app.res.ViewIds;

import app.util.StringUtils;

public class ActivityPullMatchPin extends AppCompatActivity {
  public EditText pinEdit;

  @Override
  public void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);
    setContentView(R.layout.pull_matches_pin);
    setSupportActionBar(findViewById(ViewIds.toolbar));
    // When access is blocked, the PIN field is never wired, so the editor listener is not set.
    if (AccessGate.isBlocked(getApplication())) {
      return;
    }

    ActionBar actionBar = getSupportActionBar();
    actionBar.setTitle(R.string.match_registration_title);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowHomeEnabled(true);

    pinEdit = findViewById(ViewIds.matchPin);
    pinEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Fires on a hardware Enter key or the keyboard's Done or Go action; returning false lets
        // the editor still run its default handling.
        if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE) || actionId == EditorInfo.IME_ACTION_GO)) {
          onDownloadClick(pinEdit);
        }
        return false;
      }
    });
  }

  /**
   * A blank PIN only shows a toast and keeps the screen open, so the caller gets no result yet.
   */
  public void onDownloadClick(View v) {
    String pin = pinEdit.getText().toString();
    if (StringUtils.isBlank(pin)) {
      Toast.makeText(this, R.string.match_registration_pin_required, Toast.LENGTH_LONG).show();
      return;
    }

    Intent data = new Intent();
    data.putExtra("matchPin", pin);
    CheckBox currentCheckBox = findViewById(ViewIds.matchPinCurrent);
    data.putExtra("matchCurrent", currentCheckBox.isChecked());
    setResult(RESULT_OK, data);
    finish();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
    }

    return false;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reapplies the current configuration on each resume before the device info is shown.
    onConfigurationChanged(getResources().getConfiguration());
    ((AccessGate)getApplication()).showDeviceInfo(findViewById(ViewIds.deviceSyncCode), findViewById(ViewIds.deviceSSID));
  }
}
