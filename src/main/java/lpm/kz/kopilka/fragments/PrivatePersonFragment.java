/*
 * Shows a spinner with one fixed choice and a button that opens the purchases screen, adding the
 * step to the back stack so Back returns here.
 */
package lpm.kz.kopilka.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import lpm.kz.kopilka.R;

public class PrivatePersonFragment extends Fragment {


    /**
     * The spinner's only entry, so selection 0 is the only value it can hold.
     */
    private String[] person = {"Частное лицо"};

    public PrivatePersonFragment(){
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_private_person, container, false);

        // spinner_text styles the closed spinner; the dropdown rows use the platform's simple
        // dropdown layout.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_text, person);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Button furtherBtn = (Button)view.findViewById(R.id.furtherBtn);

        Spinner spiner2 = (Spinner) view.findViewById(R.id.spinnerPerson);
        spiner2.setAdapter(adapter);

        spiner2.setPrompt("City");
        spiner2.setSelection(0);
        spiner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        furtherBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppCompatActivity)getActivity()).getSupportFragmentManager().beginTransaction()
                        .addToBackStack(null)
                        .replace(R.id.frameLayout, new PurchasesFragment())
                        .commit();
            }
        });

        return view;
    }
}
