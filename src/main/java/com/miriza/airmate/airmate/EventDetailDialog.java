/*
 * Declares a dialog fragment with no members beyond those of DialogFragment.
 */
package com.miriza.airmate.airmate;

import android.app.DialogFragment;

public class EventDetailDialog extends DialogFragment
{
}
