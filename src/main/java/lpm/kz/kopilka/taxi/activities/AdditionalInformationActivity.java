/*
 * Collects house, building and entrance details for a pickup point chosen on the map and forwards
 * everything to MakeOrderActivity. The address text and coordinates come from the launching intent
 * and are shown at once. On confirm, each non-empty trimmed field is appended to the address with
 * its label, and the comment and the unchanged coordinates are passed on.
 */
package lpm.kz.kopilka.taxi.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import lpm.kz.kopilka.R;

public class AdditionalInformationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taxi_activity_additional_information);

        final EditText editTextHome = (EditText) findViewById(R.id.editTextHome);
        final EditText editTextHousing = (EditText) findViewById(R.id.editTextHousing);
        final EditText editTextPorch = (EditText) findViewById(R.id.editTextPorch);
        final EditText editTextAdditionalInfo = (EditText) findViewById(R.id.editTextAdditionalInformation);

        final String address = getIntent().getStringExtra("source");
        // A missing coordinate arrives as 0.0, which MakeOrderActivity treats as not set.
        final double lat = getIntent().getDoubleExtra("source_lat", 0.0);
        final double lon = getIntent().getDoubleExtra("source_lon", 0.0);

        ((TextView) findViewById(R.id.textViewLocation)).setText(address);

        findViewById(R.id.imageViewConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AdditionalInformationActivity.this, MakeOrderActivity.class);
                // Empty or blank fields add nothing, so address "X" with home "5", building empty
                // and entrance "2" becomes "X, дом 5, подъезд 2".
                intent.putExtra("source", address
                                + (editTextHome.getText().toString().trim().isEmpty() ? "" : ", дом " + editTextHome.getText().toString().trim())
                                + (editTextHousing.getText().toString().trim().isEmpty() ? "" : ", корпус " + editTextHousing.getText().toString().trim())
                                + (editTextPorch.getText().toString().trim().isEmpty() ? "" : ", подъезд " + editTextPorch.getText().toString().trim())
                );
                intent.putExtra("comment", editTextAdditionalInfo.getText().toString().trim());
                intent.putExtra("source_lat", lat);
                intent.putExtra("source_lon", lon);
                startActivity(intent);
                overridePendingTransition(R.anim.enter_rtl, R.anim.exit_rtl);
                // Finishing here means that going back from the order screen skips this screen.
                finish();
            }
        });

        findViewById(R.id.imageViewBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

}
