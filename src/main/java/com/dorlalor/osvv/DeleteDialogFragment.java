package com.dorlalor.osvv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Confirmation dialog that reports the user's choice back to the host activity through
 * DeleteDialogCallback.
 */
public class DeleteDialogFragment extends DialogFragment
{
	public interface DeleteDialogCallback
	{
		void onDeleteDialog_DeleteClick();
		void onDeleteDialog_CancelClick();
		/**
		 * Returns a string resource id, which is resolved with getText.
		 */
		int getDeleteConfirmMessage();
	}

	private DeleteDialogCallback callback;
	
	@Override
	public void onAttach(Activity activity)
	{
	    super.onAttach(activity);
	    
	    // Verify that the host activity implements the callback interface
	    try 
	    { 
	        // onAttach runs before onCreateDialog, so the callback is set by the time the dialog
	        // is built.
	        this.callback = (DeleteDialogCallback)activity;
	    }
	    catch (ClassCastException e)
	    {
	        // The activity doesn't implement the interface, throw exception
	    	this.callback = null;
	        throw new ClassCastException("Activity must implement DeleteDialogCallback to use Delete Dialog");
	    }
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    { 
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(getText(R.string.DeleteConfirmTitle));
        builder.setMessage(getText(this.callback.getDeleteConfirmMessage()));
        // Back presses and outside taps cannot dismiss the dialog, so it closes only through a
        // button and one of the two callbacks always fires. The fragment's own flag is the one
        // that the dialog ends up with.
        builder.setCancelable(false);
        setCancelable(false);
        builder.setPositiveButton(getText(R.string.DeleteConfirmYes), new DialogInterface.OnClickListener() 
        {
		    @Override
		    public void onClick(DialogInterface dialog, int id) 
		    {
		    	// Send the positive button event back to the host activity
		    	DeleteDialogFragment.this.callback.onDeleteDialog_DeleteClick();
		    }
        });
        builder.setNegativeButton(getText(R.string.DeleteConfirmNo), new DialogInterface.OnClickListener() 
        {
		    @Override
		    public void onClick(DialogInterface dialog, int id) 
		    {
		    	// Send the negative button event back to the host activity
		    	DeleteDialogFragment.this.callback.onDeleteDialog_CancelClick();
		    }
        });

        // Create the AlertDialog
        Dialog returnVal = builder.create();
        
        // Return
        return returnVal;
    }
}
