/*
 * Single-method callback that hands its implementer a map from Account to String.
 */
package com.zalnetix.SharedAlbumViewer;

import android.accounts.Account;

import java.util.Map;

public interface IFetchTokenCallback {
	public void fetchTokenCallback(Map<Account, String> accountTokenPair);
}
