/*
 * Screen offering four network screens for inviting friends. onCreate reads two intent extras: the
 * place the invite came from, which is passed on to every network screen, and a flag that switches
 * to a reward mode with other texts and visible reward images. In reward mode each button starts
 * its network screen for a result under its own request code. onActivityResult then turns a
 * successful result into a short network tag, returns it to the caller and finishes. In normal
 * mode the screens are only started, and nothing comes back.
 */
package com.pritelio.placechat.release.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.adapters.FontAdapter;

public class AddFriendsActivity extends PlacechatNoServiceNeededActivity {

    public static final String SCREEN_NAME = "Friends_Add";
    /**
     * Distinct request codes let onActivityResult tell which screen answered: 21 maps to fb, 22 to
     * vk, 23 to tw and 24 to gp.
     */
    private static final int VIRALITY_REQ_CODE_FB = 21;
    private static final int VIRALITY_REQ_CODE_VK = 22;
    private static final int VIRALITY_REQ_CODE_TW = 23;
    private static final int VIRALITY_REQ_CODE_GP = 24;
    /**
     * Holds this activity so the click listeners can start screens from it; it is set in onCreate
     * before any listener is attached.
     */
    private AddFriendsActivity activity;
    private ImageButton buttonBack;
    private boolean isForCredits = false;
    /**
     * Stays empty unless the intent supplies a non-empty place, and is forwarded unchanged to
     * every network screen.
     */
    private String fromWhichPlace = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_friends_activity);

        Intent startingIntent = getIntent();
        // With no intent, both defaults stay in place: no source place and normal mode.
        if (startingIntent != null) {
            String fromWhere = startingIntent.getStringExtra("invite_from_which_place");
            if (fromWhere != null && !fromWhere.contentEquals("")) {
                fromWhichPlace = fromWhere;
            }

            // Only the presence of the extra is checked, so even an extra set to false turns on
            // reward mode.
            if (startingIntent.hasExtra("send_rquest_for_hearts")) {
                isForCredits = true;
            }
        }

        TextView AddFriendsText = (TextView) findViewById(R.id.AddFriendsText);
        TextView tvTitleAddFriends = (TextView) findViewById(R.id.tvTitleAddFriends);
        buttonBack = (ImageButton) findViewById(R.id.add_friends_button_back);
        buttonBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // setupTextView hands back the view it styled, so the four buttons are styled and cast
        // back to Button in a single step.
        FontAdapter.setupTextView((TextView) findViewById(R.id.AddFriendsText), "fonts/gothic.ttf");
        FontAdapter.setupTextView((TextView) findViewById(R.id.tvTitleAddFriends), "fonts/gothic.ttf");
        Button btnAddVK = (Button) FontAdapter.setupTextView((Button) findViewById(R.id.btnAddFriendsVK_Act), "fonts/gothic.ttf");
        Button btnAddFB = (Button) FontAdapter.setupTextView((Button) findViewById(R.id.btnAddFriendsFB_Act), "fonts/gothic.ttf");
        Button btnAddTW = (Button) FontAdapter.setupTextView((Button) findViewById(R.id.btnAddFriendsTW_Act), "fonts/gothic.ttf");
        Button btnAddGP = (Button) FontAdapter.setupTextView((Button) findViewById(R.id.btnAddFriendsGP_Act), "fonts/gothic.ttf");

        // The labels are HTML strings, so Html.fromHtml renders their markup instead of showing
        // tags.
        btnAddVK.setText(Html.fromHtml(getString(R.string.BTN_ADD_FRIENDS_VK)));
        btnAddFB.setText(Html.fromHtml(getString(R.string.BTN_ADD_FRIENDS_FB)));
        btnAddTW.setText(Html.fromHtml(getString(R.string.BTN_ADD_FRIENDS_TW)));
        btnAddGP.setText(Html.fromHtml(getString(R.string.BTN_ADD_FRIENDS_GP)));

        activity = this;

        // Reward mode swaps the title and body text and shows the four reward images. Normal mode
        // uses GONE, so the hidden images take no layout space.
        if (isForCredits) {
            AddFriendsText.setText(Html.fromHtml(getString(R.string.TEXT_ADD_SOCFRIENDS_FOR_CREDITS)));
            tvTitleAddFriends.setText(getString(R.string.INVITE_FRIENDS_FOR_COINS));
            findViewById(R.id.image_reward_1).setVisibility(View.VISIBLE);
            findViewById(R.id.image_reward_2).setVisibility(View.VISIBLE);
            findViewById(R.id.image_reward_3).setVisibility(View.VISIBLE);
            findViewById(R.id.image_reward_4).setVisibility(View.VISIBLE);
        } else {
            AddFriendsText.setText(Html.fromHtml(getString(R.string.TEXT_ADD_SOCFRIENDS)));
            tvTitleAddFriends.setText(getString(R.string.FRIENDS));
            findViewById(R.id.image_reward_1).setVisibility(View.GONE);
            findViewById(R.id.image_reward_2).setVisibility(View.GONE);
            findViewById(R.id.image_reward_3).setVisibility(View.GONE);
            findViewById(R.id.image_reward_4).setVisibility(View.GONE);
        }

        // The FB screen gets "Action" with a capital A and the value Friends. The other three
        // screens get "action" set to action_notify_people.
        btnAddFB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, LoginFBActivity.class);
                i.putExtra("Action", "Friends");
                i.putExtra("invite_from_which_place", fromWhichPlace);
                if (isForCredits) {
                    activity.startActivityForResult(i, VIRALITY_REQ_CODE_FB);
                } else
                    activity.startActivity(i);
            }
        });

        // Only the VK screen gets request_for_credits, and only in reward mode.
        btnAddVK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(AddFriendsActivity.this, LoginVKnewActivity.class);
                i.putExtra("action", "action_notify_people");
                i.putExtra("invite_from_which_place", fromWhichPlace);
                if (isForCredits) {
                    i.putExtra("request_for_credits", true);
                    activity.startActivityForResult(i, VIRALITY_REQ_CODE_VK);
                } else
                    activity.startActivity(i);
            }
        });

        // The TW screen always receives req_for_credits as true or false, on top of the choice
        // between startActivityForResult and startActivity.
        btnAddTW.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(AddFriendsActivity.this, TwitterActivity.class);
                i.putExtra("action", "action_notify_people");
                i.putExtra("req_for_credits", isForCredits);
                i.putExtra("invite_from_which_place", fromWhichPlace);
                if (isForCredits) {
                    activity.startActivityForResult(i, VIRALITY_REQ_CODE_TW);
                } else
                    activity.startActivity(i);
            }
        });

        btnAddGP.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(AddFriendsActivity.this, GooglePlusActivity.class);
                i.putExtra("action", "action_notify_people");
                i.putExtra("invite_from_which_place", fromWhichPlace);
                if (isForCredits) {
                    activity.startActivityForResult(i, VIRALITY_REQ_CODE_GP);
                } else
                    activity.startActivity(i);
            }
        });
    }

    /**
     * Only RESULT_OK under one of the four codes returns to the caller: it sets social_net_flag to
     * the network tag and closes this screen. Any other result, such as a cancel, leaves this
     * screen open so another network can be tried.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VIRALITY_REQ_CODE_FB && resultCode == RESULT_OK) {
            setResult(RESULT_OK,
                    new Intent().putExtra("social_net_flag", "fb"));
            finish();
        } else if (requestCode == VIRALITY_REQ_CODE_VK && resultCode == RESULT_OK) {
            setResult(RESULT_OK,
                    new Intent().putExtra("social_net_flag", "vk"));
            finish();
        } else if (requestCode == VIRALITY_REQ_CODE_TW && resultCode == RESULT_OK) {
            setResult(RESULT_OK,
                    new Intent().putExtra("social_net_flag", "tw"));
            finish();
        } else if (requestCode == VIRALITY_REQ_CODE_GP && resultCode == RESULT_OK) {
            setResult(RESULT_OK,
                    new Intent().putExtra("social_net_flag", "gp"));
            finish();
        }
    }

    @Override
    protected String getActName() {
        return "ADD FRIENDS ACTIVITY";
    }
}
