package bundle.android.views.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.raltanex.plainview_tx.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers photo actions to the host activity. Every choice goes to that activity, which must
 * implement CameraDialogListener.
 */
public class CameraDialog extends DialogFragment {

    public interface CameraDialogListener {
        public void onTakePhoto(DialogFragment dialog);

        public void onChooseFromGallery(DialogFragment dialog);

        public void onCancel(DialogFragment dialog);

        public void onRemovePhoto(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    CameraDialogListener listener;

    // Override the Fragment.onAttach() method to instantiate the CameraDialogListener
    @Override
    public void onAttach(Activity activity) {
        // The cast here means the click handlers below call listener without a null check. The
        // dialog must be shown only after attach.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the CameraDialogListener so we can send events to the host
            listener = (CameraDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement CameraDialogListener");
        }
    }


    /**
     * Builds the choice list. It has two items, or three when arguments carry show_remove set to
     * true; missing arguments also give two.
     */
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        List<CharSequence> items = new ArrayList<CharSequence>();

        items.add(getString(R.string.takePhoto));
        items.add(getString(R.string.chooseGallery));
        if (getArguments() != null && getArguments().getBoolean("show_remove", false)) {
            items.add(getString(R.string.removePhoto));
        }


        // Set the dialog items
        builder.setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the position in items, so the cases must follow the add order: 0 take,
                // 1 gallery, 2 remove. Case 2 can only occur when the remove item was added.
                switch (which) {
                    case 0:
                        listener.onTakePhoto(CameraDialog.this);
                        break;
                    case 1:
                        listener.onChooseFromGallery(CameraDialog.this);
                        break;
                    case 2:
                        listener.onRemovePhoto(CameraDialog.this);
                        break;

                }
            }
        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onCancel(CameraDialog.this);
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }


}
