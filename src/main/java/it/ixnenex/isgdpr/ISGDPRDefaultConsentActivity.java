/*
 * Hosts an ISGdprConsentLayout, configures it from the url, redirect, fromSettings and appPrice
 * extras, and acts as its listener. Each outcome finishes the activity with a "result" extra:
 * close returns RESULT_CANCELED, while denied, buy and granted return RESULT_OK.
 */
package it.ixnenex.isgdpr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity che mostra la pagina di consenso e restituisce il risultato al chiamante tramite Intent.
 * <p>
 * Istanziare come normale activity passando i seguenti extra:<br>
 * - url<br>
 * - redirect<br>
 * - fromSettings<br>
 * - appPrice
 */
public class ISGDPRDefaultConsentActivity  extends AppCompatActivity implements ISGdprConsentLayout.ConsentListener {
    private ISGdprConsentLayout consentLayout;

    @Override
    public void onClose()
    {
        Intent intent = new Intent();
        intent.putExtra("result", "close");
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void onDenied()
    {
        Intent intent = new Intent();
        intent.putExtra("result", "denied");
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBuy()
    {
        Intent intent = new Intent();
        intent.putExtra("result", "buy");
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onGranted()
    {
        Intent intent = new Intent();
        intent.putExtra("result", "granted");
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back does not close the screen; it ends only through one of the
        // listener callbacks.
        Toast.makeText(this, StringResourceIds.select_an_option, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Any exception, including a missing layout or the one loadConsentPage throws when url or
        // redirect is absent, ends the activity as a close.
        try {
            super.onCreate(savedInstanceState);
            setContentView(LayoutResources.default_activity_consent_layout);
            consentLayout = (ISGdprConsentLayout)findViewById(ResourceIds.is_consent_component);
            consentLayout.setUrlToLoad(getIntent().getStringExtra("url"));
            consentLayout.setRedirectUrl(getIntent().getStringExtra("redirect"));
            // The layout ignores this value.
            consentLayout.setFromSettings(getIntent().getBooleanExtra("fromSettings",false));
            consentLayout.setPriceApp(getIntent().getStringExtra("appPrice"));
            // The listener is set before loading because a failed page load calls
            // listener.onClose.
            consentLayout.setListener(this);
            consentLayout.loadConsentPage();
        } catch (Exception e) {
            e.printStackTrace();
            onClose();
        }
    }

}
