package com.cysadex.common.frontend;

import android.accounts.AccountAuthenticatorActivity;

/**
 * Base of the screens that take part in adding an account.
 */
public class EnhancedAccountAuthenticatorActivity extends AccountAuthenticatorActivity {
}
