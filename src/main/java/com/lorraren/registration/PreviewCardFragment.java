/*
 * Shows a preview of the new card, with name, hashtags and the cached photo, from values passed in
 * as arguments. While it is shown it changes the title and bars of the host
 * ActivityAddPersonalCard. Continue hands every value to ActivityUserInformationRegistrationNew,
 * and the host's edit icon leaves the preview through back handling. onDestroy undoes the host
 * changes made in populateView, except the back icon, which stays visible.
 */
package com.lorraren.registration;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorraren.R;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.ConstantCodes;

public class PreviewCardFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private String firstName = "";
    private String lastName = "";
    private String middleName = "";
    private String suffix = "";
    private String salutation = "";
    /**
     * The hashtags in two forms: hashtagJson is passed on to the next activity, and hashtag is
     * only displayed.
     */
    private String hashtagJson = "";
    private String hashtag = "";
    private String link = "";
    private String email = "";
    private boolean verified = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_preview_card_constraint_1, container, false);

        // Without arguments the fields keep their empty defaults; with arguments, any absent key
        // reads as null, or false for verified.
        if (getArguments() != null) {
            firstName = getArguments().getString("first_name");
            lastName = getArguments().getString("last_name");
            salutation = getArguments().getString("salutation");
            middleName = getArguments().getString("middle_name");
            suffix = getArguments().getString("suffix");
            hashtagJson = getArguments().getString("hashtag_json");
            hashtag = getArguments().getString("hashtag");
            email = getArguments().getString("email");
            link = getArguments().getString("link");
            verified = getArguments().getBoolean("verified");
        }

        populateView();

        return rootView;
    }

    private void populateView() {

        ((ActivityAddPersonalCard) getActivity()).showTitle(getString(R.string.view_details));
        getActivity().findViewById(R.id.imageview_back).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.imageview_edit).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.view_bottom_bg).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.relative_bottom).setVisibility(View.VISIBLE);

        ImageView userImage = (ImageView) rootView.findViewById(R.id.user_image);
        TextView textUserName = (TextView) rootView.findViewById(R.id.user_name);
        TextView textUserHashTag = (TextView) rootView.findViewById(R.id.user_hash_tag);
        rootView.findViewById(R.id.btn_continue).setOnClickListener(this);
        // The edit icon belongs to the host activity; this fragment sets its click listener while
        // shown.
        getActivity().findViewById(R.id.imageview_edit).setOnClickListener(this);

        // Only first and last names are shown, with runs of spaces collapsed; middle name and
        // suffix are not displayed.
        textUserName.setText(AppUtils.collapseSpaces(firstName + " " + lastName));
        // Each space in the trimmed text becomes a separator: "travel food art" shows as "travel |
        // food | art".
        textUserHashTag.setText((hashtag.trim()).replaceAll(" ", " | "));

        // The photo comes from the shared static thumbnail; when it is null the layout's default
        // image stays.
        if (ConstantCodes.userPhotoThumb != null) {
            userImage.setImageBitmap(ConstantCodes.userPhotoThumb);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_continue:
                Intent intent = new Intent(getActivity(), ActivityUserInformationRegistrationNew.class);
                intent.putExtra("first_name", firstName);
                intent.putExtra("last_name", lastName);
                intent.putExtra("middle_name", middleName);
                intent.putExtra("suffix", suffix);
                intent.putExtra("salutation", salutation);
                // The "hashtag" extra carries the JSON form, not the displayed text.
                intent.putExtra("hashtag", hashtagJson);
                intent.putExtra("email", email);
                intent.putExtra("link", link);
                intent.putExtra("verified", verified);
                startActivity(intent);
                break;
            case R.id.imageview_edit:
                // Uses the host's back handling to leave the preview.
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public void onDestroy() {

        ((ActivityAddPersonalCard) getActivity()).showTitle(getString(R.string.add_details));
        // Restores the host's bars for the previous screen; runs before super.onDestroy while
        // getActivity() still returns the host.
        getActivity().findViewById(R.id.imageview_edit).setVisibility(View.GONE);
        getActivity().findViewById(R.id.view_bottom_bg).setVisibility(View.GONE);
        getActivity().findViewById(R.id.relative_bottom).setVisibility(View.GONE);
        super.onDestroy();
    }
}
