/*
 * An empty class that declares no fields or methods.
 */
package com.talnora.android.followme;

public class ExhibitorAvailabilityFragment {

}
