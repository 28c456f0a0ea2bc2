/*
 * Shows a short run of help pages: up to four looping videos, each with a list of caption lines,
 * then a final list of text items with icons. The "which" intent extra picks the starting page
 * and, for the later values, a row in the final list to scroll to and flash. pageIndex drives
 * everything: advancePage moves it forward and showCurrentPage picks a video page (1 to 4) or the
 * icon list (5). helpItems and pageLabels are rebuilt for each page, and listHeight sizes the
 * video area.
 */
package app.gl.launcher;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.icons.IconLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * It is used to display help videos and help images explaining the entire
 * software works all along
 */
public class Help extends AppCompatActivity {

	private VideoView videoView;
	/**
	 * 0 means no page shown yet, 1 to 4 are video pages and 5 is the icon list.
	 */
	private int pageIndex = 0;
	private ListView listView;
	private String[] pageLabels;

	private List<HelpItem> helpItems;
	/**
	 * Row in the icon list to scroll to and animate, or -1 for none.
	 */
	private int highlightIndex = -1;
	/**
	 * Six tenths of the screen height, used for the video area.
	 */
	private int listHeight;
	private boolean highlightShown;

	private void showCurrentPage() {
		if (pageIndex == 0) {
			return;
		}
		// Stops at 5, so once the icon list is showing, further advances do nothing.
		if (pageIndex <= 4) {
			playPageVideo();
		} else {
			showBasicsHelp();
		}
	}

	private void advancePage() {
		if (pageIndex > 4) {
			return;
		}
		pageIndex++;
		showCurrentPage();
	}

	private void setupVideoLayout() {
		setContentView(R.layout.basic_help_summary);
		// find views
		videoView = (VideoView) findViewById(R.id.video);
		listView = (ListView) findViewById(R.id.help_list_view);

		// The list is pushed down by the video's height, so its first row starts where the video
		// ends.
		listView.setPadding(0, listHeight, 0, 0);
		ViewGroup.LayoutParams lp = videoView.getLayoutParams();
		lp.height = listHeight;
		videoView.setLayoutParams(lp);

		findViewById(R.id.navigation_bar).setVisibility(View.GONE);
	}

