package com.valdalia.iwi.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.valdalia.iwi.R;

import java.util.ArrayList;
import java.util.List;

import fj.F;

/**
 * Offers the sources of a picture or file to upload: the camera (CAPTURE_IMAGE_REQUEST, writing to
 * the given Uri), the gallery (SELECT_IMAGE_REQUEST) and, unless only images are wanted, any file
 * (UPLOAD_FILE_REQUEST). The list order is fixed for given flags, so an index picked once can be
 * used again later with getIntentInfos.
 */
public final class IntentChooser {

	public static class IntentInfo {
		public final Intent intent;
		public final int requestCode;
		public final int label;

		public IntentInfo(Intent intent, int requestCode, int label) {
			this.intent = intent;
			this.requestCode = requestCode;
			this.label = label;
		}
	}

	private IntentChooser() {
	}

	/**
	 * @param imagesOnly leaves out the file picker
	 * @param crop asks the gallery to crop the picked picture to a square
	 * @param outputUri where the camera writes the captured picture
	 */
	public static List<IntentInfo> getIntentInfos(Context context, boolean imagesOnly, boolean crop, Uri outputUri) {
		List<IntentInfo> infos = new ArrayList<IntentInfo>();

		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		camera.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
		infos.add(new IntentInfo(camera, Constants.CAPTURE_IMAGE_REQUEST, R.string.upload_camera));

		Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
		gallery.setType("image/*");
		if (crop) {
			gallery.putExtra("crop", "true");
			gallery.putExtra("aspectX", 1);
			gallery.putExtra("aspectY", 1);
		}
		infos.add(new IntentInfo(gallery, Constants.SELECT_IMAGE_REQUEST, R.string.upload_gallery));

		if (!imagesOnly) {
			Intent file = new Intent(Intent.ACTION_GET_CONTENT);
			file.setType("*/*");
			file.addCategory(Intent.CATEGORY_OPENABLE);
			infos.add(new IntentInfo(file, Constants.UPLOAD_FILE_REQUEST, R.string.upload_file));
		}
		return infos;
	}

	public static void showUploadIntents(Fragment fragment, boolean imagesOnly, boolean crop, Uri outputUri) {
		showUploadIntents(fragment, imagesOnly, crop, outputUri, null);
	}

	/**
	 * Shows the sources in a dialog. The picked one is started through the fragment, so its result
	 * comes back to the fragment's onActivityResult with the source's request code; then onChosen,
	 * if given, gets the picked index.
	 */
	public static void showUploadIntents(final Fragment fragment, boolean imagesOnly, boolean crop, Uri outputUri,
			final F<Integer, Void> onChosen) {
		Context context = fragment.getActivity();
		final List<IntentInfo> infos = getIntentInfos(context, imagesOnly, crop, outputUri);
		CharSequence[] labels = new CharSequence[infos.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = context.getString(infos.get(i).label);
		}
		new AlertDialog.Builder(context)
				.setTitle(R.string.upload_title)
				.setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						IntentInfo info = infos.get(which);
						fragment.startActivityForResult(info.intent, info.requestCode);
						if (onChosen != null) {
							onChosen.f(which);
						}
					}
				})
				.show();
	}
}
