/*
 * Runs a sticker shop screen that fills itself from a server product list and sells sticker sets
 * for in-app credits. onCreate wires the views and click and page listeners, then shows a wait
 * view. Once the service reports a server connection, a product list is requested.
 * LocalEventReceiver stores the sticker items in jProducts and calls startShowCase, which builds
 * the icon pager, shows the chosen product's text and loads its screenshot on a background thread.
 * The buy flow compares the session credit balance with the product price, sends a credit
 * transaction, and marks the product bought when the credit_transaction broadcast reports success.
 * jProducts and currentProductNum are shared by the pager listener, the buy handlers and the
 * receiver.
 */
package com.pritelio.placechat.release.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pritelio.placechat.release.AnalyticsUtils;
import com.pritelio.placechat.release.R;
import com.pritelio.placechat.release.adapters.FontAdapter;
import com.pritelio.placechat.release.adapters.SettingsAdapter;
import com.pritelio.placechat.release.models.SessionData;
import com.pritelio.placechat.release.views.WaitView;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowCaseActivity extends PlacechatActivity {

    /**
     * onResume appends fromWhat to this name, so a launch with FROM_WHAT set to "_Chat" reports
     * "Shop_Stickers_Chat".
     */
    private static final String SCREEN_NAME = "Shop_Stickers";

    public static final String CHAT = "_Chat";
    public static final String MENU = "_Menu";
    /**
     * Intent extra key read in onCreate; its string value becomes fromWhat.
     */
    public static final String FROM_WHAT = "from_what";

    private Context context;
    private WaitView waitView;

    private ListView lvProductImage;
    private ViewPager pager;
    private ImageView ivProductImage;
    private TextView tvProductName;
    private TextView tvProductDescription;
    private TextView labelBuyFor;
    private TextView tvShowCaseWindowLabel;

    private RelativeLayout rlTextBillStatus;
    private TextView tvBillStatusOk;

    private RelativeLayout rlNotAvailable;
    private Button btnGoBack;

    private RelativeLayout btnShowCaseBuy;

    /**
     * Sticker product objects, indexed the same way as the pager pages. Entries are appended on
     * each productList event and are not cleared anywhere in this class.
     */
    private JSONArray jProducts = new JSONArray();

    private MyPagerAdapter pagerAdapter;

    private ImageButton btnBackFromShowCase;

    private LayoutInflater inflater;

    /**
     * Index into jProducts and the pager. onPageSelected updates it, and the buy handlers and the
     * receiver read it.
     */
    private int currentProductNum = 0;

    /**
     * Stays empty when no FROM_WHAT extra is passed, so the plain screen name is reported.
     */
    private String fromWhat = "";

    /**
     * Handed to the base class through getOnlineServiceReciever; it handles the productList and
     * credit_transaction events.
     */
    private LocalEventReceiver eventReceiver = new LocalEventReceiver();

    /**
     * File names inside each product's folder: download dir + "/" + productId + "/" + file name.
     */
    private String FILENAME_ICON = "prodicon.png";
    private String FILENAME_SCREEN = "prodscreen.png";

    /**
     * Fade duration in milliseconds for the pager icons and the product screenshot.
     */
    private long alphaDuration = 350;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.context = this;

        // Extras are null when the activity is started without any, so the key lookup is guarded.
        if(getIntent().getExtras() != null) {
            if(getIntent().getExtras().containsKey(FROM_WHAT)){
                fromWhat = getIntent().getExtras().getString(FROM_WHAT);
            }
        }

        // The inflater is needed by setLocalViewsWidgets and setPager, so it is obtained before
        // either runs.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setContentView(R.layout.show_case_activity);

        // Must run before the listeners below, because btnShowCaseBuy, pager and the back buttons
        // are null until it looks them up.
        setLocalViewsWidgets();

        btnShowCaseBuy.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                  try{
                      // Reads the id and price of the product on screen. A missing price defaults
                      // to 0, so any non-negative balance opens the buy dialog. Example: with
                      // price 30 and balance 25, the not-enough dialog opens instead.
                      String id = jProducts.getJSONObject(currentProductNum).optString("productId", "");
                      int price = jProducts.getJSONObject(currentProductNum).optInt("productPriceInCredits", 0);
                      // A product without an id does nothing. An exception, such as a click before
                      // any products arrive, is only printed.
                      if(!id.equals("")) {
                          SessionData session = SessionData.getInstance();
                          int creditBalance = session.getCreditBalance();
                          if(creditBalance >= price){
                              // enough money - show buy dialog
                              prepareBuyDialog(price, creditBalance);
                          }
                          else {
                              prepareNotEnoughCreditsDialog(price, creditBalance);
                          }
                      }
                  }
                  catch (Exception e){
                      e.printStackTrace();
                  }
            }
        });

        //region pager listening changes
        pageListener = new ViewPager.SimpleOnPageChangeListener() {

            // dynamicState mirrors the last scroll state, where 0 means idle. doDisplayImage
            // records a screenshot load postponed until the scroll settles.
            int dynamicState = 0;
            boolean doDisplayImage = false;

            @Override
            public void onPageSelected(int position) {
                // Text updates at once. The screenshot is decoded now only if the pager is idle;
                // otherwise the flag defers it to onPageScrollStateChanged.
                waitView.show();
                currentProductNum = position;
                ivProductImage.setVisibility(View.INVISIBLE);
                displayProduct(currentProductNum);
                if(this.dynamicState == 0){
                    displayProductFromAssets_image(currentProductNum);
                }
                else {
                    this.doDisplayImage = true;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                this.dynamicState = state;
                // When the pager settles to idle, a deferred screenshot load runs once, and the
                // flag is cleared first.
                if(state == 0) {
                    try {
                        if (this.doDisplayImage) {
                            this.doDisplayImage = false;
                            displayProductFromAssets_image(currentProductNum);
                        }
                    }
                    catch (Exception e){}
                }
            }
        };
        //endregion

        pager.setOnPageChangeListener(pageListener);

        btnBackFromShowCase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing waitView makes a pending AsyncBitmapLoader skip its dismiss call after
                // the activity finishes.
                if(waitView != null) {
                    waitView.dismiss();
                    waitView = null;
                }
                finish();
            }
        });

        this.btnGoBack.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(waitView != null) {
                    waitView.dismiss();
                    waitView = null;
                }
                finish();
            }
        });

        // Stays visible until the first screenshot finishes loading in
        // AsyncBitmapLoader.onPostExecute.
        waitView = new WaitView(context);
        waitView.show();
    }

    private void prepareNotEnoughCreditsDialog(int price, int creditBalance){
        // The custom layout is set after show(), and its views are then looked up inside the
        // dialog.
        final AlertDialog dialogNotEnough = new AlertDialog.Builder(this).create();
        dialogNotEnough.show();
        dialogNotEnough.setContentView(R.layout.credits_not_enough_dialog);

        TextView creditsNeeded = (TextView) dialogNotEnough.findViewById(R.id.credits_needed);
        creditsNeeded.setText(String.valueOf(price));
        TextView creditBalanceTV = (TextView) dialogNotEnough.findViewById(R.id.for_you_available_count);
        creditBalanceTV.setText(String.valueOf(creditBalance));
        Button btnCancel = (Button) dialogNotEnough.findViewById(R.id.btnCancel);
        Button btnBuySet = (Button) dialogNotEnough.findViewById(R.id.btnBuySet);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogNotEnough.dismiss();
            }
        });

        btnBuySet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the user to ShopCredits, tagging the source with the from_which extra, and
                // explains why with a toast.
                dialogNotEnough.dismiss();
                AnalyticsUtils.SendCreditsShopEnter(ShowCaseActivity.this, "from_button_buy");
                Intent i = new Intent(ShowCaseActivity.this, ShopCredits.class);
                i.putExtra("from_which", "Shop_Credits_Stickers");
                startActivity(i);
                Toast.makeText(ShowCaseActivity.this, getString(R.string.not_enough_hearts), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * price and creditBalance here only fill the labels. The confirm handler reads the product and
     * balance again when clicked.
     */
    private void prepareBuyDialog(int price, int creditBalance){

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        dialog.setContentView(R.layout.buy_sticker_set_dialog);

        TextView tvDialogLabel = (TextView)dialog.findViewById(R.id.tvDialogLabel);
        Button btnCancel = (Button)dialog.findViewById(R.id.btnCancel);
        Button btnBuySet = (Button)dialog.findViewById(R.id.btnBuySet);
        TextView creditsNeeded = (TextView) dialog.findViewById(R.id.tvHearts10);
        creditsNeeded.setText(String.valueOf(price));
        TextView creditBalanceTV = (TextView) dialog.findViewById(R.id.for_you_available_count);
        creditBalanceTV.setText(String.valueOf(creditBalance));

        FontAdapter.setFontButton(btnCancel, "fonts/gothicb.ttf");
        FontAdapter.setFontButton(btnBuySet, "fonts/gothicb.ttf");

        FontAdapter.setupTextView(tvDialogLabel, "fonts/gothic.ttf");

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnBuySet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Re-reads the current product and session balance at click time rather than using
                // the values captured when the dialog opened.
                try{
                    String id = jProducts.getJSONObject(currentProductNum).optString("productId", "");
                    int price = jProducts.getJSONObject(currentProductNum).optInt("productPriceInCredits", 0);
                    if(!id.equals("")) {
                        SessionData session = SessionData.getInstance();
                        int creditBalance = session.getCreditBalance();
                        if(creditBalance >= price){
                            // Spends credits for this productId. The result arrives later as a
                            // credit_transaction event of type get_sticker_set, handled in
                            // LocalEventReceiver.
                            getOnlineServiceManager().creditTransaction("consume", "get_sticker_set", new JSONObject().put("productId", id));
                        }
                        else {
                            dialog.dismiss();
                        }
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtils.SendScreen(this, SCREEN_NAME + fromWhat);
    }

    /**
     * Shows the wait view, adjusts the icon fades and starts a background decode of the product's
     * screenshot. Errors are swallowed.
     */
    private void displayProductFromAssets_image(int position){
        waitView.show();
        try{
            setActiveIconAlpha(position);
            JSONObject jsonObject = jProducts.getJSONObject(position);
            // For a productId "set1" the path is "set1/prodscreen.png", which the loader resolves
            // under the download directory.
            String path = jsonObject.getString("productId") + "/" + FILENAME_SCREEN;
            AsyncBitmapLoader load = new AsyncBitmapLoader();
            load.execute(path);
        }
        catch (Exception e){}
    }

    /**
     * Fades the selected icon to full opacity and its immediate neighbours to 0.5, matching the
     * starting alpha set in setPager. Pages further away keep their current alpha. At position 0
     * there is no left neighbour, since -1 is not greater than -1.
     */
    private void setActiveIconAlpha(int position){
        View leftOne = null;
        View rightOne = null;

        try{
            ObjectAnimator.ofFloat(pagerAdapter.pages.get(position), "alpha", 1).setDuration(alphaDuration).start();
            if(position - 1 > -1){
                leftOne = pagerAdapter.pages.get(position - 1);
            }
            if(position + 1 < pagerAdapter.getCount()){
                rightOne = pagerAdapter.pages.get(position + 1);
            }

            if(leftOne != null){
                ObjectAnimator.ofFloat(leftOne, "alpha", 0.5f).setDuration(alphaDuration).start();
            }

            if(rightOne != null){
                ObjectAnimator.ofFloat(rightOne, "alpha", 0.5f).setDuration(alphaDuration).start();
            }
        }
        catch (Exception e){}
    }

    /**
     * The list is hidden during setup. This fades it in from 0 to 1 over 500 ms once products are
     * shown.
     */
    private void displayMainLayFromAlpha(){
        ViewHelper.setAlpha(lvProductImage, 0.0f);
        lvProductImage.setVisibility(View.VISIBLE);
        ObjectAnimator.ofFloat(lvProductImage, "alpha", 1).setDuration(500).start();
    }

    /**
     * Builds one page per product, decoding each icon synchronously on the UI thread and tagging
     * the page with its productId. The catch sits outside the loop, so an error stops the loop,
     * and the pages built so far are still handed to the adapter.
     */
    private void setPager(){
        List<View> pages = new ArrayList<View>();
        try{
            for(int i=0;i<jProducts.length();i++) {
                View page = inflater.inflate(R.layout.show_case_page_fragment, null);
                ImageView ivIcon = (ImageView) page.findViewById(R.id.imageProductIcon);
                String path = jProducts.getJSONObject(i).getString("productId")+"/"+FILENAME_ICON;
                ivIcon.setImageBitmap(BitmapFactory.decodeFile(SettingsAdapter.ReadDownloadDir(context) + "/" + path));
                ViewHelper.setAlpha(page, 0.5f);
                page.setTag(R.string.show_case_pager_item_tag, jProducts.getJSONObject(i).getString("productId"));
                pages.add(page);
            }
        }
        catch (Exception e){}
        pagerAdapter = new MyPagerAdapter(pages);

        pager.setAdapter(pagerAdapter);

        // The page margin depends on screen density: below 2.0 (for example 1.5) it uses
        // pager_minus_m_hdpi, and 2.0 or above uses pager_minus.
        int pageMarging;
        if(getResources().getDisplayMetrics().density < 2.0f){
            pageMarging = (int)getResources().getDimension(R.dimen.pager_minus_m_hdpi);
        }
        else{
            pageMarging = (int)getResources().getDimension(R.dimen.pager_minus);
        }
        pager.setPageMargin(pageMarging);
    }

    private void setLocalViewsWidgets(){
        rlNotAvailable = (RelativeLayout)findViewById(R.id.rlNotAvailable);
        rlNotAvailable.setVisibility(View.INVISIBLE);
        TextView tvGPNotAvailable = (TextView)findViewById(R.id.tvGPNotAvailable);
        btnGoBack = (Button)findViewById(R.id.btnGoBack);

        FontAdapter.setupTextView(tvGPNotAvailable, "fonts/gothic.ttf");
        FontAdapter.setFontButton(btnGoBack, "fonts/gothicb.ttf");

        // The product name, description, screenshot, buy button and pager live in this list
        // header. They are found through header.findViewById, not the activity's findViewById.
        View header = inflater.inflate(R.layout.show_case_header, null, false);

        tvShowCaseWindowLabel = (TextView)findViewById(R.id.tvShowCaseWindowLabel);
        lvProductImage = (ListView)findViewById(R.id.lvProductImage);
        btnBackFromShowCase = (ImageButton)findViewById(R.id.btnBackFromShowCase);
        tvProductName = (TextView)header.findViewById(R.id.tvProductName);
        tvProductDescription = (TextView)header.findViewById(R.id.tvProductDescription);
        ivProductImage = (ImageView)header.findViewById(R.id.ivProductImage);
        btnShowCaseBuy = (RelativeLayout) header.findViewById(R.id.btnShowCaseBuy);
        labelBuyFor = (TextView) header.findViewById(R.id.tvToBuyLabelWordFor);
        pager = (ViewPager) header.findViewById(R.id.pager);

        tvBillStatusOk = (TextView)header.findViewById(R.id.tvBillStatusOk);
        rlTextBillStatus = (RelativeLayout) header.findViewById(R.id.rlTextBillStatus);

        FontAdapter.setupTextView(tvProductName, "fonts/gothicb.ttf");
        FontAdapter.setupTextView(tvProductDescription, "fonts/gothic.ttf");
        FontAdapter.setupTextView(tvShowCaseWindowLabel, "fonts/gothic.ttf");
        FontAdapter.setupTextView(tvBillStatusOk, "fonts/gothic.ttf");

        // The header is added before setAdapter, as older Android versions require. The adapter
        // has no items, so only the header is shown.
        lvProductImage.addHeaderView(header);
        lvProductImage.setAdapter(new ArrayAdapter(context, R.layout.show_case_activity));
        // These stay hidden until startShowCase runs; displayProduct and displayMainLayFromAlpha
        // reveal them.
        lvProductImage.setVisibility(View.INVISIBLE);
        tvProductName.setVisibility(View.INVISIBLE);
        tvProductDescription.setVisibility(View.INVISIBLE);
        btnShowCaseBuy.setVisibility(View.INVISIBLE);
        rlTextBillStatus.setVisibility(View.GONE);
    }

    /**
     * Sets buyStatus on every product whose productId matches; any old value is removed first.
     * Errors are ignored.
     */
    private void setBuyStatus(String id, boolean status){
        try{
            for(int i = 0; i < jProducts.length(); i++){
                if(jProducts.getJSONObject(i).getString("productId").equals(id)){
                    jProducts.getJSONObject(i).remove("buyStatus");
                    jProducts.getJSONObject(i).put("buyStatus", status);
                }
            }
        }
        catch (Exception e){}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1001 is handled. A successful result's INAPP_PURCHASE_DATA JSON is
        // parsed, and only purchase state 0 is forwarded to productBill.
        if(requestCode == 1001){
            setPreventSentToBackground(false);
            if (resultCode == RESULT_OK) {
                try{
                    JSONObject jo = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));
                    if(jo.getInt("purchaseState") == 0){
                        String id = jo.getString("productId");
                        String token = jo.getString("purchaseToken");
                        String order = jo.getString("orderId");

                        getOnlineServiceManager().productBill(id, token, order);
                    }
                }
                catch (Exception e){
                    System.out.println("asasassa");
                }
            }
        }
    }

    /**
     * Fills the header for one product. The title defaults to "title", and the description is read
     * from the key "discription".
     */
    private void displayProduct(int position){
        try {
            JSONObject jsonObject = jProducts.getJSONObject(position);
            tvProductName.setText(jsonObject.optString("title", "title"));
            tvProductDescription.setText(jsonObject.optString("discription", ""));
            // A bought product shows the bill status text and hides and disables the buy button.
            // Otherwise the button shows the price.
            if(jsonObject.getBoolean("buyStatus")){
                rlTextBillStatus.setVisibility(View.VISIBLE);
                btnShowCaseBuy.setVisibility(View.GONE);
                btnShowCaseBuy.setEnabled(false);
            }
            else {
                // With a price of 30 the label reads the word_for string, a space, then "30".
                labelBuyFor.setText(getString(R.string.word_for) + " " + jsonObject.optString("productPriceInCredits", ""));
                btnShowCaseBuy.setEnabled(true);
                btnShowCaseBuy.setVisibility(View.VISIBLE);
                rlTextBillStatus.setVisibility(View.GONE);
            }

            // These checks reveal views hidden during setup on the first call. A buy button set to
            // GONE for a bought product is not INVISIBLE, so it stays hidden.
            if(tvProductName.getVisibility() == View.INVISIBLE) {
                tvProductName.setVisibility(View.VISIBLE);
            }
            if(tvProductDescription.getVisibility() == View.INVISIBLE) {
                tvProductDescription.setVisibility(View.VISIBLE);
            }
            if(btnShowCaseBuy.getVisibility() == View.INVISIBLE) {
                btnShowCaseBuy.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e){}
    }

    /**
     * Builds the pager, then jumps to the set named by the optional nummberOfSet extra. The extra
     * is 1-based, so 1 selects page 0, and it is removed so a later call does not jump again.
     */
    private void startShowCase(){
        setPager();
        if(this.getIntent().hasExtra("nummberOfSet")) {
            pager.setCurrentItem(this.getIntent().getExtras().getInt("nummberOfSet") - 1);
            this.getIntent().removeExtra("nummberOfSet");
        }
        // setCurrentItem may already have updated currentProductNum through the page listener; the
        // product is then displayed and its screenshot loaded for that index.
        displayProduct(currentProductNum);
        displayProductFromAssets_image(currentProductNum);
        displayMainLayFromAlpha();
    }

    @Override
    protected void onServiceConnectedLogicConnectedServer() {
        // Requests the product list once connected. The reply comes back as a productList event in
        // LocalEventReceiver.
        getOnlineServiceManager().productList();
    }

    @Override
    protected void onServiceConnectedLogicNotConnectedServer() {

    }

    @Override
    protected void onServiceConnectedLogicBeforeConnectedToServer() {

    }

    @Override
    protected boolean isLauncherActivity() {
        return false;
    }

    @Override
    protected String getActName() {
        return "ShowCaseActivity";
    }

    @Override
    protected BroadcastReceiver getOnlineServiceReciever() {
        return eventReceiver;
    }

    /**
     * Holds the prebuilt page views. instantiateItem adds the stored view and returns it as the
     * key, so isViewFromObject compares the view with itself. setActiveIconAlpha reads pages
     * directly.
     */
    private class MyPagerAdapter extends PagerAdapter {
        List<View> pages = null;

        public MyPagerAdapter(List<View> p) {
            pages = p;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view.equals(o);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Добавляем страницу
            View v = pages.get(position);
            ((ViewPager) container).addView(v, 0);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            ((ViewPager) container).removeView((View) view);
        }
    }

    class LocalEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches on the "event" extra; the payload comes as a JSON string in the "object"
            // extra.
            Bundle extra = intent.getExtras();
            String event = extra.getString("event");
            if(event.equals("productList")){
                try {
                    if(extra.getString("object") != null){
                        // The payload is an outer array whose first element is the product array.
                        // For [[{"type":"sticker"},{"type":"x"}]], one product is appended.
                        JSONArray jsonArr = new JSONArray(extra.getString("object")).getJSONArray(0);
                        if(jsonArr.length() > 0){
                            for(int i = 0; i < jsonArr.length(); i++){
                                JSONObject jProductItem = jsonArr.getJSONObject(i);
                                if(jProductItem.getString("type").equals("sticker")){
                                    jProducts.put(jProductItem);
                                }
                            }
                            // Runs whenever the inner array is non-empty, even if none of its
                            // items were stickers.
                            startShowCase();
                        }
                    }
                }
                catch (Exception e){}
            }
            else if(event.equals("credit_transaction")) {
                try{
                    if(extra.getString("object") != null){
                        JSONObject json = new JSONObject(extra.getString("object"));
                        // For a get_sticker_set reply, the session balance is updated from
                        // likeBalance whether or not the purchase succeeded.
                        if(json.getString("type").equals("get_sticker_set")){

                            SessionData session = SessionData.getInstance();
                            session.setCreditBalance(json.getInt("likeBalance"));

                            // On success the product is marked bought and the current product is
                            // redrawn, which hides its buy button. On failure the server's info
                            // text is shown.
                            if (json.getBoolean("bool")) {
                                String productId = json.getString("productId");
                                AnalyticsUtils.sendStickerBuy(ShowCaseActivity.this, productId);
                                setBuyStatus(productId, true);
                                displayProduct(currentProductNum);
                                showToast(getString(R.string.bill_status_ok), 2000);
                            } else {
                                showToast(json.getString("info"), 2000);
                            }
                        }
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Decodes the screenshot off the UI thread, then shows it on the UI thread.
     * BitmapFactory.decodeFile returns null when decoding fails, which leaves the image view
     * empty.
     */
    private class AsyncBitmapLoader extends AsyncTask<String, Void, Void> {

        Bitmap bitmap;

        @Override
        protected Void doInBackground(String... params) {
            if(params.length > 0) {
                String path = params[0];
                bitmap = BitmapFactory.decodeFile(SettingsAdapter.ReadDownloadDir(context) + "/" + path);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(waitView != null) {
                waitView.dismiss();
            }
            ivProductImage.setImageBitmap(bitmap);
            // Starts the image at 0.5 alpha and animates it to 1 over alphaDuration.
            ViewHelper.setAlpha(ivProductImage, 0.5F);
            ivProductImage.setVisibility(View.VISIBLE);
            ObjectAnimator.ofFloat(ivProductImage, "alpha", 1).setDuration(alphaDuration).start();
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Assigned in onCreate and registered on the pager there.
     */
    ViewPager.SimpleOnPageChangeListener pageListener;

}
