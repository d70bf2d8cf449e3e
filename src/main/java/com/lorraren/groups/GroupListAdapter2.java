/*
 * Binds rows of one cursor into a RecyclerView list where the first groupRowCount positions are
 * drawn as group rows and every later position as a tag row. bindView picks the branch only by
 * comparing the cursor's current position with groupRowCount, so callers must set that count to
 * match how the cursor's rows are ordered. Group rows read name, corporate flag, search snippet,
 * visibility, member counts and a picture name. Tag rows read tag columns and either a custom icon
 * column or a member count from TagManager. Pictures load through Glide as round crops, and the
 * holder forwards taps to the registered OnGroupClickListener.
 */
package com.lorraren.groups;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lorraren.R;
import com.lorraren.adapter.CursorRecyclerAdapter;
import com.lorraren.groups.corporatecard.CorporateGroupStore;
import com.lorraren.utils.AppUtils;

public class GroupListAdapter2 extends CursorRecyclerAdapter {

    /**
     * Callback for row taps; it receives the holder's layout position, which counts group and tag
     * rows together.
     */
    public interface OnGroupClickListener {
        void onGroupClick(int position);
    }

    private OnGroupClickListener listener;
    /**
     * Count of leading cursor rows treated as groups; the default 0 makes every row a tag row
     * until setGroupRowCount is called.
     */
    private int groupRowCount = 0;

    public GroupListAdapter2(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public int getItemViewType(int position) {
        // One view type for all rows, because group and tag rows share one layout and differ only
        // in what bindView sets.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView adds the inflated row itself.
        return new GroupViewHolder(layoutInflater.inflate(R.layout.fragment_group_list_row, parent, false));
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        GroupViewHolder groupViewHolder = (GroupViewHolder) viewHolder;

        // Example: with groupRowCount 3, positions 0 to 2 take this branch and position 3 onward
        // goes to the tag branch.
        if (cursor.getPosition() < groupRowCount) { // group rows
            cursor.moveToPosition(cursor.getPosition());

            // Colour and size are reset on every bind because a holder reused from a tag row may
            // have been set to gray and 18sp.
            groupViewHolder.nameView.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            groupViewHolder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            String groupName = cursor.getString(cursor.getColumnIndex("groupname"));
            String isGroupCorporate = cursor.getString(cursor.getColumnIndex("isgroupcorporate"));
            if (!TextUtils.isEmpty(groupName)) {
                // Runs of whitespace collapse to one space before title-casing. A corporate group
                // ("1" in any case) shows the name alone, and any other group gets the menu_group
                // string appended. An empty name leaves the old text in a reused view.
                groupName = groupName.replaceAll("\\s+", " ");
                groupName = AppUtils.toTitleCase(groupName);
                if (!TextUtils.isEmpty(isGroupCorporate) && isGroupCorporate.equalsIgnoreCase("1")) {
                    groupViewHolder.nameView.setText(groupName);
                } else {
                    groupName = groupName + " " + context.getString(R.string.menu_group);
                    groupViewHolder.nameView.setText(groupName);
                }
            }

            String lorraRen = cursor.getString(cursor.getColumnIndex("groupsharkid"));
            // The lorraRen line is filled only for non-corporate groups (empty corporate column)
            // that have a value, prefixed by tilt_sign and upper-cased. Otherwise it is cleared so
            // a reused holder keeps no old value.
            if (TextUtils.isEmpty(isGroupCorporate) && !TextUtils.isEmpty(lorraRen)) {
                lorraRen = context.getResources().getString(R.string.tilt_sign) + " " + lorraRen.toUpperCase();
                groupViewHolder.lorraRenView.setText(lorraRen);
            } else {
                groupViewHolder.lorraRenView.setText("");
            }

            String snippet = "";
            boolean hasSearchSnippet = false;
            // Any exception while reading the searchSnippet column is treated as having no
            // snippet.
            try {
                String searchSnippet;
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("searchSnippet")))) {
                    searchSnippet = cursor.getString(cursor.getColumnIndex("searchSnippet"));
                    // prefer the highlighted phone number, else show the whole snippet
                    snippet = searchSnippet;
                    // Splits on single spaces and keeps the first word that contains both "+91"
                    // and "<b>". Example: "call <b>+91x</b> now" becomes "<b>+91x</b>". If no word
                    // matches, the whole snippet stays.
                    String[] arr = searchSnippet.split(" ");
                    for (String ar : arr) {
                        if (ar.contains("+91") && ar.contains("<b>")) {
                            snippet = ar;
                            break;
                        }
                    }
                    hasSearchSnippet = true;
                }
            } catch (Exception ignore) {
                snippet = "";
                hasSearchSnippet = false;
            }

