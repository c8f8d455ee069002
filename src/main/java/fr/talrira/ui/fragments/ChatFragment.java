/*
 * Shows a one-to-one chat with a single person as a dialog. It restores that person from the
 * arguments or from saved state, builds the header, composer, empty panel and block/report menu,
 * then requests the conversation by posting Chat.UpdateEvent. Events reach the onEventMainThread
 * handlers while the fragment is registered on Events.DATA, between onCreateView and
 * onDestroyView. Each ChatEvent or matching BlockChangeEvent rebuilds the message list via update,
 * and failure events only stop the progress bar. mPerson and conversationKey are the shared state:
 * the first drives rendering and blocking, the second comes from ConvKeyUpdateEvent and is passed
 * with every sent message.
 */
package fr.talrira.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Bundleable;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Chat;
import fr.talrira.core.types.People;
import fr.talrira.core.types.Person;
import fr.talrira.core.types.SocialStatus;
import fr.talrira.ui.R;
import fr.talrira.ui.views.helpers.MapView;
import fr.talrira.ui.widgets.ListingUpdateBar;
import fr.talrira.ui.widgets.MenuEventTextView;
import fr.talrira.ui.widgets.RoundedRequestFixedWidthImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatFragment extends DialogFragment {
	
	public static final String TAG = "CHAT_DIALOG";
	
	/**
	 * Built once when the class loads, from the chat_time_format string resource, so App.get()
	 * must already be usable then and later resource changes are not picked up.
	 */
	@SuppressLint("SimpleDateFormat")
	private final static DateFormat DATE_FORMAT = new SimpleDateFormat(App.get().getString(R.string.chat_time_format));
	/**
	 * Stays null until a Chat.ConvKeyUpdateEvent arrives; messages sent before that are posted
	 * with a null key.
	 */
	private String conversationKey = null;
	
	/**
	 * The chat partner: set in onCreateView, mutated by BlockChangeEvent, read by update and saved
	 * in onSaveInstanceState.
	 */
	private Person.Overview mPerson;
	
	/**
	 * Returns null before onCreateView has restored the person; onStart stores this value under
	 * CHAT_IN_PROGRESS.
	 */
	public String getPersonUserId() {
		return mPerson == null ? null : mPerson.getUserId();
	}
	
	/**
	 * Public no-argument constructor, which the framework needs to recreate the fragment, so the
	 * person always comes from arguments or saved state.
	 */
	public ChatFragment() {
		/*
	     * Set the style of the fragment.
	     * An ordinary fragment works just fine, but this allows us
	     * to provide our own Dialog style.
	     */
	    setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_Chat);
	}
	
	@Override
	public View onCreateView(@NotNull LayoutInflater inflater, @NotNull ViewGroup container, Bundle savedInstanceState) {
		
		// Paired with the unregister in onDestroyView, and done before the Chat.UpdateEvent posted
		// at the end of this method.
		Events.DATA.register(this);
		
		// Saved state wins over the arguments; either one must hold a PERSON bundle written by
		// saveToBundle, because bundleToPerson reads only that key.
		Person.Overview person = bundleToPerson(savedInstanceState == null ? this.getArguments() : savedInstanceState);
		mPerson = person;
		
		// An Activity context is used as is; a ContextWrapper is unwrapped once through
		// getBaseContext and a new inflater is built from it; any other context throws.
		Context context = inflater.getContext();
		if (context instanceof Activity) {
			context = (Activity) context;
		} else if (context instanceof ContextWrapper) {
			context = (Activity)(((ContextWrapper)context).getBaseContext());
			inflater = LayoutInflater.from((Activity)context);
		} else {
			throw new RuntimeException("Could not get activity context.");
		}
		
		Events.DATA.post(new MenuEventTextView.Event("MENU_CHAT_EVENT_KEY", (short) -1));
		
		final View rootView = inflater.inflate(R.layout.fragment_chat, container, false);
		assert rootView != null;

        final String source = App.get().getSource();
        
        // Title text takes the navigation foreground color for the current App source.
        final int titleColor = App.Colors.NAVIGATION_FOREGROUND.getColor(source);
        
        final TextView dialogTitleView = (TextView)rootView.findViewById(R.id.dialog_bar_title);
        assert dialogTitleView != null;
        dialogTitleView.setTextColor(titleColor);
        dialogTitleView.setText(person.getName());
        
        final ListingUpdateBar bar = ((ListingUpdateBar)rootView.findViewById(R.id.chat_load_bar));
        assert bar != null;
        
        // Shared by both report buttons. Blocking first asks for confirmation in
        // BlockReportConfirmFragment, and only on confirm starts the bar and calls blockUser, plus
        // reportUser when report is true. Unblocking starts the bar and calls unblockUser at once,
        // with no confirmation.
        final View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Menu
				ChatMenuFragment menuFragment = new ChatMenuFragment();
				menuFragment.setOverview(person);
				menuFragment.setListener(new ChatMenuFragment.BlockReportListener() {
					@Override
					public void blockUser(final boolean report) {
						BlockReportConfirmFragment blockReportFragment = new BlockReportConfirmFragment();
						BlockReportConfirmFragment.BlockReportListener listener = new BlockReportConfirmFragment.BlockReportListener() {
							@Override
							public void blockUser() {
								// The bar is stopped later by a BlockChangeEvent for this person
								// or by a FAILED_BLOCK_USER NoUpdateEvent.
								bar.start();
								People.Data.MANAGER.blockUser(Account.Connection.MANAGER.getUser(), person);
								if (report) {
									People.Data.MANAGER.reportUser(Account.Connection.MANAGER.getUser(), person);
								}
							}
						};
						blockReportFragment.setListener(listener);
						blockReportFragment.setMessage(report
								? getString(R.string.youll_no_longer_receive_his_messages_plus_report, person.getName())
								: getString(R.string.youll_no_longer_receive_his_messages, person.getName()));
						// The child fragment manager ties the nested dialog to this fragment
						// rather than to the activity.
						final FragmentManager manager = getChildFragmentManager();
						blockReportFragment.show(manager, "BLOCK_REPORT_FRAGMENT");
					}
					@Override
					public void unBlockUser() {
						bar.start();
						People.Data.MANAGER.unblockUser(Account.Connection.MANAGER.getUser(), person);
					}
				});
				final FragmentManager manager = getChildFragmentManager();
				menuFragment.show(manager, "CHAT_MENU_FRAGMENT");
			}
		};
        View reportBtn = rootView.findViewById(R.id.report_btn);
        reportBtn.setOnClickListener(clickListener);
        View reportBtn2 = rootView.findViewById(R.id.report_btn2);
        reportBtn2.setOnClickListener(clickListener);
        
        final TextView text = (TextView) rootView.findViewById(R.id.chat_message_text);
		assert text != null;
		
		final ImageView send = (ImageView) rootView.findViewById(R.id.chat_message_send);
		assert send != null;
		send.setColorFilter(App.Colors.MAIN.getColor(source));
		
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(@NotNull View v) {
				// The listener is detached while the tap is handled and set back to this at the
				// end. Trimmed text is required, so whitespace-only input is dropped. The field is
				// cleared even with no signed-in user, but only with a user is the message posted
				// with the current conversationKey and the bar started.
				send.setOnClickListener(null);
				final CharSequence s = text.getText();
				if (s != null && s.toString().trim().length() > 0) {
					final Account.User user = Account.Connection.MANAGER.getUser();
					text.setText("");
					if (user != null) {
						Chat.Data.MANAGER.postMessage(s.toString().trim(), user, person, conversationKey);
						bar.start();
					}
				}
				send.setOnClickListener(this);
			}
		});
		
		text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(@NotNull TextView v, int actionId, KeyEvent event) {
				// IME send only clicks when the raw text is non-empty, and the click repeats the
				// trimmed check; a hardware Enter key-down inserts a newline instead of sending.
				// Returning false leaves every other action to default handling.
				if(actionId == EditorInfo.IME_ACTION_SEND) {
					final CharSequence s = text.getText();
					if (s != null && s.length() > 0) {
						send.performClick();
						return true;
					}
				} else if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) {
					text.append("\n");
					return true;
				}
				return false;
			}
		});
		
		// Sets composer, lock and avatar visibility from the blocked state before any message
		// loads.
		toogleBlockUser(rootView, person);
		
		// Empty-state panel with the person's avatar and name; update decides whether it is shown.
		final View empty = rootView.findViewById(R.id.no_message);
		assert empty != null;
		
		final RoundedRequestFixedWidthImageView avatar = (RoundedRequestFixedWidthImageView) empty.findViewById(R.id.chat_avatar);
		assert avatar != null;
		
		final TextView name = (TextView) empty.findViewById(R.id.chat_name);
		assert name != null;
		name.setText(person.getName());
		
		// Reset avatar to initial state
		avatar.setImageDrawable(null);
			
		// The avatar is hidden for a blacklisted person; a null or empty image URL falls back to
		// the generic account icon.
		avatar.setVisibility(person.isBlacklisted() ? View.GONE : View.VISIBLE);
		final String url = person.getImageUrl();
		if (url != null && !url.isEmpty()) {
			avatar.setBitmapAsync(url, true);
		}
		else {
			avatar.setImageResource(R.drawable.ic_account);
		}
		
		{
			// The ok and back buttons are optional in the layout, so each is wired only when
			// found; both just dismiss.
			final View okButton = rootView.findViewById(R.id.ok);
			if (okButton != null) {
				okButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(@NotNull View v) {
						ChatFragment.this.dismiss();
					}
				});
			}
		}
		
		final View backButton = rootView.findViewById(R.id.back_button);
		if (backButton != null) {
			backButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(@NotNull View v) {
					ChatFragment.this.dismiss();
				}
			});
		}
		
		// Initial load: the bar spins until update, a BlockChangeEvent or a Chat.NoUpdateEvent
		// stops it. Chat.Data.MANAGER is registered on the bus only if isRegistered says it is not
		// yet, and nothing is requested when no user is signed in.
		bar.start();
		final Account.User user = Account.Connection.MANAGER.getUser();
		if (user != null) {
			if (!Events.DATA.isRegistered(Chat.Data.MANAGER)) {
				Events.DATA.register(Chat.Data.MANAGER);
			}
			Events.DATA.post(new Chat.UpdateEvent(user, person));
		}
		
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		// After this, no handler can rebuild the destroyed view.
		Events.DATA.unregister(this);
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		// Asks Events.MAIN for a forced People update once the chat fragment is destroyed.
		Events.MAIN.post(People.PeopleEvent.FORCE_UPDATE);
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// While started, the default preferences hold the partner's user id under
		// CHAT_IN_PROGRESS; onStop removes it. apply writes asynchronously.
		PreferenceManager.getDefaultSharedPreferences(getActivity())
		.edit()
		.putString("CHAT_IN_PROGRESS", getPersonUserId())
		.apply();
	}
	
	@Override
	public void onStop() {
		PreferenceManager.getDefaultSharedPreferences(getActivity())
		.edit()
		.remove("CHAT_IN_PROGRESS")
		.apply();
		
		super.onStop();
	}

	public void onEventMainThread(@NotNull Chat.ConvKeyUpdateEvent event) {
		// Kept for the next message posted from the send button.
		conversationKey = event.conversationKey;
	}
	
	/**
	 * Rebuilds the list only if the view still exists, then posts the menu chat event again.
	 */
	public void onEventMainThread(@NotNull final Chat.ChatEvent event) {
		final View view = getView();
		if (view != null) {
			update(view);
		}
		Events.DATA.post(new MenuEventTextView.Event("MENU_CHAT_EVENT_KEY", (short) -1));
	}
	
	public void onEventMainThread(@NotNull People.NoUpdateEvent event) {
		// Only a failed block stops the bar here; other NoUpdateEvent values are ignored.
		if (event == People.NoUpdateEvent.FAILED_BLOCK_USER) {
			stopBar();
		}
	}
	
	public void onEventMainThread(@NotNull People.BlockChangeEvent event) {
		// Acts only for this chat's person: it records the new block state, re-renders and stops
		// the bar. After an unblock it restarts the bar and requests the conversation again, since
		// update shows no messages for a blocked person. Example: backlisted false for this user
		// id with a signed-in user posts a fresh Chat.UpdateEvent.
		if (event.userId != null && event.userId.equals(mPerson.getUserId())) {
			mPerson.setBlacklisted(event.backlisted);
			View view = getView();
			if (view != null) {
				update(view);
			}
			stopBar();
			if (!event.backlisted) {
				final Account.User user = Account.Connection.MANAGER.getUser();
				if (user != null) {
					if (view != null) {
						ListingUpdateBar bar = ((ListingUpdateBar)view.findViewById(R.id.chat_load_bar));
				        assert bar != null;
				        bar.start();
					}
					Events.DATA.post(new Chat.UpdateEvent(user, mPerson));
				}
			}
		}
	}
	
	public void onEventMainThread(@NotNull Chat.NoUpdateEvent event) {
		// Any chat load failure only stops the bar.
		stopBar();
	}
	
	/**
	 * Does nothing when getView is null.
	 */
	private void stopBar() {
		View view = getView();
		if (view != null) {
	        final ListingUpdateBar bar = ((ListingUpdateBar) view.findViewById(R.id.chat_load_bar));
	        assert bar != null;
	        bar.stop();
		}
	}
	
	/**
	 * Blacklisted shows the blocked notice and lock and hides the composer and chat_avatar; not
	 * blacklisted is the reverse. It runs on create and on every update, so it always reflects the
	 * current mPerson flag.
	 */
	private void toogleBlockUser(final View rootView, Person.Overview person) {
        final View newMessageContainer = rootView.findViewById(R.id.new_message_container);
        final View messageBlocked = rootView.findViewById(R.id.message_blocked);
        messageBlocked.setVisibility(person.isBlacklisted() ? View.VISIBLE : View.GONE);
        newMessageContainer.setVisibility(person.isBlacklisted() ? View.GONE : View.VISIBLE);
        
        final View chatLock = rootView.findViewById(R.id.chat_lock);
        chatLock.setVisibility(person.isBlacklisted() ? View.VISIBLE : View.GONE);
        
        final View chatAvatar = rootView.findViewById(R.id.chat_avatar);
        chatAvatar.setVisibility(person.isBlacklisted() ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Rebuilds the whole list from Chat.Data.MANAGER.get(person) each time instead of appending,
	 * so repeated events do not duplicate rows. Nothing is drawn without both a person and a
	 * signed-in user, and a blocked person always ends in the empty state even when messages
	 * exist.
	 */
	private void update(@NotNull final View rootView) {
		final ViewGroup messages = (ViewGroup) rootView.findViewById(R.id.message_container);
		assert messages != null;
		final View empty = rootView.findViewById(R.id.no_message);
		assert empty != null;
		// Layout precondition: the message container sits exactly two levels below the ScrollView.
		final ScrollView scroll = (ScrollView) messages.getParent().getParent();
		assert scroll != null;
		
		messages.removeAllViews();
		
		boolean isEmpty = true;
		
		final LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		
		final Person.Overview person = mPerson;
		final Account.User user = Account.Connection.MANAGER.getUser();
		if (person != null && user != null) {
			for(final Chat.Overview chat : Chat.Data.MANAGER.get(person)) {
				// Own messages use chat_message_self and the others chat_message; each is inflated
				// unattached, then added.
				final View view = layoutInflater.inflate(
						chat.isFromSelf() ?
								R.layout.chat_message_self :
								R.layout.chat_message
						, messages, false);
				assert view != null;
				messages.addView(view);
				
				// Tinted background for messages written by a pro advisor
				View chatMessageContainer = view.findViewById(R.id.chat_message_container);
				// The tint applies to own messages when the signed-in user is a pro advisor, and
				// to the other's messages when their social status says so. The main color at
				// alpha 12 of 255 is passed through convertArgbWhiteToRgb; only ColorDrawable and
				// GradientDrawable backgrounds are recolored.
				if((chat.isFromSelf() && SocialStatus.Data.MANAGER.get().isProAdvisor())
						||(!chat.isFromSelf() && person.getSocialStatus() != null && person.getSocialStatus().isProAdvisor())) {
					final int color = App.Colors.MAIN.getColor(App.get().getSource());
					final int r = Color.red(color);
					final int g = Color.green(color);
					final int b = Color.blue(color);
					final int chatColor = MapView.Helper.INSTANCE.convertArgbWhiteToRgb(Color.argb(12, r, g, b));
					
					final Drawable chatBackground = chatMessageContainer.getBackground();
					if (chatBackground instanceof ColorDrawable) {
						final ColorDrawable draw = ((ColorDrawable)chatMessageContainer.getBackground());
						draw.setColor(chatColor);
					} else if (chatBackground instanceof GradientDrawable) {
						final GradientDrawable draw = ((GradientDrawable)chatMessageContainer.getBackground());
						draw.setColor(chatColor);
					}
				}
				
				if (!chat.isFromSelf()) {
					final ImageView activityIndicator = (ImageView) view.findViewById(R.id.activity_indicator);
					assert activityIndicator != null;
					// Gray after 3 days without activity, orange after 1 hour, green otherwise
					final long lastAvtivityDiff = person.getSocialStatus() == null ?
							259200001L :
								new Date().getTime() - person.getSocialStatus().getLastUpdate();
					// A missing social status yields 259200001, one past the three-day limit of
					// 259,200,000 ms, so it shows gray. Example: a last update two hours ago gives
					// 7,200,000 ms, above 3,600,000 but within three days, so orange.
					if (lastAvtivityDiff > 259200000L) {
						activityIndicator.setImageResource(R.drawable.activity_gray_badge);
					}
					else {
						activityIndicator.setImageResource(
								lastAvtivityDiff > 3600000L ?
										R.drawable.activity_orange_badge :
											R.drawable.activity_green_badge
								);
					}
				}
					
				final TextView textView = (TextView) view.findViewById(R.id.chat_message);
				assert textView != null;
				textView.setText(chat.getText());
				
				final RoundedRequestFixedWidthImageView avatar = (RoundedRequestFixedWidthImageView) view.findViewById(R.id.chat_avatar);
				assert avatar != null;
					
				// Own avatar comes from the signed-in user, the other's from the person; a null or
				// empty URL uses the account icon.
				final String url = chat.isFromSelf() ? user.avatar : person.getImageUrl();
				if (url != null && !url.isEmpty()) {
					avatar.setBitmapAsync(url, true);
				}
				else {
					avatar.setImageResource(R.drawable.ic_account);
				}
				
				final TextView textTime = (TextView) view.findViewById(R.id.chat_time);
				assert textTime != null;
				// Formatted with the shared class-level pattern.
				textTime.setText(DATE_FORMAT.format(new Date(chat.getTime())));
				
				isEmpty = false;
				
				// The expert label is optional per layout; its rounded background takes the main
				// color, and it shows under the same pro-advisor rule as the tint.
				final TextView expertLabel = (TextView) view.findViewById(R.id.expert_label);
				if(expertLabel != null) {
					final int color = App.Colors.MAIN.getColor(App.get().getSource());
					final GradientDrawable background = expertLabel.getBackground() instanceof GradientDrawable ? 
						((GradientDrawable)expertLabel.getBackground()) : null;
					if(background != null) {
						background.setColor(color);
					}
					expertLabel.setVisibility(
						(chat.isFromSelf() && SocialStatus.Data.MANAGER.get().isProAdvisor())
						|| (!chat.isFromSelf() && person.getSocialStatus() != null && person.getSocialStatus().isProAdvisor())
						? View.VISIBLE : View.GONE
					);
				}
			}

	        final TextView text = (TextView) rootView.findViewById(R.id.chat_message_text);
	        assert text != null;
	        final ImageView send = (ImageView) rootView.findViewById(R.id.chat_message_send);
	        assert send != null;
			// A blocked person overrides any loaded messages.
			isEmpty = person.isBlacklisted() ? true : isEmpty;
			toogleBlockUser(rootView, person);
		}
		
		if (isEmpty) {
			messages.setVisibility(View.GONE);
			// With no person both panels stay hidden; otherwise the empty panel replaces the list.
			if (person == null) {
				empty.setVisibility(View.GONE);
			} else {
				empty.setVisibility(View.VISIBLE);
			}
		} else {
			
			empty.setVisibility(View.GONE);
			messages.setVisibility(View.VISIBLE);
		
			// Posted so the scroll runs after the new rows are laid out, leaving the newest
			// message at the bottom in view.
			scroll.post(new Runnable() {
				@Override
				public void run() {
					scroll.fullScroll(View.FOCUS_DOWN);
				}
			});
		}
		
		// Every rebuild ends the loading indicator, empty cases included.
		stopBar();
	}
	
    /*
     * (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
	@NotNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Use the default Dialog creation from the parent class.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Make sure this dialog can be
        // canceled by a touch outside
        dialog.setCanceledOnTouchOutside(true);
        // The back key also cancels, besides the outside touch.
        dialog.setCancelable(true);
        return dialog;
    }
	
	/**
	 * Counterpart of saveToBundle; both must use the PERSON key.
	 */
	@NotNull
	private static Person.Overview bundleToPerson(@NotNull final Bundle savedInstanceState) {
		return (Person.Overview) Bundleable.Extractor.fromBundle(savedInstanceState.getBundle("PERSON"));
	}

	/**
	 * Callers fill the arguments with this before showing the dialog, since onCreateView reads the
	 * person from them.
	 */
	public static void saveToBundle(@NotNull final Bundle outState, @NotNull final Person.Overview person) {
		outState.putBundle("PERSON", person.toBundle());
	}
	
	@Override
	public void onSaveInstanceState(@NotNull final Bundle outState) {
		super.onSaveInstanceState(outState);
		final Person.Overview person = mPerson;
		// Saved only when a person exists; a restored instance then reads it back from
		// savedInstanceState.
		if (person != null) {
			saveToBundle(outState, person);
		}
	}

}
