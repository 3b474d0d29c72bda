/*
 * Gives subclasses a shared options menu inflated from R.menu.tab_menu. Its four tab items open
 * HomeTabActivity at tab index 0, 1, 2 or 3. Any other item goes to Activity's own handler, and
 * that handler's result is returned instead of true.
 */
package com.draveno.activity;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.draveno.R;
import com.draveno.activity.tab.HomeTabActivity;

public class BaseActivity extends Activity {
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu XML resource.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.tab_menu, menu );
        // Returning true lets the menu be shown.
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        
        switch (item.getItemId()) {
        case R.id.menu_tab_home:
        	HomeTabActivity.show(this, 0);
        	break;
        case R.id.menu_tab_stream:
        	HomeTabActivity.show(this, 1);
        	break;
        case R.id.menu_tab_people:
        	HomeTabActivity.show(this, 2);
        	break;
        case R.id.menu_tab_place:
        	HomeTabActivity.show(this, 3);
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
		}

        return result;
    } 
}
