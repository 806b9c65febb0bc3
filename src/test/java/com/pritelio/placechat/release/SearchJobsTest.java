/*
 * Checks search on the friends and places tabs. Three people are created near the test location
 * before the app starts signed in; then each options dialog is filled and confirmed, and
 * waitForNames polls the visible list until it holds the expected comma-joined names. The
 * Callables fetch the current list view afresh on every poll rather than holding one ListView.
 */
package com.pritelio.placechat.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.pritelio.placechat.release.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Searching people and places, with the options dialogs. */
public class SearchJobsTest extends AppRun {

    @Test
    public void searchFindsPeopleAndPlacesByNameWithTheChosenOptions() throws Exception {
        // 0.001 and 0.002 degrees of latitude put these people roughly 110 m and 220 m north of
        // the test location.
        server.getState().createUser("Bob", "male", LAT + 0.001, LON);
        server.getState().createUser("Bea", "female", LAT + 0.001, LON);
        server.getState().createUser("Cat", "female", LAT + 0.002, LON);
        final MainActivity main = homeLoaded(startWithStoredKey("Ann"));
        EditText field = (EditText) main.findViewById(R.id.friends_search_field);

        openTab(main, R.id.btnFriends, "friends_state");
        Callable<ListView> people = new Callable<ListView>() {
            public ListView call() {
                return main.allFriends.getCurrentListView();
            }
        };
        waitForNames("all people", people, "Bea,Bob,Cat");
        click(main, R.id.btnSearch);
        Dialog options = ShadowDialog.getLatestDialog();
        assertTrue(options.isShowing());
        ((CheckBox) options.findViewById(R.id.sex_parameter_switch)).setChecked(true);
        ((RadioButton) options.findViewById(R.id.search_paramaters_sex_female_rb)).setChecked(true);
        options.findViewById(R.id.okSearchButton).performClick();
        // Confirming the women-only option drops Bob.
        waitForNames("the women", people, "Bea,Cat");
        field.setText("Bea");
        // The typed text narrows the filtered list further, down to the one match.
        waitForNames("Bea", people, "Bea");
        // Leaving the search brings the people list back.
        click(main, R.id.btnSearch);
        waitForNames("all people again", people, "Bea,Bob,Cat");

        openTab(main, R.id.btnPlaces, "places");
        Callable<ListView> places = new Callable<ListView>() {
            public ListView call() {
                return main.geoChats.getCurrentListView();
            }
        };
        click(main, R.id.btnSearch);
        options = ShadowDialog.getLatestDialog();
        assertTrue(options.isShowing());
        Spinner category = (Spinner) options.findViewById(R.id.search_paramaters_all_category);
        // The Parks index is found by the spinner's item text. It stays -1 if no item matches,
        // which the assertion below rejects.
        int parks = -1;
        for (int i = 0; i < category.getCount(); i++) {
            if ("Parks".equals(category.getItemAtPosition(i))) parks = i;
        }
        assertTrue("no parks category in the dialog", parks >= 0);
        category.setSelection(parks);
        options.findViewById(R.id.okSearchButton).performClick();
        waitForNames("the parks", places, "Green Hill Park");
        // The chosen category is echoed on the main screen.
        assertEquals("Parks", ((TextView) main.findViewById(R.id.search_parameters_category)).getText().toString());
        field.setText("caf");
        // "caf" with the Parks category leaves an empty list, expected as "".
        waitForNames("no park named caf", places, "");
    }
}
