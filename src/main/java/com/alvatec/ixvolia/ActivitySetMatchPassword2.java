/*
 * Asks for a password twice and returns it to the caller. The caller must pass a string resource
 * in the "title" extra, and may pass a "message" resource and a "password" to prefill both fields.
 * A checkbox switches both fields between masked and plain text. Submit returns RESULT_OK with the
 * entered text in "password" only when both fields match; a mismatch shows an error dialog
 * instead.
 */
package com.alvatec.ixvolia;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.util.StringUtils;

import app.base.AccessGate;
import app.base.Dialogs;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

public class ActivitySetMatchPassword2 extends AppCompatActivity
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.setpassword);
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    
    if(AccessGate.isBlocked(getApplication())) return;
    
    // The title is a string resource id; 0, the default when the extra is absent, closes the
    // screen at once.
    int title = getIntent().getIntExtra("title", 0);

    if(title == 0)
    {
      finish();
      return;
    }

    ActionBar ab = getSupportActionBar();
    ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
    ab.setTitle(title);
    ab.setDisplayHomeAsUpEnabled(true);
    ab.setDisplayShowHomeEnabled(true);
    
    int message = getIntent().getIntExtra("message", 0);

    // The message row is shown only when a non-zero resource id is given.
    if(message != 0)
    {
      TextView field = (TextView) findViewById(R.id.message);
      field.setText(message);
      field.setVisibility(View.VISIBLE);
    }
    
    final EditText passwordEdit = (EditText) findViewById(R.id.password);
    final EditText confirmEdit = (EditText) findViewById(R.id.confirm);

    // Both fields start masked, matching the unchecked show-password box.
    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
    confirmEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());

    Intent intent = getIntent();
    String passwordLoc = intent.getStringExtra("password");

    // A blank prefill leaves both fields empty, so the user must type the password in each.
    if(!StringUtils.isBlank(passwordLoc))
    {
      passwordEdit.setText(passwordLoc);
      confirmEdit.setText(passwordLoc);
    }

    CheckBox checkBox = (CheckBox) findViewById(R.id.showPassword);
    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton arg0, boolean isChecked)
      {
        if(isChecked)
        {
          // Changing the transformation method can move the cursor, so each field's selection is
          // read first and restored after.
          int start = passwordEdit.getSelectionStart();
          int end = passwordEdit.getSelectionEnd();
          passwordEdit.setTransformationMethod(null);
          passwordEdit.setSelection(start, end);

          start = confirmEdit.getSelectionStart();
          end = confirmEdit.getSelectionEnd();
          confirmEdit.setTransformationMethod(null);
          confirmEdit.setSelection(start, end);
        }
        else
        {
          int start = passwordEdit.getSelectionStart();
          int end = passwordEdit.getSelectionEnd();
          passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
          passwordEdit.setSelection(start, end);

          start = confirmEdit.getSelectionStart();
          end = confirmEdit.getSelectionEnd();
          confirmEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
          confirmEdit.setSelection(start, end);
        }
      }
    });

    View submit = this.findViewById(R.id.submit);
    submit.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        String password = passwordEdit.getText().toString();
        String password2 = confirmEdit.getText().toString();

        // Only exact equality counts; two empty fields match and return an empty password.
        if(!password.equals(password2))
        {
          Dialogs.showInfoThenFinish(ActivitySetMatchPassword2.this, R.string.dialogs_error, R.string.match_passwords_dont_match, false);
        }
        else
        {
          Intent i = new Intent();
          i.putExtra("password", password);
          setResult(RESULT_OK, i);
          finish();
        }
      }
    });
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Up closes without setting a result, so the caller receives RESULT_CANCELED.
    if(item.getItemId() == android.R.id.home)
    {
      finish();
      return true;
    }
    
    return false;
  }
}
