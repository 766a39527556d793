/*
 * Shows one account's voicemail message headers as a list, each row with the caller's photo and
 * name, the date and status styling. The hosting activity must implement MessageSelectCallback.
 * After onActivityCreated, displayAccountMessages must be called to bind a MessageManager, its
 * header cursor and a new adaptor. Context-menu status changes go straight to the manager and then
 * reload the cursor, while deletes go to the activity. Store-change events from the manager post a
 * reload unless ignoreMessageChangeEvents is set; it is set before the first account is shown,
 * during this fragment's own reloads and after onStop.
 */
package com.dorlalor.osvv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlalor.osvv.msgmanagement.MessageChangeListener;
import com.dorlalor.osvv.msgmanagement.MessageManager;

import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;

public class MessageListFragment extends ListFragment implements MessageChangeListener {
	private static final String LogTag = "MessageListActivity";
	
	/**
	 * Context-menu item IDs, used only by onContextItemSelected to tell which entry was chosen.
	 */
	private static final int MENU_OPEN = 100;
	private static final int MENU_MARK_OLD = 101;
	private static final int MENU_MARK_NEW = 102;
	private static final int MENU_MARK_DELETED = 103;
	private static final int MENU_MARK_RETURNED = 104;
	private static final int MENU_MARK_STARRED = 105;

	private VisualVoicemailApplication application;
	private Cursor data;
	private MessageListAdaptor adaptor;
	/**
	 * Zero means no account is bound yet. displayAccountMessages compares against it to choose
	 * between rebinding and reloading.
	 */
	private long accountID;
	private MessageManager messageManager;

	/**
	 * While true, onMessageStoreChanged drops events, so a notification raised by this fragment's
	 * own requery does not cause a second reload.
	 */
	private boolean ignoreMessageChangeEvents;
	private MessageSelectCallback callback;
	
	public MessageListFragment() {}
	
	public interface MessageSelectCallback {
		public void onMessageList_DeleteClick(long messageID, long accountID);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);		
		
