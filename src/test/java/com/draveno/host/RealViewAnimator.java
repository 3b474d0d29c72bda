package com.draveno.host;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host set-up: Robolectric's own ViewAnimator shadow keeps the shown child in a field of its own,
 * which ViewSwitcher.getNextView does not read, so a switcher fills the view it shows. This empty
 * shadow, named in robolectric.properties, takes its place so that the platform's real code runs.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup
{
}
