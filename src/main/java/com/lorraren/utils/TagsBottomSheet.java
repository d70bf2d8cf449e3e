/*
 * Lets the user edit a card's tags in a bottom sheet: existing tags become chips in a ChipsInput,
 * and predefined tags listed in a chip-style RecyclerView can be tapped to add them. On done, a
 * host of type ActivityNativeCard only gets a broadcast with the comma-joined lowercase tags.
 * Otherwise, native cards update TagManager locally, while other cards send the tags through
 * AppUtils.saveCardContactTags and update TagManager from the server reply. Both of those paths
 * send refresh broadcasts through the application's broadcast manager and dismiss the sheet.
 * tagList, chipsInput and cardId are filled in setupDialog and read later by the click handlers.
 */
package com.lorraren.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.pchmn.materialchips.ChipsInput;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.carddetails.CardDao;
import com.lorraren.groups.TagManager;
import com.lorraren.nativecard.ActivityNativeCard;
import com.lorraren.pojo.TagsResponse2;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TagsBottomSheet extends BottomSheetDialogFragment {
	private TextView errorText;
	private String cardId;
	/**
	 * Comma-separated tags from the "tags" argument; only read when the host activity is
	 * ActivityNativeCard.
	 */
	private String existingTags;
	private RecyclerView recyclerView;
	private ProgressDialog progressDialog;
	private ChipsInput chipsInput;
	private MyApplication app;
	private TagsAdapter adapter;
	/**
	 * The same list backs TagsAdapter, and tag clicks index into it by adapter position.
	 */
	private List<String> tagList;

	@Override
	public void setupDialog(final Dialog dialog, int style) {
		super.setupDialog(dialog, style);
		// If the fragment is detached or lacks a context, it returns before any content view is
		// set, so the sheet stays empty.
		if (getActivity() == null ||
				!isAdded() ||
				getFragmentManager() == null ||
				getContext() == null) {
			return;
		}
		View contentView = View.inflate(getContext(), R.layout.fragment_bottom_sheet_tags, null);
		if (getArguments() != null) {
			cardId = getArguments().getString("cardid");
			existingTags = getArguments().getString("tags");
		}

		app = (MyApplication) getActivity().getApplicationContext();
		recyclerView = contentView.findViewById(R.id.recyclerview_pre_defined_tags);
		chipsInput = contentView.findViewById(R.id.tagCompletionView);
		TextView done = contentView.findViewById(R.id.button_done_tag);
		errorText = contentView.findViewById(R.id.textview_error_invalid_tag);

		chipsInput.getChipsAdapter().setDeferPopup(true);

		// Lays out the predefined tags as horizontally flowing chips, with margin_four pixels of
		// spacing between items.
		final ChipsLayoutManager chipsLayoutManager = ChipsLayoutManager.newBuilder(getContext())
				.setOrientation(ChipsLayoutManager.HORIZONTAL)
				.build();
		chipsLayoutManager.setAutoMeasureEnabled(true);
		recyclerView.setLayoutManager(chipsLayoutManager);
		int spacing = getResources().getDimensionPixelSize(R.dimen.margin_four);
		SpacingItemDecoration itemDecoration = new SpacingItemDecoration(spacing);
		recyclerView.addItemDecoration(itemDecoration);

		//from native card
		if (getActivity() instanceof ActivityNativeCard) {
			// Blank entries are skipped, e.g. "a,,b" adds chips "a" and "b".
			String[] tags = existingTags.split(",");
			for (String tag : tags) {
				if (!TextUtils.isEmpty(tag)) {
					chipsInput.addChip(tag);
				}
			}
		}

		//existing local tags
		String groupExistingTags = TagManager.getInstance().getCardTags(cardId);
		// Tags already stored in TagManager for this card are added as chips after any passed-in
		// tags.
		if (!TextUtils.isEmpty(groupExistingTags)) {
			String[] splitTags = groupExistingTags.split(",");
			for (String i : splitTags) {
				chipsInput.addChip(i);
			}
		}

		//pre-defined tags
		tagList = TagManager.getInstance().getPredefinedTags();
		// When there are no predefined tags, no adapter is attached and the list stays empty.
		if (tagList.size() > 0) {
			adapter = new TagsAdapter(getActivity(), tagList, tagClickListener, chipsInput);
			recyclerView.setAdapter(adapter);
		}
		//adding symbol filter
		chipsInput.getChipsAdapter().getEditText().setFilters(new InputFilter[]{AppUtils.symbolTextFilterAlt});

		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getActivity() != null) {
					AppUtils.hideKeyboard(getActivity());
					// Text typed but not yet committed as a chip is added first, so it is saved
					// with the rest; only its emptiness check uses the trimmed text.
					if (!TextUtils.isEmpty(chipsInput.getChipsAdapter().getEditText().getText().toString().trim())) {
						chipsInput.addChip(chipsInput.getChipsAdapter().getEditText().getText().toString());
					}
					if (getActivity() instanceof ActivityNativeCard) {
						//send broadcast and close
						sendTagsUpdate();
					} else {
						progressDialog = new ProgressDialog(getActivity());
						progressDialog.setMessage(getString(R.string.message_adding_tag));
						progressDialog.setCancelable(false);
						progressDialog.setCanceledOnTouchOutside(false);
						// Chip labels are lowercased before saving, so "Work" and "work" are
						// stored the same way.
						List<com.pchmn.materialchips.model.Chip> tagsList = chipsInput.getChipsAdapter().getChips();
						List<String> tagsStringList = new ArrayList<>();
						for (com.pchmn.materialchips.model.Chip i : tagsList) {
							String tag = i.getLabel();
							tagsStringList.add(tag.toLowerCase());
						}

						// Native cards are updated only in TagManager, with no network call.
						if (CardDao.getInstance().isNativeCard(cardId)) {
							if (progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							//it's a native card and we treat it differently
							TagManager.getInstance().removeCardFromTags(cardId);
							// Follows removeCardFromTags, then re-adds each tag under this card
							// with an empty group id.
							TagManager.getInstance().updateCardTags(cardId, tagsStringList);
							for (String tag : tagsStringList) {
								TagManager.getInstance().addTag(tag.toLowerCase(), cardId, "", false);
							}
							//for refreshing in group
							app.getBroadcastManager().sendBroadcast(new Intent(
									getResources().getString(R.string.broadcastTagUpdate)));
							//for refreshing in groups fragment
							app.getBroadcastManager().sendBroadcast(new Intent(
									getResources().getString(R.string.broadcastTagAddMemberDone)));
							//refreshing tag group details
							app.getBroadcastManager().sendBroadcast(new Intent(
									getResources().getString(R.string.broadcastGroupUpdate)));
							AppUtils.hideKeyboard(getActivity());
							dialog.dismiss();
						} else {
							// Asynchronous save; the sheet stays open until onResponse handles a
							// successful reply.
							AppUtils.saveCardContactTags(getActivity(), cardId, tagsStringList, new Callback<TagsResponse2>() {
								@Override
								public void onResponse(Call<TagsResponse2> call, Response<TagsResponse2> response) {
									// Success needs both a body and a 2xx status; otherwise only a
									// retry toast is shown.
									if (response.body() != null && response.isSuccessful()) {
										if (getActivity() != null) {
											if (progressDialog != null &&
													progressDialog.isShowing()) {
												progressDialog.dismiss();
											}
											//for refreshing in group
											app.getBroadcastManager().sendBroadcast(new Intent(
													getResources().getString(R.string.broadcastTagUpdate)));
											TagsResponse2 tagsResponse = response.body();
											// When the reply has no tag data, TagManager is left
											// unchanged and the server's message is shown instead.
											if (tagsResponse.getMessageData().getTagData() != null) {
												TagManager.getInstance().removeCardFromTags(cardId);
												TagManager.getInstance().updateCardTags(cardId, tagsResponse.getMessageData().getTagData().getTags());
												// Tags are registered under a group only when the
												// card has a parent card id; otherwise only
												// updateCardTags records them.
												String groupId = CardDao.getInstance().getParentCardId(cardId);
												if (!TextUtils.isEmpty(groupId)) {
													for (String tag : tagsResponse.getMessageData().getTagData().getTags()) {
														TagManager.getInstance().addTag(tag.toLowerCase(), cardId, groupId, false);
													}
												}
											} else {
												AppUtils.showToast(getActivity(), tagsResponse.getMessageData().getMessage());
											}
											AppUtils.hideKeyboard(getActivity());
											//close bottom sheet
											dialog.dismiss();
											//for refreshing in groups fragment
											app.getBroadcastManager().sendBroadcast(new Intent(
													getResources().getString(R.string.broadcastTagAddMemberDone)));
											//refreshing tag group details
											app.getBroadcastManager().sendBroadcast(new Intent(
													getResources().getString(R.string.broadcastGroupUpdate)));
										}
									} else {
										if (getActivity() != null) {
											AppUtils.showToast(getActivity(), getActivity().getResources()
													.getString(R.string.message_tryagain));
										}
									}
								}

								@Override
								public void onFailure(Call<TagsResponse2> call, Throwable t) {
								}
							});

						}
					}
				} else {
					dialog.dismiss();
				}
			}
		});


		chipsInput.addChipsListener(new ChipsInput.ChipsListener() {
			@Override
			public void onChipAdded(com.pchmn.materialchips.model.Chip chipInterface, int newSize) {
				// Any successful add hides the duplicate-tag error left from an earlier attempt.
				errorText.setVisibility(View.GONE);
			}

			@Override
			public void onTextChanged(CharSequence text) {

			}

			// A duplicate is not added; the error shows the rejected text and the input field is
			// cleared.
			@Override
			public void onDuplicateChip(CharSequence newContent) {
				errorText.setVisibility(View.VISIBLE);
				errorText.setText(
						getString(R.string.message_duplicate_tags,
								newContent)
				);
				chipsInput.getChipsAdapter().getEditText().setText("");
			}

			@Override
			public void onChipRemoved(com.pchmn.materialchips.model.Chip chipInterface, int newSize) {

			}
		});
		dialog.setContentView(contentView);
	}

	/**
	 * Adds the tapped predefined tag as a chip, with surrounding whitespace trimmed.
	 */
	private final TagClickListener tagClickListener = new TagClickListener() {
		@Override
		public void onTagClick(int pos) {
			chipsInput.addChip(tagList.get(pos).trim());
		}
	};

	interface TagClickListener {
		void onTagClick(int pos);
	}

	private void sendTagsUpdate() {
		// With no chips, no broadcast is sent, but the keyboard is still hidden and the sheet
		// dismissed.
		if (chipsInput.getChipsAdapter().getChips().size() > 0) {
			StringBuilder tagsNew = new StringBuilder();
			for (com.pchmn.materialchips.model.Chip tag : chipsInput.getChipsAdapter().getChips()) {
				tagsNew.append(tag.getLabel().toLowerCase()).append(",");
			}
			// Drops the trailing separator, e.g. chips "Work" and "Home" build "work,home," and
			// are sent as "work,home".
			if (tagsNew.toString().endsWith(",")) {
				tagsNew = new StringBuilder(tagsNew.substring(0, tagsNew.length() - 1));
			}
			Intent intent = new Intent(getResources().getString(R.string.broadcastTagUpdate));
			intent.putExtra("tags", tagsNew.toString());
			app.getBroadcastManager().sendBroadcast(intent);
		}
		//close keyboard
		AppUtils.hideKeyboard(getActivity());
		dismiss();
	}

	/**
	 * Binds each predefined tag to a row showing its label and an icon loaded by Glide, and
	 * reports taps through TagClickListener.
	 */
	class TagsAdapter extends RecyclerView.Adapter {
		final Context context;
		final List<String> items;
		final TagClickListener listener;
		final ChipsInput chipsInput;

		TagsAdapter(Context context, List<String> items,
		            TagClickListener listener, ChipsInput chipsInput) {
			this.context = context;
			this.items = items;
			this.listener = listener;
			this.chipsInput = chipsInput;
		}

		@Override
		public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createTagViewHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
			TagViewHolder itemHolder = (TagViewHolder) holder;
			bindTag(itemHolder, position);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		public TagViewHolder createTagViewHolder(ViewGroup parent, int viewType) {
			return new TagViewHolder(LayoutInflater.from(context).inflate(
					R.layout.fragment_bottom_sheet_tags_row, parent, false));
		}

		/**
		 * The click handlers capture the position passed at bind time and use it to index tagList.
		 */
		public void bindTag(final TagViewHolder holder, final int position) {
			holder.tagText.setText(items.get(position));
			RequestOptions requestOptions = new RequestOptions()
					.placeholder(R.drawable.ic_check_circle)
					.error(R.drawable.ic_check_circle)
					.diskCacheStrategy(DiskCacheStrategy.DATA)
					.fitCenter();
			// The icon URL is built from the tag label; ic_check_circle is shown while loading and
			// when loading fails.
			Glide.with(context)
					.load("http://tags.example/assets/images/" + items.get(position) + ".png")
					.apply(requestOptions)
					.into(holder.deleteButton);
			holder.deleteButton.setVisibility(View.VISIBLE);

			// Forwards taps on the label to the row layout, so both trigger onTagClick.
			holder.tagText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					holder.tagLayout.performClick();
				}
			});

			holder.tagLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					listener.onTagClick(position);
				}
			});
		}

		class TagViewHolder extends RecyclerView.ViewHolder
				implements View.OnClickListener {
			final TextView tagText;
			final LinearLayout tagLayout;
			final ImageView deleteButton;

			public TagViewHolder(View itemView) {
				super(itemView);

				tagText = itemView.findViewById(R.id.bottom_sheet_tags_textview);
				tagLayout = itemView.findViewById(R.id.bottom_sheet_tag_linear);
				deleteButton = itemView.findViewById(R.id.delete_button);
				// bindTag runs after construction and replaces this listener with the one that
				// forwards to tagLayout.
				tagText.setOnClickListener(this);
			}

			@Override
			public void onClick(View view) {
			}
		}
	}
}