		try {
			// The cast fails unless the activity implements MessageSelectCallback, and it is
			// rethrown with a clearer message, so attaching to a wrong activity fails at once.
			callback = (MessageSelectCallback)activity;
		} catch (ClassCastException e) {
			callback = null;
			throw new ClassCastException("Activity must implement MessageSelectCallback to use MessageList");
		}
	}

	@Override
	public void onLowMemory() {
		// The adaptor is null until displayAccountMessages has run once.
		if (adaptor != null) {
			adaptor.onLowMemory();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The application object supplies a MessageManager for each account ID.
		application = (VisualVoicemailApplication)getActivity().getApplicationContext();
		
		ListView listView = getListView();
		registerForContextMenu(listView);

		// Events stay ignored until displayAccountMessages clears the flag.
		ignoreMessageChangeEvents = true;
		
		accountID = 0;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Unregisters so the manager stops calling back into a destroyed fragment, then closes the
		// header cursor it handed out.
		if (messageManager != null) {
			messageManager.removeChangeListener(this);
		}
		
		if (data != null) {
			data.close();
		}

		accountID = 0;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// onStart does not clear the flag, so change events resume only after the next
		// displayAccountMessages or reloadDisplayData.
		ignoreMessageChangeEvents = true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
		// The menu offers every mark option except the one matching the row's current status, plus
		// Open. For example, a starred message gets Open, Mark as New, Mark as Old, Mark as
		// Returned and Delete Message.
		int currentStatus = adaptor.getMessageStatus(info.position);
		
		menu.add(0, MENU_OPEN, 0, "Open");
		
		if (currentStatus != MessageManager.MSG_STATUS_NEW) {
			menu.add(0, MENU_MARK_NEW, 1, "Mark as New");
		}
		
		if (currentStatus != MessageManager.MSG_STATUS_OLD) {
			menu.add(0, MENU_MARK_OLD, 2, "Mark as Old");
		}
		
		if (currentStatus != MessageManager.MSG_STATUS_RETURNED) {
			menu.add(0, MENU_MARK_RETURNED, 3, "Mark as Returned");
		}
		
		if (currentStatus != MessageManager.MSG_STATUS_STARRED) {
			menu.add(0, MENU_MARK_STARRED, 4, "Star Message");
		}
		
		if (currentStatus != MessageManager.MSG_STATUS_DELETED) {
			menu.add(0, MENU_MARK_DELETED, 5, "Delete Message");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
		// info.id comes from the adaptor's getItemId, so it is the message's database ID, not the
		// row position.
		long messageID = info.id;
		
		switch (item.getItemId()) {
		case MENU_OPEN:
			openMessage(messageID);
			break;

		case MENU_MARK_NEW:
			messageManager.markMessageNew(messageID);
			reloadDisplayData();
			break;
			
		case MENU_MARK_OLD:
			messageManager.markMessageOld(messageID);
			reloadDisplayData();
			break;

		case MENU_MARK_RETURNED:
			messageManager.markMessageReturned(messageID);
			reloadDisplayData();
			break;
			
		case MENU_MARK_STARRED:
			messageManager.markMessageStarred(messageID);
			reloadDisplayData();
			break;
			
		case MENU_MARK_DELETED:
			// Deletion is delegated to the activity with the account ID. The list is not reloaded
			// here; it refreshes on the next store-change event or reloadDisplayData call.
			if (callback != null)
				callback.onMessageList_DeleteClick(messageID, accountID);
			break;
			
		default:
			Log.e(LogTag, "Unknown menu item was clicked ["+item.getItemId()+"].");
		}

		// Returns true even for unknown IDs, so the selection is always treated as handled.
		return true;
	}	
	
	public void reloadDisplayData() {
		
		// The finally block clears the flag even if requery throws, so after any reload, change
		// events are accepted again.
		ignoreMessageChangeEvents = true;
		
		try {
			// The same cursor is refreshed in place, so the adaptor keeps its reference and its
			// contact caches.
			data.requery();
			adaptor.notifyDataSetChanged();			
		} finally {
			ignoreMessageChangeEvents = false;
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		this.openMessage(id);
	}
	
	public void displayAccountMessages(long newAccountID) {
		
		// The same account only refreshes. A new account closes the old cursor, moves the listener
		// to the new manager and builds a fresh adaptor, which starts with empty caches.
		if (newAccountID != accountID) {
			
			// discard old data
			if (data != null) {
				data.close();
			}
			
			if (messageManager != null) {
				messageManager.removeChangeListener(this);
			}
			
			accountID = newAccountID;
			
			messageManager = application.getMessageManager(accountID);
			messageManager.addChangeListener(this);
			
			data = messageManager.getAllMessageHeaders();

			adaptor = new MessageListAdaptor(data, messageManager.getExtensionLength(), messageManager.getExtensionLookupPrefix(), getActivity());
		
			setListAdapter(adaptor);
		} else {
			reloadDisplayData();
		}
		
		// Reached on both branches, so store-change events are enabled once an account is shown.
		ignoreMessageChangeEvents = false;
	}

	private void openMessage(long id) {
		// MessageViewActivity receives both IDs as the "MessageID" and "AccountID" extras.
		Intent i = new Intent(getActivity(), MessageViewActivity.class);
		i.putExtra("MessageID", id);
		i.putExtra("AccountID", accountID);
		startActivity(i);
	}	
	
	/**
	 * Reads rows straight from the shared cursor by moving it to each position, and caches contact
	 * photos and names keyed by caller number so each number is looked up once.
	 */
	static private class MessageListAdaptor extends BaseAdapter {
		private LayoutInflater mInflater;
		private Cursor messageList;
		private int extensionLength;
		private String extensionLookupPrefix;
		private Context context;

		/**
		 * Every number looked up gets an entry here, SYSTEM_CONTACT_THUMB when there is no match
		 * or no photo. fromNames holds only numbers matched in contacts.
		 */
		private HashMap<String, ContactThumb> contactImages;
		private HashMap<String, String> fromNames;
		/**
		 * Shared marker with a null image; rows using it show the default contact drawable.
		 */
		static private ContactThumb SYSTEM_CONTACT_THUMB = new ContactThumb(null);
		
		public MessageListAdaptor(Cursor messageList, int extensionLength, String extensionLookupPrefix, Context context) {
			mInflater = LayoutInflater.from(context);
			this.messageList = messageList;
			this.extensionLength = extensionLength;
			this.extensionLookupPrefix = extensionLookupPrefix;
			this.context = context;
			contactImages = new HashMap<String, ContactThumb>();
			fromNames = new HashMap<String, String>();
		}
		
		/**
		 * After clearing, the next getView for each number repeats the contact lookup.
		 */
		public void onLowMemory() {
			contactImages.clear();
			fromNames.clear();
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();			
		}		
		
		public int getMessageStatus(int position) {
			messageList.moveToPosition(position);
			return messageList.getInt(DatabaseHelper.MessageHeaderTable.Status);
		}
		
		@Override
		public int getCount() {
			return messageList.getCount();
		}

		@Override
		public Object getItem(int position) {
			// The item is the boxed message ID from getItemId.
			return getItemId(position);
		}

		@Override
		public long getItemId(int position) {
			messageList.moveToPosition(position);
			return messageList.getLong(DatabaseHelper.MessageHeaderTable.ID);
		}

		@Override
		public boolean hasStableIds() {
			// IDs are message row IDs from the cursor, so they stay tied to the same message
			// across requeries.
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// A recycled row keeps its ViewHolder in the tag, which avoids repeated findViewById
			// calls.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.message_list_fragment, null);
				
				holder = new ViewHolder();
				holder.receivedDateTime = (TextView)convertView.findViewById(R.id.mvReceivedDateTimeTxt);
				holder.fromTN = (TextView)convertView.findViewById(R.id.mvReceivedFromTNTxt);
				holder.icon = (ImageView)convertView.findViewById(R.id.mvMessageStatusIcon);
				holder.fromContactImg = (ImageView)convertView.findViewById(R.id.FromContactImg);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}			
			
			// All reads below use this row, so the cursor must not be moved again before getView
			// returns.
			messageList.moveToPosition(position);
			String contactLookupNumber = messageList.getString(DatabaseHelper.MessageHeaderTable.ReceivedFromTN);
			
			holder.receivedDateTime.setText(DisplayUtils.formatDateTime(new Date(messageList.getLong(DatabaseHelper.MessageHeaderTable.ReceivedAt))));

			// Cached lookups
			String fromName = null;
			// Any cached entry, including the marker, skips the contact query.
			ContactThumb contactThumb = contactImages.get(contactLookupNumber);
			
			fromName = fromNames.get(contactLookupNumber);

			if (contactThumb == null) {
				// not cached yet, so lookup the caller in the system contacts
				Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactLookupNumber));
				Cursor ContactData = null;

				// Null or empty numbers skip the query and are cached with the marker.
				if ((contactLookupNumber != null) && (contactLookupNumber.length() != 0)) {
					try {			
						ContactData = context.getContentResolver().query(
								uri, 
								new String[] {PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.TYPE, PhoneLookup.PHOTO_ID}, 
								null, 
								null, 
								null);

						// Retries with extensionLookupPrefix prepended when the first query gave
						// no cursor, or gave no rows and a prefix exists. For example, with stored
						// number "1234" and prefix "555", the retry looks up "5551234". From here
						// on, the prefixed value is the cache key and the number shown in the row.
						if (ContactData == null || (!ContactData.moveToFirst() && (extensionLookupPrefix.length() > 0))) {
							if (ContactData != null) {
								ContactData.close();
							}

							contactLookupNumber = extensionLookupPrefix + contactLookupNumber;
	
							uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactLookupNumber));				
							ContactData = context.getContentResolver().query(
									uri, 
									new String[] {PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.TYPE, PhoneLookup.PHOTO_ID}, 
									null, 
									null, 
									null);
						}

						// Per the projection, column 0 is the contact _ID, used to build the
						// contact URI, and column 1 is the display name.
						if ((ContactData != null) && (ContactData.moveToFirst())) {
							// load the contact's thumbnail image
							uri = Uri.withAppendedPath(Contacts.CONTENT_URI, Uri.encode(Long.toString(ContactData.getLong(0))));
							
							// A null stream means the contact has no photo, so the number is
							// cached with the marker instead.
							InputStream is = Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);

							if (is != null) {
								contactThumb = new ContactThumb(Drawable.createFromStream(is, "ContactImage"));
								contactImages.put(contactLookupNumber, contactThumb);
							} else {
								contactImages.put(contactLookupNumber, SYSTEM_CONTACT_THUMB);
							}
							
							fromName = ContactData.getString(1);
							// Names are cached only for numbers matched in contacts. Other rows
							// fall back to the name stored with the message.
							fromNames.put(contactLookupNumber, fromName);
						} else {
							contactImages.put(contactLookupNumber, SYSTEM_CONTACT_THUMB);
						}
					} finally {
						// Closes whichever cursor is current, the first query's or the retry's.
						if (ContactData != null) {
							ContactData.close();							
						}
					}
				} else {
					contactImages.put(contactLookupNumber, SYSTEM_CONTACT_THUMB);
				}	
				
				// we just cached with SYSTEM_CONTACT_THUMB being the default.
				contactThumb = contactImages.get(contactLookupNumber);
			}
			
			// The marker's null image falls back to the default contact drawable.
			if (contactThumb.customImage == null) {				
				holder.fromContactImg.setImageResource(R.drawable.ic_contact_default);
			} else {
				holder.fromContactImg.setImageDrawable(contactThumb.customImage);
			}

			// Falls back to the name stored with the message. If that is also null, only the
			// formatted number is shown.
			if (fromName == null) {
				fromName = messageList.getString(DatabaseHelper.MessageHeaderTable.ReceivedFromName);
			}
			
			if (fromName != null) {
				holder.fromTN.setText(fromName + " " + DisplayUtils.formatTelephoneNumber(contactLookupNumber, extensionLength));
			} else {
				holder.fromTN.setText(DisplayUtils.formatTelephoneNumber(contactLookupNumber, extensionLength));
			}

			int msgStatus = messageList.getInt(DatabaseHelper.MessageHeaderTable.Status);
			
			// Views are recycled, so each case sets background, text styles and icon to avoid
			// leftovers from a previous row. Deleted rows use the old-message styling with a
			// delete icon, and unknown statuses are styled as old.
			switch (msgStatus) {
			case MessageManager.MSG_STATUS_NEW:
				convertView.setBackgroundResource(R.drawable.new_message_bg);
				holder.fromTN.setTextAppearance(context, R.style.BVN_TextAppearance_NewMessage);
				holder.receivedDateTime.setTextAppearance(context, R.style.BVN_TextAppearance_NewMessage);
				holder.icon.setImageResource(R.drawable.ic_msg_unseen);
				break;
						
			case MessageManager.MSG_STATUS_STARRED:
				convertView.setBackgroundResource(R.drawable.starred_message_bg);
				holder.fromTN.setTextAppearance(context, R.style.BVN_TextAppearance_StarredMessage);
				holder.receivedDateTime.setTextAppearance(context, R.style.BVN_TextAppearance_StarredMessage);
				holder.icon.setImageResource(R.drawable.ic_msg_important);
				break;
						
			case MessageManager.MSG_STATUS_RETURNED:
				convertView.setBackgroundResource(R.drawable.returned_message_bg);
				holder.fromTN.setTextAppearance(context, R.style.BVN_TextAppearance_ReturnedMessage);
				holder.receivedDateTime.setTextAppearance(context, R.style.BVN_TextAppearance_ReturnedMessage);
				holder.icon.setImageResource(R.drawable.ic_msg_answered);
				break;
			
			case MessageManager.MSG_STATUS_DELETED:
				convertView.setBackgroundResource(R.drawable.default_message_bg);
				holder.fromTN.setTextAppearance(context, R.style.BVN_TextAppearance_OldMessage);
				holder.receivedDateTime.setTextAppearance(context, R.style.BVN_TextAppearance_OldMessage);
				holder.icon.setImageResource(R.drawable.ic_msg_delete);
				break;
				
			case MessageManager.MSG_STATUS_OLD:
			default:
				convertView.setBackgroundResource(R.drawable.default_message_bg);
				holder.fromTN.setTextAppearance(context, R.style.BVN_TextAppearance_OldMessage);
				holder.receivedDateTime.setTextAppearance(context, R.style.BVN_TextAppearance_OldMessage);
				holder.icon.setImageResource(R.drawable.ic_msg_seen_blank);
				break;
			}
			
			return convertView;
		}

		/**
		 * Holds a row's child views so they are found only once per inflated row.
		 */
		static class ViewHolder {
			TextView receivedDateTime;					
			TextView fromTN;
			ImageView icon;
			ImageView fromContactImg;			
		}
		
		/**
		 * Wraps the drawable so a contact with no photo can still be cached as a non-null entry.
		 */
		static class ContactThumb {
			Drawable customImage;
			
			public ContactThumb(Drawable customImage) {
				this.customImage = customImage;
			}
		}		
	}
	
	@Override
	public void onMessageStoreChanged() {
		if (!ignoreMessageChangeEvents) {
			// Posting to the list view runs the reload on the main thread, whichever thread
			// reported the change.
			getListView().post(new Runnable() {
				
				@Override
				public void run() {
					reloadDisplayData();
				}
			});
		}
	}

	/**
	 * The other listener callbacks need no action in this list.
	 */
	@Override
	public void onServerOffline() {
	}

	@Override
	public void onSyncEnded() {
	}

	@Override
	public void onSyncStarted() {
	}		
}
