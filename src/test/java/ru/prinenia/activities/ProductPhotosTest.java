/*
 * Drives the catalog's product images screen end to end. It opens a product, adds one picture
 * through the gallery picker and one through the camera, makes the second one main and deletes the
 * first. It then checks that the camera still opens when its picture folder cannot be made. Each
 * assertion fetches the URL held in a row thumbnail's tag, so it checks the bytes and image size
 * the server returns. MediaStandIn answers the app's query for the picked picture, and its static
 * path must be set before the provider is created and the result is delivered.
 */
package ru.prinenia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ViewGroup;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.prinenia.R;

/** Job 9: the images screen: add from the gallery picker and from the camera, make main, delete. */
public class ProductPhotosTest extends CatalogScreens {
	/**
	 * Rows are in screen order, so row 0 is the first image shown; thumb and the make-main check
	 * rely on this order.
	 */
	static ViewGroup rows(CatalogActivity a) {
		return a.findViewById(R.id.det_prod_container).findViewById(R.id.images_container);
	}

	/**
	 * The prod_img view's tag holds the image's URL, which bytes() and served() then fetch.
	 */
	static String thumb(CatalogActivity a, int i) {
		return (String) rows(a).getChildAt(i).findViewById(R.id.prod_img).getTag();
	}

	/**
	 * Writes a solid-colour JPEG of w by h at quality 90, so the file starts with the JPEG marker
	 * byte 0xFF.
	 */
	static void picture(File f, int w, int h) throws Exception {
		final Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF336699);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/**
	 * Reads the whole response; the tests look at byte 0 to tell PNG (0x89) from JPEG (0xFF).
	 */
	static byte[] bytes(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * Decodes the fetched bytes so width and height can be compared; ImageIO.read gives null for
	 * data it cannot read, and the caller's getWidth then throws.
	 */
	static BufferedImage served(String url) throws Exception {
		return ImageIO.read(new java.io.ByteArrayInputStream(bytes(url)));
	}

	@Test
	public void addFromGalleryAndCameraMakeMainDelete() throws Exception {
		// Declares a camera on the device before the activity opens, so the camera path can start
		// its capture intent.
		shadowOf(packageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		final CatalogActivity a = openCatalog();
		tapRow(a, "Подарки");
		tapRow(a, "Конфеты");
		a.findViewById(R.id.det_prod_container).findViewById(R.id.img_block).performClick();
		idle(a);
		assertEquals("Управление", title(a));
		assertEquals(0, rows(a).getChildCount());

		// gallery: a 1000x1600 picture is scaled by the smaller ratio to 500x800 and sent as PNG
		final File big = new File(a.getCacheDir(), "big.jpg");
		picture(big, 1000, 1600);
		final Uri uri = Uri.parse("content://media/external/images/media/7");
		MediaStandIn.path = big.getPath();
		Robolectric.buildContentProvider(MediaStandIn.class).create("media");
		a.findViewById(R.id.new_photo_btn).performClick();
		// In the chooser dialog the positive button leads to the gallery pick and the negative
		// button to the camera, as the started intents' actions show.
		press(AlertDialog.BUTTON_POSITIVE);
		final Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		idle(a);
		waitUntil(() -> rows(a).getChildCount() == 1);
		assertEquals((byte) 0x89, bytes(thumb(a, 0))[0]);
		final BufferedImage img = served(thumb(a, 0));
		assertEquals(500, img.getWidth());
		assertEquals(800, img.getHeight());

		// camera: the picture lands in openCamera's file; small ones go as they are
		a.findViewById(R.id.new_photo_btn).performClick();
		press(AlertDialog.BUTTON_NEGATIVE);
		final Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The file openCamera gave the camera; writing the picture there and returning RESULT_OK
		// with no data acts like a camera app.
		final File shot = MyActivity.lastPhoto;
		picture(shot, 300, 200);
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		idle(a);
		waitUntil(() -> rows(a).getChildCount() == 2);
		// The camera file is removed once it has been sent.
		assertTrue(!shot.exists());
		// 0xFF means the 300x200 JPEG went up unchanged, not converted to PNG like the large one.
		assertEquals((byte) 0xFF, bytes(thumb(a, 1))[0]);
		assertEquals(300, served(thumb(a, 1)).getWidth());

		// make the second one main, then delete the first
		final String second = thumb(a, 1);
		rows(a).getChildAt(1).findViewById(R.id.imageBtnMain).performClick();
		idle(a);
		// Making an image main moves its row to position 0, so the wait is for the second URL to
		// show first.
		waitUntil(() -> second.equals(thumb(a, 0)));
		rows(a).getChildAt(0).findViewById(R.id.imageBtnDel).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		idle(a);
		waitUntil(() -> rows(a).getChildCount() == 1);
		// Row 0 was the main image, so it is the one deleted and the gallery picture remains.
		assertTrue(!second.equals(thumb(a, 0)));

		// no picture folder can be made: the camera opens with no output file
		final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyCameraApp");
		// delete succeeds only on an empty folder; it is empty because the camera file was removed
		// after upload.
		assertTrue(folder.delete());
		// The link points below big.jpg, a plain file, so the folder can never be created through
		// it.
		Files.createSymbolicLink(folder.toPath(), new File(big, "MyCameraApp").toPath());
		a.findViewById(R.id.new_photo_btn).performClick();
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
	}

	/** The device's media store: answers the picked picture's file. */
	public static class MediaStandIn extends ContentProvider {
		/**
		 * Static because Robolectric builds the provider instance itself; it must be set before
		 * create().
		 */
		static String path;
		@Override public boolean onCreate() { return true; }
		/**
		 * Ignores every argument and returns one row whose _data column is the stored path.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			final MatrixCursor c = new MatrixCursor(new String[]{"_data"});
			c.addRow(new Object[]{path});
			return c;
		}
		@Override public Bundle call(String method, String arg, Bundle extras) { return new Bundle(); }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	static PackageManager packageManager() {
		return org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
	}
}
