/*
 * Builds the app's four-tab home screen and styles its tab strip. A static show call starts it,
 * optionally with a starting tab index. If the user is not logged in, onCreate sends them to the
 * login screen. Otherwise it reads that index, inflates the tab layout, adds the UserHome, Stream,
 * People and Place tabs in that order, and then styles them. Styling finds each tab by its
 * position in the TabWidget, so the TAB_INDEX constants, the order of the addTab calls and the
 * index passed to show must all agree. The line under the tab strip is hidden through reflection,
 * and any failure there is ignored.
 */
package com.draveno.activity.tab;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.activity.place.HomePlaceActivity;
import com.draveno.activity.stream.UserHomeStreamActivity;
import com.draveno.activity.user.UserHomeActivity;
import com.draveno.activity.user.UserHomePeopleActivity;
import com.draveno.security.LoginAuth;
import com.draveno.util.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class HomeTabActivity extends TabActivity {
    private static final String TAG = "com.foobar.activity.tab.HomeTabActivity";
    
    // Intent specific data
    private static final String INTENT_ACTION = "com.foobar.action.tab.HomeTabs";
    /**
     * Extra key read by parseIntent; only the two-argument show writes it.
     */
    private static final String INTENT_EXTRA_CURRENT_TAB_INDEX = "CurrentTabIndex";    
        
    /**
     * Positions of the tabs in the order prepareView adds them. setCurrentTab and updateWidgetView
     * use these as child indices, so reordering the addTab calls means renumbering these.
     */
    public static final int TAB_INDEX_USER_HOME = 0;
    public static final int TAB_INDEX_STREAM = 1;
    public static final int TAB_INDEX_PEOPLE = 2;
    public static final int TAB_INDEX_PLACE = 3;

    // Intent & data    
    private int mCurrentTabIndex = 0; // Indicate which tab is shown first
        
    /**
     * Both are set in prepareView and used by every later styling step, so prepareView must run
     * before populateView.
     */
    private TabHost mTabHost;
    private TabWidget mTabWidget;
    /**
     * setTabHeight writes this straight into LayoutParams.height, which is in pixels, so each tab
     * is 45 pixels tall on any screen density.
     */
    private static final int mTabHeight = 45;
    
    /**
     * Tags identify each tab to the TabHost; they are resolved from string resources when the
     * instance is constructed.
     */
    private final String mUserHomeTag = StringUtils.getLocalizedString(R.string.HomeTabActivity_Tab_UserHome_Tag);
    private final String mStreamTag = StringUtils.getLocalizedString(R.string.HomeTabActivity_Tab_Stream_Tag);
    private final String mPeopleTag = StringUtils.getLocalizedString(R.string.HomeTabActivity_Tab_People_Tag);
    private final String mPlaceTag = StringUtils.getLocalizedString(R.string.HomeTabActivity_Tab_Place_Tag);
    
    /**
     * Labels drawn by addCustomLayout; prepareView passes an empty indicator so these become the
     * visible text.
     */
    private final String mUserHomeTabIndicator = StringUtils.getLocalizedString(R.string.HomeTabActivity_Tab_UserHome_Indicator);
    private final String mStreamTabIndicator = StringUtils.getLocalizedString(R.string.HomeTabActivity_Tab_Stream_Indicator);
    private final String mPeopleTabIndicator = StringUtils.getLocalizedString(R.string.HomeTabActivity_Tab_People_Indicator);
    private final String mPlaceTabIndicator = StringUtils.getLocalizedString(R.string.HomeTabActivity_Tab_Place_Indicator);
    
    /**
     * Static helper function to start HomeTabActivity on top of current activity stack
     * @param context
     */
    public static void show(Context context) {

        // Launches with no extras, so parseIntent leaves the first tab (UserHome) selected.
        Intent intent = new Intent(context, HomeTabActivity.class);
        context.startActivity(intent);
    }
    
    /**
     * Static helper function to start HomeTabActivity on top of current activity stack
     * @param context
     */
    public static void show(Context context, int currentTabIndex) {

        Intent intent = new Intent(context, HomeTabActivity.class);
        // Only a positive index overrides the default tab; 0 or a negative value still opens
        // UserHome.
        intent.putExtra(INTENT_EXTRA_CURRENT_TAB_INDEX, currentTabIndex);
        context.startActivity(intent);
    }    
    
    /**
     * Figure out incoming extra data from the bundle
     * @param intent
     */
    private void parseIntent(Intent intent) {
        
        Bundle bundle = intent.getExtras();
        
        if (bundle != null) {

            // getInt returns 0 when the key is missing, which matches the default, and the
            // positive check keeps a negative value from replacing it. Example: show(context,
            // TAB_INDEX_PEOPLE) stores 2 here.
            int currentTabIndex = bundle.getInt(INTENT_EXTRA_CURRENT_TAB_INDEX);
            if (currentTabIndex > 0)
                mCurrentTabIndex = currentTabIndex;
        }        
    }    
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Check if user has login or not
        if (LoginAuth.isLogin() == false) {
            // Hands the launching intent to the login screen and finishes; the return keeps tab
            // setup from running for an activity that is closing.
            UserLoginActivity.show(this, getIntent());
            finish();
            return;
        }
        
        Intent intent = this.getIntent();
        parseIntent(intent);
        
        // The no-title feature must be requested before setContentView adds content, or the window
        // rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tab_home);
        
        // Order matters: the tabs must exist before populateView selects, resizes and decorates
        // them by position.
        prepareView();
        prepareData();
        populateView();
        prepareAction();
    }
    
    private void prepareView() {
        
        mTabWidget = (TabWidget) findViewById(android.R.id.tabs);
        Resources resources = getResources();
        
        mTabHost = getTabHost(); // # The activity TabHost    
        TabHost.TabSpec tabSpec;

        // # Tab for UserHome        
        Intent userHomeIntent = new Intent().setClass(this, UserHomeActivity.class);    
        // An empty indicator string gives each tab a plain indicator view, which addCustomLayout
        // later fills with an icon and label.
        tabSpec = mTabHost.newTabSpec(mUserHomeTag).setIndicator("").setContent(userHomeIntent);
        mTabHost.addTab(tabSpec);
        
        // # Tab for Stream (Home view)
        Intent streamIntent = new Intent().setClass(this, UserHomeStreamActivity.class);    
        tabSpec = mTabHost.newTabSpec(mStreamTag).setIndicator("").setContent(streamIntent);
        mTabHost.addTab(tabSpec);

        // # Tab for People       
        Intent peopleIntent = new Intent().setClass(this, UserHomePeopleActivity.class);
        tabSpec = mTabHost.newTabSpec(mPeopleTag).setIndicator("").setContent(peopleIntent);
        mTabHost.addTab(tabSpec);
        
        // # Tab for Place        
        Intent placeIntent = new Intent().setClass(this, HomePlaceActivity.class);
        tabSpec = mTabHost.newTabSpec(mPlaceTag).setIndicator("").setContent(placeIntent);
        mTabHost.addTab(tabSpec);        
    }
    
    @SuppressWarnings("unused")
    private void prepareData() {
    }
    
    private void populateView() {
        
        setCurrentTab(mCurrentTabIndex);
        setTabHeight(mTabHeight);
        removeBottomStrip();
        addCustomLayout();
        setBackground();
    }
    
    @SuppressWarnings("unused")
    private void prepareAction() {
     
    }

    private void setCurrentTab(int currentTabIndex) {
        mTabHost.setCurrentTab(currentTabIndex);
    }
    
    private void setTabHeight(int tabHeight) {
        
        // Counts the indicator views actually present, four after prepareView, so the loop covers
        // every tab.
        int tabCount = mTabHost.getTabWidget().getChildCount() ;
        
        for(int i = 0; i<tabCount ; i++) {
            mTabHost.getTabWidget().getChildAt(i).getLayoutParams().height = tabHeight;
        }
    }
    
    private void addCustomLayout() {
        
        // Each call pairs a tab position with its label and icon. All four pass a drawable id, so
        // each tab gets the icon-plus-text layout.
        updateWidgetView(mTabWidget, TAB_INDEX_USER_HOME, mUserHomeTabIndicator, R.drawable.icon_tab_home);
        updateWidgetView(mTabWidget, TAB_INDEX_STREAM, mStreamTabIndicator, R.drawable.icon_tab_stream);
        updateWidgetView(mTabWidget, TAB_INDEX_PEOPLE, mPeopleTabIndicator, R.drawable.icon_tab_people);
        updateWidgetView(mTabWidget, TAB_INDEX_PLACE, mPlaceTabIndicator, R.drawable.icon_tab_place);
    }

    public void updateWidgetView(TabWidget tabWidget, int index, String text, int imageResId) {
        
        // Casts the indicator view at that position to RelativeLayout; any other view type there
        // throws ClassCastException. The new layout is added to what the indicator already holds,
        // so calling this twice for one index adds a second copy.
        RelativeLayout relativeLayout = (RelativeLayout) tabWidget.getChildAt(index);
        
        // A resource id above 0 selects the icon-and-text layout; 0, meaning no image, falls back
        // to the text-only layout.
        if (imageResId > 0)  {        
            relativeLayout.addView(getTextAndImageLayout(text, imageResId));
        }        
        else {
            relativeLayout.addView(getTextLayout(text));
        }
    }
    
    private void setBackground() {
        
        for(int i = 0; i < mTabWidget.getChildCount(); i++){
            View v = mTabWidget.getChildAt(i);
            
            // Every tab, selected or not, gets the same selector resource as its background,
            // replacing the platform default.
            v.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_selector_round_box_grey_black));
        }
    }
    
    public View getTextLayout(String s) {
    
        // Wraps one line of text in a container: the TextView spans the width and centers its
        // text, and CENTER_IN_PARENT centers it vertically.
        RelativeLayout layout = new RelativeLayout(this);
        
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT); 
        
        // Create the TextView
        TextView tv = new TextView(this);
        
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine(true);
        tv.setText(s);
        // Label color comes from a color resource, so changing that resource recolors every tab
        // label.
        int textColor = this.getResources().getColor(R.color.Button_Navigation_Button_Text_Color);
        tv.setTextColor(textColor);
        layout.addView(tv, layoutParams);
        
        return layout;
    }
    
    public View getTextAndImageLayout(String text, int ImageResId) {
        
        // Lays out the icon to the left of the label in one horizontal row.
        LinearLayout layout = new LinearLayout(this);        
        layout.setOrientation(LinearLayout.HORIZONTAL);
        
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        
        // The same params object is attached to both the icon and the text, so both wrap their
        // content and are centered vertically; editing it for one child also changes the other.
        layoutParams.gravity = Gravity.CENTER_VERTICAL;

        // Create the ImageView
        ImageView iv = new ImageView(this);   
        iv.setImageResource(ImageResId);
        layout.addView(iv, layoutParams);        
               
        // Create the TextView
        TextView tv = new TextView(this);
        
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine(true);
        tv.setText(text);
        int textColor = this.getResources().getColor(R.color.Button_Navigation_Button_Text_Color);
        tv.setTextColor(textColor);
        layout.addView(tv, layoutParams);
        
        return layout;
    }       
    
    @SuppressWarnings("unchecked")
    private void removeBottomStrip() {
       
        // Hides the line drawn beneath the tabs. It first looks for private fields named
        // mBottomLeftStrip and mBottomRightStrip declared on the widget's own class and overwrites
        // both. If either field is missing, it instead tries a setStripEnabled(boolean) method
        // declared on that class and calls it with false.
        TabWidget tw = getTabWidget();

        Field mBottomLeftStrip;
        Field mBottomRightStrip;
        try {
            mBottomLeftStrip = tw.getClass().getDeclaredField("mBottomLeftStrip");

            mBottomRightStrip = tw.getClass().getDeclaredField(
                    "mBottomRightStrip");
            // The fields are private, so without setAccessible the set calls below would throw
            // IllegalAccessException, which the general catch would swallow.
            if (!mBottomLeftStrip.isAccessible()) {
                mBottomLeftStrip.setAccessible(true);
            }
            if (!mBottomRightStrip.isAccessible()) {
                mBottomRightStrip.setAccessible(true);
            }
            // Any exception from here other than a missing field is caught and ignored, so a
            // failed attempt leaves the default strip in place instead of crashing the activity.
            mBottomLeftStrip.set(tw, getResources().getDrawable(
                    android.R.id.empty));
            mBottomRightStrip.set(tw, getResources().getDrawable(
                    android.R.id.empty));
        } catch (NoSuchFieldException e) {

            // Try to reflect the "setStripEnabled"
            try {               
                // getDeclaredMethod sees only methods declared directly on the widget's runtime
                // class, not inherited ones.
                Method setStripEnabled = tw.getClass().getDeclaredMethod("setStripEnabled", boolean.class);
                setStripEnabled.invoke(tw, false); // Remove(False) the strip under the tab
                
            } catch (Exception e1) {
                // Simply avoid the error
            }                
            
        } catch (Exception e) {
            
        }
    }        
}
