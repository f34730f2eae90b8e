/*
 * Stand-in for the StartApp ad SDK, which no registry serves: only the members the app calls.
 */
package com.startapp.android.publish;

/** An ad that a load answers with. */
public class Ad {
}
