/*
 * Shows a cursor of contact rows as swipeable cards, each with a photo or letter avatar, a
 * composed name, a date line, a company line, a mutual-connection count and a call icon that is
 * locked or unlocked. The base CursorRecyclerAdapter hands each row to bindView, which passes it
 * to CardViewHolder.bind. Bind, the click handler and getSectionTitle also read the shared
 * currentCursor, so swapCursor has to have supplied the current data before rows bind or clicks
 * arrive. Every click becomes a layout position passed to one of eight optional listeners, and
 * message, add and call get -1 instead when the row is not callable.
 */
package com.lorraren.nearby;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.adapter.CursorRecyclerAdapter;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.ContactInfoHelper;
import com.lorraren.utils.LetterAvatarFactory;
import com.tubb.smrv.SwipeHorizontalMenuLayout;

import java.util.Date;

/**
 * Cursor-backed adapter for swipeable card rows. It also supplies section initials. Clicks and
 * getSectionTitle read rows from currentCursor by position.
 */
class ContactCardAdapter extends CursorRecyclerAdapter implements ContactInfoHelper.SectionTitleProvider {

	/**
	 * Listener fields start null and are set only through the setters below; a null listener turns
	 * its callback into a no-op.
	 */
	private OnCardClickListener contactClickListener;
	private OnEmailClickListener emailClickListener;
	private OnMessageClickListener messageClickListener;
	private OnAddContactClickListener addClickListener;
	private OnSaveClickListener saveClickListener;
	private OnDeleteClickListener deleteClickListener;
	private OnCallClickListener callClickListener;
	private OnMutualClickListener mutualClickListener;

	private final Context context;

	/**
	 * This field is assigned only in swapCursor, never by the constructor. bind, onClick and
	 * getSectionTitle all read it.
	 */
	private Cursor currentCursor;

	ContactCardAdapter(Context context, Cursor cursor) {
		super(context, cursor);
		this.context = context;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ContactCardAdapter.CardViewHolder(
				LayoutInflater.from(context).inflate(R.layout.fragment_nfc_gps_card_swipemenu, parent, false));
	}

	@Override
	public Cursor swapCursor(Cursor cursor) {
		currentCursor = cursor;
		return super.swapCursor(cursor);
	}

	@Override
	protected void bindView(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
		ContactCardAdapter.CardViewHolder h = (ContactCardAdapter.CardViewHolder) viewHolder;
		cursor.moveToPosition(cursor.getPosition());
		h.bind(cursor);
	}

	/**
	 * Every row uses the same card layout, so a single view type of 0 is reported for all
	 * positions.
	 */
	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	public class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private final SwipeHorizontalMenuLayout swipeLayout;
		private final View contentView;
		private final ImageView photoView;
		private final ImageView callButton;
		private final TextView nameView;
		private final TextView dateView;
		private final TextView companyView;
		private final LinearLayout emailButton;
		private final LinearLayout messageButton;
		private final LinearLayout saveButton;
		private final LinearLayout deleteButton;
		private final LinearLayout addButton;
		private final LinearLayout mutualLayout;
		private final TextView mutualView;

		/**
		 * Looks up every child view once and routes all eight clickable views to this holder's
		 * onClick, which tells them apart by identity.
		 */
		public CardViewHolder(View view) {
			super(view);
			swipeLayout = (SwipeHorizontalMenuLayout) view.findViewById(R.id.swipehorizontal_home_contacts);
			contentView = view.findViewById(R.id.smContentView);
			photoView = (ImageView) view.findViewById(R.id.imageview_home_contacts_profile);
			callButton = (ImageView) view.findViewById(R.id.imageview_home_contacts_call);
			nameView = (TextView) view.findViewById(R.id.textview_home_contacts_name);
			dateView = (TextView) view.findViewById(R.id.textview_home_contacts_companyname);
			companyView = (TextView) view.findViewById(R.id.textview_home_contacts_contact);

			emailButton = (LinearLayout) view.findViewById(R.id.linear_nfc_gps_card_swipe_right_email);
			messageButton = (LinearLayout) view.findViewById(R.id.linear_nfc_gps_card_swipe_right_message);
			saveButton = (LinearLayout) view.findViewById(R.id.linear_nfc_gps_card_swipe_right_save);
			deleteButton = (LinearLayout) view.findViewById(R.id.linear_nfc_gps_card_swipe_left_delete);

			addButton = (LinearLayout) view.findViewById(R.id.linear_home_contact_swipe_left_add_contact_for_calllist);

			mutualLayout = (LinearLayout) view.findViewById(R.id.linear_mutual);
			mutualView = (TextView) view.findViewById(R.id.textview_mutual);

			contentView.setOnClickListener(this);
			emailButton.setOnClickListener(this);
			messageButton.setOnClickListener(this);
			saveButton.setOnClickListener(this);
			deleteButton.setOnClickListener(this);
			callButton.setOnClickListener(this);
			mutualLayout.setOnClickListener(this);

			addButton.setOnClickListener(this);
		}