	private void playVideo(String path) {
		videoView.setVideoURI(Uri.parse(path));
		videoView.requestFocus();
		videoView.start();

		// Restarting on completion makes each page video loop.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.start();
			}
		});

		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Toast.makeText(Help.this, R.string.cant_play_video,
						Toast.LENGTH_SHORT).show();
				try {
					mp.stop();
				} catch (Exception e) {
				}
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// the completion listener and restart the video.
				return true;
			}
		});
	}

	private void showBasicsHelp() {
		setContentView(R.layout.basics_help);
		findViewById(R.id.navigation_bar).setVisibility(View.GONE);
		loadHelpItems();
	}

	private void loadHelpItems() {
		pageLabels = getResources().getStringArray(R.array.basics_help);
		loadIconItems();
		setupBasicsAdapter();
	}

	private void playPageVideo() {

		switch (pageIndex) {
		case 1: // app drawer help
			playVideo("android.resource://" + getPackageName() + "/"
					+ R.raw.appdrawer);
			break;
		case 2: // gesture video
			playVideo("android.resource://" + getPackageName() + "/"
					+ R.raw.gesture);
			break;
		case 3: // Contact searching process video
			playVideo("android.resource://" + getPackageName() + "/"
					+ R.raw.contact);
			break;
		case 4: // home screen menu video
			playVideo("android.resource://" + getPackageName() + "/"
					+ R.raw.homedrawer);
			break;
		default:
			return;
		}

		// Reached only after a video has started, so the caption list always matches the page
		// being played.
		loadPageLabels();
	}

	private Point getScreenSize() {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size;
	}

	private void hideActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
	}

	private void loadPageLabels() {

		switch (pageIndex) {
		case 1:
			pageLabels = getResources().getStringArray(
					R.array.open_app_drawer_help);
			break;
		case 2:
			pageLabels = getResources().getStringArray(
					R.array.how_to_use_gestue_help);
			break;
		case 3:
			pageLabels = getResources().getStringArray(
					R.array.contact_search_help);
			break;
		case 4:
			pageLabels = getResources().getStringArray(R.array.home_menu_help);
			break;

		default:
			return;
		}
		
		buildHelpItems();
		setupTextAdapter();
	}

	private void setupTextAdapter() {
		@SuppressWarnings("rawtypes")
		ArrayAdapter adapter = new ArrayAdapter<HelpItem>(this,
				R.layout.help_list_item, helpItems) {

			private TextView textView;

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(Help.this).inflate(
							R.layout.help_list_item, null, false);
				}
				try {
					textView = (TextView) convertView
							.findViewById(R.id.textView);
					textView.setText(helpItems.get(position).text);
				} catch (Exception e) {
					textView.setText(R.string.error);
				}

				return convertView;
			}

			@Override
			public int getItemViewType(int position) {
				return position;
			}

			@Override
			public int getViewTypeCount() {
				return getCount();
			}
		};
		listView.setAdapter(adapter);
	}

	private void buildHelpItems() {
		helpItems = new ArrayList<Help.HelpItem>();
		for (String text : pageLabels) {
			HelpItem item = new HelpItem();
			item.text = text;
			helpItems.add(item);
		}
	}

	private void loadIconItems() {
		helpItems = new ArrayList<Help.HelpItem>();
		// Indexed by row, so the basics_help array may have at most as many entries as this table.
		final int[] pageIcons = { R.mipmap.basic_ges_new,
				R.mipmap.basic_ges_add, R.mipmap.basic_ges_add,
				R.mipmap.basic_ges_add, R.mipmap.p_main_img,
				R.mipmap.hided_help_img, R.mipmap.owner_help_img,
				R.mipmap.owtogu_img, R.mipmap.long_icons,
				R.mipmap.chnge_apps_clr, R.mipmap.chnge_apps_clr };

		int length = pageLabels.length;

		IconLoader iconLoader = new IconLoader(Help.this);

		for (int i = 0; i < length; i++) {
			HelpItem item = new HelpItem();
			item.text = pageLabels[i];
			item.icon = iconLoader.loadDrawableRes(pageIcons[i]);
			helpItems.add(item);
		}
	}

	private void setupBasicsAdapter() {
		listView = (ListView) findViewById(R.id.help_list_view);

		@SuppressWarnings("rawtypes")
		ArrayAdapter adapter = new ArrayAdapter<HelpItem>(this,
				R.layout.basics_list_item, helpItems) {
			private ImageView iconView;
			private TextView labelView;

			@Override
			public int getViewTypeCount() {
				return getCount();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(Help.this).inflate(
							R.layout.basics_list_item, null, false);
				}

				// Rows 1, 2, 3 and 9 keep whatever image the row layout already has.
				if (position != 1 && position != 2 && position != 3
						&& position != 9) {
					try {
						iconView = (ImageView) convertView
								.findViewById(R.id.imageView);
						iconView.setImageDrawable(helpItems.get(position).icon);
					} catch (Exception e) {
						iconView.setImageResource(R.drawable.aug_launcher);
					}
				}

				try {
					labelView = (TextView) convertView
							.findViewById(R.id.textView);
					labelView.setText(helpItems.get(position).text);
				} catch (Exception e) {
					labelView.setText(R.string.cant_load_text);
				}

				// Row 0 also shows a second icon and caption from the layout's extra views.
				if (position == 0) {
					try {
						iconView = (ImageView) convertView
								.findViewById(R.id.imageView1);
						iconView.setVisibility(View.VISIBLE);
						iconView.setImageResource(R.mipmap.basic_ges_add);
					} catch (Exception e) {
						iconView.setImageResource(R.drawable.aug_launcher);
					}
					try {
						labelView = (TextView) convertView
								.findViewById(R.id.textView1);
						labelView.setVisibility(View.VISIBLE);
						labelView.setText(R.string.save_gesture_basic);
					} catch (Exception e) {
						labelView.setText(R.string.cant_load_text);
					}
				}

				if (position == highlightIndex) {
					try {
						// The flash runs 200 ms after binding. Once it has run, highlightShown
						// stops later rebinds from repeating it.
						if (!highlightShown) {
							final View itemHost = convertView
									.findViewById(R.id.basic_list_item_host);
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									itemHost.startAnimation(AnimationUtils
											.loadAnimation(Help.this,
													R.anim.highlight_help));

									highlightShown = true;
								}
							}, 200);
						}
					} catch (Exception e) {
						highlightShown = true;
					}
				}

				return convertView;
			}

			@Override
			public int getItemViewType(int position) {
				return position;
			}
		};
		listView.setAdapter(adapter);
		listView.setSelection(highlightIndex);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideActionBar();

		pageIndex = getIntent().getIntExtra("which", 0);

		// "which" values of 4 and above are shifted down by one. For example, 4 becomes 3 and then
		// plays the last video, while 5 becomes 4, maps to row 0 below and opens the icon list.
		if (pageIndex >= 4)
			pageIndex--;

		switch (pageIndex) {
		case 4:
			highlightIndex = 0;
			break;
		case 5:
			highlightIndex = 4;
			break;
		case 6:
			highlightIndex = 5;
			break;
		case 7:
			highlightIndex = 6;
			break;
		case 8:
			highlightIndex = 8;
			break;
		case 9:
			highlightIndex = 9;
			break;
		case 10:
			highlightIndex = 10;
			break;
		default:
			highlightIndex = -1;
			break;
		}

		highlightShown = false;

		// Every start past the videos is clamped to 4, so the single advancePage below always
		// lands on the icon list (5).
		if (pageIndex > 4) {
			pageIndex = 4;
		}

		listHeight = getScreenSize().y;
		// Dividing before multiplying: a height of 1920 gives 192 * 6 = 1152.
		listHeight = listHeight / 10 * 6;

		// Only video pages need the video layout. The icon list sets its own content view.
		if (pageIndex < 4) {
			setupVideoLayout();
		}
		advancePage();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * From video page 4 this moves to the icon list. From the icon list it does nothing.
	 */
	public void showNext(View view) {
		advancePage();
	}

	public void startHome(View view) {
		finish();
	}

	/**
	 * The icon is filled in only for the icon-list page. The video pages use just the text.
	 */
	private class HelpItem {
		Drawable icon;
		String text;
	}

}
