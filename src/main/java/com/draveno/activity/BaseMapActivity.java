/*
 * Gives map screens the same tab menu as BaseActivity by building on MapActivity. Tab items open
 * HomeTabActivity at index 0 to 3, and other items go to the parent handler.
 */
package com.draveno.activity;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.android.maps.MapActivity;
import com.draveno.R;
import com.draveno.activity.tab.HomeTabActivity;

public class BaseMapActivity extends MapActivity {

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu XML resource.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.tab_menu, menu );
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
	
	/**
	 * MapActivity requires this method; returning false reports that no route is being shown on
	 * the map.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
