/*
 * Reuses DMCAActivity's screen and changes only the string resource shown.
 */
package com.renrilor.anime9;

/** The privacy policy of the app, in a scrolling view. */
public class PolicyActivity extends DMCAActivity {

    @Override
    protected int text() {
        return R.string.policy_text;
    }
}
