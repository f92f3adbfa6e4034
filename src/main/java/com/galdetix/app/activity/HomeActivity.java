/*
 * Adds nothing to BaseHomeActivity; ConfigActivity sends the user here when an update finishes.
 */
package com.galdetix.app.activity;

public class HomeActivity extends BaseHomeActivity {
}