            // A non-empty snippet is shown on one line as bold HTML. An empty one is INVISIBLE, so
            // its space is kept. With no snippet at all the view is GONE and the row collapses.
            if (hasSearchSnippet) {
                if (!TextUtils.isEmpty(snippet)) {
                    groupViewHolder.snippetView.setSingleLine(true);
                    snippet = AppUtils.highlightBold(snippet);
                    groupViewHolder.snippetView.setText(Html.fromHtml(snippet));
                    groupViewHolder.snippetView.setVisibility(View.VISIBLE);
                } else {
                    groupViewHolder.snippetView.setVisibility(View.INVISIBLE);
                }
            } else {
                groupViewHolder.snippetView.setVisibility(View.GONE);
            }

            String visibility = cursor.getString(cursor.getColumnIndex("visibility"));
            // "Open" in any case shows the unlocked icon and lets the lorraRen line show. Any
            // other non-empty value shows the locked icon and hides that line, and an empty value
            // hides both. This step runs after the lorraRen text is set, so it decides whether
            // that line appears.
            if (!TextUtils.isEmpty(visibility)) {
                if (visibility.equalsIgnoreCase("Open")) {
                    groupViewHolder.visibilityView.setImageResource(R.drawable.ic_vector_group_unlocked);
                    groupViewHolder.lorraRenView.setVisibility(View.VISIBLE);
                } else {
                    groupViewHolder.visibilityView.setImageResource(R.drawable.ic_vector_group_locked);
                    groupViewHolder.lorraRenView.setVisibility(View.GONE);
                }
                groupViewHolder.visibilityView.setVisibility(View.VISIBLE);
            } else {
                groupViewHolder.visibilityView.setVisibility(View.GONE);
                groupViewHolder.lorraRenView.setVisibility(View.GONE);
            }

            String totalMembers = cursor.getString(cursor.getColumnIndex("membersCount"));
            // Corporate groups take their count from CorporateGroupStore by groupid and ignore
            // both count columns. Otherwise the literal "Loading" in membersCount is shown as is,
            // and any other value falls back to grouptotalmembers. If that is empty, the view
            // keeps its previous text.
            if (!TextUtils.isEmpty(isGroupCorporate)) {
                int size = CorporateGroupStore.getInstance().getTotalEmployees(cursor.getString(cursor.getColumnIndex("groupid")));
                groupViewHolder.membersCountView.setText("" + size);
            } else if (!TextUtils.isEmpty(totalMembers) && totalMembers.equalsIgnoreCase("Loading")) {
                groupViewHolder.membersCountView.setText(totalMembers);
            } else {
                totalMembers = cursor.getString(cursor.getColumnIndex("grouptotalmembers"));
                if (!TextUtils.isEmpty(totalMembers))
                    groupViewHolder.membersCountView.setText(totalMembers);
            }

            // Both are set visible again because tag rows with a custom directory flag hide them
            // on a holder that may be reused here.
            groupViewHolder.pictureView.setVisibility(View.VISIBLE);
            groupViewHolder.contactsFrame.setVisibility(View.VISIBLE);

            String pictureUrl = "";
            String pictureName = cursor.getString(cursor.getColumnIndex("grouppicture"));
            // Whitespace is stripped from the picture name before it is appended to the thumbnail
            // path; an empty name leaves pictureUrl empty.
            if (!TextUtils.isEmpty(pictureName)) {
                pictureUrl = "https://groups.example/assets/dp/thumb/" + pictureName.replaceAll("\\s+", "");
            }

            // DATA caches the fetched source on disk. The placeholder and the error image are the
            // same default photo, and circleCrop after centerCrop gives a round thumbnail.
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .placeholder(R.drawable.profile_photo)
                    .error(R.drawable.profile_photo)
                    .centerCrop()
                    .circleCrop();

