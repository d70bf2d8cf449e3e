/*
 * Shows a modal dialog for editing a list of link strings, with its title and starting links read
 * from the fragment arguments. The user can add a validated URL to the top of the list or delete
 * the checked entries. After each add or delete, the full current list is broadcast through the
 * application's broadcast manager. The links list is the model behind CheckableOptionAdapter and
 * the empty-view toggling, and every change mutates it before notifyDataSetChanged is called. The
 * views must exist before loadLinks runs, because loadLinks writes the header text.
 */
package com.lorraren.social;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.adapter.CheckableOptionAdapter;
import com.lorraren.pojo.ContactGroup;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.Logger;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * This dialog class used to prompt the user to enter url
 */
public class BizCardSocialDialog extends DialogFragment implements View.OnClickListener {
    private Context context;
    private MyApplication app;
    private Dialog dialog;
    private TextView headerView, addButton, deleteButton, cancelButton, emptyView;
    private EditText linkInput;
    private ListView linkList;
    private CheckableOptionAdapter adapter;
    /**
     * Model shown by the adapter; the add and delete paths change it in place and then call
     * notifyDataSetChanged.
     */
    private final List<ContactGroup.GroupMember> links = new ArrayList<>();

    public BizCardSocialDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = getActivity();
        app = (MyApplication) getActivity().getApplicationContext();
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_dialog_bizcard_social);

        // Neither an outside touch nor the back key closes the dialog, so the Cancel button is the
        // way out that this code offers.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        // Views are looked up before loadLinks runs, since loadLinks sets headerView's text.
        emptyView = (TextView) dialog.findViewById(R.id.txt_Norecords);
        headerView = (TextView) dialog.findViewById(R.id.textview_bizcard_social_header);
        addButton = (TextView) dialog.findViewById(R.id.textview_bizcard_social_add);
        deleteButton = (TextView) dialog.findViewById(R.id.textview_bizcard_social_delete);
        cancelButton = (TextView) dialog.findViewById(R.id.textview_bizcard_social_cancel);
        linkInput = (EditText) dialog.findViewById(R.id.edittext_bizcard_social_link);
        linkList = (ListView) dialog.findViewById(R.id.listViewSocial);

        //Load existing links
        loadLinks();

        addButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Set visibility of the empty view
        if(links.size() > 0) {
            linkList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            linkList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        // The adapter is built only after loadLinks has filled the list, so the first draw already
        // shows the argument links.
        adapter = new CheckableOptionAdapter(getActivity(), links);
        linkList.setAdapter(adapter);

        dialog.show();

        return dialog;
    }

    /**
     * Reads the title and links from the arguments under keys taken from string resources, so
     * getArguments must not be null. Each link becomes an unselected GroupMember in argument
     * order. A null or empty list leaves links empty.
     */
    private void loadLinks() {
        headerView.setText(getArguments().getString(getString(R.string.bundleBizCardSocialDialogTitle)));
        ArrayList<String> linksArray = getArguments().getStringArrayList(getString(R.string.bundleBizCardSocialDialogLinks));
        if(linksArray != null && linksArray.size() > 0){
            for(int loop=0; loop<linksArray.size(); loop++){
                // GroupMember is an inner class, so each instance is created through a fresh
                // enclosing ContactGroup.
                ContactGroup.GroupMember cgm = (new ContactGroup()).new GroupMember();
                cgm.setLabel(linksArray.get(loop));
                cgm.setSelected(false);
                links.add(cgm);
            }
        }
    }

    private boolean containsLink(List<ContactGroup.GroupMember> list, String name){
        for (ContactGroup.GroupMember item : list){
            if(item.getLabel().equals(name)){
                return true;
            }
        }

        return false;
    }

    @Override
    public void onClick(View view) {
        // The keyboard is hidden on every click, before the button is identified.
        AppUtils.hideKeyboard(getActivity());
        if(view == addButton){
            String link = linkInput.getText().toString().trim();
            if(!isValidUrl(link)){
                AppUtils.showToast(getActivity(), context.getResources().getString(R.string.error_invalid_url));
            } else if(!link.equalsIgnoreCase("")){
                boolean addLink = true;

                if(containsLink(links, link)){
                    AppUtils.showToast(getActivity(), "You entered same url");
                    addLink = false;
                }

                if(addLink) {
                    ContactGroup.GroupMember cgm = (new ContactGroup()).new GroupMember();
                    cgm.setLabel(link);
                    cgm.setSelected(false);
                    // New links go to index 0, and the list is later scrolled to position 0 so the
                    // addition is visible.
                    links.add(0, cgm);

                    // Set visibility of the empty view
                    if(links.size() == 0) {
                        linkList.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        linkList.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }

                    adapter.notifyDataSetChanged();
                    // Scrolling is posted so that it runs after the ListView has handled the data
                    // change.
                    linkList.post(new Runnable() {
                        @Override
                        public void run() {
                            linkList.smoothScrollToPosition(0);
                        }
                    });
                    linkInput.setText("");

                    // Broadcasts the whole current list, newest first, rather than only the new
                    // entry.
                    app.getBroadcastManager().sendBroadcast(new Intent(context.getResources().getString
                            (R.string.broadcastSocialLinks)).putExtra(context.getResources().getString(R.string
                            .bundleBizCardSocialDialogLinksReverse), getLinkUrls()));
                    // Send links via broadcast
                }
            } else {
                AppUtils.showToast(getActivity(), "Please enter some url");
            }
        } else if(view == deleteButton){
            // Removes entries whose labels match a selected label, comparing without regard to
            // case.
            List<String> selectedItems = adapter.getSelectedItems();
            for(int i=0; i<selectedItems.size(); i++){
                String link = selectedItems.get(i);
                for(int j=0; j<links.size(); j++){
                    if(link.equalsIgnoreCase(links.get(j).getLabel())){
                        links.remove(j);
                    }
                }
            }

            // Set visibility of the empty view
            if(links.size() == 0) {
                linkList.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                linkList.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }

            adapter.notifyDataSetChanged();
            linkList.post(new Runnable() {
                @Override
                public void run() {
                    linkList.smoothScrollToPosition(0);
                }
            });
            adapter.clearSelection();

            // This broadcast is sent even when nothing was selected, and it then carries the
            // unchanged list.
            app.getBroadcastManager().sendBroadcast(new Intent(context.getResources().getString
                    (R.string.broadcastSocialLinks)).putExtra(context.getResources().getString(R.string
                    .bundleBizCardSocialDialogLinksReverse), getLinkUrls()));

            // Send links via broadcast
        } else if(view == cancelButton) {
            dialog.dismiss();
            AppUtils.hideKeyboard(getActivity());
        }
    }

    /**
     * Null or empty text is rejected. Otherwise Android's WEB_URL pattern decides. If the pattern
     * fails, an http or https string that java.net.URL can parse is still accepted. Parse errors
     * are logged and leave the result false.
     */
    private boolean isValidUrl(String url){
        if (TextUtils.isEmpty(url)) {
            return false;
        } else {
            boolean isUrl = Patterns.WEB_URL.matcher(url).matches();

            if (!isUrl) {
                String urlString = url + "";
                if (URLUtil.isNetworkUrl(urlString)) {
                    try {
                        new URL(urlString);
                        isUrl = true;
                    } catch (Exception e) {
                        Logger.logError(getClass().getSimpleName() + " checkURL", e.toString());
                    }
                }
            }
            return isUrl;
        }
    }

    /**
     * Copies the labels in list order, so index 0 is the most recently added link.
     */
    private ArrayList<String> getLinkUrls(){
        ArrayList<String> alLinkUrls = new ArrayList<>();
        for(int i=0; i<links.size(); i++){
            alLinkUrls.add(links.get(i).getLabel());
        }

        return alLinkUrls;
    }
}
