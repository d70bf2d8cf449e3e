/*
 * Starting screen of the personal card flow, offering either an empty details form or one
 * prefilled from a Facebook profile. A tap on the Facebook button fetches the profile at once when
 * an access token exists; otherwise it starts the SDK login. The login result returns through
 * onActivityResult into callbackManager and then reaches the registered callback. Both paths end
 * in requestFacebookProfile, which calls the Graph "me" endpoint asynchronously, copies the fields
 * into arguments and replaces this fragment with PersonalDetailsFragment on the back stack. The
 * host must be ActivityAddPersonalCard and contain the container and bottom-bar views used here.
 */
package com.lorraren.registration;

import android.app.ProgressDialog;
import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.ConstantCodes;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginFragment extends Fragment implements View.OnClickListener {

    private View rootView;

    private MyApplication application;
    /**
     * Created in setupButtons; onActivityResult forwards to it, so it must exist before any login
     * result arrives.
     */
    private CallbackManager callbackManager;
    private LoginButton loginButton;
    /**
     * Created on first use and reused by later profile requests.
     */
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_sample_card_constraint_1, container, false);

        // Cast requires the application class to be MyApplication; it supplies the network check
        // used in onClick.
        application = (MyApplication) getActivity().getApplicationContext();

        setupButtons();

        return rootView;
    }

    /**
     * Sets the host's title and bars for this screen, then wires the SDK login button and the two
     * visible buttons.
     */
    private void setupButtons() {
        ((ActivityAddPersonalCard) getActivity()).showTitle(getString(R.string.sample_card));
        getActivity().findViewById(R.id.imageview_back).setVisibility(View.GONE);
        getActivity().findViewById(R.id.imageview_edit).setVisibility(View.GONE);
        getActivity().findViewById(R.id.view_bottom_bg).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.relative_bottom).setVisibility(View.VISIBLE);

        Button buttonCreateOwn = (Button) rootView.findViewById(R.id.btn_create_your_own);
        Button buttonFbLogin = (Button) rootView.findViewById(R.id.btn_fb_login);
        loginButton = (LoginButton) rootView.findViewById(R.id.button_facebook_login);
        rootView.findViewById(R.id.user_image).invalidate();

        callbackManager = CallbackManager.Factory.create();

        loginButton.setReadPermissions("email", "public_profile");

        // Uses the installed Facebook app when possible and otherwise falls back to a web login.
        loginButton.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);

        // Ties the login to this fragment, so the result is delivered to this fragment's
        // onActivityResult.
        loginButton.setFragment(this);

        // Callback registration
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // After a successful login the current access token is set, and the profile
                // request uses it.
                requestFacebookProfile();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
                // Errors show a generic snackbar; cancel does nothing and leaves this screen as it
                // is.
                AppUtils.showSnackBar(rootView.findViewById(R.id.relative_main), getString(R.string.message_something_wrong));
                exception.printStackTrace();

            }
        });

        buttonCreateOwn.setOnClickListener(this);
        buttonFbLogin.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This forwarding delivers the login result to the callback registered in setupButtons;
        // without it onSuccess would never run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void requestFacebookProfile() {

        // The dialog stays up until the response arrives and is hidden only if the fragment is
        // still attached then.
        showProgress();

        //requesting facebook for the details
        GraphRequest graphRequest = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {

                // The response may arrive after the user has left, so a detached fragment does
                // nothing.
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                hideProgress();

                // A null object, as on a request error, ends here without navigating.
                if (jsonObject == null) {
                    return;
                }

                String first_name = "", last_name = "", gender = "", id = "", email = "", link = "";
                boolean verified = false;
                // getString throws on a missing key, so fields read before it keep their values
                // and the rest stay at defaults: if "gender" is absent, both names are filled, but
                // gender, id, email and link stay "" and verified stays false.
                try {
                    first_name = jsonObject.getString("first_name");
                    last_name = jsonObject.getString("last_name");
                    gender = jsonObject.getString("gender");
                    id = jsonObject.getString("id");
                    email = jsonObject.getString("email");
                    link = jsonObject.getString("link");
                    verified = jsonObject.getBoolean("verified");
                } catch (JSONException e) {
                    e.printStackTrace();

                }

                //clears the cached user photo thumbnail
                ConstantCodes.userPhotoThumb = null;


                // Committing after state is saved would throw, so navigation is skipped when the
                // activity is finishing or, on API 26 and up, when the fragment manager has saved
                // its state.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                } else {

                    if (Build.VERSION.SDK_INT >= 26) {
                        if (getActivity().getSupportFragmentManager().isStateSaved()) {
                            return;
                        }
                    } else {
                        if (getActivity().isFinishing()) {
                            return;
                        }
                    }
                }

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                Bundle arguments = new Bundle();
                arguments.putString("first_name", first_name);
                arguments.putString("last_name", last_name);
                arguments.putString("gender", gender);
                arguments.putString("id", id);
                arguments.putString("email", email);
                arguments.putString("link", link);
                arguments.putBoolean("verified", verified);

                PersonalDetailsFragment fragment = new PersonalDetailsFragment();
                fragment.setArguments(arguments);
                transaction.replace(R.id.container_framelayout, fragment);
                transaction.addToBackStack(null);
                // Below STARTED the transaction is not committed and the user stays on this
                // screen.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    transaction.commit();
                }
            }
        });
        Bundle parameter = new Bundle();
        // Requests exactly the keys that the parsing above reads.
        parameter.putString("fields", "id,first_name,last_name,gender,email,link,verified");
        graphRequest.setParameters(parameter);
        graphRequest.executeAsync();
    }

    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Loading");
            progressDialog.setIndeterminate(true);
        }
        // Shows the dialog only while the activity is not finishing.
        if(!getActivity().isFinishing()){
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if(!getActivity().isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_create_your_own:
                // The details form then starts without a cached photo and without arguments.
                ConstantCodes.userPhotoThumb = null;
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container_framelayout, new PersonalDetailsFragment());
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case R.id.btn_fb_login:
                if (application.isNetworkAvailable()) {
                    boolean loggedOut = AccessToken.getCurrentAccessToken() == null;
                    // With a token the profile is fetched directly; otherwise the SDK LoginButton
                    // is clicked in code, so the custom button starts the same login flow.
                    if (!loggedOut) {
                        //user is already logged in
                        requestFacebookProfile();
                    } else {
                        //trigger login
                        loginButton.performClick();
                    }
                } else {
                    // Without a network nothing is requested, and a dialog tells the user.
                    application.showNoConnectionDialog(getActivity());
                }
                break;
        }
    }
}