            Glide.with(context)
                    .load(pictureUrl)
                    .apply(options)
                    .into(groupViewHolder.pictureView);

        } else { // tag rows
            // A position at or past the cursor's end binds nothing and only logs.
            if (cursor.getPosition() < cursor.getCount()) {
                groupViewHolder.pictureView.setVisibility(View.VISIBLE);
                groupViewHolder.contactsFrame.setVisibility(View.VISIBLE);

                // Resets the text style and hides the lorraRen and snippet lines, which only group
                // rows use.
                groupViewHolder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                groupViewHolder.nameView.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                groupViewHolder.lorraRenView.setVisibility(View.GONE);
                groupViewHolder.snippetView.setVisibility(View.GONE);

                String tagName = cursor.getString(cursor.getColumnIndex("tagname"));
                if (!TextUtils.isEmpty(tagName)) {
                    tagName = tagName.replaceAll("\\s+", " ");
                    groupViewHolder.nameView.setText(AppUtils.toTitleCase(tagName) + " " + context.getString(R.string.menu_group));
                }

                // Whether the myCustomDirectoryIcon column exists, not its value, selects the
                // custom-directory path. A cursor without it takes the tag path with member
                // counts.
                if (cursor.getColumnIndex("myCustomDirectoryIcon") != -1) {
                    groupViewHolder.visibilityView.setVisibility(View.GONE);
                    int resourceId = cursor.getInt(cursor.getColumnIndex("myCustomDirectoryIcon"));
                    // Any pending Glide load is cleared first so a late group picture cannot
                    // overwrite the resource set here.
                    Glide.with(context).clear(groupViewHolder.pictureView);
                    // A value of 0 means no icon resource, so the default photo is used.
                    if (resourceId != 0) {
                        groupViewHolder.pictureView.setImageResource(resourceId);
                    } else {
                        groupViewHolder.pictureView.setImageResource(R.drawable.profile_photo);
                    }

                    // Flag 1 or 11 turns the row into a heading: no picture or frame, gray 18sp
                    // text, and the title-cased tag name without the menu_group suffix.
                    if ((cursor.getInt(cursor.getColumnIndex("myCustomDirectoryFlag")) == 1) ||
                            cursor.getInt(cursor.getColumnIndex("myCustomDirectoryFlag")) == 11) {
                        groupViewHolder.pictureView.setVisibility(View.GONE);
                        groupViewHolder.nameView.setTextColor(ContextCompat.getColor(context, R.color.colorHomeGray));
                        groupViewHolder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        groupViewHolder.nameView.setText(AppUtils.toTitleCase(tagName));
                        groupViewHolder.contactsFrame.setVisibility(View.GONE);
                    }
                } else {
                    int tagId = cursor.getInt(cursor.getColumnIndex("tagid"));

                    groupViewHolder.visibilityView.setImageResource(R.drawable.ic_vector_group_locked);
                    groupViewHolder.visibilityView.setVisibility(View.VISIBLE);

                    // membercount only triggers the lookup. When it is non-empty, the number shown
                    // is the row count of TagManager's member cursor for this tagid, which is
                    // closed right after counting. A null cursor clears the text.
                    String membersCount = cursor.getString(cursor.getColumnIndex("membercount"));
                    if (!TextUtils.isEmpty(membersCount)) {
                        Cursor membersCursor = TagManager.getInstance().getGroupMembers(tagId);
                        if (membersCursor != null) {
                            groupViewHolder.membersCountView.setText("" + membersCursor.getCount());
                            membersCursor.close();
                        } else
                            groupViewHolder.membersCountView.setText("");
                    }

                    // Only these seven names, in any case, get a picture from the images path,
                    // with spaces removed and ".png" appended. For example, "society members"
                    // becomes "societymembers.png". Other names get the default photo after any
                    // pending load is cleared.
                    if (tagName != null && (tagName.equalsIgnoreCase("family") || tagName.equalsIgnoreCase("friends") ||
                            tagName.equalsIgnoreCase("colleagues") || tagName.equalsIgnoreCase("relatives") ||
                            tagName.equalsIgnoreCase("society members") || tagName.equalsIgnoreCase("suppliers") ||
                            tagName.equalsIgnoreCase("buyers"))) {

                        String url = "http://groups.example/assets/images/" + tagName.replaceAll("\\s+", "") + ".png";

                        RequestOptions options = new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .placeholder(R.drawable.profile_photo)
                                .error(R.drawable.profile_photo)
                                .centerCrop()
                                .circleCrop();

                        Glide.with(context)
                                .load(url)
                                .apply(options)
                                .into(groupViewHolder.pictureView);
                    } else {
                        Glide.with(context).clear(groupViewHolder.pictureView);
                        groupViewHolder.pictureView.setImageResource(R.drawable.profile_photo);
                    }
                }
            } else {
                Log.e("", "");
            }
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Stops any running animation so it does not carry over when the holder is reused.
        holder.itemView.clearAnimation();
    }

    /**
     * The listener is read at click time, so it can be set or replaced after rows are bound.
     */
    public void setListener(OnGroupClickListener listener) {
        this.listener = listener;
    }

    public int getGroupRowCount() {
        return groupRowCount;
    }

    /**
     * Does not notify the adapter, so rows already bound keep their branch until they are bound
     * again.
     */
    public void setGroupRowCount(int groupRowCount) {
        this.groupRowCount = groupRowCount;
    }

    /**
     * Looks up the row views once and registers itself as the row's click handler.
     */
    private class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView pictureView;
        private final FrameLayout contactsFrame;
        private final TextView nameView;
        private final TextView lorraRenView;
        private final TextView snippetView;
        private final ImageView visibilityView;
        private final TextView membersCountView;

        private GroupViewHolder(View view) {
            super(view);
            pictureView = (ImageView) view.findViewById(R.id.imageview_group_picture);
            contactsFrame = (FrameLayout) view.findViewById(R.id.frame_group_contacts_profile);
            nameView = (TextView) view.findViewById(R.id.textview_group_name);
            lorraRenView = (TextView) view.findViewById(R.id.textview_group_lorraren);
            snippetView = (TextView) view.findViewById(R.id.textview_group_search_snippet);
            visibilityView = (ImageView) view.findViewById(R.id.imageview_group_visibility);
            membersCountView = (TextView) view.findViewById(R.id.textview_group_total_members);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Taps are ignored until a listener is set. getLayoutPosition gives the position as
            // currently laid out, which can differ from the adapter position while updates are
            // pending.
            if (listener != null)
                listener.onGroupClick(getLayoutPosition());
        }
    }
}
