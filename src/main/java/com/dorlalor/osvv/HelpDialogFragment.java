/*
 * Shows one help message in an alert with a single Continue button. The hosting activity must
 * implement HelpDialogCallback. onAttach stores that callback, and onCreateDialog asks it for an
 * index each time the dialog is built, so the host sets the index before calling show. loadMessage
 * maps the index to a string resource.
 */
package com.dorlalor.osvv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class HelpDialogFragment extends DialogFragment {

    /**
     * loadMessage matches these by value, not by declaration order; TELEPHONE_NUMBER is 5 although
     * it is declared before 3 and 4.
     */
    public static final int WELCOME_SCREEN_INTRO = 0;
    public static final int WELCOME_SCREEN_ACCOUNT_NAME = 1;
    public static final int WELCOME_SCREEN_USERNAME = 2;
    public static final int WELCOME_SCREEN_TELEPHONE_NUMBER = 5;
    public static final int WELCOME_SCREEN_AUTO_ATTENDANT = 3;
    public static final int WELCOME_SCREEN_EXTENSION_PREFIX = 4;
    public static final int WELCOME_SCREEN_INTRO_USERNAME = 6;

    private HelpDialogCallback callback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host without the callback fails at attach time with a clear message, instead of later
        // in onCreateDialog.
        try {
            callback = (HelpDialogCallback) activity;
        } catch (ClassCastException e) {
            callback = null;
            throw new ClassCastException("Activity must implement HelpDialogCallback to use Help Dialog");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog returnVal;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getText(R.string.WelcomeTitleLabel));
        builder.setMessage(loadMessage(callback.loadMessageIndex()));
        builder.setCancelable(false);
        builder.setPositiveButton(getText(R.string.WelcomeContinueBtnLabel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog will automatically be dismissed.
                    }
                });

        returnVal = builder.create();
        return returnVal;
    }

    /**
     * An index with no case, such as a negative one, gives an empty message.
     */
    private CharSequence loadMessage(int index) {
        CharSequence returnVal;
        switch (index) {
            case WELCOME_SCREEN_INTRO:
                returnVal = getText(R.string.WelcomeContentWelcome);
                break;
            case WELCOME_SCREEN_ACCOUNT_NAME:
                returnVal = getText(R.string.WelcomeContentDisplay);
                break;
            case WELCOME_SCREEN_USERNAME:
                returnVal = getText(R.string.WelcomeContentUsername);
                break;
            case WELCOME_SCREEN_AUTO_ATTENDANT:
                returnVal = getText(R.string.WelcomeContentAutoAttendant);
                break;
            case WELCOME_SCREEN_EXTENSION_PREFIX:
                returnVal = getText(R.string.WelcomeContentExtensionLookup);
                break;
            case WELCOME_SCREEN_TELEPHONE_NUMBER:
                returnVal = getText(R.string.WelcomeContentTelephoneNumberLookup);
                break;
            case WELCOME_SCREEN_INTRO_USERNAME:
                returnVal = getText(R.string.WelcomeContentWelcomeUsername);
                break;
            default:
                returnVal = "";
                break;
        }
        return returnVal;
    }

    /**
     * Implemented by the activity hosting the dialog; its return value picks the message.
     */
    public interface HelpDialogCallback {
        int loadMessageIndex();
    }

}
