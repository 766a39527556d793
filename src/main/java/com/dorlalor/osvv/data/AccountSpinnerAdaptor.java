/*
 * Lists one spinner entry per account row from the application, labelled by name, then a final "+"
 * entry with id -1 for adding an account; item ids are account ids.
 */
package com.dorlalor.osvv.data;

import android.content.Context;
import android.database.Cursor;
import android.widget.ArrayAdapter;

import com.dorlalor.osvv.DatabaseHelper;
import com.dorlalor.osvv.VisualVoicemailApplication;

public class AccountSpinnerAdaptor extends ArrayAdapter<AccountSpinnerAdaptor.Account> {
	private VisualVoicemailApplication app;

	public static class Account {
		int id;
		String name;
		
		@Override
		public String toString() {
			return this.name;
		}
	}
	
	public AccountSpinnerAdaptor(VisualVoicemailApplication app, Context context) {
		super(context, android.R.layout.simple_list_item_1);
		this.app = app;
		reloadAccounts();
	}

	public void reloadAccounts() {
		// Clearing first makes repeated calls replace the list rather than append, and the cursor
		// is closed in finally even if reading fails.
		clear();

		Cursor c = null;
		try {
			c = app.getAccounts();
			while (c.moveToNext()) {
				Account tmpAcct = new Account();
				tmpAcct.id = c.getInt(DatabaseHelper.AccountTable.ID);
				tmpAcct.name = c.getString(DatabaseHelper.AccountTable.AccountName);
				add(tmpAcct);
			}
			
			// Entry used to add a new account
			Account tmpAcct = new Account();
			tmpAcct.name = "+";
			tmpAcct.id = -1;
			add(tmpAcct);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	@Override
	public long getItemId(int position) {
	    return getItem(position).id;
	}

	public int getPostionForAccountID(long accountID) {
		for (int x = 0; x < getCount(); x++) {
			if (getItemId(x) == accountID) {
				return x;
			}
		}
		
		// An unknown id falls back to position 0, which is the "+" entry when there are no
		// accounts.
		return 0;
	}

}
