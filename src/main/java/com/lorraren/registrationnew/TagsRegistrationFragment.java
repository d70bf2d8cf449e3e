/*
 * Runs the hashtag step of registration. The user enters tags as "#"-prefixed chips, and a chips
 * listener keeps the tags list in step with them. The same listener renders the list as text on
 * the third example card, which previews the user's own profile beside two cards filled from the
 * saved friends list. onCreateView must set activity and app before onViewCreated runs initViews,
 * setListeners, showContacts and the two loaders, since each of these dereferences them. Next
 * saves the rendered tag text and step 3 before asking ActivityRegistrationNew for the next page,
 * while Skip saves only the step.
 */
package com.lorraren.registrationnew;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.pchmn.materialchips.ChipsInput;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.pojo.FriendsResponse;
import com.lorraren.pojo.PojoConfigurations;
import com.lorraren.pojo.UserRegistrationData;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.ConstantCodes;

import java.util.ArrayList;
import java.util.List;

public class TagsRegistrationFragment extends Fragment implements View.OnClickListener {

    private Button nextButton, skipButton;

    private ChipsInput tagsInput;
    /**
     * Mirrors the labels accepted by onChipAdded. It drives the duplicate check, the placeholder
     * shown when it is empty, and the preview text later saved by Next.
     */
    private ArrayList<String> tags = new ArrayList<>();
    private TextView hashTagError, tagsDescription;
    private View card1, card2, card3;
    private ImageView profileImage1, profileImage2, profileImage3;
    private TextView nameText1, nameText2, nameText3, tagsText1, tagsText2, tagsText3;
    private Context activity;
    private SharedPreferences prefs;
    private MyApplication app;

    private boolean duplicateTagShown = false;

    private View rootView;

    /**
     * Set by loadUserProfile, so onViewCreated skips a second load when setUserVisibleHint has
     * already run one.
     */
    private boolean dataLoaded=false;

