/*
 * Shows the privacy text and a sign-up button that stays disabled until the agreement box is
 * checked. Sign-up opens SignUp with request code 7. When that returns RESULT_OK, this screen
 * passes RESULT_OK on to its own caller and closes.
 */
package com.lanvolio.unixbased.scene.online;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.common.UiUtils;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.utils.BaseActivity;

public class Privacy extends BaseActivity
{
    /**
     * Kept as a field because the checkbox listener enables and disables it.
     */
    private Button signUpButton;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the result of SignUp, started with request code 7, is handled; any other result
        // code leaves this screen open.
        if (requestCode != 7)
        {
            return;
        }

        if (resultCode == RESULT_OK)
        {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_privacy);

        UiUtils.setupWindow(this);
        UiUtils.setStatusBarColor(this, R.color.indicator_color_light);

        TextView title = findViewById(R.id.title_text);
        title.setText(Localization.translate("l10n_privacy_title"));

        ImageButton backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        CheckBox agreeCheckbox = findViewById(R.id.agree_checkbox);
        agreeCheckbox.setText(Localization.translate("l10n_agree_privacy"));
        // The listener refers to signUpButton before it is assigned below; this works because it
        // only runs on later taps.
        agreeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                signUpButton.setEnabled(isChecked);
            }
        });

        TextView privacyText = findViewById(R.id.privacy_text);
        // The app name from resources is formatted into the translated privacy text.
        privacyText.setText(Localization.format("l10n_privacy_text", getString(R.string.app_name)));

        signUpButton = findViewById(R.id.sign_up_btn);
        signUpButton.setText(Localization.translate("l10n_sign_up"));
        // Starts disabled to match the unchecked agreement box.
        signUpButton.setEnabled(false);
        signUpButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getBaseContext(), SignUp.class);
                startActivityForResult(intent, 7);
            }
        });
    }
}
