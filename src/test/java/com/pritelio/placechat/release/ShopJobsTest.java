/*
 * Tests buying: hearts through the billing purchase flow, the viral offer that adds hearts once
 * after a Facebook invite, and sticker sets paid from the heart balance. The server's user ann is
 * captured by openShop or by the sticker test, and its likeBalance and owned fields are read
 * directly. The static billing and Facebook fields are set inside tests and reset after each one,
 * so one test's purchases or account do not carry into the next.
 */
package com.pritelio.placechat.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.facebook.FacebookSdk;
import com.pritelio.placechat.release.activities.AddFriendsActivity;
import com.pritelio.placechat.release.activities.MainActivity;
import com.pritelio.placechat.release.activities.ShopCredits;
import com.pritelio.placechat.release.activities.ShowCaseActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import placechat.server.PlaceChatState;

/** Hearts bought in the shop through the store's billing, the viral offer, and sticker sets bought with hearts. */
public class ShopJobsTest extends AppRun {

    /**
     * The server's user, assigned before any waitServerBalance call reads it.
     */
    private PlaceChatState.User ann;

    @After
    public void storeAnswersUnpaidAgain() {
        // These fields are static and outlive a test, so they are put back to unpaid, empty and
        // signed out here.
        BillingServiceStandIn.paid = false;
        BillingServiceStandIn.purchases.clear();
        FacebookSdk.account = null;
        FacebookSdk.sentInvites.clear();
    }

    @Test
    public void heartsArriveOnlyWhenTheStoreCompletesThePurchase() {
        ShopCredits shop = openShop();
        // While paid is false the store answers with a user cancel, which is shown as a toast.
        click(shop, R.id.rlBtn2Click);
        host.run(1000);
        assertEquals("BILLING_RESPONSE_RESULT_USER_CANCELED", lastToast());
        // Server balance, shown balance and recorded purchases are all unchanged after the cancel.
        assertEquals(PlaceChatState.START_BALANCE, ann.likeBalance);
        assertEquals(String.valueOf(PlaceChatState.START_BALANCE), balanceShown(shop));
        assertTrue(BillingServiceStandIn.purchases.isEmpty());

        BillingServiceStandIn.paid = true;
        click(shop, R.id.rlBtn2Click);
        // A completed purchase of this item adds 10 hearts and records exactly one purchase, with
        // the shop still on top.
        waitServerBalance(PlaceChatState.START_BALANCE + 10);
        assertEquals(1, BillingServiceStandIn.purchases.size());
        assertEquals(shop, host.top());
    }

    @Test
    public void invitingFriendsForTheViralOfferAddsHeartsOnce() {
        FacebookSdk.account = new FacebookSdk.Account("fb-77", "Ann Fb", "female", "01/02/1990");
        ShopCredits shop = openShop();
        // The offer starts enabled.
        assertTrue(shop.findViewById(R.id.imageButton4).isEnabled());
        shop.findViewById(R.id.imageButton4).performClick();
        AddFriendsActivity invite = host.runUntilTop(AddFriendsActivity.class, 5000);
        click(invite, R.id.btnAddFriendsFB_Act);
        // The server balance rises by VIRAL_BONUS after one invite is sent.
        waitServerBalance(PlaceChatState.START_BALANCE + PlaceChatState.VIRAL_BONUS);
        assertEquals(1, FacebookSdk.sentInvites.size());
        assertEquals(shop, host.runUntilTop(ShopCredits.class, 5000));

        // Reopening the shop from the main screen must show the offer disabled, so it cannot pay
        // out twice.
        click(shop, R.id.btnBackFromShowCase);
        final ShopCredits again = openShop(host.runUntilTop(MainActivity.class, 5000));
        runUntil("the viral offer shown as used up", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return !again.findViewById(R.id.imageButton4).isEnabled();
            }
        });
    }

    @Test
    public void stickerSetIsBoughtWithHeartsAndTooFewHeartsOpenTheShop() {
        MainActivity main = startWithStoredKey("Ann");
        waitAuthorized();
        ann = server.getState().findUserByName("Ann");
        tapSideMenuRow(main, "Stickers");
        final ShowCaseActivity showCase = host.runUntilTop(ShowCaseActivity.class, 5000);
        final TextView name = (TextView) showCase.findViewById(R.id.tvProductName);
        runUntil("the sticker sets", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return name.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("Cats", name.getText().toString());
        showCase.findViewById(R.id.btnShowCaseBuy).performClick();
        Dialog buy = ShadowDialog.getLatestDialog();
        // The first set, Cats, costs 5 hearts.
        assertEquals("5", ((TextView) buy.findViewById(R.id.tvHearts10)).getText().toString());
        buy.findViewById(R.id.btnBuySet).performClick();
        runUntil("the set bought", 5000, new Callable<Boolean>() {
            public Boolean call() {
                // Both server ownership and the bill status view are required before the balance
                // is checked.
                return ann.owned.contains("stickers_set_1")
                        && showCase.findViewById(R.id.rlTextBillStatus).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(PlaceChatState.START_BALANCE - 5, ann.likeBalance);

        ((ViewPager) showCase.findViewById(R.id.pager)).setCurrentItem(2);
        host.run(500);
        assertEquals("City", name.getText().toString());
        showCase.findViewById(R.id.btnShowCaseBuy).performClick();
        Dialog notEnough = ShadowDialog.getLatestDialog();
        // With 15 needed and 5 shown as available, the dialog's button opens the shop instead of
        // buying.
        assertEquals("15", ((TextView) notEnough.findViewById(R.id.credits_needed)).getText().toString());
        assertEquals("5", ((TextView) notEnough.findViewById(R.id.for_you_available_count)).getText().toString());
        notEnough.findViewById(R.id.btnBuySet).performClick();
        host.runUntilTop(ShopCredits.class, 5000);
        // Nothing is bought, and the balance stays at START_BALANCE - 5.
        assertFalse(ann.owned.contains("stickers_set_3"));
        assertEquals(PlaceChatState.START_BALANCE - 5, ann.likeBalance);
    }

    private ShopCredits openShop() {
        MainActivity main = startWithStoredKey("Ann");
        waitAuthorized();
        ann = server.getState().findUserByName("Ann");
        return openShop(main);
    }

    /** The side menu's shop row, then the wait for the store's offers and the server's product list. */
    private ShopCredits openShop(MainActivity main) {
        // The shop is reached through the side menu row with this text.
        tapSideMenuRow(main, "Hearts shop");
        final ShopCredits shop = host.runUntilTop(ShopCredits.class, 5000);
        runUntil("the store's offers on screen", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return shop.findViewById(R.id.rlShowCase).getVisibility() == View.VISIBLE;
            }
        });
        // After the offers show, an extra second is given for the server's product list.
        host.run(1000);
        return shop;
    }

    private void waitServerBalance(final int hearts) {
        runUntil(hearts + " hearts on the server", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // Polls the server's user object directly, not the number shown on screen.
                return ann.likeBalance == hearts;
            }
        });
    }

    private static String balanceShown(ShopCredits shop) {
        return ((TextView) shop.findViewById(R.id.tvHeartsAvailableCount)).getText().toString();
    }
}