    public TagsRegistrationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tags_registration, container, false);
        // With no host activity, activity stays null, and initViews would then throw at the
        // setText on tagsText3.
        if (getActivity() != null) {
            app = (MyApplication) getActivity().getApplicationContext();
            activity = getActivity();
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        setListeners();
        showContacts();
        // The profile is loaded here only if the visibility callback has not already loaded it.
        if(!dataLoaded) {
            loadUserProfile();
        }
        loadSavedData();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager can call this before onCreateView. In that case activity is still null and the
        // refresh is skipped.
        if (isVisibleToUser) {
            // Refresh tab data:
            if (activity != null) {
                loadUserProfile();
            }
        }
    }

    private void initViews(View view){
        prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        nextButton = (Button) view.findViewById(R.id.btnNext);
        skipButton = (Button) view.findViewById(R.id.btnSkip);
        tagsInput = (ChipsInput) view.findViewById(R.id.tagCompletionView);
        // Chips are shown with a "#" prefix.
        tagsInput.getChipsAdapter().setPrefix("#");
        tagsInput.getChipsAdapter().getEditText().setPadding(0, 0, 0, 20);

        hashTagError = (TextView) view.findViewById(R.id.tvHashTagError);
        tagsDescription = (TextView) view.findViewById(R.id.tvTagsDescription);

        card1 = view.findViewById(R.id.cardExample1);
        profileImage1 = (ImageView) card1.findViewById(R.id.ivContactProfile);
        nameText1 = (TextView) card1.findViewById(R.id.tvContactName);
        tagsText1 = (TextView) card1.findViewById(R.id.tvContactTags);
        tagsText1.setVisibility(View.VISIBLE);
        card2 = view.findViewById(R.id.cardExample2);
        profileImage2 = (ImageView) card2.findViewById(R.id.ivContactProfile);
        nameText2 = (TextView) card2.findViewById(R.id.tvContactName);
        tagsText2 = (TextView) card2.findViewById(R.id.tvContactTags);
        tagsText2.setVisibility(View.VISIBLE);
        card3 = view.findViewById(R.id.cardExample3);
        profileImage3 = (ImageView) card3.findViewById(R.id.ivContactProfile);
        nameText3 = (TextView) card3.findViewById(R.id.tvContactName);
        tagsText3 = (TextView) card3.findViewById(R.id.tvContactTags);
        tagsText3.setVisibility(View.VISIBLE);
        // The third card previews the user's own entry, so it starts with placeholder text until a
        // tag is added.
        tagsText3.setText(activity.getResources().getString(R.string.your_hashtag_will_appear));
    }

    private void loadUserProfile() {
        dataLoaded=true;
        UserRegistrationData userRegistrationData = AppUtils.getUserRegistrationData(activity);
        if (userRegistrationData != null) {
            // Joins the three name parts with single spaces before title-casing. For example,
            // "ann", "", "lee" gives "ann  lee" with a double space.
            nameText3.setText(AppUtils.toTitleCase(userRegistrationData.getFirstName() + " " + userRegistrationData.getMiddleName() + " " + userRegistrationData.getLastName()));
        }

        if (ConstantCodes.userPhotoThumb != null)
            profileImage3.setImageBitmap(AppUtils.toCircleBitmap(ConstantCodes.userPhotoThumb));
    }

    private void loadSavedData() {
        // Cleared first so that labels left over from an earlier view do not make the restored
        // chips look like duplicates in onChipAdded.
        tags.clear();
        UserRegistrationData userRegistrationData = AppUtils.getUserRegistrationData(activity);
        if (userRegistrationData != null) {
            if (!TextUtils.isEmpty(userRegistrationData.getHashTags())) {
                // The saved string is the ", "-joined preview text written by onClick. For
                // example, "travel, food" splits back into two chips.
                String[] tags = userRegistrationData.getHashTags().split(", ");
                for (int i = 0; i < tags.length; i++) {
                    tagsInput.addChip(tags[i]);
                }
            }
        }

        String tempPictureUrl = prefs.getString(getActivity().getString(R.string.prefTempProfilePictureUrl), "");
        // An empty preference means no temporary picture was stored, so no thumbnail request is
        // made.
        if (!tempPictureUrl.equalsIgnoreCase("")) {
            RequestOptions requestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .error(R.drawable.profile_photo)
                    .centerCrop()
                    .circleCrop();

            // The disk cache is turned off so a newly uploaded thumbnail under the same name is
            // fetched again. A failed load shows the default profile drawable.
            Glide.with(activity
            ).load("https://app.example/assets/dp/thumb/" + tempPictureUrl).apply(requestOptions).into(profileImage3);
        }

        PojoConfigurations pojoConfigurations = AppUtils.getConfigurations(activity);

        if (pojoConfigurations != null) {
            if (pojoConfigurations.getData() != null) {
                if (pojoConfigurations.getData().getScreensDetails() != null) {
                    // The tags screen text is the fifth entry of the list
                    if (pojoConfigurations.getData().getScreensDetails().size() > 4) {
                        if (pojoConfigurations.getData().getScreensDetails().get(4) != null) {
                            // A description that is blank after trimming leaves the layout's
                            // default text in place.
                            if (!TextUtils.isEmpty(pojoConfigurations.getData().getScreensDetails().get(4).getDescription().trim())) {
                                tagsDescription.setText(pojoConfigurations.getData().getScreensDetails().get(4).getDescription());
                            }
                        }
                    }
                }
            }
        }

        // When the in-memory thumbnail is present, it is set on the same ImageView the Glide
        // request above targets.
        if (ConstantCodes.userPhotoThumb != null)
            profileImage3.setImageBitmap(AppUtils.toCircleBitmap(ConstantCodes.userPhotoThumb));
    }

    private void setListeners() {
        nextButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);
        tagsInput.addChipsListener(new ChipsInput.ChipsListener() {
            @Override
            public void onChipAdded(com.pchmn.materialchips.model.Chip chip, int i) {

                // Any earlier error is hidden before the new chip is checked.
                hashTagError.setVisibility(View.INVISIBLE);
                // The comparison ignores case. If "food" is already in tags, a new "Food" chip is
                // removed and never reaches the list.
                for (String s : tags) {
                    if (s.equalsIgnoreCase(chip.getLabel())) {
                        AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.message_duplicate_tags, chip.getLabel()), false);
                        AppUtils.hideKeyboard(getActivity());
                        duplicateTagShown = true;
                        tagsInput.getChipsAdapter().removeChip(chip);
                        return;
                    }
                }

                // When the listener's second argument equals 30, typing is disabled and the
                // maximum-count error is shown. The chip is still added below.
                if (i == 30) {
                    tagsInput.getChipsAdapter().getEditText().setEnabled(false);
                    hashTagError.setVisibility(View.VISIBLE);
                    hashTagError.setText(getString(R.string.invalid_max_hashtag));
                }

                tags.add(chip.getLabel());
                // Renders the list for the preview card. For ["travel", "new york"], toString
                // gives "[travel, new york]". The character class then strips brackets, dots,
                // whitespace and plus signs, giving "travel,newyork", and the commas are respaced
                // to "travel, newyork".
                tagsText3.setText(tags.toString().replaceAll("[\\[.\\].\\s+]", "").replaceAll(",", ", "));
            }


            @Override
            public void onDuplicateChip(CharSequence charSequence) {
                // Covers duplicates caught by the chips library itself. The typed text is cleared
                // instead of a chip being removed.
                AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.message_duplicate_tags, charSequence), false);
                AppUtils.hideKeyboard(getActivity());
                duplicateTagShown = true;
                tagsInput.getChipsAdapter().getEditText().setText("");
                }


            @Override
            public void onChipRemoved(com.pchmn.materialchips.model.Chip chip, int i) {
                // Below 30, typing is re-enabled and the error text is set back to the generic
                // message, while the error stays hidden.
                if (i < 30) {
                    tagsInput.getChipsAdapter().getEditText().setEnabled(true);
                    hashTagError.setVisibility(View.INVISIBLE);
                    hashTagError.setText(getString(R.string.invalid_hashtag_error));
                }
                // remove(Object) drops the first exact, case-sensitive match from tags.
                tags.remove(chip.getLabel());
                // When the last chip is removed, the preview returns to the placeholder.
                if (tags.size() == 0) {
                    tagsText3.setText(activity.getResources().getString(R.string.your_hashtag_will_appear));
                } else {
                    tagsText3.setText(tags.toString().replaceAll("[\\[.\\].\\s+]", "").replaceAll(",", ", "));
                }

            }

            @Override
            public void onTextChanged(CharSequence charSequence) {

            }
        });
    }


    @Override
    public void onClick(View v) {
        if (v == nextButton) {
            AppUtils.hideKeyboard((Activity) activity);
            if (validateTags()) {
                UserRegistrationData userRegistrationData = AppUtils.getUserRegistrationData(activity);
                // The saved tags are the preview text, not the chip list, which keeps the ", "
                // format that loadSavedData splits on.
                userRegistrationData.setHashTags(tagsText3.getText().toString());
                // Both buttons record step 3 as the current step.
                userRegistrationData.setCurrentStep(3);
                AppUtils.saveUserRegistrationData(activity, userRegistrationData);
                ((ActivityRegistrationNew) activity).goToNextPage();
            }

        } else if (v == skipButton) {
            AppUtils.hideKeyboard((Activity) activity);
            // Skip leaves any stored hashtags unchanged and only advances the step.
            UserRegistrationData userRegistrationData = AppUtils.getUserRegistrationData(activity);
            userRegistrationData.setCurrentStep(3);
            AppUtils.saveUserRegistrationData(activity, userRegistrationData);
            ((ActivityRegistrationNew) activity).goToNextPage();
        }
    }

    private void showContacts() {
        // Fills example cards 1 and 2 from the first two saved contacts. With a single contact,
        // card 2 is hidden.
        FriendsResponse friendsList = AppUtils.getRegistrationFriendsList(activity);
        if(friendsList != null) {
            if (friendsList.getData() != null) {
                if (friendsList.getData().getContacts() != null) {
                    if (friendsList.getData().getContacts().size() > 0) {
                        RequestOptions requestOptions = new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .error(R.drawable.profile_photo)
                                .centerCrop()
                                .circleCrop();

                        List<FriendsResponse.ContactDetails> list = friendsList.getData().getContacts();
                        if (list.size() > 0) {
                            card1.setVisibility(View.VISIBLE);
                            nameText1.setText(AppUtils.toTitleCase(list.get(0).getName() + " " + list.get(0).getMiddleName() + " " + list.get(0).getLastName()));
                            // Contact tags are formatted the same way as the user's own preview
                            // text.
                            tagsText1.setText(list.get(0).getHasTags().toString().replaceAll("[\\[.\\].\\s+]", "").replaceAll(",", ", "));
                            Glide.with(activity
                            ).load("https://app.example/assets/dp/thumb/" + (list.get(0).getPictureUrl())).apply(requestOptions).into(profileImage1);
                        } else {
                            card1.setVisibility(View.GONE);
                        }
                        if (list.size() > 1) {
                            card2.setVisibility(View.VISIBLE);
                            nameText2.setText(AppUtils.toTitleCase(list.get(1).getName() + " " + list.get(1).getMiddleName() + " " + list.get(1).getLastName()));
                            tagsText2.setText(list.get(1).getHasTags().toString().replaceAll("[\\[.\\].\\s+]", "").replaceAll(",", ", "));
                            Glide.with(activity
                            ).load("https://app.example/assets/dp/thumb/" + (list.get(1).getPictureUrl())).apply(requestOptions).into(profileImage2);
                        } else {
                            card2.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

    }

    private boolean validateTags() {
        // Any text still typed in the chip field gets a "#" prefix here, for use if it is turned
        // into a chip below.
        String tag = "#" + tagsInput.getChipsAdapter().getEditText().getText().toString();

        // At least one accepted chip is required, and pending text alone does not count. For
        // example, no chips plus "travel" typed is rejected with a snackbar.
        if (tags.size() == 0) {
            AppUtils.showSnackBar((AppCompatActivity) getActivity(), activity.getResources().getString(R.string.invalid_hashtag), false);
            return false;
        }

        hashTagError.setVisibility(View.INVISIBLE);
        // More than 30 selected chips fails validation, and the typed text is cleared.
        if (tagsInput.getSelectedChipList().size() > 30) {
            hashTagError.setText(getString(R.string.invalid_max_hashtag));
            hashTagError.setVisibility(View.VISIBLE);
            tagsInput.getChipsAdapter().getEditText().setText("");
            return false;
        } else {
            hashTagError.setVisibility(View.INVISIBLE);
            // Leftover typed text is added as a chip before Next saves. The method returns true
            // whether or not text remained.
            if (!TextUtils.isEmpty(tagsInput.getChipsAdapter().getEditText().getText().toString().trim())) {
                tagsInput.addChip(tag);
                return true;
            }

            return true;
        }

    }

}
