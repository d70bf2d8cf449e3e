/*
 * Shows a bottom sheet that lists a contact card's phone numbers or email addresses and acts on
 * the one the user picks. The mode arrives as the "offerid" argument (KEY_CALL, KEY_SMS,
 * KEY_EMAIL, KEY_WHATSAPP). It sets the title, which list PhoneAdapter shows, and what a tap does.
 * Both lists are taken from the current tab of the CardDetailFragment tagged "detailPager". A tap
 * is passed to that fragment's call, SMS or email method, or to WhatsApp, and then the sheet
 * closes.
 */
package com.lorraren.carddetails;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.pojo.TextPair;
import com.lorraren.utils.AppUtils;

import java.util.ArrayList;

public class PhoneOptionsSheet extends BottomSheetDialogFragment {

    /**
     * Set only when the "detailPager" fragment is a CardDetailFragment; the click handler calls
     * through it.
     */
    private CardDetailFragment pagerFragment;
    /**
     * A private copy filled with addAll, so removing a Landline entry below leaves the tab's own
     * list unchanged.
     */
    private ArrayList<TextPair> phoneItems = new ArrayList<>();
    /**
     * Replaced by the tab's own email list object rather than a copy; it stays empty when no tab
     * type matches.
     */
    private ArrayList<TextPair> emailItems = new ArrayList<>();
    /**
     * Stays "" only when the sheet has no arguments; otherwise it takes the "offerid" argument.
     */
    private String offerId = "";

    @Override
    public void setupDialog(final Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        // Returns before inflating when the fragment is detached, because the activity cast and
        // the fragment lookups below need a live host.
        if (getActivity() == null || !isAdded() || getFragmentManager() == null)
            return;

        @SuppressLint("InflateParams")
        View contentView = View.inflate(getContext(), R.layout.fragment_bottom_sheet_phone, null);

        Bundle bundle = getArguments();
        if(bundle != null)
            offerId = bundle.getString("offerid");

        ImageView closeButton = contentView.findViewById(R.id.bottom_sheet_close);
        TextView tvTitle = contentView.findViewById(R.id.tv_title);

        // KEY_WHATSAPP and any other value leave the title as the layout sets it.
        if(offerId.equalsIgnoreCase("KEY_CALL"))
            tvTitle.setText("Call Option");
        else if(offerId.equalsIgnoreCase("KEY_SMS"))
            tvTitle.setText("Message Option");
        else if(offerId.equalsIgnoreCase("KEY_EMAIL"))
            tvTitle.setText("Email Option");

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The pager fragment is found by tag in this sheet's fragment manager, but the current
        // page's fragment comes from the pager adapter, not from the manager.
        Fragment pagerTafragment = getFragmentManager().findFragmentByTag("detailPager");
        if(pagerTafragment instanceof CardDetailFragment) {
            pagerFragment = (CardDetailFragment) pagerTafragment;
            final ViewPager viewPager = pagerFragment.viewPager;
            if(viewPager.getAdapter()!= null) {
                Fragment tab = ((CardDetailFragment.CardPagerAdapter) viewPager.getAdapter()).getFragment(viewPager.getCurrentItem());
                // Each tab type keeps its lists under different field names. The first matching
                // instanceof branch wins, and a tab of any other type leaves both lists empty.
                if(tab instanceof CardDetailFragment4) {
                    phoneItems.addAll(((CardDetailFragment4) tab).phoneNumbers);
                    emailItems = ((CardDetailFragment4) tab).emails;
                } else if (tab instanceof CardDetailFragment3){
                    phoneItems.addAll(((CardDetailFragment3) tab).phones);
                    emailItems = ((CardDetailFragment3) tab).emails;
                } else if (tab instanceof CardDetailFragment5){
                    phoneItems.addAll(((CardDetailFragment5) tab).contactList);
                    emailItems = ((CardDetailFragment5) tab).emailList;
                } else if (tab instanceof CardDetailFragment2){
                    phoneItems.addAll(((CardDetailFragment2) tab).phones);
                    emailItems = ((CardDetailFragment2) tab).emails;
                }
            }
        }
        // The Landline filter runs only when the title is "Message Option" (KEY_SMS) or "More",
        // and the type match ignores case. Because of the break, only the first Landline entry is
        // removed: types [Mobile, Landline, Landline] become [Mobile, Landline].
        if (tvTitle.getText().toString().equalsIgnoreCase("More") || tvTitle.getText().toString().equalsIgnoreCase("Message Option") )
        {
            for (int i=0;i<phoneItems.size();i++)
            {
                if (phoneItems.get(i).getFirst().equalsIgnoreCase("Landline")){
                    phoneItems.remove(i);
                    break;
                }
            }
        }
        ListView listView = contentView.findViewById(R.id.mobile_list);
        listView.setAdapter(new PhoneAdapter());

        // In the CardPreview flow no click listener is set, so the list is display-only.
        if(!((ActivityCardDetail) getActivity()).from.equalsIgnoreCase("CardPreview")) {

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes the same list PhoneAdapter shows for this mode: phones for
                    // call, SMS and WhatsApp, and emails for KEY_EMAIL.
                    if (offerId.equalsIgnoreCase("KEY_CALL"))
                        pagerFragment.callNumber(phoneItems.get(position).getSecond());
                    else if (offerId.equalsIgnoreCase("KEY_SMS")) {
                        pagerFragment.sendSms(phoneItems.get(position).getSecond());
                    } else if (offerId.equalsIgnoreCase("KEY_EMAIL")) {
                        pagerFragment.sendEmail(emailItems.get(position).getSecond());
                    } else if (offerId.equalsIgnoreCase("KEY_WHATSAPP")) {
                        // If WhatsApp is not installed, the app-level install prompt is shown
                        // instead of sending.
                        if (AppUtils.isAppInstalled(getActivity(), "com.whatsapp")) {
                            AppUtils.messageViaWhatsApp(getActivity(), phoneItems.get(position).getSecond(), "com.whatsapp");
                        } else {
                            ((MyApplication) getActivity().getApplicationContext()).showInstallWhatsAppMessage(getActivity());
                        }
                    }

                    // The sheet closes after every tap, whether or not an action ran.
                    dialog.dismiss();
                }
            });
        }
        // The content must be attached before getParent is read below, since the view has no
        // parent until then.
        dialog.setContentView(contentView);

        View parent = (View) contentView.getParent();
        // Clearing the container's background lets the inflated layout's own background show
        // through.
        parent.setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    /**
     * Uses phones for KEY_CALL, KEY_SMS and KEY_WHATSAPP and emails for anything else. Rows are
     * addressed by position alone: getItem returns null and getItemId returns 0.
     */
    private class PhoneAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return offerId.equalsIgnoreCase("KEY_CALL") || offerId.equalsIgnoreCase("KEY_SMS") || offerId.equalsIgnoreCase("KEY_WHATSAPP") ? phoneItems.size() : emailItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call; convertView is not reused.
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_bottom_sheet_phone_item, parent, false);
            TextPair value = offerId.equalsIgnoreCase("KEY_CALL") || offerId.equalsIgnoreCase("KEY_SMS") || offerId.equalsIgnoreCase("KEY_WHATSAPP") ?
                    phoneItems.get(position) : emailItems.get(position);

            TextView phone = convertView.findViewById(R.id.textview_phone_value);
            phone.setText(value.getSecond());

            TextView phoneType = convertView.findViewById(R.id.textview_phone_type);
            // In each pair, the second value is the number or address and the first is the type
            // label, shown title-cased.
            phoneType.setText(AppUtils.toTitleCase(value.getFirst()));

            return convertView;
        }
    }
}
