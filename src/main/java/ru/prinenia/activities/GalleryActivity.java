/*
 * Shows a list of image URLs, passed in the intent, in a cover-flow carousel. Each URL becomes a
 * GalleryImage, which downloads its bitmap on its own thread and then posts the activity to the UI
 * thread. The activity's run method then rebuilds the carousel adapter over the shared image list.
 * Until a bitmap arrives, the carousel shows a transparent placeholder drawable.
 */
package ru.prinenia.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.moondroid.coverflow.components.ui.containers.FeatureCoverFlow;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.prinenia.R;
import ru.prinenia.Target;
import ru.prinenia.Threads.Task;
import ru.prinenia.activities.adapters.CoverFlowAdapter;

public final class GalleryActivity extends NaviActivity implements Target, Runnable, AdapterView.OnItemClickListener,
		FeatureCoverFlow.OnScrollPositionListener {

	private static final String URL_LIST = "URL_LIST";

	private final List<GalleryImage> images = new ArrayList<>();

	/**
	 * The object must be an ArrayList of String. Another list type fails the cast, and the element
	 * type is not checked.
	 */
	protected static void invoke(MyActivity context, Object object) {
		invoke(context, (ArrayList<String>) object);
	}

	private static void invoke(MyActivity context, ArrayList<String> urlList) {
		// Unlike the other screens, the caller is not finished, so the gallery opens on top and
		// its back button returns there.
		context.startActivity(new Intent(context, GalleryActivity.class).putStringArrayListExtra(URL_LIST, urlList));
	}

	@Override
	protected final void onCreate(Bundle bundle) {
		onCreate(bundle, R.layout.gallery);

		setCoolTitle("Галерея");
		// The gallery is a child screen, so the menu button is swapped for a back button.
		gone(R.id.imgBtnExit);
		visible(R.id.headerBackBtn);
		setMeOnClick(R.id.headerBackBtn);

		Bundle extras = getIntent().getExtras();
		ArrayList<String> imageUrls = null;
		// Without the extra, the list stays null and the carousel starts empty.
		if (extras != null && extras.containsKey(URL_LIST)) {
			imageUrls = extras.getStringArrayList(URL_LIST);
		}

		// Placeholder drawable that every item shows until its bitmap has loaded.
		Drawable stub = getResourceDrawable(R.drawable.transparent);
		// Each GalleryImage starts its own download thread. A URL whose GalleryImage cannot be built is skipped.
		this.images.clear();
		if (imageUrls != null) {
			for (String url : imageUrls) {
				GalleryImage image = GalleryImage.create(this, url, stub);
				if (image != null) {
					this.images.add(image);
				}
			}
		}

		FeatureCoverFlow carousel = (FeatureCoverFlow) findViewById(R.id.coverflow);
		// The adapter is given the same list that the download threads fill, and a new adapter is
		// built each time an image arrives.
		carousel.setAdapter(new CoverFlowAdapter(this, this.images));
		carousel.setOnItemClickListener(this);
		carousel.setOnScrollPositionListener(this);
	}

	/**
	 * Posted by each GalleryImage when its bitmap arrives. The whole adapter is rebuilt so the carousel
	 * shows the new image, once per finished load.
	 */
	@Override
	public final void run() {
		FeatureCoverFlow carousel = (FeatureCoverFlow) findViewById(R.id.coverflow);
		carousel.setAdapter(new CoverFlowAdapter(this, this.images));
	}

	@Override
	public final void onClick(View v) {
		if (v.getId() == R.id.headerBackBtn) {
			finish();
		}
	}

	@Override
	public final void onTaskSuccess(@NonNull Task task, @NonNull String taskType) {
	}

	@Override
	public final void onTaskError(@NonNull Task task) {
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public final void onScrolledToPosition(int position) {
	}

	@Override
	public final void onScrolling() {
	}

	private static final class GalleryImage implements CoverFlowAdapter.CarouselItem, Runnable {
		/**
		 * A weak reference, so a running download does not keep a closed activity in memory.
		 */
		private final WeakReference<GalleryActivity> context;
		private final String url;
		private final Drawable drawable;
		/**
		 * A one-element array is used as a mutable holder for the bitmap and as the lock shared by
		 * the download thread and the UI thread.
		 */
		private final Bitmap[] bmp;

		/**
		 * Returns null instead of throwing if building the item fails. onCreate then skips that
		 * URL.
		 */
		private static GalleryImage create(GalleryActivity context, String url, Drawable drawable) {
			GalleryImage res = null;
			try {
				res = new GalleryImage(context, url, drawable);
			} catch (Throwable x) {
				x.printStackTrace();
			}
			return res;
		}

		private GalleryImage(GalleryActivity context, String url, Drawable drawable) throws Throwable {
			this.context = new WeakReference<>(context);
			this.url = url;
			this.drawable = drawable;
			this.bmp = new Bitmap[1];

			// The download starts as soon as the item is built, one thread per image.
			new Thread(this).start();
		}

		@Override
		public final String getTitle() {
			return "";
		}

		@Override
		public final Bitmap getBitmap() {
			// Returns null until the download thread has stored the bitmap.
			synchronized (this.bmp) {
				return this.bmp[0];
			}
		}

		@Override
		public final Drawable getDrawable() {
			return this.drawable;
		}

		@Override
		public final void run() {
			try {
				// loadImageSync blocks, which is acceptable here because it runs on this item's
				// own thread.
				Bitmap bitmap = ImageLoader.getInstance().loadImageSync(this.url);
				synchronized (this.bmp) {
					this.bmp[0] = bitmap;
				}
				GalleryActivity activity = this.context.get();
				// The activity itself is the Runnable that is posted, so every finished image
				// triggers one adapter rebuild on the UI thread.
				activity.runOnUiThread(activity);
			} catch (Throwable x) {
				x.printStackTrace();
			}
		}
	}
}
