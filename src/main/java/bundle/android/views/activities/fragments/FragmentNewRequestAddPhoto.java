/*
 * Lets the user attach, replace or remove one photo for a new request. Tapping either camera frame
 * opens CameraDialog, whose callbacks start the gallery picker (request code 1) or the camera
 * (request code 2). onActivityResult turns the result into a file path and a decoded bitmap. Only
 * when both exist does it show the image, swap the frames and store the path on the host activity.
 * The host must be a RequestConfirmationV3, since the path is written to it through a cast.
 */
package bundle.android.views.activities.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import bundle.android.utils.Utils;
import bundle.android.views.activity.base.RequestConfirmationV3;
import bundle.android.views.dialogs.CameraDialog;

import butterknife.ButterKnife;

import com.raltanex.plainview_tx.R;

import java.io.File;

/**
 * Lets the user attach a photo to a new request
 */

public class FragmentNewRequestAddPhoto extends Fragment implements View.OnClickListener, CameraDialog.CameraDialogListener {

    private static final String TAG = FragmentNewRequestAddPhoto.class.getName();

    /**
     * Shown while no photo is attached; tapping it opens the camera dialog.
     */
    public FrameLayout cameraLayout;

    /**
     * Shown in place of cameraLayout once a photo is attached.
     */
    public FrameLayout cameraSelectedLayout;

    public ImageView cameraSelectedImage;

    /**
     * Kept so that onCancel can reach the dialog this fragment opened.
     */
    private DialogFragment dialogFragment;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_new_request_add_photo, container, false);

        // The fields must be bound here, before onViewCreated sets their click listeners.
        ButterKnife.inject(this, root);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        cameraLayout.setOnClickListener(this);
        cameraSelectedLayout.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both stay null unless a branch succeeds, and the check after the switch needs both.
        Bitmap bitmap = null;
        String pathToImage = null;

        // A cancelled or failed result changes nothing. An unknown request code reaches the check
        // with nulls, which only logs.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1: // photo picked from the gallery
                    if (data != null && data.getData() != null) {
                        // The gallery returns a content Uri, which is turned into a file path so
                        // the bitmap can be decoded from the file.
                        pathToImage = Utils.getRealPathFromUri(data.getData(), getActivity().getContentResolver());
                        if (pathToImage != null && !pathToImage.isEmpty()) {
                            bitmap = Utils.decodeBitmap(new File(pathToImage));
                        }
                    } else {
                        Log.e(TAG + " ACTIVITY_SELECT_PHOTO", "data == null");
                    }
                    break;

                case 2: // photo taken with the camera
                    try {
                        // The camera wrote to the file passed as EXTRA_OUTPUT in onTakePhoto, so
                        // that file is read back here and data is ignored. Any exception is logged
                        // and leaves the current photo unchanged.
                        pathToImage = Utils.getCameraImageFile(getActivity().getApplicationContext()).getAbsolutePath();
                        bitmap = Utils.decodeBitmap(Utils.getCameraImageFile(getActivity().getApplicationContext()));
                    } catch (Exception e) {
                        Log.e(TAG + " ACTIVITY_TAKE_PHOTO", e.getMessage());
                    }
                    break;
            }

            if (pathToImage != null && !pathToImage.isEmpty() && bitmap != null) {

                Log.d(TAG, "pathToImage = " + pathToImage);

                // pass path to photo to parent activity
                ((RequestConfirmationV3) getActivity()).pathToImage = pathToImage;

                cameraSelectedImage.setImageBitmap(bitmap);
                cameraLayout.setVisibility(View.GONE);
                cameraSelectedLayout.setVisibility(View.VISIBLE);

            } else {
                Log.e(TAG, "pathToImage = " + pathToImage);
            }

        }

    }

    @Override
    public void onClick(View v) {

        // Both frames open the same dialog, whether or not a photo is attached.
        if (v.getId() == R.id.mLayoutCamera || v.getId() == R.id.mLayoutCameraSelected) {
            showCameraDialog();
        }

    }

    public final void showCameraDialog() {
        dialogFragment = new CameraDialog();

        Bundle args = new Bundle();
        // The dialog offers removal only when the image view is currently showing a drawable.
        args.putBoolean("show_remove", cameraSelectedImage.getDrawable() != null);
        dialogFragment.setArguments(args);

        dialogFragment.show(getActivity().getSupportFragmentManager(), "CameraDialog");
    }

    @Override
    public final void onRemovePhoto(DialogFragment dialog) {

        ((RequestConfirmationV3) getActivity()).pathToImage = null;
        cameraSelectedImage.setImageBitmap(null);
        cameraSelectedImage.setImageDrawable(null);
        cameraLayout.setVisibility(View.VISIBLE);
        cameraSelectedLayout.setVisibility(View.GONE);

    }

    @Override
    public final void onTakePhoto(DialogFragment dialog) {

        // The camera is used if the device has a back or a front camera. With neither, only a
        // toast is shown.
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
                && !getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {

            Toast toast = Toast.makeText(getActivity(), getString(R.string.noCamera), Toast.LENGTH_SHORT);
            toast.show();
            toast.setGravity(Gravity.BOTTOM, 0, 0);

        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The photo is written to the app's camera file rather than returned in the result,
            // and case 2 in onActivityResult depends on that.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(Utils.getCameraImageFile(getActivity().getApplicationContext())));
            startActivityForResult(intent, 2);
        }

    }

    @Override
    public final void onChooseFromGallery(DialogFragment dialog) {

        // Request code 1 matches the gallery case in onActivityResult.
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);

    }

    @Override
    public final void onCancel(DialogFragment dialog) {
        dialogFragment.setCancelable(false);
    }

}
