/*
 * Shows notifications in a RecyclerView using three row kinds, chosen from each item's
 * notification type. Marketing messages render their HTML in a WebView; pro-scheme and offer rows
 * are read-only; request rows offer accept, reject and delete. getItemViewType maps the type
 * string to a view type, onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder dispatches to that holder's bind method. Taps are reported by position through
 * the two listener interfaces, which the owner sets with the setters. WebView rows are resumed and
 * paused as they attach to and leave the window.
 */
package com.lorraren.notifications;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lorraren.R;
import com.lorraren.pojo.Notification2;
import com.lorraren.utils.AppUtils;
import com.tubb.smrv.SwipeHorizontalMenuLayout;

import java.util.List;

class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final AppCompatActivity activity;
    /**
     * Kept as passed in, not copied. Positions reported to the listeners index into this list.
     */
    private final List<Notification2> items;

    /**
     * Constant ints, which is what lets them serve as case labels. The pro and request kinds share
     * a layout but use different holders and binding.
     */
    private final int TYPE_REQUEST = 0;
    private final int TYPE_MARKETING = 1;
    private final int TYPE_PRO = 2;

    NotificationAdapter(List<Notification2> items, AppCompatActivity activity) {
        this.items = items;
        this.activity = activity;
    }

    /**
     * Only "marketingmessage" gives the marketing kind. "promotionaloffer",
     * "proschemerequestaccepted" and "proschemerequestrejected" give the pro kind. Any other
     * string, for example "sharecardrequest", falls through to the request kind.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position).getNotificationType().equals("marketingmessage"))
            return TYPE_MARKETING;

        else if (items.get(position).getNotificationType().equals("promotionaloffer") ||
                items.get(position).getNotificationType().equals("proschemerequestaccepted") ||
                items.get(position).getNotificationType().equals("proschemerequestrejected"))
            return TYPE_PRO;

        else
            return TYPE_REQUEST;
    }

    /**
     * Both non-marketing kinds inflate the same list-item layout. Only the holder differs, and the
     * pro holder wires up fewer click listeners.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        switch (viewType) {
            case TYPE_MARKETING:
                View marketingView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_notification_list_item_marketing_message, parent, false);
                viewHolder = new PromotionViewHolder(marketingView);
                break;
            case TYPE_PRO:
                View proView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_notification_list_item, parent, false);
                viewHolder = new ProRequestViewHolder(proView);
                break;
            default:
                View requestView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_notification_list_item, parent, false);
                viewHolder = new RequestViewHolder(requestView);
                break;
        }
        return viewHolder;
    }

    /**
     * Switches on the holder's own view type, so each cast matches the holder that was created for
     * that type.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case TYPE_MARKETING:
                bindPromotion((PromotionViewHolder) holder, position);
                break;
            case TYPE_REQUEST:
                bindRequest((RequestViewHolder) holder, position);
                break;
            case TYPE_PRO:
                bindProRequest((ProRequestViewHolder) holder, position);
                break;
        }
    }

    /**
     * Items with isViewed "false" get the primary colour and all others get gray. The colour is
     * set in both branches because a recycled holder keeps the colour it had before.
     */
    private void bindProRequest(ProRequestViewHolder holder, int position) {
        Notification2 notification2 = items.get(position);

        if (notification2.getIsViewed().equalsIgnoreCase("false"))
            holder.textDescription.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        else
            holder.textDescription.setTextColor(ContextCompat.getColor(activity, R.color.colorHomeGray));

        // Four dp of padding. dpToPx uses the system density, so at density 2.0 this is 8 px.
        int padding = dpToPx(4);
        holder.imageIcon.setPadding(padding, padding, padding, padding);

        Drawable drawable = VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_vector_get_gifts, null);

        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .placeholder(R.drawable.profile_photo)
                .error(drawable)
                .centerCrop();

        // No image address is given, so the icon depends on the placeholder and on the gift vector
        // set as the error drawable.
        Glide.with(activity).load("").apply(options).into(holder.imageIcon);

        // Pro rows show the request message, not the message field that request rows use.
        holder.textDescription.setText(notification2.getRequestMessage());
        if (!TextUtils.isEmpty(notification2.getTime()))
            holder.textTime.setText(AppUtils.formatDateDMY(notification2.getTime()) + " (" + AppUtils.prettyTimeAgo(notification2.getTime()) + ")");

        // Pro rows never offer accept or reject.
        holder.imageAccept.setVisibility(View.GONE);
        holder.imageReject.setVisibility(View.GONE);
    }


    private void bindPromotion(PromotionViewHolder holder, int position) {
        Notification2 notification2 = items.get(position);

        // Below API 18, the HTML is loaded with loadData and no client is set. From API 18 on, a
        // client is attached first and the HTML goes through loadDataWithBaseURL with no base URL.
        if (Build.VERSION.SDK_INT < 18) {
            holder.webView.loadData(notification2.getHtmlContent(), "text/html; charset=utf-8", "UTF-8");
        } else {
            // A new client is created and set on every bind.
            holder.webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        activity.startActivity(myIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    // History is cleared as each resource loads and again when the page finishes,
                    // so the WebView keeps no back stack.
                    view.clearHistory();
                    super.onLoadResource(view, url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    view.clearHistory();
                    super.onPageFinished(view, url);
                }
            });

            holder.webView.loadDataWithBaseURL(null, notification2.getHtmlContent(), "text/html; charset=utf-8", "UTF-8", null);
        }

        if (!TextUtils.isEmpty(notification2.getTime()))
            holder.textTime.setText(AppUtils.formatDateDMY(notification2.getTime()) + " (" + AppUtils.prettyTimeAgo(notification2.getTime()) + ")");
    }

    /**
     * Binds a request row. Each visibility is set in both branches so a recycled holder does not
     * keep the previous item's state.
     */
    private void bindRequest(RequestViewHolder holder, int position) {

        Notification2 notification2 = items.get(position);

        if (notification2.getIsViewed().equalsIgnoreCase("false"))
            holder.viewNewIndicator.setVisibility(View.VISIBLE);
        else
            holder.viewNewIndicator.setVisibility(View.GONE);

        // A picture URL starting with "http" is used as is. Any other non-empty value, such as a
        // bare file name, is appended to the fixed thumbnail path. An empty value leaves the URL
        // empty, so the profile photo shows instead.
        String url;
        if (!TextUtils.isEmpty(notification2.getPictureUrl()))
            if (notification2.getPictureUrl().startsWith("http"))
                url = notification2.getPictureUrl();
            else
                url = "https://app.example/assets/dp/thumb/" + notification2.getPictureUrl();
        else
            url = "";

        // The image is center-cropped and then circle-cropped. The profile photo serves as both
        // placeholder and error image.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .placeholder(R.drawable.profile_photo)
                .error(R.drawable.profile_photo)
                .centerCrop().circleCrop();

        Glide.with(activity).load(url).apply(options).into(holder.imageIcon);

        holder.textDescription.setText(notification2.getMessage());

        if (!TextUtils.isEmpty(notification2.getTime()))
            holder.textTime.setText(AppUtils.formatDateDMY(notification2.getTime()) + " (" + AppUtils.prettyTimeAgo(notification2.getTime()) + ")");

        // Only "sharecardrequest" rows show accept and reject, and they hide delete. The request
        // message, when present, is wrapped in quotes: hi becomes "hi".
        if (notification2.getNotificationType().equals("sharecardrequest")) {
            holder.imageAccept.setVisibility(View.VISIBLE);
            holder.imageReject.setVisibility(View.VISIBLE);
            holder.layoutDelete.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(notification2.getRequestMessage())) {
                holder.textRequestMessage.setText("\"" + notification2.getRequestMessage() + "\"");
                holder.textRequestMessage.setVisibility(View.VISIBLE);
            } else
                holder.textRequestMessage.setVisibility(View.GONE);

        } else {
            // All other types hide the request controls and the quoted message, and offer delete
            // instead.
            holder.imageAccept.setVisibility(View.GONE);
            holder.imageReject.setVisibility(View.GONE);
            holder.textRequestMessage.setVisibility(View.GONE);
            holder.layoutDelete.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holder for pro rows. A content tap reports the position to the item listener. A delete tap
     * reports it to the action listener with update set to true, then closes the swipe menu. The
     * accept and reject views are looked up but get no listener.
     */
    private class ProRequestViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView imageAccept;
        private final ImageView imageReject;
        private final TextView textDescription;
        private final TextView textTime;
        private final ImageView imageIcon;
        private final SwipeHorizontalMenuLayout swipeLayout;
        private final LinearLayout layoutDelete;
        private final View contentView;

        ProRequestViewHolder(View itemView) {
            super(itemView);
            imageAccept = (ImageView) itemView.findViewById(R.id.imageview_accept);
            imageReject = (ImageView) itemView.findViewById(R.id.imageview_reject);
            textDescription = (TextView) itemView.findViewById(R.id.textview_description);
            textTime = (TextView) itemView.findViewById(R.id.textview_time);
            imageIcon = (ImageView) itemView.findViewById(R.id.notification_icon);
            swipeLayout = (SwipeHorizontalMenuLayout) itemView.findViewById(R.id.swipehorizontal_notification);
            layoutDelete = (LinearLayout) itemView.findViewById(R.id.linear_notification_delete);
            contentView = itemView.findViewById(R.id.smContentView);
            contentView.setOnClickListener(this);
            layoutDelete.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getLayoutPosition gives the row's current position as laid out. The item listener is
            // optional, but the action listener must be set before a delete tap.
            if (view == contentView) {
                if (itemClickListener != null)
                    itemClickListener.onItemClick(getLayoutPosition());
            } else if (view == layoutDelete) {
                actionListener.onDelete(getLayoutPosition(), true);
                swipeLayout.smoothCloseBeginMenu();
            }
        }
    }

    /**
     * Receives the position of the row whose content was tapped.
     */
    public interface OnNotificationClickListener {
        void onItemClick(int position);
    }

    /**
     * Receives row actions by position. Every delete sent from this adapter passes true as the
     * second argument.
     */
    public interface OnNotificationActionListener {
        void onAccept(int position);

        void onReject(int position);

        void onDelete(int position, boolean update);
    }

    /**
     * Holder for request rows. Besides content and delete taps, it forwards accept and reject, and
     * each action is followed by closing the swipe menu.
     */
    private class RequestViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView imageAccept;
        private final TextView textRequestMessage;
        private final ImageView imageReject;
        private final TextView textDescription;
        private final TextView textTime;
        private final ImageView imageIcon;
        private final SwipeHorizontalMenuLayout swipeLayout;
        private final LinearLayout layoutDelete;
        private final View contentView;
        private final View viewNewIndicator;

        RequestViewHolder(View itemView) {
            super(itemView);
            imageAccept = (ImageView) itemView.findViewById(R.id.imageview_accept);
            textRequestMessage = (TextView) itemView.findViewById(R.id.textview_request_message);
            imageReject = (ImageView) itemView.findViewById(R.id.imageview_reject);
            textDescription = (TextView) itemView.findViewById(R.id.textview_description);
            textTime = (TextView) itemView.findViewById(R.id.textview_time);
            imageIcon = (ImageView) itemView.findViewById(R.id.notification_icon);
            swipeLayout = (SwipeHorizontalMenuLayout) itemView.findViewById(R.id.swipehorizontal_notification);
            layoutDelete = (LinearLayout) itemView.findViewById(R.id.linear_notification_delete);
            contentView = itemView.findViewById(R.id.smContentView);
            viewNewIndicator = itemView.findViewById(R.id.view_new_notification);
            contentView.setOnClickListener(this);
            layoutDelete.setOnClickListener(this);
            imageAccept.setOnClickListener(this);
            imageReject.setOnClickListener(this);
        }


        @Override
        public void onClick(View view) {
            // Content taps do not need the action listener, but delete, accept and reject all call
            // it, so it must be set first.
            if (view == contentView) {
                if (itemClickListener != null)
                    itemClickListener.onItemClick(getLayoutPosition());
            } else if (view == layoutDelete) {
                actionListener.onDelete(getLayoutPosition(), true);
                swipeLayout.smoothCloseBeginMenu();
            } else if (view == imageAccept) {
                actionListener.onAccept(getLayoutPosition());
                swipeLayout.smoothCloseBeginMenu();
            } else if (view == imageReject) {
                actionListener.onReject(getLayoutPosition());
                swipeLayout.smoothCloseBeginMenu();
            }
        }
    }

    /**
     * Holder for marketing rows. Only the delete view reacts to taps; content taps are not
     * reported.
     */
    private class PromotionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final WebView webView;
        private final TextView textTime;
        private final SwipeHorizontalMenuLayout swipeLayout;
        private final LinearLayout layoutDelete;
        private final View contentView;

        PromotionViewHolder(View itemView) {
            super(itemView);
            this.webView = (WebView) itemView.findViewById(R.id.wv_promotional);

            // Hardware layer from KitKat on, software layer below
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            // JavaScript is enabled, nothing is cached and rendering gets high priority. These
            // settings are applied once per holder, not on every bind.
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            this.webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

            this.textTime = (TextView) itemView.findViewById(R.id.textview_time);

            // Initialize views
            this.swipeLayout = (SwipeHorizontalMenuLayout) itemView.findViewById(R.id.swipehorizontal_notification);
            this.layoutDelete = (LinearLayout) itemView.findViewById(R.id.linear_notification_delete);
            this.contentView = itemView.findViewById(R.id.smContentView);
            this.contentView.setOnClickListener(this);
            this.layoutDelete.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view == layoutDelete) {
                actionListener.onDelete(getLayoutPosition(), true);
                swipeLayout.smoothCloseBeginMenu();
            }
        }
    }

    /**
     * Both listeners are plain fields read at tap time, so setting them after the adapter is
     * attached still takes effect.
     */
    public void setOnItemClickListener(OnNotificationClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnActionListener(OnNotificationActionListener listener) {
        this.actionListener = listener;
    }

    private OnNotificationClickListener itemClickListener;
    private OnNotificationActionListener actionListener;

    /**
     * Multiplies by the system display density and truncates the result. For example, 4 dp at
     * density 1.5 gives 6 px, and at density 1.33 gives 5 px.
     */
    private static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Resumes a marketing row's WebView when the row comes onto the screen.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof PromotionViewHolder) {
            ((PromotionViewHolder) holder).webView.onResume();
        }
    }

    /**
     * Pauses the WebView when its row leaves the window, and it stays paused until the row is
     * attached again.
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof PromotionViewHolder) {
            ((PromotionViewHolder) holder).webView.onPause();
        }
    }

}
