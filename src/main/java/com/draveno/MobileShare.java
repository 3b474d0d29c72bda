/*
 * Declares an Activity subclass that adds no behavior of its own.
 */
package com.draveno;

import android.app.Activity;

public class MobileShare extends Activity {

}
