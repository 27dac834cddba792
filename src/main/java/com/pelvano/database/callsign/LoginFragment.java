/*
 * Shows a sign-in form and passes the entered user name and password to the host activity through
 * OnFragmentInteractionListener, which onAttach requires the host to implement. Credentials can
 * also arrive as "username" and "password" arguments. When both are non-empty, onCreateView sends
 * them at once without waiting for the button. A button press first checks both fields for length,
 * then shows the activity's login progress bar and calls the listener. The host can later call
 * retryLogin or hideProgress to clear the progress bar, and loginFragmentToast to show messages.
 */
package com.pelvano.database.callsign;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link LoginFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link LoginFragment#newInstance} factory method to
 * create an instance of this fragment.
 */

public class LoginFragment extends Fragment {
    /**
     * Both start empty, so the auto-login check in onCreateView fails unless the arguments supply
     * values.
     */
    private String username = "";
    private String password = "";
    private TextView userT, passT, forgotT, signupT;
    /**
     * Set in onAttach and cleared in onDetach; onButtonPressed does nothing while it is null.
     */
    private OnFragmentInteractionListener mListener;

    public LoginFragment() {
        // Required Empty Constructor
    }

    /**
     * Factory method for this fragment. The parameters are not used.
     *
     * @param user Parameter 1.
     * @param pass Parameter 2.
     * @return A new instance of fragment LoginFragment.
     */
    public static LoginFragment newInstance(String user, String pass) {
        return new LoginFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read here, before the view exists, so onCreateView can put them into the
        // text fields.
        if (getArguments() != null) {
            username = getArguments().getString("username");
            password = getArguments().getString("password");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_login, container,false);
        userT = view.findViewById(R.id.username);
        passT = view.findViewById(R.id.password);
        userT.setText(username);
        passT.setText(password);
        forgotT = view.findViewById(R.id.forgotText);
        signupT = view.findViewById(R.id.signupText);
        String forgot = "<a href=\"https://ssl.pelvano.com/support?op=lostpw\">Forgot Password?</a>";
        String signup = "<a href=\"https://ssl.pelvano.com/support?op=newacct\">Not a member? Sign up for a free account here.</a>";
        // From API 24 the flag form of fromHtml is used; older versions only have the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            forgotT.setText(Html.fromHtml(forgot,Html.FROM_HTML_MODE_LEGACY));
            signupT.setText(Html.fromHtml(signup,Html.FROM_HTML_MODE_LEGACY));
        } else {
            forgotT.setText(Html.fromHtml(forgot));
            signupT.setText(Html.fromHtml(signup));
        }
        // Without LinkMovementMethod the anchor text is shown but tapping it does not open the
        // link.
        forgotT.setMovementMethod(LinkMovementMethod.getInstance());
        signupT.setMovementMethod(LinkMovementMethod.getInstance());
        Button signIn = view.findViewById(R.id.sign_in_button);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonPressed(v);
            }
        });
        // onAttach has already run by this point, so mListener is set; stored credentials skip the
        // form and go straight to the host.
        if (username.length() > 0 && password.length() > 0) {
            returnLogin();      // Credentials supplied as arguments, log in directly
        }
        return view;
    }

    private void returnLogin() {
        mListener.onFragmentInteraction(username, password);
    }

    private void onButtonPressed(View view) {
        if (mListener != null) {
            String user = userT.getText().toString();
            String pass = passT.getText().toString();
            Toast toast;
            // Names under three characters are rejected: "ab" shows the user name toast and stops,
            // while "abc" passes. The user name is checked before the password, so each press
            // shows at most one toast.
            if (user.length() < 3) {
                toast = Toast.makeText(getActivity().getApplicationContext(), R.string.toast_user_name, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, -200);
                toast.show();
                return;
            }
            if (pass.length() < 3) {
                toast = Toast.makeText(getActivity().getApplicationContext(), R.string.toast_password, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, -200);
                toast.show();
                return;
            }

            // Allow for delays in login.
            ProgressBar p = getActivity().findViewById(R.id.login_progress);
            // The bar lives in the activity layout, not this fragment's view, so it is looked up
            // there and skipped if absent.
            if (p != null) p.setVisibility(View.VISIBLE);
            // The progress bar stays visible until the host calls retryLogin or hideProgress.
            mListener.onFragmentInteraction(userT.getText().toString(), passT.getText().toString());
        }
    }

    /**
     * Uses a y offset of -158, where the validation toasts use -200, so it appears at a different
     * height.
     */
    public void loginFragmentToast(String s) {
        Toast toast = Toast.makeText(getActivity().getApplicationContext(), s,
                Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, -158);
        toast.show();
    }

    /* Hides the progress bar and shows the given message */
    public void retryLogin(String s) {
        hideProgress();
        loginFragmentToast(s);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity itself must be the listener; any other host makes attachment fail with
        // a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    public void hideProgress() {
        ProgressBar p = getActivity().findViewById(R.id.login_progress);
        // Also makes the forgot-password link visible again.
        p.setVisibility(View.GONE);
        forgotT.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to receive the entered user name and password.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String user, String pass);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
    }
}
