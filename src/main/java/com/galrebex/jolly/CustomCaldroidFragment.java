package com.galrebex.jolly;

import com.roomorama.caldroid.CaldroidFragment;

/**
 * The calendar shown on the overview screen. It keeps CaldroidFragment's behaviour; the overview
 * sets its arguments, listener and date limits.
 */
public class CustomCaldroidFragment extends CaldroidFragment {
}
