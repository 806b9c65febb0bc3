/*
 * Manages a three-button selector above a rooms list, with one button each for the all, geo and
 * TaT filters. Each click first marks its own button as the only selected one, then passes the
 * same int code to Rooms.update, so the highlighted button and the code sent to rooms stay in
 * step. Selection starts on all rooms.
 */
package com.pritelio.placechat.release.views;

import android.view.View;
import android.widget.Button;

import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.adapters.FontAdapter;

public class SubTabRooms extends AbstractSubTab {
    /**
     * The buttons' selected state and Rooms.update share these int codes, and the codes must stay
     * distinct so that updateButtons picks a single branch.
     */
    private static final int ALL_STATE = 1;
    private static final int GEO_STATE = 2;
    private static final int TAT_STATE = 3;

    public int state = ALL_STATE;

    /**
     * These initializers run after the super(...) call returns and before the constructor body, so
     * the lookups depend on what the superclass constructor has set up.
     */
    private Button buttonAllRooms = (Button) findViewById(R.id.tabRoomsAll);
    private Button buttonGeoRooms = (Button) findViewById(R.id.tabGeoRooms);
    private Button buttonTaTRooms = (Button) findViewById(R.id.tabTaTRooms);

    public SubTabRooms(final MainActivity context, final Rooms rooms) {
        super(context, rooms, 3, R.layout.rooms_header_layout, R.id.all_rooms_header, R.id.rlTabGroupChats);

        FontAdapter.setupTextView(buttonAllRooms, "fonts/gothic.ttf");
        FontAdapter.setupTextView(buttonGeoRooms, "fonts/gothic.ttf");
        FontAdapter.setupTextView(buttonTaTRooms, "fonts/gothic.ttf");

        // All rooms starts selected, matching the initial ALL_STATE.
        buttonAllRooms.setSelected(true);

        buttonAllRooms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateButtons(ALL_STATE);
                rooms.update(ALL_STATE);
            }
        });

        buttonGeoRooms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateButtons(GEO_STATE);
                rooms.update(GEO_STATE);
            }
        });
        buttonTaTRooms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateButtons(TAT_STATE);
                rooms.update(TAT_STATE);
            }
        });
    }

    /**
     * Selects exactly one of the three buttons for codes 1 to 3; any other value matches no case
     * and leaves the selection as it was.
     */
    private void updateButtons(int state) {
        switch (state) {
            case ALL_STATE:
                buttonAllRooms.setSelected(true);
                buttonGeoRooms.setSelected(false);
                buttonTaTRooms.setSelected(false);
                break;
            case GEO_STATE:
                buttonAllRooms.setSelected(false);
                buttonGeoRooms.setSelected(true);
                buttonTaTRooms.setSelected(false);
                break;
            case TAT_STATE:
                buttonAllRooms.setSelected(false);
                buttonGeoRooms.setSelected(false);
                buttonTaTRooms.setSelected(true);
                break;
        }
    }
}