		/**
		 * Fills one card from the row the cursor is positioned on; a null cursor leaves every view
		 * untouched.
		 */
		public void bind(Cursor cursor) {
			if (cursor != null) {
				String photoUrl = "";
				String fullName = "";

				String salutation = "";
				String firstName = "";
				String lastName = "";

				// Name parts are title-cased only when present; an empty or null column leaves the
				// part as "", which the later steps treat as absent.
				if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("firstname")))) {
					firstName = (AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("firstname"))));
				}

				if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("lastname")))) {
					lastName = (AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("lastname"))));
				}

				boolean isSalutation = false;
				if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("salutation")))) {
					salutation = (AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("salutation"))));
					isSalutation = true;
				}

				// A row can be called when it has a number and is not an unknown card without a native name
				boolean isCard = false;

				// Worked case: a number is set, cardid is set, there is no card entry in the
				// database and nativeName is empty, so the row is not callable. If cardid is
				// empty, any row that has a number is callable.
				if (!TextUtils.isEmpty(currentCursor.getString(currentCursor.getColumnIndex("number")))) {
					if (!TextUtils.isEmpty(currentCursor.getString(currentCursor.getColumnIndex("cardid")))) {
						String lorraRen = currentCursor.getString(currentCursor.getColumnIndex("cardid"));
						if (!TextUtils.isEmpty(MyApplication.getDatabase().getCardEntry(lorraRen)) ||
								!TextUtils.isEmpty(currentCursor.getString(currentCursor.getColumnIndex("nativeName")))) {
							isCard = true;
						}
					} else {
						isCard = true;
					}
				} else {
					isCard = false;
				}

				// Callable rows get the normal call icon in the call colour and the rest get the
				// lock icon in the lock colour, matching the -1 that onClick sends for them.
				if (isCard) {
					callButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_vector_call));
					callButton.setColorFilter(ContextCompat.getColor(context, R.color.color_call_button));
				} else {
					callButton.setImageResource(R.drawable.ic_vector_call_lock);
					callButton.setColorFilter(ContextCompat.getColor(context, R.color.colorLockCall));
				}

				// A pictureurl that starts with "http" is used as given. Any other non-empty value
				// is treated as a file name and appended to a fixed thumbnail base path, so
				// "abc.jpg" becomes that base path followed by "abc.jpg".
				if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("pictureurl")))) {
					if (cursor.getString(cursor.getColumnIndex("pictureurl")).startsWith("http")) {
						photoUrl = cursor.getString(cursor.getColumnIndex("pictureurl"));
					} else {
						photoUrl = "https://app.example/assets/dp/thumb/" + cursor.getString(cursor.getColumnIndex("pictureurl"));
					}
				}
				if (!TextUtils.isEmpty(photoUrl)) {
					// Remote photos are cached as source data, show the default profile drawable
					// while loading or on error, and are cropped to a circle.
					com.bumptech.glide.request.RequestOptions myOptions = new com.bumptech.glide.request.RequestOptions()
							.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA)
							.placeholder(R.drawable.profile_photo)
							.error(R.drawable.profile_photo)
							.centerCrop()
							.circleCrop();

					com.bumptech.glide.Glide.with(context).load(photoUrl)
							.apply(myOptions).into(photoView);
				} else {
					// Builds up to two initials, first name before last: "Ada" and "Lovelace" give
					// "AL", only "Lovelace" gives "L", and no names give "".
					String initial = "";
					if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName)) {
						if (!TextUtils.isEmpty(firstName)) {
							initial = firstName.substring(0, 1);
						}
						if (!TextUtils.isEmpty(lastName)) {
							if (!TextUtils.isEmpty(initial)) {
								initial = initial + lastName.substring(0, 1);
							} else {
								initial = lastName.substring(0, 1);
							}
						}
					}

					if (!TextUtils.isEmpty(initial)) {
						// The letter avatar is drawn on a translucent grey (alpha 100 of 255) and
						// given as both placeholder and error drawable, while the load itself has
						// an empty model.
						LetterAvatarFactory drawable = LetterAvatarFactory.builder().build(initial, Color.argb(100, 156, 156, 156));
						com.bumptech.glide.request.RequestOptions myOptions = new com.bumptech.glide.request.RequestOptions()
								.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA)
								.placeholder(drawable)
								.error(drawable);

						com.bumptech.glide.Glide.with(context).load("")
								.apply(myOptions).into(photoView);
					} else {
						com.bumptech.glide.request.RequestOptions myOptions = new com.bumptech.glide.request.RequestOptions()
								.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA)
								.placeholder(R.drawable.profile_photo)
								.error(R.drawable.profile_photo)
								.centerCrop()
								.circleCrop();

						// photoUrl is still empty on this branch, so the request carries only the
						// default profile drawable as placeholder and error.
						com.bumptech.glide.Glide.with(context).load(photoUrl)
								.apply(myOptions).into(photoView);
					}
				}

				// Joins salutation, first name and last name with single spaces, skipping empty
				// parts: "Dr", "" and "Smith" give "Dr Smith".
				if (!TextUtils.isEmpty(salutation)) {
					fullName = salutation;
				}

				if (!TextUtils.isEmpty(firstName)) {
					if (!TextUtils.isEmpty(fullName)) {
						fullName = fullName + " " + firstName;
					} else {
						fullName = firstName;
					}
				}

				if (!TextUtils.isEmpty(lastName)) {
					if (!TextUtils.isEmpty(fullName)) {
						fullName = fullName + " " + lastName;
					} else {
						fullName = lastName;
					}
				}

				// Rows whose ismycontact is "true", in any letter case, hide the save action; any
				// other value shows it.
				if (cursor.getString(cursor.getColumnIndex("ismycontact")).equalsIgnoreCase("true")) {
					saveButton.setVisibility(View.GONE);
				} else {
					saveButton.setVisibility(View.VISIBLE);
				}

				// timestamp holds epoch milliseconds as text. It is shown as a formatted date
				// followed by a relative time in parentheses, and an empty value hides the line.
				if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("timestamp")))) {
					Date timeStamp = new Date(Long.valueOf(cursor.getString(cursor.getColumnIndex("timestamp"))));
					dateView.setText(AppUtils.formatDate(timeStamp) + " (" + AppUtils.prettyTimeAgo(timeStamp) + ")");
					dateView.setVisibility(View.VISIBLE);
				} else {
					dateView.setVisibility(View.GONE);
				}

				// With a salutation, the text comes from htmlLabelBlue on the three parts rather
				// than from fullName, which then only decides visibility. Both paths go through
				// Html.fromHtml, so any markup in the names is interpreted.
				if (!TextUtils.isEmpty(fullName)) {
					if (isSalutation) {
						nameView.setText(Html.fromHtml(AppUtils.htmlLabelBlue(salutation, firstName, lastName)));
					} else {
						nameView.setText(Html.fromHtml(fullName));
					}

					nameView.setVisibility(View.VISIBLE);
				} else {
					nameView.setVisibility(View.GONE);
				}

				if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("companyname")))) {
					companyView.setText(cursor.getString(cursor.getColumnIndex("companyname")));
					companyView.setVisibility(View.VISIBLE);
				} else {
					companyView.setVisibility(View.GONE);
				}

				// An empty count column counts as 0. For example, "3" shows the mutual row as "3 "
				// followed by the mutual_connections string, while 0 hides the row.
				int mutualCount = 0;
				if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("commonfrinedsCount")))) {
					mutualCount = Integer.parseInt(cursor.getString(cursor.getColumnIndex("commonfrinedsCount")));
				}
				if (mutualCount > 0) {
					mutualLayout.setVisibility(View.VISIBLE);
					mutualView.setText(mutualCount + " " + context.getString(R.string.mutual_connections));
				} else {
					mutualLayout.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Moves the shared currentCursor to this holder's layout position and repeats bind's
		 * callability rule, so message, add and call can report -1 for rows that are not callable.
		 */
		@Override
		public void onClick(View view) {
			Cursor cursor = currentCursor;
			cursor.moveToPosition(getLayoutPosition());

			boolean isCard = false;

			if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("number")))) {
				if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("cardid")))) {
					String lorraRen = cursor.getString(cursor.getColumnIndex("cardid"));
					if (!TextUtils.isEmpty(MyApplication.getDatabase().getCardEntry(lorraRen)) ||
							!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("nativeName")))) {
						isCard = true;
					}
				} else {
					isCard = true;
				}
			} else {
				isCard = false;
			}

			// Clicks on contentView, mutualLayout and the call button report without touching the
			// swipe menu.
			if (view == contentView) {
				if (contactClickListener != null) {
					contactClickListener.onCardClick(getLayoutPosition());
				}
			} else if (view == emailButton) {
				if (emailClickListener != null) {
					swipeLayout.smoothCloseEndMenu();
					emailClickListener.onEmailClick(getLayoutPosition());
				}
			} else if (view == messageButton) {
				// Message and add call swipeLayout.smoothCloseEndMenu() even without a listener. Email, save and
				// delete call it only when their listener is set.
				swipeLayout.smoothCloseEndMenu();

				if (messageClickListener != null) {
					if (isCard) {
						messageClickListener.onMessageClick(getLayoutPosition());
					} else {
						messageClickListener.onMessageClick(-1);
					}
				}
			} else if (view == saveButton) {
				if (saveClickListener != null) {
					swipeLayout.smoothCloseEndMenu();
					saveClickListener.onSaveClick(getLayoutPosition());
				}
			} else if (view == deleteButton) {
				if (deleteClickListener != null) {
					swipeLayout.smoothCloseEndMenu();
					deleteClickListener.onDeleteClick(getLayoutPosition());
				}
			} else if (view == addButton) {
				swipeLayout.smoothCloseEndMenu();

				if (addClickListener != null) {
					if (isCard) {
						addClickListener.onAddContactClick(getLayoutPosition());
					} else {
						addClickListener.onAddContactClick(-1);
					}
				}

			} else if (view == callButton) {
				if (callClickListener != null) {
					if (isCard) {
						callClickListener.onCallClick(getLayoutPosition());
					} else {
						callClickListener.onCallClick(-1);
					}
				}
			} else if (view == mutualLayout) {
				if (mutualClickListener != null) {
					mutualClickListener.onMutualClick(getLayoutPosition());
				}
			}
		}
	}

	/**
	 * Returns the title-cased first character of firstname, or of lastname when firstname is
	 * empty, so a row with only the last name "smith" gives "S". A row with neither name gives the
	 * title case of "", and a null or empty cursor gives "". Calling it moves currentCursor to the
	 * given position, which onClick and bind also read.
	 */
	@Override
	public String getSectionTitle(int position) {
		String aplhaBet = "";

		String firstName = "";
		String lastName = "";
		if (currentCursor != null && currentCursor.getCount() > 0) {
			currentCursor.moveToPosition(position);

			if (!TextUtils.isEmpty(currentCursor.getString(currentCursor.getColumnIndex("firstname")))
					|| !TextUtils.isEmpty(currentCursor.getString(currentCursor.getColumnIndex("lastname")))) {
				if (!TextUtils.isEmpty(currentCursor.getString(currentCursor.getColumnIndex("firstname")))) {
					firstName = currentCursor.getString(currentCursor.getColumnIndex("firstname")).substring(0, 1);
				} else if (!TextUtils.isEmpty(currentCursor.getString(currentCursor.getColumnIndex("lastname")))) {
					lastName = currentCursor.getString(currentCursor.getColumnIndex("lastname")).substring(0, 1);
				}

				if (!TextUtils.isEmpty(firstName)) {
					aplhaBet = firstName.substring(0, 1);
				} else {
					if (!TextUtils.isEmpty(lastName)) {
						aplhaBet = lastName.substring(0, 1);
					}
				}
			}
			return AppUtils.toTitleCase(aplhaBet);
		} else {
			return "";
		}
	}

	public void setContactClickListener(OnCardClickListener clickListener) {
		this.contactClickListener = clickListener;
	}

	public void setEmailClickListener(OnEmailClickListener clickListener) {
		this.emailClickListener = clickListener;
	}

	public void setMessageClickListener(OnMessageClickListener clickListener) {
		this.messageClickListener = clickListener;
	}

	public void setAddClickListener(OnAddContactClickListener clickListener) {
		this.addClickListener = clickListener;
	}

	public void setSaveClickListener(OnSaveClickListener clickListener) {
		this.saveClickListener = clickListener;
	}

	public void setDeleteClickListener(OnDeleteClickListener clickListener) {
		this.deleteClickListener = clickListener;
	}

	public void setCallClickListener(OnCallClickListener clickListener) {
		this.callClickListener = clickListener;
	}

	public void setMutualClickListener(OnMutualClickListener clickListener) {
		this.mutualClickListener = clickListener;
	}

	public interface OnCardClickListener {
		void onCardClick(int position);
	}

	public interface OnEmailClickListener {
		void onEmailClick(int position);
	}

	public interface OnMessageClickListener {
		void onMessageClick(int position);
	}

	public interface OnSaveClickListener {
		void onSaveClick(int position);
	}

	public interface OnAddContactClickListener {
		void onAddContactClick(int position);
	}

	public interface OnDeleteClickListener {
		void onDeleteClick(int position);
	}

	public interface OnCallClickListener {
		void onCallClick(int position);
	}

	public interface OnMutualClickListener {
		void onMutualClick(int position);
	}
}
