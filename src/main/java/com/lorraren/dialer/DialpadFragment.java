package com.lorraren.dialer;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lorraren.R;

/**
 * The dialpad shown by DialerActivity. Typed digits go to the activity's search view through
 * DialpadSearchListener; the call button places a call for them.
 */
public class DialpadFragment extends Fragment implements View.OnClickListener {

    /**
     * Receives the digits each time they change.
     */
    public interface DialpadSearchListener {
        void setSearchText(String query);
    }

    /**
     * Asked first when back is pressed in the digits field; true means it was handled.
     */
    public interface DialpadBackListener {
        boolean handleBack();
    }

    private static final int[] KEY_IDS = {R.id.dialpad_key_0, R.id.dialpad_key_1, R.id.dialpad_key_2,
            R.id.dialpad_key_3, R.id.dialpad_key_4, R.id.dialpad_key_5, R.id.dialpad_key_6,
            R.id.dialpad_key_7, R.id.dialpad_key_8, R.id.dialpad_key_9, R.id.dialpad_key_star,
            R.id.dialpad_key_pound};
    private static final String KEYS = "0123456789*#";

    private EditText digits;
    /* True if showing should slide the dialpad in */
    private boolean animate;
    /* True if the digits should be taken from the launch intent on the next resume */
    private boolean startedFromIntent;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialpad_fragment, container, false);
        digits = (EditText) view.findViewById(R.id.dialpad_digits);
        digits.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (getActivity() instanceof DialpadSearchListener) {
                    ((DialpadSearchListener) getActivity()).setSearchText(s.toString());
                }
            }
        });
        digits.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                        && getActivity() instanceof DialpadBackListener
                        && ((DialpadBackListener) getActivity()).handleBack();
            }
        });
        for (int id : KEY_IDS) {
            view.findViewById(id).setOnClickListener(this);
        }
        view.findViewById(R.id.dialpad_delete).setOnClickListener(this);
        view.findViewById(R.id.dialpad_call).setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!isHidden()) {
            ((DialerActivity) getActivity()).showFabAnimated();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A dial or view intent carries the number as tel: data.
        if (startedFromIntent) {
            startedFromIntent = false;
            Uri data = getActivity().getIntent().getData();
            if (data != null && "tel".equals(data.getScheme())) {
                digits.setText(data.getSchemeSpecificPart());
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && getView() != null) {
            ((DialerActivity) getActivity()).showFabAnimated();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.dialpad_delete) {
            Editable text = digits.getText();
            if (text.length() > 0) {
                text.delete(text.length() - 1, text.length());
            }
        } else if (id == R.id.dialpad_call) {
            if (!TextUtils.isEmpty(digits.getText())) {
                ((DialerActivity) getActivity()).placeCall(digits.getText().toString());
            }
        } else {
            for (int i = 0; i < KEY_IDS.length; i++) {
                if (KEY_IDS[i] == id) {
                    digits.append(String.valueOf(KEYS.charAt(i)));
                }
            }
        }
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    public boolean getAnimate() {
        return animate;
    }

    public void setStartedFromIntent(boolean startedFromIntent) {
        this.startedFromIntent = startedFromIntent;
    }

    public void clearDialpad() {
        if (digits != null) {
            digits.setText("");
        }
    }

    /**
     * Moves the dialpad down by this fraction of its height; 0 puts it fully in place.
     */
    public void setSlideFraction(float fraction) {
        if (getView() != null) {
            getView().setTranslationY(fraction * getView().getHeight());
        }
    }
}
